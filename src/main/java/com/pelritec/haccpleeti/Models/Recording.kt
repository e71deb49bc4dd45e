/*
 * Stores one checked item as a Realm record, with every value kept as nullable text, even numeric
 * ones such as temp, high and low, while isCels, didPass and isYesNo are booleans that start
 * false.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class Recording : RealmObject() {
    var timeStamp:         String? = null
    var emissivity:         String? = null
    var deviceName: String? = null
    var corrAction:         String? = null
    var checkListName:         String? = null
    var itemName:         String? = null
    var temp:         String? = null
    var highCels:         String? = null
    var lowCels:         String? = null
    var high:         String? = null
    var low:         String? = null
    var isCels = false
    var note:         String? = null
    var didPass: Boolean = false
    var userName:         String? = null
    var isYesNo: Boolean = false
}
