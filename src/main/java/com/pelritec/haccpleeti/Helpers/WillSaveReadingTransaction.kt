/*
 * Keeps a stored Reading current. Inside a transaction, it copies the incoming reading's fields
 * onto the first stored Reading, or creates one when none exists. Both paths copy the same fields.
 * Both then overwrite deviceIdentifier with the address whenever the address is non-null.
 */
package com.pelritec.haccpleeti.Helpers

import com.pelritec.haccpleeti.Models.Reading
import io.realm.Realm

internal class WillSaveReadingTransaction(private val reading: Reading): Realm.Transaction {
    override fun execute(realm: Realm) {
        // The return at the end of this block leaves execute after an update. The creation path
        // below therefore runs only when no Reading is stored.
        realm.where(Reading::class.java)?.findFirst()?.apply {
            sensorReading = reading.sensorReading
            battery = reading.battery
            deviceState = reading.deviceState
            address = reading.address
            deviceName = reading.deviceName
            emissivity = reading.emissivity
            timeStamp = reading.timeStamp
            firmwareNum = reading.firmwareNum
            hardwareNum = reading.hardwareNum
            deviceIdentifier = reading.deviceIdentifier
            sensorCount = reading.sensorCount
            deviceInterval = reading.deviceInterval
            modelNumber = reading.modelNumber
            sensorState = reading.sensorState
            deviceIsCels = reading.deviceIsCels
            // A non-null address replaces the copied identifier. For example, address "AA:BB"
            // replaces identifier "X", while a null address leaves the copied identifier in place.
            val identifier = reading.address
            if (identifier != null) {
                deviceIdentifier = identifier
            }
            return
        }

        // Reached only when the query found no Reading, so this adds the first stored Reading.
        realm.createObject(Reading::class.java).apply {
            sensorReading = reading.sensorReading
            battery = reading.battery
            deviceState = reading.deviceState
            address = reading.address
            deviceName = reading.deviceName
            emissivity = reading.emissivity
            timeStamp = reading.timeStamp
            firmwareNum = reading.firmwareNum
            hardwareNum = reading.hardwareNum
            deviceIdentifier = reading.deviceIdentifier
            sensorCount = reading.sensorCount
            deviceInterval = reading.deviceInterval
            modelNumber = reading.modelNumber
            sensorState = reading.sensorState
            deviceIsCels = reading.deviceIsCels
            val identifier = reading.address
            if (identifier != null) {
                deviceIdentifier = identifier
            }
        }
    }
}
