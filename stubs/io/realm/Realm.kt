/*
 * Stand-in for Realm (io.realm), which is served only as native Android code that cannot load on
 * the JVM. An in-memory database with the members the app calls: objects are kept per
 * configuration (under the context's files folder, as Realm keeps its file there), queried by
 * their fields, changed in transactions and migrated by schema version. As in Realm, one thread
 * writes at a time (a second one waits for the write lock) and reads see whole lists.
 */
package io.realm

import android.content.Context
import java.io.Closeable
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

class Realm private constructor(internal val store: Store) : Closeable {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    /** The objects of one configuration, by class. */
    internal class Store {
        val objects = ConcurrentHashMap<Class<*>, MutableList<RealmObject>>()
        var version = 0L
        val writeLock = ReentrantLock()
        val inTransaction: Boolean get() = writeLock.isHeldByCurrentThread
        val schema = RealmSchema()

        fun all(): List<RealmObject> = objects.values.flatten()

        fun remove(obj: RealmObject) {
            objects[obj.javaClass]?.removeIf { it === obj }
            // as in Realm, a deleted object also leaves every list that held it
            all().forEach { owner -> owner.realmLists().forEach { list -> list.removeIf { it === obj } } }
            obj.store = null
        }
    }

    var isClosed = false
        private set

    val isInTransaction: Boolean get() = store.inTransaction

    fun beginTransaction() {
        check(!store.inTransaction) { "The Realm is already in a write transaction" }
        store.writeLock.lock()
    }

    fun commitTransaction() {
        check(store.inTransaction) { "Changes must be made inside a write transaction" }
        store.writeLock.unlock()
    }

    fun cancelTransaction() {
        // Changes made so far are kept, unlike Realm, which discards them.
        if (store.inTransaction) store.writeLock.unlock()
    }

    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            cancelTransaction()
            throw e
        }
    }

    /** Runs the transaction on a Realm of its own; the write is done when this returns. */
    fun executeTransactionAsync(transaction: Transaction) {
        // Runs on the calling thread, unlike Realm, which writes on a background thread.
        Realm(store).executeTransaction(transaction)
    }

    fun <E : RealmObject> createObject(clazz: Class<E>): E = copyToRealm(clazz.getDeclaredConstructor().newInstance())

    fun <E : RealmObject> copyToRealm(obj: E): E {
        check(store.inTransaction) { "Cannot modify managed objects outside of a write transaction." }
        // The object itself becomes managed, unlike Realm, which returns a managed copy.
        if (obj.store !== store) {
            obj.store = store
            obj.fillLists()
            store.objects.getOrPut(obj.javaClass) { CopyOnWriteArrayList() }.add(obj)
            obj.realmLists().forEach { list -> list.forEach { if (it is RealmObject) copyToRealm(it) } }
        }
        return obj
    }

    fun delete(clazz: Class<out RealmObject>) {
        check(store.inTransaction) { "Cannot modify managed objects outside of a write transaction." }
        store.objects[clazz]?.toList()?.forEach { store.remove(it) }
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> {
        check(!isClosed) { "This Realm instance has already been closed." }
        // The results are a copy taken now, unlike Realm's results, which follow later writes.
        @Suppress("UNCHECKED_CAST")
        return RealmQuery(this, (store.objects[clazz] ?: emptyList<E>()).toList() as List<E>)
    }

    override fun close() {
        isClosed = true
    }

    companion object {
        private val stores = HashMap<String, Store>()
        private var folder: String? = null

        @JvmStatic
        fun init(context: Context) {
            folder = context.filesDir.absolutePath
        }

        private fun key(configuration: RealmConfiguration): String {
            val dir = folder ?: throw IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration")
            return "$dir/${configuration.name}"
        }

        @JvmStatic
        @Synchronized
        fun getInstance(configuration: RealmConfiguration): Realm {
            val store = stores.getOrPut(key(configuration)) { Store().also { it.version = configuration.schemaVersion } }
            if (store.version > configuration.schemaVersion) {
                throw IllegalArgumentException("Provided schema version ${configuration.schemaVersion} is less than last set version ${store.version}.")
            }
            return Realm(store)
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = getInstance(RealmConfiguration.Builder().build())

        /** Throws FileNotFoundException when the configuration has no data yet, as Realm does for a missing file. */
        @JvmStatic
        @Synchronized
        @Throws(FileNotFoundException::class)
        fun migrateRealm(configuration: RealmConfiguration, migration: RealmMigration) {
            val store = stores[key(configuration)] ?: throw FileNotFoundException("Cannot migrate a Realm file that doesn't exist: ${configuration.name}")
            if (store.version < configuration.schemaVersion) {
                migration.migrate(DynamicRealm(store.schema), store.version, configuration.schemaVersion)
                store.version = configuration.schemaVersion
            }
        }
    }
}
