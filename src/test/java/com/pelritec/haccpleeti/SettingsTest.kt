/*
 * Runs MainActivity with one simulated thermometer and connects it. It then saves the settings
 * screen and checks the device, the stored settings and the rebuilt screen. The second test picks
 * a logo through a faked activity result and removes it. Stored values are read back through a
 * fresh RealmHelper rather than from the views.
 */
package com.pelritec.haccpleeti

import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import com.pelritec.haccpleeti.AppTestSupport.idle
import com.pelritec.haccpleeti.AppTestSupport.launch
import com.pelritec.haccpleeti.AppTestSupport.open
import com.pelritec.haccpleeti.Helpers.RealmHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.etiltd.thermalib.Device

/** Settings are kept, and a unit change reaches the connected thermometers. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun settingsAreKeptAndTheUnitIsPushedToConnectedDevices() {
        val activity = launch(devices = "Probe=3.2")
        // single() fails the test unless the scan found exactly the one configured device.
        val device = MainActivity.mThermaLib!!.deviceList.single()
        activity.deviceSelected(com.pelritec.haccpleeti.Models.DeviceStatusModel().apply { address = device.identifier; etiModel = true })
        idle(3)
        assertTrue(device.isConnected)

        open(activity, R.id.nav_settings)
        // Turning the unit switch off selects Fahrenheit, as the saved isCels value of false
        // shows.
        activity.findViewById<Switch>(R.id.settings_unit_switch).isChecked = false
        activity.findViewById<Switch>(R.id.settings_corr_action_switch).isChecked = true
        activity.findViewById<EditText>(R.id.settings_company_name).setText("Pelri Foods")
        activity.findViewById<EditText>(R.id.settings_company_location).setText("Leeds")
        activity.findViewById<Button>(R.id.settings_save_button).performClick()
        idle()
        // Saving is expected to push the unit to the thermometer that is already connected.
        assertEquals(Device.Unit.FAHRENHEIT, device.unit)

        val helper = RealmHelper(activity)
        assertEquals(false, helper.getSettingBool("isCels"))
        assertEquals(true, helper.getSettingBool("corrActionOn"))
        assertEquals("Pelri Foods", helper.getSettingString("companyName"))
        // Going to another screen and back rebuilds the settings screen, so the switch and the
        // location field are shown from the stored values.
        open(activity, R.id.nav_home)
        open(activity, R.id.nav_settings)
        assertFalse(activity.findViewById<Switch>(R.id.settings_unit_switch).isChecked)
        assertEquals("Leeds", activity.findViewById<EditText>(R.id.settings_company_location).text.toString())
    }

    @Test
    fun companyLogoIsPickedKeptAndRemoved() {
        val activity = launch()
        open(activity, R.id.nav_settings)
        val png = java.io.File(activity.cacheDir, "logo.png")
        java.io.FileOutputStream(png).use {
            android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        activity.findViewById<Button>(R.id.settings_logo_button).performClick()
        val pick = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
        // The picker's result is faked as RESULT_OK carrying the PNG's file URI.
        org.robolectric.Shadows.shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, android.content.Intent().setData(android.net.Uri.fromFile(png)))
        idle()
        val helper = RealmHelper(activity)
        assertTrue(helper.userHasPhoto())
        // The 400 × 200 picture comes back 200 pixels wide, so the stored logo is smaller than the
        // one picked.
        assertEquals(200, helper.getCompanyLogo()!!.width)
        activity.findViewById<Button>(R.id.settings_remove_logo_button).performClick()
        // The same helper sees the removal at once, with no idle in between.
        assertFalse(helper.userHasPhoto())
    }
}
