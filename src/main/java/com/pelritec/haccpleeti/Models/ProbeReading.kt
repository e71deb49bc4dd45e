/*
 * Realm-stored temperature reading for a device, with battery, unit, connection and fault details.
 * Numeric values are stored as strings, and the Boolean flags default to false.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject

open class ProbeReading(
    var mainID: String? = null,
    var temp: String? = null,
    var deviceID: String? = null,
    var battery: String? = null,
    var unit: String? = null,
    var connected: Boolean = false,
    var isReady: Boolean = false,
    var hasFault : Boolean = false,
    var connectionState: String? = null,
    var modelNumber: String? = null) :RealmObject()
