/*
 * Stand-in for Realm's migration API (io.realm): RealmMigration, DynamicRealm and its schema,
 * which records the classes and fields a migration creates.
 */
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

class DynamicRealm internal constructor(val schema: RealmSchema)

class RealmSchema internal constructor() {
    private val classes = LinkedHashMap<String, RealmObjectSchema>()

    fun create(className: String): RealmObjectSchema {
        require(className !in classes) { "Class already exists: $className" }
        return RealmObjectSchema(className).also { classes[className] = it }
    }
}

class RealmObjectSchema internal constructor(val className: String) {
    val fields = LinkedHashMap<String, Class<*>>()

    fun addField(fieldName: String, fieldType: Class<*>): RealmObjectSchema {
        require(fieldName !in fields) { "Field already exists in '$className': $fieldName" }
        fields[fieldName] = fieldType
        return this
    }
}
