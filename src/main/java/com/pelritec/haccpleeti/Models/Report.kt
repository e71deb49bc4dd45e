/*
 * Persists a Realm record that groups Recording objects in a nullable RealmList under main.
 */
package com.pelritec.haccpleeti.Models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class Report : RealmObject() {
    var main:         String? = null
    var allReports: RealmList<Recording>? = null
}
