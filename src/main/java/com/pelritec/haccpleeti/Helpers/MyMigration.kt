/*
 * Creates the Reading class in the Realm schema during migration when the stored schema version is
 * below 3. Reading gets sixteen String fields and one Boolean field. A per-instance marker stops
 * the same instance from creating the class a second time. Equality treats every instance as the
 * same migration.
 */
package com.pelritec.haccpleeti.Helpers

import io.realm.DynamicRealm
import io.realm.RealmMigration

class MyMigration: RealmMigration {
    /**
     * Stays null until this instance has created the Reading schema. Any non-null value blocks a
     * repeat, and the text it holds is never read.
     */
    private var migrationMarker: String? = null

    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
        // Example: oldVersion 2 creates Reading, while oldVersion 3 or higher skips it. newVersion
        // is not consulted.
        if (migrationMarker == null && oldVersion.toInt() < 3) {
            schema.create("Reading")
                .addField("sensorReading", String::class.java)
                .addField("tempCel", String::class.java)
                .addField("battery", String::class.java)
                .addField("deviceState", String::class.java)
                .addField("address", String::class.java)
                .addField("deviceName", String::class.java)
                .addField("emissivity", String::class.java)
                .addField("timeStamp", String::class.java)
                .addField("firmwareNum", String::class.java)
                .addField("hardwareNum", String::class.java)
                .addField("deviceIdentifier", String::class.java)
                .addField("sensorCount", String::class.java)
                .addField("deviceInterval", String::class.java)
                .addField("modelNumber", String::class.java)
                .addField("sensorState", String::class.java)
                .addField("deviceIsCels", Boolean::class.java)
                .addField("mainString", String::class.java)
            // Marks the schema as created so this instance doesn't create it again
            migrationMarker = "null"
        }
    }

    /**
     * Every MyMigration equals every other MyMigration, and hashCode returns one shared value to
     * match.
     */
    override fun equals(other: Any?): Boolean {
        return other is MyMigration
    }

    override fun hashCode(): Int {
        return MyMigration::class.java.hashCode()
    }
}
