/*
 * Fixed UUIDs for the thermometer's GATT characteristics, each parsed when the object is first
 * used. UUID_CCCD is the descriptor that BluetoothService.setCharacteristicIndication writes to
 * switch indications on or off.
 */
package com.pelritec.haccpleeti.DIshTempBlue

import java.util.UUID

/**
 * The characteristics of the dish temperature service (71712a7e-bc95-4e65-a522-ea125ba4ac47).
 */
object UUIDDish {
    val UUID_TEMP: UUID = UUID.fromString("71712a7f-bc95-4e65-a522-ea125ba4ac47")
    val UUID_UNIT: UUID = UUID.fromString("71712a80-bc95-4e65-a522-ea125ba4ac47")
    val UUID_INTERVAL: UUID = UUID.fromString("71712a81-bc95-4e65-a522-ea125ba4ac47")
    val UUID_OTA: UUID = UUID.fromString("71712a82-bc95-4e65-a522-ea125ba4ac47")
    val UUID_POWER: UUID = UUID.fromString("71712a83-bc95-4e65-a522-ea125ba4ac47")
    val UUID_ClEAR_MM: UUID = UUID.fromString("71712a84-bc95-4e65-a522-ea125ba4ac47")
    val UUID_CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
}
