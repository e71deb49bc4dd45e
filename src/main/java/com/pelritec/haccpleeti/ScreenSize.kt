/*
 * Reads the default display's width and height once, when the object is made, and offers font and
 * spacing sizes that scale with a circle's dimensions. The sizes are not refreshed later, so a
 * rotation after construction is not reflected.
 */
package com.pelritec.haccpleeti

import android.content.Context
import android.view.Display
import android.view.WindowManager

class ScreenSize(context: Context) {
    private var mContext: Context = context
    private var windowManager: WindowManager? = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
    private var display: Display? = null
    var screenW: Int? = null
    var screenH: Int? = null


    init {
        display = windowManager?.defaultDisplay
        setScreenSizes()
    }

    private fun setScreenSizes() {
        // Both stay null if the window service or display is unavailable.
        screenW = display?.width
        screenH = display?.height
    }

    fun getCircleTitileFontSize(circleW: Int) : Float {
        // The integer is multiplied before the float division, so no fraction is lost: a 200 px
        // circle gives 50f, and 3 px gives 0.75f.
        val returnVal = (circleW * 25) / 100f

        return returnVal
    }

    fun getCircleSubTitileFontSize(circleW: Int) : Float {
        // 10% of the width, for example 200 gives 20f.
        val returnVal = (circleW * 10) / 100f

        return returnVal
    }

    fun getSubTitleSpace(circleH: Int) : Float {
        // 25% of the height, for example 200 gives 50f.
        val returnVal = (circleH * 25) / 100f

        return returnVal
    }


}
