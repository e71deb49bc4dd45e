/*
 * Stand-in for Realm's RealmException (io.realm.exceptions).
 */
package io.realm.exceptions

class RealmException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
