/*
 * Shows the stored checklist names in a list whose rows can be dragged to reorder and swiped left
 * to delete, with every change written through RealmHelper. getAllCheckNames reads names and item
 * counts from the store into nameList and countList, setUpArray turns the names into (position,
 * name) pairs in mItemArray, and setupListRecyclerView builds an ItemAdapter from those lists.
 * Reordering, deleting, adding through the dialog and pull-to-refresh all write to the store and
 * then call getAllCheckNames, so the screen is rebuilt from stored data. RealmHelper and mContext
 * are only set in onAttach, so nothing loads before the fragment is attached.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Adapters.ItemAdapter
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.MainActivity
import com.pelritec.haccpleeti.Models.AllChecklist
import com.pelritec.haccpleeti.Models.CheckList
import com.pelritec.haccpleeti.MySwipeRefreshLayout
import com.pelritec.haccpleeti.R
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragListView
import com.woxthebox.draglistview.swipe.ListSwipeHelper
import com.woxthebox.draglistview.swipe.ListSwipeItem

class ChecklistFragment : Fragment() {
    private val mainStr = "main"

    private var mDragListView: DragListView? = null
    private var addListButton: Button? = null
    private var mRefreshLayout: MySwipeRefreshLayout? = null
    /**
     * Each pair holds the row's position at build time as a Long, plus its name. Stays null until
     * setUpArray first runs.
     */
    private var mItemArray: ArrayList<Pair<Long, String>>? = null
    private var nameList: MutableList<String> = ArrayList<String>()
    /**
     * Item counts in the order the store returns them. They are handed to ItemAdapter alongside
     * mItemArray.
     */
    private var countList: MutableList<Int> = ArrayList<Int>()

    private var mContext: Context? = null
    private var realmHelper: RealmHelper? = null
    private var mSwipeHelper: ListSwipeHelper? = null
    private var singleList: CheckList? = null
    private var allChecklist: AllChecklist? = null

    init {
        // The same instance is kept across configuration changes, so the lists above survive an
        // activity restart.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for the framework to call onCreateOptionsMenu and onPrepareOptionsMenu at all.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_all_checklist, container, false)
        addListButton = rootView?.findViewById<Button>(R.id.add_checklist_button)
        addListButton?.setOnClickListener { addList() }

        mRefreshLayout = rootView.findViewById<View>(R.id.check_swipe_refresh_layout) as? MySwipeRefreshLayout
        mDragListView = rootView.findViewById<View>(R.id.check_drag_list_view) as? DragListView
        mDragListView?.recyclerView?.isVerticalScrollBarEnabled = true
        mDragListView?.setDragEnabled(true)
        mDragListView?.setDragListListener(object : DragListView.DragListListenerAdapter() {
            override fun onItemDragStarted(position: Int) {
                // Turns pull-to-refresh off while a row is dragged, so a downward drag is not read
                // as a refresh gesture.
                mRefreshLayout?.setEnabled(false)
            }

            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                mRefreshLayout?.setEnabled(true)

                // A row dropped where it started writes nothing to the store.
                if (fromPosition == toPosition) {
                    return
                }

                mItemArray?.forEach {
                    println(it.second)
                }
                realmHelper?.let {
                    // The store is given list positions, so the list order must match the store
                    // order. On success the reload renumbers the pair ids to the new order.
                    if(it.didReorderChecklist(fromPosition, toPosition)) {
                        getAllCheckNames()
                    } else {
                        showWarning("Error Saving Data")
                    }
                }
            }
        })

        getAllCheckNames()

        mRefreshLayout?.setScrollingView(mDragListView?.recyclerView)
        mRefreshLayout?.setColorSchemeColors(ContextCompat.getColor(activity, R.color.app_color))
        mRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getAllCheckNames()
                // getAllCheckNames finishes before this line, so the spinner is simply hidden on a
                // fixed 1200 ms timer.
                Handler().postDelayed({ mRefreshLayout?.setRefreshing(false) }, 1200)
            }
        })

        // Swiping an item to the left deletes its checklist
        mDragListView?.setSwipeListener(object : ListSwipeHelper.OnSwipeListenerAdapter() {
            override fun onItemSwipeStarted(item: ListSwipeItem?) {
                mRefreshLayout?.setEnabled(false)
                // Limits the swipe to the left, the only direction that deletes.
                item?.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT)
            }

            override fun onItemSwipeEnded(item: ListSwipeItem?, swipedDirection: ListSwipeItem.SwipeDirection?) {
                mRefreshLayout?.setEnabled(true)

                if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {
                    // The cast expects the row's tag to be one of the mItemArray pairs.
                    val deleteItem = item?.getTag() as Pair<Long, String>
                    // Handle action for left direction
                    val adapter = mDragListView?.getAdapter()
                    if (adapter != null) {
                        // This adapter position is also used as the index into nameList and into
                        // the store. For example, swiping the third row gives 2, which removes row
                        // 2, nameList[2] and store checklist 2.
                        val itemIndex = adapter.getPositionForItem(deleteItem)
                        realmHelper?.let {
                            // The row is removed from view before the store write, so it
                            // disappears at once. A successful delete then rebuilds the list from
                            // the store.
                            mDragListView?.getAdapter()?.removeItem(itemIndex)
                            nameList.removeAt(itemIndex)
                            val successful = it.didDeleteChecklist(itemIndex)
                            if(successful) {
                                getAllCheckNames()
                            } else {
                                showWarning("Error in Deleting List")
                            }
                        }
                    }
                }
            }
        })

        // Builds the adapter again only when names were loaded. With an empty store the list gets
        // no adapter here.
        if (!nameList.isEmpty()) {
            setupListRecyclerView()
        }

        return rootView
    }

    /**
     * Ids are the names' positions. For example, ["Fridge", "Freezer"] becomes (0, "Fridge") and
     * (1, "Freezer"). Each call replaces the adapter.
     */
    private fun setUpArray() {
        mItemArray = ArrayList()
        for (i in 0 until nameList.size) {
            mItemArray?.add(Pair(i.toLong(), nameList[i]))
        }
        setupListRecyclerView()
    }

    /**
     * Shows a title-only dialog. It does nothing while the fragment has no context.
     */
    private fun showWarning(titleStr: String) {
        mContext?.let {
            MaterialDialog.Builder(it)
                    .title(titleStr)
                    .show()

        }
    }

    /**
     * Both lists are cleared first. If realmHelper or the names are null or empty, setUpArray is
     * skipped, so mItemArray and the adapter keep their previous rows.
     */
    internal fun getAllCheckNames() {
        nameList.clear()
        countList.clear()
        realmHelper?.let {
            val counts = it.getAllChecklistItemCount()
            // map is used only for its side effect of filling countList.
            counts?.map {
                val value = it.toInt()
                countList.add(value)
            }

            val names = it.getAllCheckListNames()
            if (names != null) {
                if(names.isEmpty()) {
                    return
                }
                names.forEach { name ->
                    nameList.add(name)
                }
                setUpArray()
            }
        }
    }

    /**
     * The name is checked against the store before it is inserted, so a duplicate name only shows
     * a warning.
     */
    private fun addRealmList(nameStr: String) {
        realmHelper?.let { helper ->
            if (helper.checklistDoesExists(nameStr)) {
                showWarning("This list already exists")
            } else {
                helper.addCheckListName(nameStr)
                getAllCheckNames()
            }
        }
    }

    /**
     * The dialog limits input to 2–20 characters and uses circle_red as the error color for
     * out-of-range input. Text that is accepted goes to addRealmList.
     */
    private fun addList() {
        mContext?.let {
            MaterialDialog.Builder(it)
                    .title("Add New Checklist")
                    .inputRangeRes(2, 20, R.color.circle_red)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input("", null, object: MaterialDialog.InputCallback {
                        override fun onInput(dialog: MaterialDialog, input: CharSequence?) {
                            addRealmList(input.toString())
                            println("Do something")
                        }
                    })
                    .show()

        }
    }

    private fun willSetTitle() {
        mContext?.let {
            // The cast assumes the host is an AppCompatActivity.
            val supportActionBar = (it as AppCompatActivity).supportActionBar
            if (supportActionBar != null) supportActionBar.title = "Checklist"
        }
    }

    /**
     * Creates a new RealmHelper on each attach. When the host is MainActivity, it also registers a
     * callback that the activity can use to rebuild the adapter from the current nameList without
     * querying the store.
     */
    private fun willAttachContext(context: Context) {
        realmHelper = RealmHelper(context)
        if(context is MainActivity) {
            context.willReloadList = {
                setUpArray()
                setupListRecyclerView()
            }
        }
        willSetTitle()
    }

    /**
     * The platform Fragment's onAttach(Context) forwards to onAttach(Activity) when the host is an
     * activity. In that case willAttachContext runs twice, and the second call replaces the first
     * RealmHelper.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context

        mContext?.let {
            willAttachContext(it)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = activity

        mContext?.let {
            willAttachContext(it)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_list, menu)
    }

    /**
     * Clears every item, including those inflated from menu_list, so the action bar shows none of
     * them.
     */
    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        menu?.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        return when {
            // Each branch returns true to mark the item as handled. The two grid branches call
            // methods with empty bodies.
            id == R.id.action_disable_drag -> {
                mDragListView?.setDragEnabled(false);
                true
            }
            id == R.id.action_enable_drag -> {
                mDragListView?.setDragEnabled(true);
                true
            }
            id == R.id.action_list -> {
                setupListRecyclerView()
                true
            }
            id == R.id.action_grid_vertical -> {
                setupGridVerticalRecyclerView()
                true
            }
            id == R.id.action_grid_horizontal -> {
                setupGridHorizontalRecyclerView()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Builds nothing until both a context and mItemArray exist. countList is copied, so the
     * adapter does not share the list that getAllCheckNames clears.
     */
    private fun setupListRecyclerView() {
        mContext?.let { context ->
            mItemArray?.let {
                val numberArray = ArrayList<Int>()
                if(!countList.isEmpty()) {
                    numberArray.addAll(countList)
                }
                mDragListView?.setLayoutManager(LinearLayoutManager(context))
                val listAdapter = ItemAdapter(it,
                        numberArray,
                        context.resources.getString(R.string.all_check_list),
                        context,
                        R.layout.list_item,
                        R.id.text, false)
                mDragListView?.setAdapter(listAdapter, true)
                // Dragging is kept vertical, matching the linear layout.
                mDragListView?.setCanDragHorizontally(false)
                mDragListView?.setCustomDragItem(MyDragItem(context, R.layout.list_item))
            }
        }
    }

    private fun setupGridHorizontalRecyclerView() {

    }

    private fun setupGridVerticalRecyclerView() {

    }

    /**
     * Copies the pressed row's text onto the floating drag view and paints its background with
     * list_item_background.
     */
    private class MyDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {

        override fun onBindDragView(clickedView: View, dragView: View) {
            val text = (clickedView.findViewById<View>(R.id.text) as TextView).text
            (dragView.findViewById<View>(R.id.text) as TextView).text = text
            dragView.findViewById<View>(R.id.item_layout).setBackgroundColor(dragView.resources.getColor(R.color.list_item_background))
        }
    }
}
