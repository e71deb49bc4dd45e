/*
 * Turns one Recording into the text a report shows: temperature bounds and unit, a pass or fail
 * label with a color resource, the corrective action, the note, the reading and a device's row
 * number. Each method reads only its own arguments, so the calls can be made in any order.
 */
package com.pelritec.haccpleeti.Helpers

import com.pelritec.haccpleeti.Models.Recording
import com.pelritec.haccpleeti.R

class ReportHelper {
    /**
     * Returns a (high, low) pair in the recording's unit, with "-" for any missing bound.
     */
    fun getHighLow(recording: Recording): Pair<String, String> {
        // Only the high bound decides whether real values are used. A set high with a null low
        // gives (high, "-"), and a null high gives ("-", "-") even when low is set.
        if (recording.isCels) {
            if (recording.highCels != null){
                val high = recording.highCels ?: "-"
                val low = recording.lowCels ?: "-"
                return Pair(high, low)
            }
        }
        else {
            if (recording.high != null){
                val high = recording.high ?: "-"
                val low = recording.low ?: "-"
                return Pair(high, low)
            }
        }
        return Pair("-", "-")
    }
    fun getUnitString(recording: Recording): String{
        if (recording.isCels) {
            return "ºC"
        }
        return "ºF"
    }
    fun getPassed(recording: Recording): Pair<String, Int>{
        if (recording.didPass) {
            return Pair("PASSED", R.color.white)
        }
        return Pair("FAILED", R.color.circle_red)
    }
    fun getAction (recording: Recording): String{
        return recording.corrAction ?: ""
    }
    fun getNotePair(recording: Recording): Pair<String, Boolean>{
        if (recording.note != null){
            return Pair(recording.note ?: "-",true)
        }
        return Pair("-",false)
    }
    fun getPDFReading(recording: Recording): String{
        if (recording.isYesNo) {
            return if (recording.didPass) {
                "Pass"
            } else {
                "Fail"
            }
        }
        if (recording.temp.isDishTempReading()){
            return if (recording.temp != null) {
                recording.temp!!.getFirstLast(false) ?: "-"
            } else {
                "-"
            }
        }
        return recording.temp ?: "-"
    }
    fun getDeviceCellNumber(recording: Recording, devList: List<String>): String{
        var row =  ""
        var deviceName =  recording.deviceName ?: ""
        // Returns the 1-based position of the device name as a string, and the last match wins.
        // With devList ["A", "B", "A"] and name "A" the result is "3", and no match gives an empty
        // string.
        for (i in devList.indices){
            if (deviceName == devList[i]){
                row = (i+1).toString()
            }
        }
        return row
    }
}
