/*
 * Checks the users, checklists and corrective-action screens, each built on a DragListView. The
 * tests add entries through the screen's add button and the text-input dialog, then drag and swipe
 * rows. They compare the shown texts with what RealmHelper returns, so both the view and the store
 * must follow each change.
 */
package com.pelritec.haccpleeti

import android.widget.Button
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.pelritec.haccpleeti.AppTestSupport.dialog
import com.pelritec.haccpleeti.AppTestSupport.enter
import com.pelritec.haccpleeti.AppTestSupport.launch
import com.pelritec.haccpleeti.AppTestSupport.open
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Users, checklists and corrective actions: add, list, reorder and delete, kept in the store. */
@RunWith(RobolectricTestRunner::class)
class ListScreensTest {

    /**
     * Reads one TextView from every row, by default R.id.text; callers pass another id for the
     * count or item text.
     */
    private fun texts(list: DragListView, id: Int = R.id.text) = list.rows().map { it.findViewById<TextView>(id).text.toString() }

    @Test
    fun usersAreAddedReorderedAndDeleted() {
        val activity = launch()
        open(activity, R.id.nav_users)
        val add = activity.findViewById<Button>(R.id.add_user_button)
        for (name in listOf("Ann", "Bob", "Cid")) {
            add.performClick(); enter(name)
        }
        val list = activity.findViewById<DragListView>(R.id.drag_list_view)
        assertEquals(listOf("Ann", "Bob", "Cid"), texts(list))

        // Moving row 0 to position 2 puts the first name last, in the store as well as on screen.
        list.drag(0, 2)
        assertEquals(listOf("Bob", "Cid", "Ann"), RealmHelper(activity).getAllUsers())
        // A left swipe deletes that row from both the store and the list.
        list.swipeLeft(1)
        assertEquals(listOf("Bob", "Ann"), RealmHelper(activity).getAllUsers())
        assertEquals(listOf("Bob", "Ann"), texts(list))
    }

    @Test
    fun userNamesOutsideTheLengthRuleOrTakenAreRefused() {
        val activity = launch()
        open(activity, R.id.nav_users)
        val add = activity.findViewById<Button>(R.id.add_user_button)
        add.performClick()
        // A one-letter name keeps the confirm button disabled.
        dialog().inputEditText!!.setText("A")
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled)
        dialog().dismiss()
        add.performClick(); enter("Ann")
        // The second add of the same name shows the taken-name prompt, and the store keeps one
        // entry.
        add.performClick(); enter("Ann")
        assertEquals("Name may already exists.", dialog().titleView.text.toString())
        assertEquals(listOf("Ann"), RealmHelper(activity).getAllUsers())
    }

    @Test
    fun checklistsAreAddedCountedReorderedDeletedAndOpened() {
        val activity = launch()
        open(activity, R.id.nav_check)
        val add = activity.findViewById<Button>(R.id.add_checklist_button)
        add.performClick(); enter("Fridge")
        add.performClick(); enter("Oven")
        val helper = RealmHelper(activity)
        // Adds one question to the checklist at index 1 directly in the store. The screen is then
        // reopened so the counts are rebuilt.
        helper.addedQuestionToRealm("Clean?", 1)
        open(activity, R.id.nav_check)
        val list = activity.findViewById<DragListView>(R.id.check_drag_list_view)
        assertEquals(listOf("Fridge", "Oven"), texts(list))
        // The count uses "Items" for zero and "Item" for one.
        assertEquals(listOf("0 Items 〉", "1 Item 〉"), texts(list, R.id.item_num_text))

        // Moving row 1 to the top reorders the stored names too.
        list.drag(1, 0)
        assertEquals(listOf("Oven", "Fridge"), helper.getAllCheckListNames())
        list.swipeLeft(1)
        assertEquals(listOf("Oven"), helper.getAllCheckListNames())

        // Tapping the remaining row opens its items under the title "List".
        list.rows()[0].performClick()
        AppTestSupport.idle()
        assertEquals("List", activity.supportActionBar!!.title)
        val items = activity.findViewById<DragListView>(R.id.single_drag_list_view)
        assertEquals(listOf("Clean?"), texts(items, R.id.item_text))
    }

    @Test
    fun correctiveActionsAreAddedReorderedAndDeleted() {
        val activity = launch()
        open(activity, R.id.nav_actions)
        val add = activity.findViewById<Button>(R.id.add_corr_action_button)
        add.performClick(); enter("Discard")
        add.performClick(); enter("Reheat")
        val list = activity.findViewById<DragListView>(R.id.drag_list_view)
        assertEquals(listOf("Discard", "Reheat"), texts(list))
        // Moving row 0 down one place swaps the two actions in the store.
        list.drag(0, 1)
        assertEquals(listOf("Reheat", "Discard"), RealmHelper(activity).getAllCorrActions())
        list.swipeLeft(0)
        assertEquals(listOf("Discard"), RealmHelper(activity).getAllCorrActions())
    }
}
