/*
 * Stand-in for Realm's RealmList (io.realm): an ordered list of objects held by a model. A read
 * sees the list as it was before or after a change on another thread, never during one.
 */
package io.realm

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Usable on any thread; managed Realm lists are not.
 */
class RealmList<E> : CopyOnWriteArrayList<E>()
