/*
 * Runs a callback on a Timer thread every second, starting half a second after construction. The
 * task schedules itself in init, so no call is needed to start it.
 */
package com.pelritec.haccpleeti

import java.util.Timer
import java.util.TimerTask

class TempTimer: TimerTask() {
    private var timer: Timer? = null
    var willCompare: (() -> Unit)?

    init {
        timer = Timer()
        // Scheduling happens before willCompare is assigned, so runs fire harmlessly until a
        // caller sets the callback.
        timer!!.scheduleAtFixedRate(this, 1000L / 2, 1000L)
        willCompare = null
    }

    override fun run() {
        // Runs on the Timer's background thread, not on the UI thread.
        willCompare?.invoke()
    }

    fun stopTimer() {
        // Cancelling the Timer stops all of its future runs, and this instance cannot be
        // restarted.
        timer?.cancel()
    }
}
