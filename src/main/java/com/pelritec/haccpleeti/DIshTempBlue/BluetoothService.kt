/*
 * Keeps one GATT connection to a thermometer and turns its callbacks into broadcasts that only
 * this app receives. A client binds through LocalBinder, then calls initialize, then connect.
 * gattCallback then reports the link, starts service discovery and reports its success; after
 * that, reads, writes and indication setup act on bluetoothGatt. bluetoothGatt is null before
 * connect and after unbind; every call that needs it then returns false or null, or does nothing.
 */
package com.pelritec.haccpleeti.DIshTempBlue

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Holds the GATT connection to one Radiance thermometer and tells DishTempHelper what happens on
 * it through the ACTION_GATT_* and ACTION_DATA_AVAILABLE broadcasts.
 */
class BluetoothService : Service() {

    /**
     * onBind returns this, so a client in the same process gets the service instance itself.
     */
    inner class LocalBinder : Binder() {
        val service: BluetoothService get() = this@BluetoothService
    }

    private val binder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Only one connection is held: connect closes the previous one before replacing it.
     */
    private var bluetoothGatt: BluetoothGatt? = null

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Only connected and disconnected are reported. status is not looked at, so a failed
            // attempt that ends disconnected looks like a plain disconnect.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED)
                // Discovery starts only once the link is up; its result comes to
                // onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_GATT_SERVICES_DISCOVERED)
        }

        // the forms of API 21, which phones from 33 on still call, with the value on the characteristic
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Reads and pushed values share one action, so a receiver can't tell them apart.
            if (status == BluetoothGatt.GATT_SUCCESS) broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcast(ACTION_DATA_AVAILABLE, characteristic.value)
        }
    }

    /**
     * setPackage keeps delivery inside this app. The bytes become a String in the default charset,
     * and events with no value carry no extra.
     */
    private fun broadcast(action: String, value: ByteArray? = null) {
        val intent = Intent(action).setPackage(packageName)
        value?.let { intent.putExtra(EXTRA_TEMP_DATA, String(it)) }
        sendBroadcast(intent)
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Closing here means the connection does not outlive the last bound client.
     */
    override fun onUnbind(intent: Intent): Boolean {
        close()
        return super.onUnbind(intent)
    }

    /**
     * The manager is cached in the companion and fetched only once. False means the device has no
     * Bluetooth adapter.
     */
    fun initialize(): Boolean {
        if (bluetoothManager == null) {
            bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        }
        bluetoothAdapter = bluetoothManager?.adapter
        return bluetoothAdapter != null
    }

    /** Opens the GATT connection; connected tells whether it could be started. */
    fun connect(device: BluetoothDevice?, context: Context, connected: (Boolean) -> Unit) {
        if (device == null || bluetoothAdapter == null) {
            connected(false)
            return
        }
        // Closing first frees the earlier GATT client, which replacing the field alone would leave
        // open.
        bluetoothGatt?.close()
        // autoConnect false tries a direct connection now. The outcome comes later through
        // gattCallback, so true only means the attempt started.
        bluetoothGatt = device.connectGatt(context, false, gattCallback)
        connected(bluetoothGatt != null)
    }

    /**
     * This only asks for a size; the agreed size would come to onMtuChanged, which gattCallback
     * doesn't override.
     */
    fun setMTU(size: Int): Boolean = bluetoothGatt?.requestMtu(size) ?: false

    val supportedGattServices: List<BluetoothGattService>? get() = bluetoothGatt?.services

    fun didWriteToDevice(characteristic: BluetoothGattCharacteristic?, value: String?): Boolean {
        val gatt = bluetoothGatt ?: return false
        if (characteristic == null || value == null) return false
        // The result tells only whether the write was queued, not whether the device accepted it.
        characteristic.value = value.toByteArray()
        return gatt.writeCharacteristic(characteristic)
    }

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic) {
        bluetoothGatt?.readCharacteristic(characteristic)
    }

    /**
     * Enabling takes two steps: the local flag, so that changes reach onCharacteristicChanged, and
     * the descriptor write that asks the device to send.
     */
    fun setCharacteristicIndication(characteristic: BluetoothGattCharacteristic, enabled: Boolean) {
        val gatt = bluetoothGatt ?: return
        gatt.setCharacteristicNotification(characteristic, enabled)
        // Without that descriptor only the local flag changes.
        characteristic.getDescriptor(UUIDDish.UUID_CCCD)?.let {
            it.value = if (enabled) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(it)
        }
    }

    fun disconnect() {
        bluetoothGatt?.disconnect()
    }

    private fun close() {
        bluetoothGatt?.close()
        bluetoothGatt = null
    }

    companion object {
        var bluetoothManager: BluetoothManager? = null
        const val ACTION_GATT_CONNECTED = "com.tworks.haccple.action.ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "com.tworks.haccple.action.ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "com.tworks.haccple.action.ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "com.tworks.haccple.action.ACTION_DATA_AVAILABLE"
        const val EXTRA_TEMP_DATA = "com.tworks.haccple.action.EXTRA_TEMP_DATA"
    }
}
