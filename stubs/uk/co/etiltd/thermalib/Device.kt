/*
 * Stand-in for ThermaLib's Device, Sensor and ThermaLibException (uk.co.etiltd.thermalib): a
 * simulated thermometer with one sensor, whose reading is kept in Celsius and shown in the unit set.
 */
package uk.co.etiltd.thermalib

import java.io.Serializable
import java.text.DecimalFormat

class ThermaLibException(message: String) : Exception(message)

class Device internal constructor(
    @Transient private val lib: ThermaLib?,
    val deviceName: String,
    val identifier: String,
    reading: Float
) : Serializable {

    enum class Unit { CELSIUS, FAHRENHEIT }

    enum class ConnectionState { UNKNOWN, DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, UNAVAILABLE }

    val deviceAddress: String? = identifier
    /**
     * The firmware, hardware and model strings and the full battery level are fixed here, while
     * the SDK gets them from the thermometer.
     */
    val firmwareRevision: String? = "1.0"
    val hardwareRevision: String? = "1.0"
    val maxSensorCount = 1
    val modelNumber: String? = "Simulated"
    var batteryLevel = 100
    var connectionState = ConnectionState.DISCONNECTED
        private set
    val isConnected: Boolean get() = connectionState == ConnectionState.CONNECTED
    val isReady: Boolean get() = isConnected
    var unit = Unit.CELSIUS
        set(value) {
            field = value
            if (isConnected) lib?.updated(this)
        }
    var emissivity = 0.95f
        set(value) {
            field = value
            if (isConnected) lib?.updated(this)
        }
    val sensors: List<Sensor> = listOf(Sensor(this, reading))

    fun getSensor(index: Int): Sensor? = sensors.getOrNull(index)

    fun setDisplayedUnitForGenericSensorType(type: Sensor.GenericType, unit: Unit) {
        sensors.filter { it.genericType == type }.forEach { it.displayUnit = unit }
    }

    @Throws(ThermaLibException::class)
    fun requestConnection() {
        check(!isConnected) { "$deviceName is already connected" }
        connectionState = ConnectionState.CONNECTED
        lib?.stateChanged(this)
    }

    fun requestDisconnection() {
        check(isConnected) { "$deviceName is not connected" }
        connectionState = ConnectionState.DISCONNECTED
        lib?.stateChanged(this)
    }
}

class Sensor internal constructor(private val device: Device, val reading: Float) : Serializable {

    enum class GenericType { TEMPERATURE }

    enum class State { OK, FAULT }

    val genericType = GenericType.TEMPERATURE
    var displayUnit = Device.Unit.CELSIUS
    val isFault = false
    val state: State get() = if (isFault) State.FAULT else State.OK

    /** The reading in the device's unit, with one decimal. */
    val readingAsDisplayed: String
        get() = DecimalFormat("0.0").format(if (device.unit == Device.Unit.CELSIUS) reading else reading * 9 / 5 + 32)
}
