/*
 * Stand-in for Realm's RealmQuery and RealmResults (io.realm): filters a class's objects by the
 * value of a field, read from the object itself.
 */
package io.realm

class RealmQuery<E : RealmObject> internal constructor(private val realm: Realm, private val items: List<E>) {

    private fun filter(predicate: (Any?) -> Boolean, fieldName: String) =
        RealmQuery(realm, items.filter { predicate(it.field(fieldName).get(it)) })

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> = filter({ it == value }, fieldName)

    fun equalTo(fieldName: String, value: Boolean?): RealmQuery<E> = filter({ it == value }, fieldName)

    fun equalTo(fieldName: String, value: Int?): RealmQuery<E> = filter({ (it as? Number)?.toLong() == value?.toLong() }, fieldName)

    fun equalTo(fieldName: String, value: Long?): RealmQuery<E> = filter({ (it as? Number)?.toLong() == value }, fieldName)

    fun contains(fieldName: String, value: String): RealmQuery<E> = filter({ (it as? String)?.contains(value) == true }, fieldName)

    fun findFirst(): E? = items.firstOrNull()

    fun findAll(): RealmResults<E> = RealmResults(realm, items)

    fun findAllAsync(): RealmResults<E> = findAll()

    fun count(): Long = items.size.toLong()

    fun sum(fieldName: String): Number = items.sumOf { (it.field(fieldName).get(it) as? Number)?.toDouble() ?: 0.0 }
}

class RealmResults<E : RealmObject> internal constructor(private val realm: Realm, private val items: List<E>) : AbstractList<E>() {
    override val size: Int get() = items.size

    override fun get(index: Int): E = items[index]

    fun isLoaded() = true

    fun deleteAllFromRealm(): Boolean {
        check(realm.isInTransaction) { "Cannot modify managed objects outside of a write transaction." }
        items.forEach { realm.store.remove(it) }
        return items.isNotEmpty()
    }
}
