/*
 * Around a reading animation, the max temperature text is hidden on start and shown again on end.
 * On end the listener reveals either the question text with yes/no buttons or the record button
 * and circle, then moves the fragment on. A failed reading with corrective actions on goes to the
 * corrective-action listener, while every other reading calls nextItem.
 */
package com.pelritec.haccpleeti.Fragments

import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.TextView
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.github.pavlospt.CircleView

/**
 * Shows the reading's follow-up controls once the animation ends, then advances or opens a
 * corrective action.
 */
internal class HomeFragmentAnimateReadingListener(private val isQ: Boolean, private val corrActionOn: Boolean?, private val cIndex: Int, private val rlm: RealmHelper, private val fragment: HomeFragment, private val passed: Boolean, private val canShowMax: Boolean) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation?) {
        println("started")
        // Hides the max temperature while animating. onAnimationEnd shows it again.
        if (canShowMax) {
            fragment.maxTempText?.visibility = View.INVISIBLE
        }
    }

    override fun onAnimationRepeat(animation: Animation?) {
        println("repeat")
    }

    override fun onAnimationEnd(animation: Animation?) {
        if (isQ) {
            fragment.questionTextView?.visibility = View.VISIBLE
            fragment.yesButton?.visibility = View.VISIBLE
            fragment.noButton?.visibility = View.VISIBLE
        } else {
            fragment.recordButton?.visibility = View.VISIBLE
            fragment.circleView?.visibility = View.VISIBLE
        }
        if (!passed) {
            // corrActionOn is unwrapped only for a failed reading, so a null value throws there
            // but is ignored on a pass.
            if (corrActionOn!!) {
                // With a null recordingTimeStamp neither the corrective action nor nextItem runs.
                fragment.recordingTimeStamp?.let { fragment.corrActionListener?.onAddCorrAction(it) }
            } else {
                fragment.nextItem()
            }
        } else {
            fragment.nextItem()
        }
        if (canShowMax) {
            fragment.maxTempText?.visibility = View.VISIBLE
        }
    }
}
