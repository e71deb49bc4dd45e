/*
 * Realm-stored container that pairs a mainStr string with a list of UserName records.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmList
import io.realm.RealmObject

open class AllUsers(
    var mainStr: String?  =null,
    var userList : RealmList<UserName>? = null
) : RealmObject()
