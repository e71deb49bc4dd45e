/*
 * Shows one checklist, chosen by the "parent" argument, as a list whose rows can be dragged and
 * swiped, and writes each edit through RealmHelper. A drag reorders, a left swipe deletes, dialogs
 * add or rename questions and rename the list, and export writes a file and opens a share chooser.
 * After each stored change, getAllItems reloads every row and builds a new adapter, so the view
 * never keeps its own order. willAttachContext links the host: OnAddNewItem makes new items, and
 * MainActivity calls back through questionListener and willReloadList.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.pelritec.haccpleeti.Adapters.DetailedItemAdapter
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.MainActivity
import com.pelritec.haccpleeti.MySwipeRefreshLayout
import com.pelritec.haccpleeti.R
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragListView
import com.woxthebox.draglistview.swipe.ListSwipeHelper
import com.woxthebox.draglistview.swipe.ListSwipeItem

import java.io.File

/**
 * One checklist: its items and yes/no questions, in their stored order. Rows are opened by
 * MainActivity through DetailedItemAdapter; questions are renamed here through ItemListListener.
 */
class SingleChecklistFragment : Fragment() {

    private var mDragListView: DragListView? = null
    private var mRefreshLayout: MySwipeRefreshLayout? = null
    /**
     * Rows as (position, name) pairs. A row's pair is also what the swipe handler uses to find its
     * position.
     */
    private var mItemArray: ArrayList<Pair<Long, String>>? = null
    /**
     * Each item's stored fields, by the same index as mItemArray. DetailedItemAdapter reads row
     * details from it.
     */
    private var mapList: MutableList<MutableMap<String, Any?>> = mutableListOf()
    /**
     * Index of the shown checklist; 0 when no "parent" argument was given.
     */
    private var parentInt = 0
    private var mContext: Context? = null
    private var realmHelper: RealmHelper? = null
    private var addNewItemListener: OnAddNewItem? = null

    /**
     * Set by the owner, and called after an add, a delete or a rename was stored.
     */
    var willUpdateList: (() -> Unit)? = null

    interface OnAddNewItem {
        fun onAddNewItem(parentLocation: Int)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_single_checklist, container, false)
        // Read before anything else in the view uses the checklist index.
        parentInt = arguments?.getInt("parent") ?: 0

        rootView.findViewById<Button>(R.id.add_item_button).setOnClickListener { addNewItemListener?.onAddNewItem(parentInt) }
        rootView.findViewById<Button>(R.id.add_question_button).setOnClickListener { addQuestion() }
        rootView.findViewById<Button>(R.id.rename_list_button).setOnClickListener { renameList() }
        rootView.findViewById<Button>(R.id.export_list_button).setOnClickListener { exportList() }

        mRefreshLayout = rootView.findViewById<View>(R.id.single_swipe_refresh_layout) as? MySwipeRefreshLayout
        mDragListView = rootView.findViewById<View>(R.id.single_drag_list_view) as? DragListView
        mDragListView?.setDragEnabled(true)
        mDragListView?.setDragListListener(object : DragListView.DragListListenerAdapter() {
            override fun onItemDragStarted(position: Int) {
                // Pull-to-refresh is off during a drag so the drag isn't taken as a refresh
                // gesture. The drag end turns it back on.
                mRefreshLayout?.setEnabled(false)
            }

            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                mRefreshLayout?.setEnabled(true)
                // Dropping a row where it started writes nothing.
                if (fromPosition == toPosition) {
                    return
                }
                // The helper takes the target before the source. For example, dragging row 1 to 0
                // stores the second row first. A missing helper counts as a failure.
                if (realmHelper?.didReorderChecklistItem(toPosition, fromPosition, parentInt) != true) {
                    showWarning("Error Saving Data")
                }
                // The reload runs even after a failure, so the rows snap back to what is stored.
                getAllItems()
            }
        })
        mRefreshLayout?.setScrollingView(mDragListView?.recyclerView)
        mRefreshLayout?.setOnRefreshListener {
            // The reload is synchronous, so the spinner can be hidden right after it.
            getAllItems()
            mRefreshLayout?.setRefreshing(false)
        }

        // Swiping a row to the left deletes its item
        mDragListView?.setSwipeListener(object : ListSwipeHelper.OnSwipeListenerAdapter() {
            override fun onItemSwipeStarted(item: ListSwipeItem?) {
                mRefreshLayout?.setEnabled(false)
                // Only leftward swipes are allowed for the row being swiped.
                item?.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT)
            }

            override fun onItemSwipeEnded(item: ListSwipeItem?, swipedDirection: ListSwipeItem.SwipeDirection?) {
                mRefreshLayout?.setEnabled(true)
                if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {
                    @Suppress("UNCHECKED_CAST")
                    val deleteItem = item?.getTag() as Pair<Long, String>
                    // The adapter's current position of the row's pair is the index deleted. With
                    // no adapter, the handler stops here.
                    val itemIndex = mDragListView?.getAdapter()?.getPositionForItem(deleteItem) ?: return
                    if (realmHelper?.didDeleteItem(itemIndex, parentInt) != true) {
                        showWarning("Error in Deleting Item")
                    }
                    // The reload runs even if the delete failed, so the list shows what is stored.
                    getAllItems()
                    willUpdateList?.invoke()
                }
            }
        })

        getAllItems()
        return rootView
    }

    /** Reloads the rows; ids are the positions, which DetailedItemAdapter hands back on a tap. */
    internal fun getAllItems() {
        // Does nothing before onAttach.
        val context = mContext ?: return
        val helper = realmHelper ?: return
        mapList = helper.getAllItems(parentInt)
        // Ids are 0, 1, 2… in stored order, e.g. Milk and a question give (0, Milk) and (1, Door
        // closed?). A row without a string name shows "-".
        mItemArray = ArrayList(mapList.mapIndexed { i, map -> Pair(i.toLong(), (map["name"] as? String) ?: "-") })
        // The unit flag is the last key of settingsArr; it is false when never set.
        val isCels = helper.getSettingBool(helper.settingsArr.last()) ?: false
        mDragListView?.setLayoutManager(LinearLayoutManager(context))
        // mItemArray was set just above, so the !! can't fail. A new adapter is built on every
        // reload.
        mDragListView?.setAdapter(DetailedItemAdapter(mItemArray!!, mapList, parentInt, isCels, context,
                R.layout.detailed_list_item, R.id.item_text, false), true)
        mDragListView?.setCanDragHorizontally(false)
        // The floating copy shown while dragging uses the same row layout.
        mDragListView?.setCustomDragItem(MyDragItem(context, R.layout.detailed_list_item))
    }

    private fun addQuestion() {
        mContext?.let {
            MaterialDialog.Builder(it)
                    .title("Add Yes/No Question")
                    .inputRangeRes(2, 80, R.color.circle_red)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input("", null) { _, input ->
                        val title = input.toString()
                        // A title already in this checklist is refused before anything is stored.
                        // A failed add shows nothing.
                        if (realmHelper?.questionDoesExists(title, parentInt) == true) {
                            showWarning("This question already exists")
                        } else if (realmHelper?.addedQuestionToRealm(title, parentInt) == true) {
                            getAllItems()
                            willUpdateList?.invoke()
                        }
                    }
                    .show()
        }
    }

    /** Renames the question at pos, after MainActivity found that the tapped row is one. */
    private val questionListener = object : MainActivity.ItemListListener {
        // pos is passed on unchanged as the question's index in this checklist.
        override fun showItem(pos: Int) = showQuestion(pos)
    }

    private fun showQuestion(pos: Int) {
        mContext?.let {
            MaterialDialog.Builder(it)
                    .title("Edit Question")
                    .inputRangeRes(2, 80, R.color.circle_red)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input("", realmHelper?.getQuestionName(parentInt, pos)) { _, input ->
                        if (realmHelper?.didUpdateQuestionTitle(input.toString(), parentInt, pos) == true) {
                            getAllItems()
                        }
                    }
                    .show()
        }
    }

    private fun renameList() {
        mContext?.let {
            MaterialDialog.Builder(it)
                    .title("Rename Checklist")
                    .inputRangeRes(2, 20, R.color.circle_red)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input("", realmHelper?.getCheckListName(parentInt)) { _, input ->
                        val name = input.toString()
                        // A name reported as existing is refused with a warning. Otherwise it is
                        // stored first, and only then shown as the title.
                        if (realmHelper?.checklistDoesExists(name) == true) {
                            showWarning("This list already exists")
                        } else if (realmHelper?.updatedCListNameToRealm(name, parentInt) == true) {
                            willSetTitle(name)
                            willUpdateList?.invoke()
                        }
                    }
                    .show()
        }
    }

    /** Writes the checklist as a .twk file, the form TWKhelper imports, and shares it. */
    private fun exportList() {
        val context = mContext ?: return
        val helper = realmHelper ?: return
        val list = helper.exportedClist(parentInt)
        // An empty checklist writes no file and shows a warning.
        if (list.isEmpty()) {
            showWarning("Nothing to export")
            return
        }
        try {
            // The file is named after the checklist and written to the app's private files folder.
            // An earlier export of the same name is overwritten.
            val file = File(context.filesDir, "${helper.getCheckListName(parentInt)}.twk")
            file.writeText(helper.getJSONobject(list))
            // The authority is the package name plus ".provider". It must match the app's
            // FileProvider declaration; the test expects com.pelritec.haccpleeti.provider.
            val uri = FileProvider.getUriForFile(context, context.applicationContext.packageName + ".provider", file)
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "application/octet-stream"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the file through the content URI without a storage
                // permission of its own.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(share, "Export Checklist"))
        } catch (e: Exception) {
            Crashlytics.logException(e)
            showWarning("Error exporting checklist")
        }
    }

    private fun showWarning(titleStr: String) {
        mContext?.let {
            MaterialDialog.Builder(it).title(titleStr).show()
        }
    }

    private fun willSetTitle(name: String?) {
        // Null names are ignored, and the title changes only when the host is an
        // AppCompatActivity.
        name ?: return
        (mContext as? AppCompatActivity)?.supportActionBar?.title = name
    }

    /**
     * Each attach builds a new helper. A MainActivity host gets questionListener for tapped
     * question rows, and willReloadList, which reloads these rows.
     */
    private fun willAttachContext(context: Context) {
        mContext = context
        realmHelper = RealmHelper(context)
        if (context is OnAddNewItem) {
            addNewItemListener = context
        }
        if (context is MainActivity) {
            context.setItemListListener(questionListener)
            context.willReloadList = { getAllItems() }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        willAttachContext(context)
    }

    /**
     * onAttach(Context) exists only from API 23; this form covers older platforms.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        willAttachContext(activity)
    }

    /**
     * Draws the floating row during a drag by copying the picked-up row's text onto a row with the
     * plain list background.
     */
    private class MyDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {
        override fun onBindDragView(clickedView: View, dragView: View) {
            (dragView.findViewById<View>(R.id.item_text) as TextView).text = (clickedView.findViewById<View>(R.id.item_text) as TextView).text
            dragView.findViewById<View>(R.id.item_layout).setBackgroundColor(dragView.resources.getColor(R.color.list_item_background))
        }
    }
}
