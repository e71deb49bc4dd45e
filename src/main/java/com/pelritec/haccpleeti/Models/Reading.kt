/*
 * Stores one device reading as a Realm record; the class is open and extends RealmObject so that
 * Realm can manage it, and every field except deviceIsCels is nullable text.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class Reading : RealmObject() {
    var address:     String? = null
    var battery:    String? = null
    var deviceName:     String? = null
    var deviceIdentifier:     String? = null
    var firmwareNum:          String? = null
    var hardwareNum:         String? = null
    var modelNumber:         String? = null
    var emissivity:         String? = null
    var deviceInterval:         String? = null
    var sensorCount:         String? = null
    var deviceState:         String? = null
    var sensorState:         String? = null
    var sensorReading:         String? = null
    var tempCel:         String? = null
    /**
     * Starts false on a new object and is the only field that is not text.
     */
    var deviceIsCels = false
    var timeStamp:         String? = null
}
