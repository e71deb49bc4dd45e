/*
 * Stand-in for Realm's RealmConfiguration (io.realm): the name and schema version of one Realm.
 */
package io.realm

class RealmConfiguration private constructor(val name: String, val schemaVersion: Long) {
    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L

        fun name(name: String) = apply { this.name = name }

        /**
         * Negatives are accepted; Realm rejects them.
         */
        fun schemaVersion(version: Long) = apply { schemaVersion = version }

        fun build() = RealmConfiguration(name, schemaVersion)
    }
}
