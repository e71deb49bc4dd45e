/*
 * Realm-stored checklist entry with a name, high and low values, highCell and lowCell strings, and
 * an isYesNo flag. Limits are kept as strings, so numeric checks need parsing first.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject

open class ListItem(var name: String? = null,
                    var high: String? = null,
                    var low: String? = null,
                    var highCell: String? = null,
                    var lowCell: String? = null,
                    var isYesNo: Boolean = false)
    : RealmObject()
