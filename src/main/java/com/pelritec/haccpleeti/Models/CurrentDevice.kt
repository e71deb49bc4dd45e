/*
 * Realm-stored snapshot of one device's state: identifiers, battery, unit, latest temperature,
 * connection state and fault flag. Every field is either a nullable String or a Boolean defaulting
 * to false, so numeric values such as temp and battery must be parsed before comparing.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject

open class CurrentDevice(
    var deviceID: String? = null,
    var battery: String? = null,
    var unit: String? = null,
    var connected: Boolean = false,
    var isReady: Boolean = false,
    var temp: String? = null,
    var connectionState: String? = null,
    var modelNumber: String? = null,
    var hasFault : Boolean = false,
    var mainStr: String?=null,
) : RealmObject(){}
