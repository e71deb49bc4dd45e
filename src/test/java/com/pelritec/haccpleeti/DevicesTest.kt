/*
 * Drives MainActivity under Robolectric through the Devices list: listing, connecting and
 * disconnecting thermometers, and the emissivity and max-reset commands sent to them. The tests
 * launch with a devices string of name=value pairs, tap list rows as a user would, and call idle
 * so queued work runs before each check. The Radiance tests bind a BluetoothService built here and
 * feed scan results and GATT indications through Robolectric shadows. They then read back what
 * RealmHelper stored or what was written on the GATT connection. Static state such as
 * MainActivity.mThermaLib and RadianceDeviceHelper.connectionList carries between steps of a test.
 */
package com.pelritec.haccpleeti

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.github.pavlospt.CircleView
import com.pelritec.haccpleeti.Adapters.DeviceAdapter
import com.pelritec.haccpleeti.AppTestSupport.dialog
import com.pelritec.haccpleeti.AppTestSupport.idle
import com.pelritec.haccpleeti.AppTestSupport.launch
import com.pelritec.haccpleeti.AppTestSupport.open
import com.pelritec.haccpleeti.AppTestSupport.pick
import com.pelritec.haccpleeti.DIshTempBlue.BluetoothService
import com.pelritec.haccpleeti.DIshTempBlue.DishTempHelper
import com.pelritec.haccpleeti.DIshTempBlue.RadianceDeviceHelper
import com.pelritec.haccpleeti.DIshTempBlue.UUIDDish
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Models.DeviceStatusModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Thermometers listed, connected and disconnected; emissivity and max reset sent to them. */
@RunWith(RobolectricTestRunner::class)
class DevicesTest {

    /**
     * Builds each row fresh through getView with no recycled view, so it reads what the adapter
     * binds, not what the ListView laid out. Each entry is the device name and status joined by "
     * / ".
     */
    private fun rowTexts(list: ListView) = (0 until list.adapter.count).map { i ->
        val row = list.adapter.getView(i, null, list)
        row.findViewById<TextView>(R.id.device_list_txt).text.toString() + " / " + row.findViewById<TextView>(R.id.device_status_txt).text
    }

    @Test
    fun thermaLibDevicesAreListedConnectedAndDisconnected() {
        // Two pairs give two rows. Row 0 must start with the first name, so the list keeps the
        // order given to launch.
        val activity = launch(devices = "Probe=3.2, Ray probe=20.0")
        val list = activity.findViewById<ListView>(R.id.device_list)
        assertEquals(2, list.adapter.count)
        assertTrue(rowTexts(list)[0], rowTexts(list)[0].startsWith("Probe"))

        // A tap on an unconnected row connects it and stores its name as deviceID in the store.
        list.performItemClick(list, 0, 0)
        idle(3)
        // Row 0 and deviceList[0] must be the same device for this check to mean anything.
        val device = MainActivity.mThermaLib!!.deviceList[0]
        assertTrue(device.isConnected)
        assertEquals("Probe", RealmHelper(activity).getCurrentDeviceString("deviceID"))

        // the list takes no tap while its spinner shows, 20 s after a connect
        val progress = activity.findViewById<View>(R.id.device_progress)
        // Polls at most 250 times at 100 ms, about 25 s, which outlasts the 20 s spinner. Without
        // this wait the tap below would be ignored and the device would stay connected.
        repeat(250) { if (progress.visibility == View.VISIBLE) { Thread.sleep(100); idle() } }
        // A tap on a connected row disconnects it.
        list.performItemClick(list, 0, 0)
        idle(3)
        assertFalse(device.isConnected)
    }

    @Test
    fun emissivityPickedOnHomeIsSentToTheDevice() {
        val activity = launch(devices = "Ray probe=20.0")
        val list = activity.findViewById<ListView>(R.id.device_list)
        list.performItemClick(list, 0, 0)
        idle(3)
        open(activity, R.id.nav_home)
        activity.findViewById<Button>(R.id.device_select_button).performClick(); pick(0)
        idle(2)
        val label = activity.findViewById<TextView>(R.id.ems_lvl)
        // Before any pick the label shows the default emissivity, 0.95, on its second line.
        assertEquals("Emissivity\n0.95", label.text.toString())
        label.performClick()
        // Entry 2 of the list must reach the device itself as 0.97, not only the label.
        pick(2)
        idle(2)
        assertEquals(0.97f, MainActivity.mThermaLib!!.deviceList[0].emissivity, 0.001f)
        label.performClick()
        pick(4) // "0.95 Default"
        // Picking the default entry sets 0.95 back on the device.
        assertEquals(0.95f, MainActivity.mThermaLib!!.deviceList[0].emissivity, 0.001f)
    }

    /** An indication as the phone delivers it: the value is set on the characteristic first. */
    private fun indicate(gatt: android.bluetooth.BluetoothGatt, c: BluetoothGattCharacteristic, value: String) {
        c.value = value.toByteArray()
        // Calls the callback the app registered on this connection, passing the same bytes the
        // characteristic now holds.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, c, c.value)
    }

    /** A Radiance thermometer the scan finds, listed on the Devices screen. */
    private fun radianceFound(activity: MainActivity): BluetoothDevice {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")
        // The name comes from the app's own string resource, so the test follows whatever that
        // resource holds.
        shadowOf(device).setName(activity.getString(R.string.dish_temp_blue_other))
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        // Sends one result at RSSI -50 to each scan callback registered so far, so launch must
        // already have started a scan. toList copies the set before any callback runs.
        shadowOf(scanner).scanCallbacks.toList().forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -50, 0))
        }
        // The Devices screen is opened after the result, so its list is built from what the scan
        // found.
        open(activity, R.id.nav_devives)
        idle(8)
        return device
    }

    @Test
    fun radianceThermometerIsFoundConnectedReadAndItsMaxReset() {
        val activity = launch()
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(BluetoothService::class.java)
        // Binding to BluetoothService now returns this instance's binder, so the activity talks to
        // the service set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BluetoothService::class.java), service.onBind(Intent()))
        val device = radianceFound(activity)
        val list = activity.findViewById<ListView>(R.id.device_list)
        // The single row is labelled with the device address with its colons removed.
        assertTrue(rowTexts(list).toString(), rowTexts(list).single().startsWith("AABBCCDDEEFF"))

        list.performItemClick(list, 0, 0)
        idle()
        // one receiver for the service's updates, which takes no other app's broadcasts
        val receiver = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is DishTempHelper.GattUpdateReceiver }.single()
        // Tests the bit, not equality, so other flags may be set alongside it.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags and Context.RECEIVER_NOT_EXPORTED)
        // The tap must have opened exactly one GATT connection.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val dish = BluetoothGattService(UUID.fromString("71712a7e-bc95-4e65-a522-ea125ba4ac47"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val temp = BluetoothGattCharacteristic(UUIDDish.UUID_TEMP, BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ)
        val clear = BluetoothGattCharacteristic(UUIDDish.UUID_ClEAR_MM, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        // The service carries an indicating temperature characteristic and a writable clear
        // characteristic, which the max reset writes to.
        dish.addCharacteristic(temp); dish.addCharacteristic(clear)
        shadowOf(gatt).addDiscoverableService(dish)
        // The device must be reported connected on GATT before the connection callback fires;
        // bluetoothManager must be non-null by now.
        BluetoothService.bluetoothManager!!.let { shadowOf(it).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device) }
        shadowOf(gatt).notifyConnection(device.address)
        idle()
        Thread.sleep(4000) // the characteristics are read 2.5 s after discovery, off the main thread
        idle()

        // The stored reading keeps the first two comma-separated fields of the payload, here
        // "71.5, 75.0".
        indicate(gatt, temp, "71.5, 75.0, F, 0, AA:BB:CC:DD:EE:FF")
        idle()
        assertEquals("71.5, 75.0", RealmHelper(activity).willGetReading()!!.sensorReading)

        open(activity, R.id.nav_home)
        activity.findViewById<Button>(R.id.device_select_button).performClick(); pick(0)
        repeat(2) {
            indicate(gatt, temp, "71.5, 75.0, F, 0, AA:BB:CC:DD:EE:FF")
            idle()
        }
        val circle = activity.findViewById<CircleView>(R.id.circleView)
        // The circle shows the second field, 75.0.
        assertEquals("75.0", circle.titleText)
        // A long press asks to reset the max, and confirming must write "CR" to the device.
        circle.performLongClick()
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        // The write lands off the main thread, so this waits at most 30 × 100 ms, 3 s.
        repeat(30) { if (shadowOf(gatt).latestWrittenBytes?.let { String(it) } != "CR") Thread.sleep(100) }
        assertEquals("CR", String(shadowOf(gatt).latestWrittenBytes))
    }

    @Test
    fun radianceThermometerWhoseServiceCouldNotBeBoundIsLetGo() {
        val activity = launch()
        val app = RuntimeEnvironment.getApplication()
        // From here on, binding BluetoothService fails.
        shadowOf(app).declareComponentUnbindable(ComponentName(app, BluetoothService::class.java))
        val device = radianceFound(activity)
        val list = activity.findViewById<ListView>(R.id.device_list)
        list.performItemClick(list, 0, 0)
        idle()
        // Even without a bound service, the tap records one pending connection.
        assertEquals(1, RadianceDeviceHelper.connectionList.size)
        // the second tap, as the list passes it on once its spinner has gone
        activity.radianceHelper!!.connectDevice(device.address)
        // With no service to use, the second attempt drops the device from connectionList.
        assertTrue(RadianceDeviceHelper.connectionList.isEmpty())
    }

    @Test
    fun rowWithNothingToShowLeavesNothingOfTheRowItReuses() {
        val app = RuntimeEnvironment.getApplication()
        val probe = DeviceStatusModel().apply { etiModel = true; name = "Probe"; address = "ETI-PROBE"; status = "CONNECTED" }
        val other = DeviceStatusModel().apply { etiModel = false; name = "Other"; address = "AA:BB:CC:DD:EE:FF"; status = "Disconnected" }
        val adapter = DeviceAdapter(app, arrayListOf(probe, other))
        // Row 0 is built for an etiModel device that is connected. The same view is then rebound
        // for a device without etiModel. Both texts must end up empty, so no stale name or status
        // is left in the reused row.
        val row = adapter.getView(0, null, null)
        adapter.getView(1, row, null)
        assertEquals("", row.findViewById<TextView>(R.id.device_list_txt).text.toString())
        assertEquals("", row.findViewById<TextView>(R.id.device_status_txt).text.toString())
    }

    @Test
    fun recreatedActivityAloneHearsTheThermometers() {
        val old = launch(devices = "Probe=3.2")
        // recreate replaces the activity. Afterwards only the new instance may take thermometer
        // callbacks, so the old one's connectedDeviceID stays null.
        val activity = AppTestSupport.controller.recreate().get()
        idle(4)
        val list = activity.findViewById<ListView>(R.id.device_list)
        list.performItemClick(list, 0, 0)
        idle(3)
        assertEquals("Probe", activity.connectedDeviceID)
        assertNull(old.connectedDeviceID)
    }
}
