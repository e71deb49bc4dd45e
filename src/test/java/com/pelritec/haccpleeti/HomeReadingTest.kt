/*
 * Checks the Home screen path from a connected thermometer to a stored report. prepare seeds the
 * store with Celsius mode, one user, one checklist and two items that share the given limits.
 * readOnHome then connects from the Devices list and makes the first choice in each of Home's four
 * selectors. The tests check the circle's text and colour against those limits, and what the
 * record button stores.
 */
package com.pelritec.haccpleeti

import android.widget.Button
import android.widget.ListView
import com.github.pavlospt.CircleView
import com.pelritec.haccpleeti.AppTestSupport.idle
import com.pelritec.haccpleeti.AppTestSupport.launch
import com.pelritec.haccpleeti.AppTestSupport.open
import com.pelritec.haccpleeti.AppTestSupport.pick
import com.pelritec.haccpleeti.Helpers.RealmHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** A ThermaLib thermometer found, connected, read on Home and recorded against an item's limits. */
@RunWith(RobolectricTestRunner::class)
class HomeReadingTest {

    /**
     * Both items get the same limits, so after the first is recorded the selector can move on to
     * the second under the same rules.
     */
    private fun prepare(activity: MainActivity, high: String, low: String) {
        RealmHelper(activity).apply {
            didSetSettingsBoolean("isCels", true)
            didAddNewUser("Ann")
            addCheckListName("Fridge")
            // parentInt 0 places each item under the checklist at index 0; the limits are passed
            // as strings.
            didAddItemToRealm(mapOf("newData" to true, "parentInt" to 0, "currentTitle" to "Milk", "currentHigh" to high, "currentLow" to low))
            didAddItemToRealm(mapOf("newData" to true, "parentInt" to 0, "currentTitle" to "Cheese", "currentHigh" to high, "currentLow" to low))
        }
    }

    /** Connects the first listed device from the Devices screen, then picks it, the user, checklist and item on Home. */
    private fun readOnHome(activity: MainActivity) {
        val devices = activity.findViewById<ListView>(R.id.device_list)
        // The first row must be the device named in launch, or the picks below would connect
        // something else.
        assertEquals("Probe", (devices.adapter.getItem(0) as com.pelritec.haccpleeti.Models.DeviceStatusModel).name)
        devices.performItemClick(devices, 0, 0)
        idle(3)
        open(activity, R.id.nav_home)
        // Each button opens a list dialog, and pick(0) takes its first entry.
        activity.findViewById<Button>(R.id.device_select_button).performClick(); pick(0)
        activity.findViewById<Button>(R.id.main_user_button).performClick(); pick(0)
        activity.findViewById<Button>(R.id.main_cList_button).performClick(); pick(0)
        activity.findViewById<Button>(R.id.main_item_button).performClick(); pick(0)
        idle(3)
    }

    @Test
    fun liveReadingInLimitsIsGreenAndRecordsAPass() {
        val activity = launch(devices = "Probe=3.2")
        prepare(activity, "5.0", "0.0")
        readOnHome(activity)
        val circle = activity.findViewById<CircleView>(R.id.circleView)
        // 3.2 lies between the low 0.0 and the high 5.0, so the circle is green.
        assertEquals("3.2", circle.titleText)
        assertEquals("°C", circle.subtitleText)
        assertEquals(activity.getColor(R.color.circle_green), circle.fillColor)

        activity.findViewById<Button>(R.id.main_record_button).performClick()
        idle(3)
        // Exactly one report must exist; single fails on zero or more than one.
        val recording = RealmHelper(activity).getAllReports().single()!!
        assertTrue(recording.didPass)
        assertEquals("3.2", recording.temp)
        assertEquals("Ann", recording.userName)
        assertEquals("Milk", recording.itemName)
        // After recording, the item selector has moved on to the next item.
        assertEquals("Cheese", activity.findViewById<Button>(R.id.main_item_button).text)
    }

    @Test
    fun readingAboveTheHighLimitIsRedAndRecordsAFailWithItsCorrectiveAction() {
        // 9.5 is above the 5.0 high limit, so the reading fails and the circle turns red.
        val activity = launch(devices = "Probe=9.5")
        prepare(activity, "5.0", "0.0")
        // With corrective actions on and one defined, a failed record leads to the screen for
        // choosing one.
        RealmHelper(activity).apply { didSetSettingsBoolean("corrActionOn", true); didAddCorrAction("Discard") }
        readOnHome(activity)
        assertEquals(activity.getColor(R.color.circle_red), activity.findViewById<CircleView>(R.id.circleView).fillColor)
        activity.findViewById<Button>(R.id.main_record_button).performClick()
        idle(3)
        assertEquals(false, RealmHelper(activity).getAllReports().single()!!.didPass)

        assertTrue(AppTestSupport.screen<android.app.Fragment>(activity) is com.pelritec.haccpleeti.Fragments.AddCorrActionFragment)
        activity.findViewById<Button>(R.id.add_action_btt).performClick(); pick(0)
        activity.findViewById<Button>(R.id.save_action_btt).performClick()
        idle()
        // The chosen action is written onto the report already stored, not onto a new one.
        assertEquals("Discard", RealmHelper(activity).getAllReports().single()!!.corrAction)
    }

    @Test
    fun recordingWithoutSelectionsIsRefused() {
        val activity = launch()
        open(activity, R.id.nav_home)
        activity.findViewById<Button>(R.id.main_record_button).performClick()
        // With nothing selected, the user check is reported first and nothing is stored.
        assertEquals("User Not Selected", ShadowToast.getTextOfLatestToast())
        assertTrue(RealmHelper(activity).getAllReports().isEmpty())
    }
}
