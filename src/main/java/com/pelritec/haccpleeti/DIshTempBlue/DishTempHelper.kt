/*
 * Binds to BluetoothService, listens for its GATT broadcasts and turns them into DishTempReading
 * and TempViewModel callbacks for a caller that implements OnDeviceUpdate. connectedDevice binds
 * the service, and DishServiceConnection then initializes it and asks it to connect to mDevice,
 * while GattUpdateReceiver reacts to connection, disconnection, service discovery and data
 * broadcasts. On service discovery an MTU is requested; after a delay the dish service
 * characteristics are stored and indication is enabled on the temperature one. Incoming
 * comma-separated strings are parsed into a view model and a reading, didWriteToDevice sends
 * values to the stored characteristics, and disconnectDevice unregisters, unbinds and disconnects.
 * The BluetoothService instance sits in the companion object, so every helper shares it.
 */
package com.pelritec.haccpleeti.DIshTempBlue

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder

import com.crashlytics.android.Crashlytics
import com.pelritec.haccpleeti.Helpers.toBool
import com.pelritec.haccpleeti.Helpers.vibrateFail
import com.pelritec.haccpleeti.Helpers.vibratePass
import com.pelritec.haccpleeti.Models.DishTempReading
import com.pelritec.haccpleeti.Models.HardwareUpdate
import com.pelritec.haccpleeti.Models.Manufacture
import com.pelritec.haccpleeti.Models.TempViewModel
import com.pelritec.haccpleeti.R

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DishTempHelper (context: Context?, device: BluetoothDevice?, caller: Any?) {

    var mContext: Context? = null
    var mDevice: BluetoothDevice? = null
    /**
     * Matched as a case-insensitive substring of each discovered service UUID, not by equality.
     */
    private var dishServiceUUID = "71712a7e-bc95-4e65-a522-ea125ba4ac47"
      /**
       * Requested from the service when services are discovered; characteristics are stored only
       * if that request returns true.
       */
      private var mtuInt = 512

    // OnDeviceUpdate
     var deviceUpdate: OnDeviceUpdate? = null

    /**
     * With a null context, mDevice and deviceUpdate also stay null even when device and caller are
     * given, so every later step that goes through mContext does nothing.
     */
    init {
        if (context != null) {
            this.mContext = context
            this.mDevice = device

            // A caller that does not implement the interface is ignored, which leaves deviceUpdate
            // null, so all callbacks are silently skipped.
            if (caller != null && caller is DishTempHelper.OnDeviceUpdate) {
                this.deviceUpdate = caller
            }
        }
    }

    /**
     * Every method has an empty default body, so an implementer overrides only the events it
     * needs.
     */
    interface OnDeviceUpdate {

        fun deviceDidUpdate(data: DishTempReading) {}

        fun onDeviceConnected(mac: String?, connected: Boolean) {}
        fun onTempViewModelUpdate(model: TempViewModel) {}
    }

    /**
     * The same instance must be passed to unbindService in disconnectDevice, so it is created once
     * per helper.
     */
    private val mServiceConnection = DishServiceConnection()
    val mGattUpdateReceiver = GattUpdateReceiver()

    // Connect device
    fun connectedDevice() {
        mContext?.let {
            val gattServiceIntent = Intent(it, BluetoothService::class.java)
            val bindingServiceWasSuccessful =
                it.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
            // A failed bind only prints; the receiver is not registered, and no broadcasts will
            // reach this helper.
            if (bindingServiceWasSuccessful) registerGattReceiver(it) else println("Can not bind service")
        }
    }

    // Registered once, and only for this app's own broadcasts (BluetoothService sends them)
    private var receiverRegistered = false
    private fun registerGattReceiver(context: Context) {
        // Guards against registering twice, since both connectedDevice and the connect callback
        // call this; disconnectDevice clears the flag so a later connect registers again.
        if (receiverRegistered) return
        // On API 33 and above the receiver is registered with the not-exported flag; below that it
        // is guarded by a permission named after the package instead.
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), context.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        receiverRegistered = true
    }

    private inner class DishServiceConnection : ServiceConnection {

        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            // The binder is assumed to be the service's LocalBinder; the result is stored in the
            // companion field, so it replaces the service for every helper.
            bluetoothService = (service as BluetoothService.LocalBinder).service

            // A failed initialize only prints, and the connect attempt below still runs.
            if (bluetoothService?.initialize() == false) {
                println("service failed")
            }
            mContext?.let {

                if (mDevice != null) {
                    // The callback reports whether the connect request succeeded; nothing happens
                    // on connect when mDevice is null.
                    bluetoothService?.connect(mDevice, it) { connected ->
                        if (connected) {
                            // connectedDevice has already registered it on a successful bind
                            registerGattReceiver(it)
                        } else {
                            println("📛 Service not connected")
                        }
                    }
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            println("Disconnected")
        }
    }


    inner class GattUpdateReceiver : BroadcastReceiver() {

        /**
         * Null intents or actions are ignored, and any action other than the four handled below
         * falls through to the empty else branch.
         */
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent != null) {
                val action = intent.action
                if (action != null) {
                    when (action) {
                        BluetoothService.ACTION_GATT_CONNECTED -> {

                            // Vibrate to confirm
                            this@DishTempHelper.mContext?.vibratePass
                            println("**${this@DishTempHelper.mDevice?.address} is connected 👍")

                            /// Confirm connection
                            deviceUpdate?.onDeviceConnected(this@DishTempHelper.mDevice?.address, true)

                            // Null when mDevice or its address is null, in which case no reading
                            // is sent.
                            val connectionModel = this@DishTempHelper.getConnectionModel(true, this@DishTempHelper.mDevice?.address)

                            /// On event of connection
                            if (bluetoothService != null) {

                                connectionModel?.let {
                                    deviceUpdate?.deviceDidUpdate(it)
                                }
                            }
                        }
                        BluetoothService.ACTION_GATT_DISCONNECTED -> {
                            println("This device is not connected")

                            // The one-argument overload returns a view model marked SHUT_DOWN for
                            // false; for true it returns null.
                            val model = getConnectionModel(false)

                            model?.let {
                                deviceUpdate?.onTempViewModelUpdate(it)
                            }

                            // Vibrate to confirm
                            this@DishTempHelper.mContext?.vibrateFail

                            // Listeners receive, in order, the shutdown view model, a disconnected
                            // reading, and finally onDeviceConnected with false.
                            val connectionModel = this@DishTempHelper.getConnectionModel(false, this@DishTempHelper.mDevice?.address)
                            connectionModel?.let {
                                deviceUpdate?.deviceDidUpdate(it)
                            }

                            // Device Disconnected
                            deviceUpdate?.onDeviceConnected(this@DishTempHelper.mDevice?.address, false)


                        }
                        BluetoothService.ACTION_GATT_SERVICES_DISCOVERED -> {
                            println("Gatt services discovered 🔦")
                            bluetoothService?.let { service ->

                                // Services are read only after the MTU request was accepted
                                if (service.setMTU(mtuInt)) {
                                    // Runs on a GlobalScope coroutine, which uses the default
                                    // dispatcher, so after the 2500 ms wait displayGattServices
                                    // runs on a background thread and writes the characteristic
                                    // fields from there.
                                    GlobalScope.launch {
                                        delay(2500)
                                        displayGattServices(service.supportedGattServices)
                                    }
                                }
                            }
                        }
                        BluetoothService.ACTION_DATA_AVAILABLE -> {

                            val data = intent.extras
                            // Both the extras bundle and the temperature key must be present;
                            // otherwise the broadcast is dropped.
                            if (data != null && data.containsKey(BluetoothService.EXTRA_TEMP_DATA)) {
                                val tempData = intent.getStringExtra(BluetoothService.EXTRA_TEMP_DATA)

                                tempData?.let {

                                    println("TempData: $it")
                                    // Get View Model
                                    val tviewModel = this@DishTempHelper.getViewModel(it, this@DishTempHelper.mDevice)
                                    tviewModel?.let {
                                        deviceUpdate?.onTempViewModelUpdate(it)
                                    }

                                    // Get Reading
                                    val reading = prepareReading(it)
                                    reading?.let {
                                        deviceUpdate?.deviceDidUpdate(it)
                                    }
                                }
                            }
                        }
                        else -> {
                        }
                    }

                }
            }
        }

    }

    // Characteristics of the dish temperature service
    private var mTempSensorsCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * These stay null until services are discovered, so a write made before that passes a null
     * characteristic to the service.
     */
    private var mIntervalCharacteristic: BluetoothGattCharacteristic? = null
    private var mUnitCharacteristic: BluetoothGattCharacteristic? = null
    private var mPowerCharacteristic: BluetoothGattCharacteristic? = null
    private var mClearCharacteristic: BluetoothGattCharacteristic? = null
    private var mOTACharacteristic: BluetoothGattCharacteristic? = null

    // Store the dish service characteristics as per their UUID
    fun displayGattServices(gattServices: List<BluetoothGattService>?) {
        // A null list returns without touching any stored characteristic.
        gattServices ?: return

        val services = gattServices.filter {

            val uuidStr = it.uuid.toString()
            uuidStr.contains(dishServiceUUID, true)

        }

        for (gattService in services) {

            val gattCharacteristics = gattService.characteristics

            gattCharacteristics?.let {

                for (gattCharacteristic in it) {

                    // UUID objects are compared with equals; characteristics with any other UUID
                    // are skipped, and only the temperature one gets indication enabled.
                    when (gattCharacteristic.uuid) {
                        UUIDDish.UUID_TEMP -> {
                            mTempSensorsCharacteristic = gattCharacteristic
                            prepareBroadcastDataIndicate(gattCharacteristic)
                            println("Preparing Services Temp 💡")
                        }
                        UUIDDish.UUID_UNIT -> mUnitCharacteristic = gattCharacteristic
                        UUIDDish.UUID_INTERVAL -> mIntervalCharacteristic = gattCharacteristic
                        UUIDDish.UUID_POWER -> mPowerCharacteristic = gattCharacteristic
                        UUIDDish.UUID_ClEAR_MM -> mClearCharacteristic = gattCharacteristic
                        UUIDDish.UUID_OTA -> mOTACharacteristic = gattCharacteristic
                    }
                }
            }

        }

    }

    // Get Connection State
    fun getConnectionModel(isConnected: Boolean, deviceID: String?): DishTempReading? {
        // A null id yields no model, so listeners are not told about the connection change.
        deviceID ?: return null
        
        return DishTempReading().also {
            it.deviceID = deviceID
            it.connected = isConnected
        }
    }

    // And Process Temp Data Reading
    private fun prepareReading(data: String?): DishTempReading? {
        // The reading is always marked connected, since it comes from a data broadcast.
        data ?: return null


        return DishTempReading().also {
            it.connected = true
            it.dataString = data
            it.deviceModel = mContext?.getString(R.string.dish_temp_blue)

            val array = data.split(",").map {
                it.trim()
            }

            // The device id is the last comma field, e.g. "21.4, 30.0, 1, 80, AB12" gives "AB12";
            // a string with no comma yields the whole trimmed string.
            it.deviceID = array.last()
        }
    }

    /**
     * Fields are read by position: 0 temp, 1 max, 2 unit flag through toBool, 3 battery, 4
     * address. Missing positions leave defaults, so "21.4, 30.0" sets only temp and max.
     */
    fun getViewModel(data: String?, device: BluetoothDevice?): TempViewModel? {
        data ?: return null
        val array = data.split(",").map {
            it.trim()
        }

        return TempViewModel().also { model ->
            model.manufacture = Manufacture.RADAINCE
            array.getOrNull(0)?.let {
                model.temp = it
            }
            array.getOrNull(1)?.let {
                model.max = it
            }
            array.getOrNull(2)?.let {
                model.isCels = it.toBool
            }
            array.getOrNull(3)?.let {
                model.batteryString = it
            }
            array.getOrNull(4)?.let {

                // The connected device's address wins over the string's field; colons are stripped
                // for the name, so "AA:BB" becomes "AABB" followed by the dish_temp_blue string.
                val macAddress = device?.address ?: it
                model.macAddress = macAddress
                val macNoColon = macAddress.replace(":", "")
                model.name = "$macNoColon ${mContext?.getString(R.string.dish_temp_blue)}"
            }
        }
    }

    // Did Write To Device Feedback
    fun didWriteToDevice(value: String?, key: DTBKeys): Boolean {

        // Stays false when the context or the bound service is null; otherwise it is whatever the
        // service reports for the chosen characteristic.
        var didSendSuccessfully = false
        mContext?.let {
            bluetoothService?.let { service ->

                when (key) {
                    DTBKeys.UNIT -> {
                        didSendSuccessfully = service.didWriteToDevice(mUnitCharacteristic, value)
                    }
                    DTBKeys.INTERVAL -> {
                        didSendSuccessfully =
                            service.didWriteToDevice(mIntervalCharacteristic, value)
                    }
                    DTBKeys.OTA -> {
                        didSendSuccessfully = service.didWriteToDevice(mOTACharacteristic, value)
                    }
                    DTBKeys.POWER -> {
                        didSendSuccessfully = service.didWriteToDevice(mPowerCharacteristic, value)
                    }
                    DTBKeys.CLEAR_MAX -> {
                        didSendSuccessfully =
                            service.didWriteToDevice(mClearCharacteristic, value)
                    }
                }
            }
        }
        return didSendSuccessfully
    }

    // Update View Model
    fun getConnectionModel (connected: Boolean):  TempViewModel? {

        // The return inside also exits this function, so for connected it yields null instead of
        // the built model.
        return TempViewModel().also {
            it.manufacture = Manufacture.RADAINCE
            if (!connected) {
                it.macAddress = mDevice?.address
                it.hardwareUpdate = HardwareUpdate.SHUT_DOWN
            } else {
                return null
            }
        }
        
    }

    // Enable Reading Characteristic
    private fun prepareBroadcastDataRead(gattCharacteristic: BluetoothGattCharacteristic) {

        // Asks the bound service to read the characteristic; nothing happens while no service is
        // bound.
        val charaProp = gattCharacteristic.properties

        // `or` is evaluated before `>`, so this is (charaProp or READ) > 0, which always holds; the
        // condition does not test the read bit against the properties.
        if (charaProp or BluetoothGattCharacteristic.PROPERTY_READ > 0) {
            bluetoothService?.readCharacteristic(gattCharacteristic)

        }

    }

    // Enable Indication on Characteristic
    private fun prepareBroadcastDataIndicate(gattCharacteristic: BluetoothGattCharacteristic) {
        val charaProp = gattCharacteristic.properties
        // `or` is evaluated before `>`, so this is (charaProp or INDICATE) > 0, which always
        // holds; the condition does not test the indicate bit against the properties.
        if (charaProp or BluetoothGattCharacteristic.PROPERTY_INDICATE > 0) {
            // Indications for the temperature characteristic are what produce the data broadcasts
            // handled in onReceive.
            bluetoothService?.setCharacteristicIndication(gattCharacteristic, true)
        }
    }


    // Make a gatt update intent filter
    fun makeGattUpdateIntentFilter(): IntentFilter {

        // Besides the four actions handled in onReceive, this also subscribes to an OTA action and
        // to bond, adapter state and ACL disconnect broadcasts, which the receiver ignores.
        return IntentFilter().also {
            it.addAction(BluetoothService.ACTION_GATT_CONNECTED)
            it.addAction(BluetoothService.ACTION_GATT_DISCONNECTED)
            it.addAction(BluetoothService.ACTION_GATT_SERVICES_DISCOVERED)
            it.addAction(BluetoothService.ACTION_DATA_AVAILABLE)
            it.addAction("com.bw.bwp.action.ACTION_OTA_DATA")
            it.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            it.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            it.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }

    }

    // Disconnect device
    fun disconnectDevice() {
        // With a null context, the receiver and binding are left untouched and only the service
        // disconnect below runs.
        mContext?.let { context ->
            try {
                // Unregistering a receiver that is not registered, or unbinding a service that is
                // not bound, throws IllegalArgumentException.
                context.unregisterReceiver(mGattUpdateReceiver)
                // Cleared right after unregistering, so if unbinding throws, the flag still
                // matches; if unregistering throws, the flag keeps its value and the unbind is
                // skipped.
                receiverRegistered = false
                context.unbindService(mServiceConnection)
            } catch (e: IllegalArgumentException) {
                Crashlytics.logException(e)
            }
        }
        // Runs even when unregistering or unbinding failed, and disconnects through the shared
        // service used by every helper.
        bluetoothService?.disconnect()
    }

    companion object {
        /**
         * Shared by all helpers: set when any helper's service connection completes, and read by
         * every receiver and write method.
         */
        var bluetoothService: BluetoothService? = null
    }
}
