/*
 * Stand-in for Crashlytics (com.crashlytics.android), a crash-report service that is not served:
 * logException writes the exception to the log.
 */
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable?) {
        // Only logged here; Crashlytics sends it as a non-fatal report.
        Log.e("Crashlytics", "logged exception", throwable)
    }
}
