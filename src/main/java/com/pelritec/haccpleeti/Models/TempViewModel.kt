/*
 * Holds one device's in-memory state; unlike the Realm models it is a plain Serializable class,
 * keeping nullable text values, a colour Int, a thermalib Device and flags that default to false.
 */
package com.pelritec.haccpleeti.Models

import java.io.Serializable

import uk.co.etiltd.thermalib.Device

class TempViewModel : Serializable {
    var temp: String? = null
    var color: Int? = null
    var circleColor : CircleColor? = null
    var hardwareUpdate : HardwareUpdate? = null
    var name: String? = null
    var emLevel: String? = null
    var isCels = false
    var batteryString: String? = null
    var macAddress: String? = null
    var low: String?    = null
    var high: String?    = null
    var max: String? = null

    var isQuestion = false
    var tlDevice : Device? = null
    var manufacture : Manufacture? = null
    var isConnected = false
    var hasError = false

}
