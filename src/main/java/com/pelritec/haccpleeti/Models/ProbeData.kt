/*
 * Plain, non-persisted bag of probe readings and device metadata, such as hardware and firmware
 * numbers, temperature, battery and state. Every value except deviceIsCels is a nullable String.
 */
package com.pelritec.haccpleeti.Models

class ProbeData {
    var hardwareNum: String? = null
    var firmwareNum: String? = null
    var tempCel: String? = null
    var emissivity: String? = null
    var battery: String? = null
    var sensorReading: String? = null
    var timeStamp: String? = null
    var modelNumber: String? = null
    var deviceIdentifier: String? = null
    var address: String? = null
    var deviceName: String? = null
    var deviceState: String? = null
    var sensorState: String? = null
    var deviceInterval: String? = null
    var sensorCount: String? = null
    /**
     * The only non-nullable field: a Boolean that starts false.
     */
    var deviceIsCels = false
}
