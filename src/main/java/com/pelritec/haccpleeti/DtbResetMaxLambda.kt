/*
 * Background task that makes the activity's radiance helper, when set, write a CLEAR_MAX command
 * with "CR" and the stored value.
 */
package com.pelritec.haccpleeti

import com.pelritec.haccpleeti.DIshTempBlue.DTBKeys
import org.jetbrains.anko.AnkoAsyncContext

internal class DtbResetMaxLambda(val value: String, val activity: MainActivity) : (AnkoAsyncContext<MainActivity>) -> Unit {

    override fun invoke(p1: AnkoAsyncContext<MainActivity>) {
        activity.radianceHelper?.didWriteToDishTemp(DTBKeys.CLEAR_MAX, "CR", value)
    }

}
