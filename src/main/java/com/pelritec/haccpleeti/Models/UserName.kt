/*
 * A Realm-stored object holding one name; it is open because Realm subclasses its model classes.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject

open class UserName(
    var name: String? = null
) : RealmObject()
