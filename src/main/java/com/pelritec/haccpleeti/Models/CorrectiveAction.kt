/*
 * Realm-stored corrective action with an optional title and an isYesNo flag that defaults to
 * false.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject

open class CorrectiveAction (
    var title: String? = null,
    var isYesNo : Boolean = false) : RealmObject(){}
