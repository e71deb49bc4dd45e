/*
 * Realm-stored container that pairs a mainStr string with a list of CorrectiveAction records.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmList
import io.realm.RealmObject

open class AllCorrectiveActions(
    var mainStr: String? = null,
    var actionList: RealmList<CorrectiveAction>? = null
) : RealmObject()
