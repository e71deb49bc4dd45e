/*
 * Runnable that hands the stored intent to the activity's getTWKfile.
 */
package com.pelritec.haccpleeti

import android.content.Intent

internal class NewIntentRunnable(val intent: Intent, val activity: MainActivity): Runnable {
    override fun run() {
        activity.getTWKfile(intent)
    }

}
