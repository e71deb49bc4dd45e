/*
 * Wraps the ThermaLib probe library. On construction it registers callbacks, and on scan() the
 * library looks for devices. Each discovered device is asked to connect if it is not connected,
 * and to disconnect otherwise. Connection changes are printed, and each reading from a device's
 * first sensor is stored on a new CurrentProbe and shown as a toast through the MainActivity.
 */
package com.pelritec.haccpleeti

import android.content.Context
import android.util.Log
import android.widget.Toast
import com.pelritec.haccpleeti.Models.CurrentProbe
import uk.co.etiltd.thermalib.Device
import uk.co.etiltd.thermalib.Sensor
import uk.co.etiltd.thermalib.ThermaLib
import uk.co.etiltd.thermalib.ThermaLibException

class ThermaObject (context: Context) {
    private var mThermalibCallbacks: ThermaLib.ClientCallbacks
    private val mThermaLib: ThermaLib
    private val mThermaLibCallbackHandle: Any
    private var mContext: Context? = null
    private var deviceObject: DeviceObject? = null
    var mainActivity: MainActivity? = null


     init {
         // The callbacks object is built first and registered at the end of init, after mContext
         // and the library instance exist.
         mThermalibCallbacks = object : ThermaLib.ClientCallbacksBase() {
             override fun onScanComplete(errorCode: Int, numDevices: Int) {
                 logEvent("onScanComplete", "" + numDevices)
             }

             override fun onNewDevice(device: Device?, timestamp: Long) {
                 logEvent("onNewDevice", "" + device!!.deviceName)
                 if (!device.isConnected) {
                     try {
                         device.requestConnection()
                     } catch (e: ThermaLibException) {
                         e.printStackTrace()
                     }
                 } else {
                     device.requestDisconnection()
                 }
             }

             override fun onDeviceConnectionStateChanged(
                     device: Device?,
                     newState: Device.ConnectionState?,
                     timestamp: Long
             ) {
                 val id = device?.deviceName
                 val unit = device?.unit
                 val battery = device?.batteryLevel
                 val conState = device?.connectionState
                 val isConnected = device?.isConnected

                 println("devID: $id")
                 println("deviceUnit: $unit")
                 println("deviceBattery: $battery")
                 println("deviceConnState: $conState")
                 println("deviceConn: $isConnected")
             }


             override fun onDeviceUpdated(device: Device?, timestamp: Long) {
                 // Only sensor 0 is read, and a null device or sensor gives a "null" toast.
                 val currentTemp: Sensor? = device?.getSensor(0)
                 val formatText: Float? = currentTemp?.reading
                 CurrentProbe().temp = formatText

                 // With none set, the activity this object was made with is used, if it is one.
                 if (mainActivity == null) {
                     mainActivity = mContext as? MainActivity
                 }

                 mainActivity?.showToast("$formatText")
             }
         }
         mContext = context

         // The callbacks are registered last, with the returned handle kept, so no event arrives
         // before mThermaLib is set.
         mThermaLib = ThermaLib.instance(mContext)
         mThermaLib.addSimulators(1)
         mThermaLibCallbackHandle = mThermaLib.registerCallbacks(mThermalibCallbacks, "")
     }

    private fun showToast(msg: String) {
        val toast: Toast = Toast.makeText(
                mContext!!,
                "",
                Toast.LENGTH_SHORT
        )
        toast.setText(msg)
        toast.show()
    }


    fun scan() {
        // Starts a device scan with 5 passed as its length. Results arrive through onNewDevice and
        // onScanComplete.
        mThermaLib.startScanForDevices(5)
    }

    private fun logEvent(tag: String, msg: String) {
        Log.d(tag, msg)
    }

}
