package com.pelritec.haccpleeti.Fragments

import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.github.pavlospt.CircleView
import kotlin.jvm.internal.Ref

/**
 * Shows the reading's follow-up controls once the animation ends, then advances or opens a
 * corrective action. The Ref holders are read at callback time, so changes made after construction
 * still apply.
 */
internal class HomeFragmentAnimateReadingListener(private val isQ: Ref.BooleanRef, private val corrActionOn: Boolean?, private val cIndex: Int, private val rlm: RealmHelper, private val fragment: HomeFragment, private val passed: Boolean, private val canShowMax: Ref.BooleanRef) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        println("started")
        // Hides the max temperature while animating. onAnimationEnd restores it only if canShowMax
        // is still true then.
        if (canShowMax.element) {
            fragment.maxTempText?.visibility = View.INVISIBLE
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {
        println("repeat")
    }

    override fun onAnimationEnd(animation: Animation?) {
        if (isQ.element) {
            fragment.questionTextView?.visibility = View.VISIBLE
            fragment.yesButton?.visibility = View.VISIBLE
            fragment.noButton?.visibility = View.VISIBLE
        } else {
            fragment.recordButton?.visibility = View.VISIBLE
            fragment.circleView?.visibility = View.VISIBLE
        }
        if (!passed) {
            // Throws if corrActionOn is null on a failed reading. When recordingTimeStamp is null,
            // nothing happens and the list does not advance.
            if (corrActionOn!!) {
                fragment.recordingTimeStamp?.let { fragment.corrActionListener?.onAddCorrAction(it) }
            } else {
                fragment.nextItem()
            }
        } else {
            fragment.nextItem()
        }
        if (canShowMax.element) {
            fragment.maxTempText?.visibility = View.VISIBLE
        }
    }
}
