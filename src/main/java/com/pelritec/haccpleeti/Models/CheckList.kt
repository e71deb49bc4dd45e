/*
 * Realm-stored checklist holding an optional name and an ordered RealmList of ListItem entries.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmList
import io.realm.RealmObject

open class CheckList(
    var name: String? = null,
    var itemList : RealmList<ListItem>? = null
) : RealmObject()
