/*
 * Drives the checklist screens under Robolectric as a user would, and checks both what the rows
 * show and what RealmHelper stored. openFridge launches the app, sets isCels, adds one checklist
 * and opens it as index 0, so each test starts on an empty SingleChecklistFragment. fillItem types
 * an item's name and limits and presses save. The tests cover adding, reordering and deleting
 * rows; the editor's refusals; and renaming and export through the share chooser.
 */
package com.pelritec.haccpleeti

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelritec.haccpleeti.AppTestSupport.dialog
import com.pelritec.haccpleeti.AppTestSupport.enter
import com.pelritec.haccpleeti.AppTestSupport.idle
import com.pelritec.haccpleeti.AppTestSupport.launch
import com.pelritec.haccpleeti.AppTestSupport.open
import com.pelritec.haccpleeti.AppTestSupport.screen
import com.pelritec.haccpleeti.Fragments.ItemFragment
import com.pelritec.haccpleeti.Fragments.SingleChecklistFragment
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.woxthebox.draglistview.DragListView
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One checklist's items and questions, and the item editor with its checks. */
@RunWith(RobolectricTestRunner::class)
class ChecklistEditTest {

    private fun openFridge(): MainActivity {
        val activity = launch()
        RealmHelper(activity).apply { didSetSettingsBoolean("isCels", true); addCheckListName("Fridge") }
        open(activity, R.id.nav_check)
        // Opens the new list as a tap on its row would; 0 is its index.
        activity.onItemAdapterTapped("Fridge", 0)
        idle()
        return activity
    }

    /**
     * Each limit is typed as a whole part and a decimal part, so high "5" and "5" means 5.5.
     */
    private fun fillItem(activity: MainActivity, name: String, high: String, highDec: String, low: String, lowDec: String) {
        activity.findViewById<EditText>(R.id.item_editText).setText(name)
        activity.findViewById<EditText>(R.id.high_editText).setText(high)
        activity.findViewById<EditText>(R.id.high_dec_editText).setText(highDec)
        activity.findViewById<EditText>(R.id.low_editText).setText(low)
        activity.findViewById<EditText>(R.id.low_dec_editText).setText(lowDec)
        activity.findViewById<Button>(R.id.save_item_button).performClick()
        idle()
    }

    @Test
    fun itemsAndQuestionsAreAddedListedWithLimitsAndDeleted() {
        val activity = openFridge()
        activity.findViewById<Button>(R.id.add_item_button).performClick()
        idle()
        assertTrue(screen<ItemFragment>(activity) is ItemFragment)
        fillItem(activity, "Milk", "5", "5", "1", "0")
        // enter types the title into the open dialog and confirms it.
        activity.findViewById<Button>(R.id.add_question_button).performClick(); enter("Door closed?")

        val list = activity.findViewById<DragListView>(R.id.single_drag_list_view)
        val rows = list.rows()
        assertEquals(listOf("Milk", "Door closed?"), rows.map { it.findViewById<TextView>(R.id.item_text).text.toString() })
        // The row shows the limits in ºC as typed.
        assertEquals("High: 5.5 Low: 1.0 ºC", rows[0].findViewById<TextView>(R.id.item_detail_txt).text.toString())
        assertEquals("Y/N", rows[1].findViewById<TextView>(R.id.is_y_n_text).text.toString())
        val milk = RealmHelper(activity).getItemDetails(0, 0)
        // The store holds Fahrenheit: 5.5 × 9/5 + 32 = 41.9, and 1.0 gives 33.8.
        assertEquals("41.9", milk.high)
        assertEquals("33.8", milk.low)

        // Moving the question to the top must change the stored order, not only the view.
        list.drag(1, 0)
        assertEquals("Door closed?", RealmHelper(activity).getItemDetails(0, 0).name)
        // the question's row view, reused for the item, shows the item's limits
        val questionRow = list.recyclerView.findViewHolderForAdapterPosition(0)!!
        @Suppress("UNCHECKED_CAST")
        (list.recyclerView.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(questionRow, 1)
        assertEquals(View.VISIBLE, questionRow.itemView.findViewById<TextView>(R.id.item_detail_txt).visibility)
        // Row 0 is now the question, so deleting it leaves only Milk stored.
        list.swipeLeft(0)
        assertEquals(listOf("Milk"), RealmHelper(activity).getAllItems(0).map { it["name"] })
    }

    @Test
    fun itemLimitsThatCrossOrTitlesTooShortAreRefused() {
        val activity = openFridge()
        activity.findViewById<Button>(R.id.add_item_button).performClick()
        idle()
        // A high of 1.0 under a low of 5.0 is refused as "Not Valid".
        fillItem(activity, "Milk", "1", "0", "5", "0")
        assertEquals("Not Valid", dialog().titleView.text.toString())
        // A one-letter title is refused even though the limits are valid.
        fillItem(activity, "M", "5", "0", "1", "0")
        assertEquals("Title is too short", dialog().titleView.text.toString())
        // Neither refused attempt stored an item.
        assertTrue(RealmHelper(activity).getAllItems(0).isEmpty())
    }

    @Test
    fun checklistIsRenamedAndExportedAsATwkFile() {
        val activity = openFridge()
        // The question is stored directly, so the export has an entry after the list's own.
        RealmHelper(activity).addedQuestionToRealm("Door closed?", 0)
        activity.findViewById<Button>(R.id.rename_list_button).performClick(); enter("Cold room")
        assertEquals(listOf("Cold room"), RealmHelper(activity).getAllCheckListNames())

        activity.findViewById<Button>(R.id.export_list_button).performClick()
        // The fragment starts a chooser, and the share intent rides inside it as EXTRA_INTENT.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.pelritec.haccpleeti.provider", uri.authority)
        // The URI's last segment is read as the file name in filesDir.
        val json = JSONArray(java.io.File(activity.filesDir, uri.lastPathSegment!!).readText())
        // Entry 0 carries the list name, already renamed. Entry 1 is the question, with isYesNo
        // stored as the string "true".
        assertEquals("Cold room", json.getJSONObject(0).getString("checkList"))
        assertEquals("Door closed?", json.getJSONObject(1).getString("name"))
        assertEquals("true", json.getJSONObject(1).getString("isYesNo"))
    }
}
