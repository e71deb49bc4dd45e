/*
 * Deletes every stored Recording in one Realm transaction, leaving no Recording objects behind.
 */
package com.pelritec.haccpleeti.Helpers

import com.pelritec.haccpleeti.Models.Recording
import io.realm.Realm

internal object DidRemoveReportsTransaction : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(Recording::class.java)?.findAll()?.deleteAllFromRealm()
    }
}
