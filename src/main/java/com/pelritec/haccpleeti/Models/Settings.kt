/*
 * Persists one Realm record of text settings, a logo held in a non-null byte array that starts
 * empty, and two flags, with isCels defaulting to true.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class Settings: RealmObject() {
    var mainStr:         String? = null
    var emissivity:         String? = null
    var companyLocation:         String? = null
    var companyName:         String? = null
    var companyLogo:         ByteArray = byteArrayOf()
    var corrActionOn : Boolean = false
    var isCels : Boolean = true
}
