/*
 * On every global layout, the circle's title size, subtitle size and title-to-subtitle gap are set
 * from its measured size. Width and height are cached on the fragment, so the sizing runs on the
 * first layout and again only when the width changes. Afterwards the fragment builds its model
 * through setModel if mainTempModel is null, and otherwise the model's mainTemp becomes the circle
 * title.
 */
package com.pelritec.haccpleeti.Fragments

import android.view.ViewTreeObserver
import com.pelritec.haccpleeti.ScreenSize
import com.github.pavlospt.CircleView

internal class HomeFragmentSetCircleFontListener(private val circle: CircleView, private val fragment: HomeFragment, private val screenSize: ScreenSize) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val width = circle.width
        val height = circle.height
        if (fragment.circleWidth == null) {
            fragment.circleWidth = width
            fragment.circleHeight = height
            println("CircleWidth: ${fragment.circleWidth!!}")
            circle.setTitleSize(screenSize.getCircleTitileFontSize(fragment.circleWidth!!))
            circle.setSubtitleSize(screenSize.getCircleSubTitileFontSize(fragment.circleWidth!!))
            circle.setTitleSubtitleSpace(screenSize.getSubTitleSpace(fragment.circleHeight!!))
        } else if (fragment.circleWidth == null || width != fragment.circleWidth) {
            fragment.circleWidth = width
            fragment.circleHeight = height
            println("CircleWidth: ${fragment.circleWidth!!}")
            circle.setTitleSize(screenSize.getCircleTitileFontSize(fragment.circleWidth!!))
            circle.setSubtitleSize(screenSize.getCircleSubTitileFontSize(fragment.circleWidth!!))
            circle.setTitleSubtitleSpace(screenSize.getSubTitleSpace(fragment.circleHeight!!))
        }
        if (fragment.mainTempModel == null) {
            fragment.setModel()
        } else {
            circle.setTitleText(fragment.mainTempModel?.mainTemp)
        }
    }
}
