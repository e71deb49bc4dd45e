/*
 * Stand-in for ThermaLib (uk.co.etiltd.thermalib), the thermometer SDK, which is not served. Its
 * devices are simulated, as the SDK's own addSimulators does: those named in the system property
 * "thermalib.devices" ("name=reading in Celsius", comma separated; a run or a test sets it) and
 * those that addSimulators asks for. A scan finds them, connecting and disconnecting change their
 * state, and a connected device reports its reading every second, all through the registered
 * callbacks on the main looper.
 */
package uk.co.etiltd.thermalib

import android.content.Context
import android.os.Handler
import android.os.Looper

class ThermaLib private constructor(private val context: Context) {

    enum class ScanResult { SUCCESS, BLUETOOTH_UNAVAILABLE }

    interface ClientCallbacks {
        enum class DeviceDisconnectionReason { UNKNOWN, TIMEOUT }

        fun onScanComplete(errorCode: Int, numDevices: Int)
        fun onScanComplete(transport: Int, scanResult: ScanResult?, numDevices: Int, errorMsg: String?)
        fun onNewDevice(device: Device?, timestamp: Long)
        fun onDeviceConnectionStateChanged(device: Device?, newState: Device.ConnectionState?, timestamp: Long)
        fun onDeviceUpdated(device: Device?, timestamp: Long)
        fun onUnexpectedDeviceDisconnection(device: Device?, exceptionMessage: String?, reason: ClientCallbacks.DeviceDisconnectionReason?, timestamp: Long)
        fun onDeviceNotificationReceived(device: Device?, notificationType: Int, payload: ByteArray?, timestamp: Long)
    }

    open class ClientCallbacksBase : ClientCallbacks {
        override fun onScanComplete(errorCode: Int, numDevices: Int) {}
        override fun onScanComplete(transport: Int, scanResult: ScanResult?, numDevices: Int, errorMsg: String?) {}
        override fun onNewDevice(device: Device?, timestamp: Long) {}
        override fun onDeviceConnectionStateChanged(device: Device?, newState: Device.ConnectionState?, timestamp: Long) {}
        override fun onDeviceUpdated(device: Device?, timestamp: Long) {}
        override fun onUnexpectedDeviceDisconnection(device: Device?, exceptionMessage: String?, reason: ClientCallbacks.DeviceDisconnectionReason?, timestamp: Long) {}
        override fun onDeviceNotificationReceived(device: Device?, notificationType: Int, payload: ByteArray?, timestamp: Long) {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private val callbacks = mutableListOf<ClientCallbacks>()
    private val simulators = mutableListOf<Device>()
    private val found = mutableListOf<Device>()
    private var scanning = false

    /** The devices the scans have found. */
    val deviceList: List<Device> get() = found.toList()

    fun addSimulators(count: Int) {
        repeat(count) { simulators.add(Device(this, "Simulated ${simulators.size + 1}", "SIM${simulators.size + 1}", 20f)) }
    }

    fun registerCallbacks(callbacks: ClientCallbacks, tag: String): Any {
        this.callbacks.add(callbacks)
        return callbacks
    }

    fun deregisterCallbacks(handle: Any) {
        callbacks.remove(handle)
    }

    private fun configured(): List<Device> = (System.getProperty(DEVICES_PROPERTY) ?: "")
        .split(',').map { it.trim() }.filter { it.contains('=') }
        .map { entry ->
            val name = entry.substringBefore('=').trim()
            found.firstOrNull { it.deviceName == name }
                ?: Device(this, name, "ETI-" + name.uppercase().replace(Regex("[^A-Z0-9]"), ""), entry.substringAfter('=').trim().toFloat())
        }

    fun startScanForDevices(timeoutSeconds: Int) {
        // timeoutSeconds is ignored: the scan ends on the next main-looper turn, while the SDK
        // scans over Bluetooth until the timeout or until stopScanForDevices is called.
        scanning = true
        handler.post {
            if (!scanning) return@post
            (configured() + simulators).filter { it !in found }.forEach { device ->
                found.add(device)
                callbacks.toList().forEach { it.onNewDevice(device, System.currentTimeMillis()) }
            }
            scanning = false
            callbacks.toList().forEach {
                it.onScanComplete(0, found.size)
                it.onScanComplete(0, ScanResult.SUCCESS, found.size, null)
            }
        }
    }

    fun stopScanForDevices() {
        scanning = false
    }

    internal fun stateChanged(device: Device) = handler.post {
        val time = System.currentTimeMillis()
        callbacks.toList().forEach { it.onDeviceConnectionStateChanged(device, device.connectionState, time) }
        if (device.isConnected) tick(device)
    }

    /** A connected device reports its reading every second, as the thermometers do. */
    private fun tick(device: Device) {
        if (!device.isConnected) return
        callbacks.toList().forEach { it.onDeviceUpdated(device, System.currentTimeMillis()) }
        handler.postDelayed({ tick(device) }, 1000)
    }

    internal fun updated(device: Device) = handler.post {
        callbacks.toList().forEach { it.onDeviceUpdated(device, System.currentTimeMillis()) }
    }

    companion object {
        const val DEVICES_PROPERTY = "thermalib.devices"
        private var lib: ThermaLib? = null

        /** One library per application. */
        @JvmStatic
        @Synchronized
        fun instance(context: Context?): ThermaLib {
            val app = context!!.applicationContext
            return lib?.takeIf { it.context === app } ?: ThermaLib(app).also { lib = it }
        }
    }
}
