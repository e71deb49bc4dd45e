/*
 * Stand-in for Realm's RealmObject (io.realm): the base of the stored models. An object is
 * managed once a Realm holds it, and deleteFromRealm takes it out of its Realm and its lists.
 */
package io.realm

abstract class RealmObject {
    @Transient
    internal var store: Realm.Store? = null

    /**
     * False until managed, unlike Realm, where unmanaged objects count as valid.
     */
    val isValid: Boolean get() = store != null

    fun deleteFromRealm() {
        val s = store ?: throw IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()")
        check(s.inTransaction) { "Cannot modify managed objects outside of a write transaction." }
        s.remove(this)
    }

    internal fun fields() = generateSequence<Class<*>>(javaClass) { it.superclass }
        .takeWhile { it != RealmObject::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }
        .onEach { it.isAccessible = true }

    internal fun field(name: String) = fields().firstOrNull { it.name == name }
        ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${javaClass.simpleName}'.")

    internal fun realmLists(): List<RealmList<*>> = fields().mapNotNull { it.get(this) as? RealmList<*> }.toList()

    /** A managed object's list fields are never null. */
    internal fun fillLists() {
        fields().filter { it.type == RealmList::class.java && it.get(this) == null }.forEach { it.set(this, RealmList<RealmObject>()) }
    }
}
