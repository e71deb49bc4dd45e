/*
 * Turns Unix timestamps in seconds into strings and back into readable date-times.
 */
package com.pelritec.haccpleeti

import java.text.SimpleDateFormat
import java.util.Date

class TimeDate {

    fun getTimeStamp() : String {
        // Whole seconds since the epoch, with milliseconds dropped.
        return (System.currentTimeMillis() / 1000).toString()
    }

    /**
     * The input is seconds since the epoch, formatted with the default locale and time zone. With
     * a UTC zone, "0" gives "01/01/1970 12:00:00 AM". A null input gives "-", and a non-numeric
     * one returns the exception's text instead of a date.
     */
    fun getDateTime(s: String?): String? {
        if (s == null) {
            return "-"
        }

        var dateFormat: String? = try {
            val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
            val netDate = Date(s.toLong() * 1000)
            sdf.format(netDate)
        }
        catch (e: Exception) {
            e.toString()
        }
        return dateFormat
    }
}
