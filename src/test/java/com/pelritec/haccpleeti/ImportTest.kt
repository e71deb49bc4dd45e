/*
 * Checks import of .twk checklist files handed to MainActivity by intent. twk writes JSON to the
 * cache directory and wraps it in an ACTION_VIEW file intent; the first array element names the
 * checklist and the rest are items. Saving runs off the main thread, so awaitDialog and awaitToast
 * poll with short sleeps and idle calls before asserting. A second file reaches the running
 * activity through newIntent, as it would when opened while the app runs.
 */
package com.pelritec.haccpleeti

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ListView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.AppTestSupport.dialog
import com.pelritec.haccpleeti.AppTestSupport.enter
import com.pelritec.haccpleeti.AppTestSupport.idle
import com.pelritec.haccpleeti.AppTestSupport.launch
import com.pelritec.haccpleeti.Helpers.RealmHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A .twk checklist opened with the app is read, offered for saving (or renaming) and stored. */
@RunWith(RobolectricTestRunner::class)
class ImportTest {

    /**
     * The default content has one item with Fahrenheit and Celsius limits, and one yes/no item
     * whose limits are dashes.
     */
    private fun twk(content: String = """[{"haccp":"LE","checkList":"Fridge"},
            {"name":"Milk","high":"41.0","low":"33.8","highCel":"5.0","lowCel":"1.0","isYesNo":"false"},
            {"name":"Door closed?","high":"-","low":"-","highCel":"-","lowCel":"-","isYesNo":"true"}]"""): Intent {
        // The same file name is reused, so each call overwrites the previous content.
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "fridge.twk")
        file.writeText(content)
        return Intent(Intent.ACTION_VIEW, Uri.fromFile(file))
    }

    private fun awaitDialog(title: String) {
        // Polls at most 50 times at 100 ms, 5 s. Only the latest dialog is checked; if no title
        // matches, the final assert reports the title that is showing.
        repeat(50) {
            idle()
            if ((ShadowDialog.getLatestDialog() as? MaterialDialog)?.titleView?.text?.toString() == title) return
            Thread.sleep(100)
        }
        assertEquals(title, dialog().titleView.text.toString())
    }

    /** Hands a file to the running activity, as opening a second file does. */
    private fun newIntent(activity: MainActivity, intent: Intent) {
        // onNewIntent is protected, so it is reached through reflection with access opened.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(activity, intent)
    }

    private fun awaitToast(text: String) {
        // Same 5 s budget as awaitDialog.
        repeat(50) { if (ShadowToast.getTextOfLatestToast() != text) { Thread.sleep(100); idle() } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /** The file is saved off the main thread while a connected thermometer's readings are saved on it. */
    @Test
    fun twkFileIsSavedThenRenamedWhenItsNameIsTaken() {
        // The manifest must route an ACTION_VIEW of this file to MainActivity.
        val handler = RuntimeEnvironment.getApplication().packageManager.resolveActivity(twk(), 0)
        assertEquals(MainActivity::class.java.name, handler?.activityInfo?.name)
        val activity = launch(devices = "Probe=3.0", intent = twk())
        val devices = activity.findViewById<ListView>(R.id.device_list)
        // A thermometer is connected while the import offer is pending, so the save runs alongside
        // live readings.
        devices.performItemClick(devices, 0, 0)
        idle(3)
        assertTrue(MainActivity.mThermaLib!!.deviceList[0].isConnected)
        awaitDialog("Save checklist: Fridge?")
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        val helper = RealmHelper(activity)
        awaitToast("Checklist Saved!")
        assertEquals(listOf("Fridge"), helper.getAllCheckListNames())
        assertEquals(listOf("Milk", "Door closed?"), helper.getAllItems(0).map { it["name"] })
        // The string "true" from the file is stored as a boolean.
        assertEquals(true, helper.getAllItems(0)[1]["isYesNo"])

        newIntent(activity, twk())
        // The same file again finds its name taken, so the rename prompt appears. The entered name
        // becomes a second checklist holding the same items.
        awaitDialog("Checklist title 'Fridge' already exists. Would you like to rename it?")
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        enter("Cold room")
        assertEquals(listOf("Fridge", "Cold room"), helper.getAllCheckListNames())
        // The copy keeps the Celsius high, 5.0, from the file's highCel field.
        assertEquals("5.0", helper.getItemDetails(1, 0).highCell)
    }

    @Test
    fun itemMissingAFieldIsSavedWithADashAndAFileThatFailsToSaveIsReported() {
        // The item gives only name, high and low, so each missing field is stored as "-".
        val activity = launch(intent = twk("""[{"checkList":"Fridge"},{"name":"Milk","high":"41.0","low":"33.8"}]"""))
        awaitDialog("Save checklist: Fridge?")
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        val helper = RealmHelper(activity)
        awaitToast("Checklist Saved!")
        assertEquals("Milk", helper.getItemDetails(0, 0).name)
        assertEquals("-", helper.getItemDetails(0, 0).highCell)

        // An item given as a bare string instead of an object makes the save fail.
        newIntent(activity, twk("""[{"checkList":"Freezer"},"Peas"]"""))
        awaitDialog("Save checklist: Freezer?")
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        awaitToast("Error saving checklist!")
        // After the failure the saving flag must be clear again.
        assertFalse(activity.isSavingFile)
    }

    /** A file with no list name, or no JSON at all, is reported and leaves the next file free to import. */
    @Test
    fun unreadableFileIsReportedAndTheNextFileIsOffered() {
        // The first element has no checkList key. The loop then sends a non-JSON file, then a
        // valid one; each of the two bad files must raise the error toast.
        val activity = launch(intent = twk("""[{"title":"Fridges"},{"name":"Milk","high":"5","low":"0","highCel":"5","lowCel":"0","isYesNo":"false"}]"""))
        for (next in listOf({ twk("Fridges") }, { twk() })) {
            awaitToast("Error with File Download!")
            // Clearing the latest toast keeps the next awaitToast from passing on the previous
            // one.
            ShadowToast.reset()
            newIntent(activity, next())
        }
        awaitDialog("Save checklist: Fridge?")
    }

    @Test
    fun activityRestoredAfterItsProcessEndedDoesNotOfferItsFileAgain() {
        val activity = launch(intent = twk())
        awaitDialog("Save checklist: Fridge?")
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        awaitToast("Checklist Saved!")
        val state = Bundle()
        // Tears the activity down with its state saved. A new activity is then built from the same
        // intent and that state, as after the process ended.
        AppTestSupport.controller.pause().stop().saveInstanceState(state).destroy()
        Robolectric.buildActivity(MainActivity::class.java, twk()).setup(state)
        repeat(20) { Thread.sleep(100); idle() }
        // A fresh offer of this file would find Fridge taken and ask to rename. So the latest
        // dialog still holding the earlier save title means no new offer was made.
        assertEquals("Save checklist: Fridge?", dialog().titleView.text.toString())
    }
}
