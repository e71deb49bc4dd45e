/*
 * Drives the reports screen of MainActivity. record stores the settings, a user, a Fridge
 * checklist holding Milk with limits of 0.0 to 5.0, and two probe recordings of 3.2 and 9.5, and
 * each test then opens the reports screen over that data. The first test reads the rows that the
 * list adapter builds and opens the first report to save a note. The second test exports and
 * checks the shared PDF, then exports again and answers with the negative button.
 */
package com.pelritec.haccpleeti

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.pelritec.haccpleeti.AppTestSupport.dialog
import com.pelritec.haccpleeti.AppTestSupport.enter
import com.pelritec.haccpleeti.AppTestSupport.idle
import com.pelritec.haccpleeti.AppTestSupport.launch
import com.pelritec.haccpleeti.AppTestSupport.open
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Models.ProbeData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Recordings listed as reports, one opened with its note, and all exported to a shared PDF. */
@RunWith(RobolectricTestRunner::class)
class ReportsTest {

    private fun record(activity: MainActivity) = RealmHelper(activity).apply {
        didSetSettingsBoolean("isCels", true)
        didSetSettingsString("companyName", "Pelri Foods")
        didAddNewUser("Ann")
        addCheckListName("Fridge")
        didAddItemToRealm(mapOf("newData" to true, "parentInt" to 0, "currentTitle" to "Milk", "currentHigh" to "5.0", "currentLow" to "0.0"))
        val probe = ProbeData().apply { sensorReading = "3.2"; deviceName = "Probe"; address = "probe-1" }
        setRecording(true, 0, 0, 0, probe, null)
        // The same ProbeData object is changed to 9.5 for the second recording, yet the first row
        // is still expected to pass.
        setRecording(false, 0, 0, 0, probe.apply { sensorReading = "9.5" }, null)
    }

    @Test
    fun reportsAreListedAndOneIsOpenedWithItsNote() {
        val activity = launch()
        record(activity)
        open(activity, R.id.nav_report)
        val list = activity.findViewById<ListView>(R.id.reports_list)
        // Calling getView with a null convertView inflates a fresh row for each position, so the
        // rows can be read without the ListView laying them out.
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        // The rows follow the order recorded: 3.2 lies inside 0.0 to 5.0 and passes, and 9.5 is
        // above 5.0 and fails.
        assertEquals(listOf("PASSED", "FAILED"), rows.map { it.findViewById<TextView>(R.id.report_pass_tv).text.toString() })
        assertTrue(rows[1].findViewById<TextView>(R.id.report_detail_tv).text.toString().contains("Temp: 9.5 Low: 0.0 High: 5.0"))

        list.performItemClick(rows[0], 0, 0)
        idle()
        assertEquals("Milk", activity.findViewById<TextView>(R.id.single_report_name).text.toString())
        activity.findViewById<Button>(R.id.single_report_button).performClick()
        enter("Moved to the cold room")
        // The note is read back from storage through a new helper, so it must have been saved and
        // not only shown.
        assertEquals("Moved to the cold room", RealmHelper(activity).getSingleReport(0)!!.note)
    }

    @Test
    fun reportsExportToAPdfSharedThroughTheFileProvider() {
        val activity = launch()
        record(activity)
        open(activity, R.id.nav_report)
        activity.findViewById<Button>(R.id.export_button).performClick()
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        idle()
        // The started activity is a chooser, and the share intent travels in its EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", share.type)
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.pelritec.haccpleeti.provider", uri.authority)
        // The PDF is looked up in the external storage root under the URI's last path segment, so
        // the test expects the file to be written there.
        val pdf = File(Environment.getExternalStorageDirectory(), uri.lastPathSegment!!)
        // Every PDF file begins with the four bytes %PDF.
        assertEquals("%PDF", pdf.readBytes().copyOfRange(0, 4).toString(Charsets.US_ASCII))

        activity.findViewById<Button>(R.id.export_button).performClick()
        dialog().getActionButton(DialogAction.NEGATIVE).performClick()
        idle()
        // After the negative button is pressed, the test expects every stored report to be gone.
        assertTrue(RealmHelper(activity).getAllReports().isEmpty())
    }
}
