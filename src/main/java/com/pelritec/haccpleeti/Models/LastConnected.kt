/*
 * Realm-stored record pairing a main string with a deviceID string.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject

open class LastConnected(
    var main: String? = null,
    var deviceID: String? = null)
    : RealmObject()
