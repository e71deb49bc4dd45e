/*
 * Realm-stored container that pairs a mainStr string with a list of CheckList records.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmList
import io.realm.RealmObject

open class AllChecklist(
    var mainStr: String? = null,
    var checkList: RealmList<CheckList>? = null
) : RealmObject()
