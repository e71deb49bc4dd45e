/*
 * Stand-in for Realm's RealmList (io.realm): an ordered list of objects held by a model.
 */
package io.realm

class RealmList<E> : ArrayList<E>()
