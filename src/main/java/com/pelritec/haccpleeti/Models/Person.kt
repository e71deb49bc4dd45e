/*
 * Realm-stored person with optional name and age, keyed by a Long id.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Person(
    @PrimaryKey
    var id: Long = 0,
    var name: String? = null,
    var age: Int? = null
) : RealmObject()
