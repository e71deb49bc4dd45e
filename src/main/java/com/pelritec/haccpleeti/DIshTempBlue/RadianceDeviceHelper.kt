/*
 * Scans for thermometers by their advertised name, records each one once by address, and on
 * request opens one DishTempHelper per device. The context passed in is the listener if it
 * implements DishTempInterface; readings, view models and connection changes from each
 * DishTempHelper reach it through the OnDeviceUpdate callbacks. deviceList and connectionList live
 * in the companion, so every instance shares them. willClose ends the scan and every connection,
 * but keeps the found devices.
 */
package com.pelritec.haccpleeti.DIshTempBlue

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import com.crashlytics.android.Crashlytics
import com.pelritec.haccpleeti.Models.DishTempReading
import com.pelritec.haccpleeti.Models.TempViewModel
import com.pelritec.haccpleeti.R

/**
 * Finds the Radiance (DishTemp Blue) thermometers over Bluetooth LE, keeps a DishTempHelper for
 * each connected one, and reports their events to the activity through DishTempInterface.
 */
class RadianceDeviceHelper(context: Context) : DishTempHelper.OnDeviceUpdate {

    /**
     * Each method has an empty default, so a host overrides only the events it needs.
     */
    interface DishTempInterface {
        fun onDishTempFound() {}
        fun onDeviceUpdate(data: DishTempReading) {}
        fun onViewModelUpdate(model: TempViewModel) {}
        fun onDeviceConnection(mac: String?, isConnected: Boolean) {}
        fun dtbResetMax(deviceID: String?) {}
    }

    private val mContext = context
    private val listener = context as? DishTempInterface

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // A result counts only if its name equals the dish_temp_blue_other string and its
            // address is new, so repeat results for one device are ignored. A device with no
            // advertised name has a null name, which never matches.
            if (device.name == mContext.getString(R.string.dish_temp_blue_other) && deviceList.none { it.address == device.address }) {
                deviceList.add(device)
                listener?.onDishTempFound()
            }
        }
    }

    private val scanner get() = (mContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter?.bluetoothLeScanner

    fun willScan() {
        try {
            scanner?.let {
                // Stopping first makes a repeated willScan restart the scan rather than start the
                // same callback twice.
                it.stopScan(scanCallback)
                it.startScan(scanCallback)
            }
        } catch (e: SecurityException) {
            Crashlytics.logException(e)
        }
    }

    /** Connects a found device, or disconnects it when it is already connected. */
    fun connectDevice(mac: String) {
        // Calling this for a connected address toggles it off: the device is disconnected and
        // unlisted, and the return skips reconnecting.
        connectionList.firstOrNull { it.mDevice?.address == mac }?.let {
            it.disconnectDevice()
            connectionList.remove(it)
            return
        }
        // Only addresses the scan found can connect; an unknown mac does nothing.
        deviceList.firstOrNull { it.address == mac }?.let { device ->
            DishTempHelper(mContext, device, this).also {
                connectionList.add(it)
                it.connectedDevice()
            }
        }
    }

    fun willClose() {
        try {
            scanner?.stopScan(scanCallback)
        } catch (e: SecurityException) {
            Crashlytics.logException(e)
        }
        // Found devices stay in deviceList, so they can be connected again without a new scan.
        connectionList.forEach { it.disconnectDevice() }
        connectionList.clear()
    }

    fun didWriteToDishTemp(key: DTBKeys, value: String, mac: String): Boolean {
        // False when the mac has no open connection.
        return connectionList.firstOrNull { it.mDevice?.address == mac }?.didWriteToDevice(value, key) ?: false
    }

    override fun deviceDidUpdate(data: DishTempReading) {
        listener?.onDeviceUpdate(data)
    }

    override fun onDeviceConnected(mac: String?, connected: Boolean) {
        listener?.onDeviceConnection(mac, connected)
    }

    override fun onTempViewModelUpdate(model: TempViewModel) {
        listener?.onViewModelUpdate(model)
    }

    companion object {
        @JvmField
        val deviceList = mutableListOf<BluetoothDevice>()
        @JvmField
        val connectionList = mutableListOf<DishTempHelper>()

        fun getDeviceList(): List<BluetoothDevice> = deviceList

        fun getConnectionList(): List<DishTempHelper> = connectionList
    }
}
