/*
 * Receives ThermaLib device events and passes them to the main activity. Connection changes update
 * connectedDeviceID and refresh the device list. Readings go to the realm helper. Button-press and
 * shut-down notifications become temperature models tagged with that hardware update. Every model
 * is sent through the activity's tempModelUpdate callback.
 */
package com.pelritec.haccpleeti

import android.os.Handler
import com.pelritec.haccpleeti.Fragments.HomeFragment
import com.pelritec.haccpleeti.Helpers.isSame
import com.pelritec.haccpleeti.Models.HardwareUpdate
import com.pelritec.haccpleeti.Models.Manufacture
import com.pelritec.haccpleeti.Models.TempViewModel
import uk.co.etiltd.thermalib.Device
import uk.co.etiltd.thermalib.Device.ConnectionState
import uk.co.etiltd.thermalib.ThermaLib

class ThermaLibCallbacks(private val activity: MainActivity): ThermaLib.ClientCallbacksBase() {

    /*SETTER of models and loading of ETI View*/
    override fun onDeviceConnectionStateChanged(
        device: Device?,
        newState: Device.ConnectionState?,
        timestamp: Long
    ) {
        device?.let {
            newState?.let {
                when (it) {

                    // On connect, the reload callback runs before the ID is set, so it still sees
                    // the previous connectedDeviceID.
                    ConnectionState.CONNECTED -> {
                        activity.deviceConnectionReload?.invoke()
                        activity.connectedDeviceID = device.deviceName
                        activity.realmHelper?.let {
                            it.didSetCurrentDevice(device)
                            // Units are applied two seconds later on this Handler's looper thread,
                            // and only when realmHelper is set.
                            Handler().postDelayed(Runnable { activity.willSetActiveDeviceUnits()}, 2000)
                        }
                    }

                    // On disconnect, the ID is cleared first, the reload callback runs next, and a
                    // disconnected model from getConnectionModel is pushed if one is returned.
                    ConnectionState.DISCONNECTED -> {

                        activity.connectedDeviceID = null
                        activity.deviceConnectionReload?.invoke()

                        activity.getConnectionModel(false, device)?.let {
                            activity.tempModelUpdate?.invoke(it)
                        }
                    }

                    ConnectionState.DISCONNECTING -> {
                        println("${device.deviceName} disconnecting")
                    }

                    else -> {

                    }
                }
            }
            // The list is refreshed for any state, even when newState is null, as long as device
            // is non-null.
            activity.getDeviceList()
        }
    }

    override fun onScanComplete(transport: Int, scanResult: ThermaLib.ScanResult?, numDevices: Int, errorMsg: String?) {
        super.onScanComplete(transport, scanResult, numDevices, errorMsg)
        println("\uD83E\uDDB6 Scan Complete")
        // Scanning is stopped explicitly once completion is reported, and the device list is then
        // refreshed.
        MainActivity.mThermaLib?.stopScanForDevices()
        activity.getDeviceList()
    }

    override fun onUnexpectedDeviceDisconnection(
        device: Device?,
        exceptionMessage: String?,
        reason: ThermaLib.ClientCallbacks.DeviceDisconnectionReason?,
        timestamp: Long
    ) {
        // Only logs; connectedDeviceID and the device list are not touched here.
        super.onUnexpectedDeviceDisconnection(device, exceptionMessage, reason, timestamp)
        println("${device?.deviceName} error Conn: $exceptionMessage")

    }

    override fun onDeviceUpdated(device: Device?, timestamp: Long) {

        device?.let {
            activity.realmHelper?.let {
                // The reading is stored and callReceiver runs only when realmHelper exists; the
                // model below is pushed regardless.
                it.willSetNewETIReading(device)
                activity.callReceiver()
            }
            val model = TempViewModel().apply {
                tlDevice = device
                manufacture = Manufacture.ETI
            }
            activity.tempModelUpdate?.invoke(model)
        }
    }

    override fun onDeviceNotificationReceived(device: Device?, notificationType: Int, payload: ByteArray?, timestamp: Long) {
        super.onDeviceNotificationReceived(device, notificationType, payload, timestamp)
        // Dispatch on the ThermaLib notification type
        when (notificationType) {
            // Treated as a button press, but dropped when canTryRecording rejects this timestamp,
            // or when a home-screen device is selected and this identifier doesn't match its
            // address.
            1 -> {
                println("\uD83D\uDD35TimeStamp: $timestamp")
                if (!activity.canTryRecording(timestamp.toString())){
                    return
                }
                if (HomeFragment.currentSelectedDevice != null && !activity.isSame(device?.identifier, HomeFragment.currentSelectedDevice?.address)) {
                    return
                }
                val model = TempViewModel().apply {
                    manufacture = Manufacture.ETI
                    tlDevice = device
                    hardwareUpdate = HardwareUpdate.BUTTON_PRESS
                }
                activity.tempModelUpdate?.invoke(model)
            }
            2 -> {
                // The activity is told about the shut-down first, then a SHUT_DOWN model is
                // pushed.
                activity.deviceShutDown()
                val model = TempViewModel().apply {
                    manufacture = Manufacture.ETI
                    tlDevice = device
                    hardwareUpdate = HardwareUpdate.SHUT_DOWN
                }
                activity.tempModelUpdate?.invoke(model)

            }
            // Types 3, 4 and 6 only log, while type 5 and any unlisted type show a toast.
            3 -> {
                println("device rejected setting")
            }
            5 -> {
                activity.showToast("communication error")
            }
            4 -> {
                println("invalid command")
            }
            6 -> {
                println("unknown notification type")
            }
            else -> {
                activity.showToast("unknown notification type")
            }
        }
    }

    /**
     * Left empty; a newly found device changes nothing here, and the list is refreshed in
     * onScanComplete.
     */
    override fun onNewDevice(device: Device?, timestamp: Long) {

    }

}
