/*
 * Shows the user names held by RealmHelper in a list whose rows can be dragged to reorder, swiped
 * left to delete, or added through an input dialog. onAttach keeps the context and creates
 * realmHelper; onCreateView wires the drag, swipe and refresh listeners and then calls
 * setAllUserNames. That method copies the stored names into stringList, turns them into index/name
 * pairs in mItemArray and installs a new ItemAdapter. Reorders and deletions are sent to
 * RealmHelper by list position; a false result shows a warning dialog and a failure vibration.
 * Pull-to-refresh reloads everything from the store.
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

import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Adapters.ItemAdapter
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Helpers.getVibrateFail
import com.pelritec.haccpleeti.Helpers.getVibratePass
import com.pelritec.haccpleeti.MySwipeRefreshLayout
import com.pelritec.haccpleeti.R
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragListView
import com.woxthebox.draglistview.swipe.ListSwipeHelper
import com.woxthebox.draglistview.swipe.ListSwipeItem

class UserFragment : Fragment() {
    internal var mRefreshLayout: MySwipeRefreshLayout? = null
    /**
     * Each pair's Long is the name's index in stringList when the array was built, not a stored
     * id.
     */
    private var mItemArray: ArrayList<Pair<Long, String>>? = null
    private var mDragListView: DragListView? = null
    private var addUserButton: Button? = null
    private var mContext: Context? = null

    /**
     * Kept in the same order as the adapter rows, because the same position is used for
     * stringList, the adapter and RealmHelper calls.
     */
    private var stringList: MutableList<String> = mutableListOf()
    private var dataError: String = "Error saving data"
    private var realmHelper: RealmHelper? = null

    /**
     * Retaining the instance keeps realmHelper and the lists across configuration changes, while
     * the views are rebuilt in onCreateView.
     */
    init {
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_users, container, false)
        addUserButton = view?.findViewById(R.id.add_user_button)
        addUserButton?.setOnClickListener { addUser() }
        // The safe casts leave these fields null if the layout holds other view types, and every
        // later call on them becomes a no-op.
        mRefreshLayout = view.findViewById<View>(R.id.swipe_refresh_layout) as? MySwipeRefreshLayout
        mDragListView = view.findViewById<View>(R.id.drag_list_view) as? DragListView
        mDragListView?.recyclerView?.isVerticalScrollBarEnabled = true
        mDragListView?.setDragEnabled(true)
        mDragListView?.setDragListListener(object : DragListView.DragListListenerAdapter() {
            // Refresh is turned off while a row is dragged so the vertical drag is not taken as a
            // pull-to-refresh.
            override fun onItemDragStarted(position: Int) {
                mRefreshLayout?.isEnabled = false
            }

            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                mRefreshLayout?.isEnabled = true
                // A drop back on the starting position skips the store call.
                if (fromPosition != toPosition) {
                    // Comparing with false means a null realmHelper gives no warning.
                    if (realmHelper?.didReorderUsers(fromPosition, toPosition) == false) {
                        showWarning(dataError)
                        if (mContext != null) {
                            getVibrateFail(mContext!!)
                        }
                    }
                }
            }
        })
        mRefreshLayout?.setScrollingView(mDragListView?.recyclerView)
        if (mContext != null && mRefreshLayout != null) {
            mRefreshLayout?.setColorSchemeColors(ContextCompat.getColor(mContext!!, R.color.app_color))
        }
        mRefreshLayout?.setOnRefreshListener {
            setAllUserNames()
            // The spinner is hidden after a fixed 1200 ms, even though setAllUserNames has already
            // run synchronously.
            Handler().postDelayed({ mRefreshLayout?.isRefreshing = false }, 1200)
        }
        mDragListView?.setSwipeListener(object : ListSwipeHelper.OnSwipeListenerAdapter() {
            override fun onItemSwipeStarted(item: ListSwipeItem?) {
                mRefreshLayout?.isEnabled = false
                // Only left swipes are allowed, and this is set on each item as its swipe begins.
                item?.setSupportedSwipeDirection(ListSwipeItem.SwipeDirection.LEFT)
            }

            override fun onItemSwipeEnded(item: ListSwipeItem?, swipedDirection: ListSwipeItem.SwipeDirection?) {
                mRefreshLayout?.isEnabled = true

                if (swipedDirection == ListSwipeItem.SwipeDirection.LEFT) {
                    // The cast expects the row's tag to be its Pair, and any other tag throws.
                    val adapterItem = item?.tag as Pair<Long, String>
                    val position = mDragListView?.adapter?.getPositionForItem(adapterItem)
                    if (position != null) {
                        // The row leaves the adapter and stringList before the store is asked, so
                        // if the removal fails it stays hidden until the next refresh reloads it.
                        mDragListView?.adapter?.removeItem(position)
                        stringList.removeAt(position)
                        if (realmHelper?.didRemoveeUser(position) == false) {
                            if (mContext != null) {
                                getVibrateFail(mContext!!)
                            }
                            showWarning(dataError)
                        }
                    }
                }
            }
        })

        setTitle("Users")
        setAllUserNames()
        return view
    }

    /**
     * Indices are assigned in list order; for example, ["Ann", "Bo"] becomes [(0, "Ann"), (1,
     * "Bo")]. Only a non-empty list installs a new adapter.
     */
    private fun setUpArray() {
        mItemArray = ArrayList()
        var i: Long = 0
        for (string in stringList) {
            mItemArray?.add(Pair(i, stringList[i.toInt()]))
            i++
        }

        if (stringList.isNotEmpty()) {
            setupListRecyclerView()
        }
    }

    private fun setTitle(name: String) {
        if (mContext != null) {
            // The cast assumes the host is an AppCompatActivity and throws otherwise.
            val actionBar = (mContext as AppCompatActivity).supportActionBar
            if (actionBar != null) {
                actionBar.setTitle(name)
            }
        }
    }

    private fun showWarning(title: String) {
        if (mContext != null) {
            MaterialDialog.Builder(mContext!!)
                .title(title)
                .show()
        }
    }

    /**
     * Clearing first keeps repeated refreshes from duplicating names. If realmHelper is null, the
     * list stays empty and mItemArray is not rebuilt.
     */
    internal fun setAllUserNames() {
        stringList.clear()
        val users = realmHelper?.getAllUsers()
        if (users != null) {
            users.forEach { user ->
                stringList.add(user)
            }
            setUpArray()
        }
    }

    /**
     * Returns true only when the store reports success. A false result or a null helper shows the
     * duplicate-name warning.
     */
    internal fun didAddUser(name: String): Boolean {
        if (realmHelper?.didAddNewUser(name) == true) {
            return true
        }
        showWarning("Name may already exists.")
        return false
    }

    /**
     * The dialog allows 2 to 20 characters and uses circle_red for the out-of-range state. A
     * successful add reloads the whole list rather than inserting one row.
     */
    private fun addUser() {
        mContext?.let {
            MaterialDialog.Builder(it)
                .title("Add User")
                .inputRangeRes(2, 20, R.color.circle_red)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("", null) { dialog, input ->
                    val name = input.toString()
                    if (didAddUser(name))
                    { getVibratePass(it)
                        setAllUserNames()
                    }
                    else
                        { getVibrateFail(it) }
                }
                .show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.menu_list, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // The menu is cleared right after inflation, so this fragment shows none of the menu_list
        // items.
        menu?.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_disable_drag -> {
                mDragListView?.setDragEnabled(false)
                return true
            }

            R.id.action_enable_drag -> {
                mDragListView?.setDragEnabled(true)
                return true
            }

            // Rebuilds the adapter with the current mItemArray, which resets the list's layout
            // manager to linear.
            R.id.action_list -> {
                setupListRecyclerView()
                return true
            }

            R.id.action_grid_vertical -> {
                setupGridVerticalRecyclerView()
                return true
            }

            R.id.action_grid_horizontal -> {
                setupGridHorizontalRecyclerView()
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun willAttachContext(context: Context) {
        realmHelper = RealmHelper(context)
    }

    /**
     * Both overloads store the context and build a new RealmHelper, so whichever one the platform
     * calls, realmHelper exists before onCreateView needs it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        if (mContext != null) {
            willAttachContext(mContext!!)
        }
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)
        mContext = context
        if (mContext != null) {
            willAttachContext(mContext!!)
        }
    }

    private fun setupListRecyclerView() {
        if (mContext != null && mItemArray != null) {
            mDragListView?.setLayoutManager(LinearLayoutManager(mContext))
            // A new adapter is built over mItemArray on every call. The true passed to setAdapter
            // tells DragListView that items have a fixed size.
            val listAdapter = ItemAdapter(mItemArray!!, null, mContext!!.resources.getString(R.string.user_frag), mContext!!, R.layout.list_item, R.id.text, false)
            mDragListView?.setAdapter(listAdapter, true)
            // Rows move only vertically, which leaves horizontal motion to the swipe-to-delete
            // gesture.
            mDragListView?.setCanDragHorizontally(false)
            mDragListView?.setCustomDragItem(MyDragItem(mContext!!, R.layout.list_item))
        }
    }

    private fun setupGridHorizontalRecyclerView() {
    }

    private fun setupGridVerticalRecyclerView() {
    }

    private class MyDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {

        /**
         * Copies the pressed row's text into the floating drag view and gives it the list item
         * background, so the dragged copy looks like the row.
         */
        override fun onBindDragView(clickedView: View, dragView: View) {
            val text = (clickedView.findViewById<View>(R.id.text) as TextView).text
            (dragView.findViewById<View>(R.id.text) as TextView).text = text
            dragView.findViewById<View>(R.id.item_layout).setBackgroundColor(dragView.resources.getColor(R.color.list_item_background))
        }
    }

}
