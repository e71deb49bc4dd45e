/*
 * Stand-in for Realm's RealmQuery and RealmResults (io.realm): filters a class's objects by the
 * value of a field, read from the object itself.
 */
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val items: List<E>) {

    /** The objects are all of one class, so the field is looked up once. */
    fun equalTo(fieldName: String, value: String?): RealmQuery<E> {
        // With no objects, unknown fields pass; Realm rejects them.
        val field = items.firstOrNull()?.field(fieldName) ?: return this
        return RealmQuery(realm, items.filter { field.get(it) == value })
    }

    fun findFirst(): E? = items.firstOrNull()

    fun findAll(): RealmResults<E> = RealmResults(realm, items)
}

class RealmResults<E : RealmObject> internal constructor(private val realm: Realm, private val items: List<E>) : AbstractList<E>() {
    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    fun deleteAllFromRealm(): Boolean {
        check(realm.isInTransaction) { "Cannot modify managed objects outside of a write transaction." }
        items.forEach { realm.store.remove(it) }
        return items.isNotEmpty()
    }
}
