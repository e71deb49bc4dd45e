/*
 * Shows the stored corrective actions in a list that can be dragged to reorder, swiped left to
 * delete, and added to through a text dialog. Storage goes through a RealmHelper built when the
 * fragment attaches. onCreateView wires the listeners and calls setAllCorrActions, which copies
 * the stored strings into stringList, rebuilds mItemArray and installs an ItemAdapter. Each drag,
 * swipe or add is written through RealmHelper using adapter positions as indexes, so the displayed
 * order must match the stored order. When a write fails, the list is reloaded from storage, a
 * warning dialog appears and a fail vibration plays.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Adapters.ItemAdapter
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Helpers.getVibrateFail
import com.pelritec.haccpleeti.Helpers.getVibratePass
import com.pelritec.haccpleeti.MySwipeRefreshLayout
import com.pelritec.haccpleeti.R
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView
import com.woxthebox.draglistview.swipe.ListSwipeHelper
import com.woxthebox.draglistview.swipe.ListSwipeItem

class CorrActionFragment : Fragment() {

    internal var mRefreshLayout: MySwipeRefreshLayout? = null
    private var mDragListView: DragListView? = null
    /**
     * Built in setUpArray as (index, text) pairs, so ["Discard", "Reheat"] becomes (0, "Discard")
     * and (1, "Reheat"); the Long is the index at build time and is not renumbered after a
     * deletion.
     */
    private var mItemArray: ArrayList<Pair<Long, String>>? = null
    private var addActionButton: Button? = null
    /**
     * Holds the strings from getAllCorrActions in display order; a swipe deletion removes the same
     * position here as in the adapter so the two stay aligned.
     */
    private var stringList: MutableList<String> = mutableListOf()
    /**
     * Set by either onAttach overload; while it is null, dialogs, vibrations, colours and adapter
     * setup are skipped through let.
     */
    private var mContext: Context? = null
    private var realmHelper: RealmHelper? = null
    private var dataError: String = "Error saving data"

    init {
        // Keeps this instance across configuration changes, so realmHelper and stringList survive
        // while the view is recreated.
        retainInstance = true
    }

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for onCreateOptionsMenu to be called at all.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: android.os.Bundle?): android.view.View? {

        val view = inflater.inflate(R.layout.fragment_corr_actions, container, false)
        addActionButton = view?.findViewById<Button>(R.id.add_corr_action_button)
        addActionButton?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                willShowAddAction()
            }
        })

        mRefreshLayout = view.findViewById<View>(R.id.swipe_refresh_layout) as? MySwipeRefreshLayout
        mDragListView = view.findViewById<View>(R.id.drag_list_view) as? DragListView

        mDragListView?.recyclerView?.isVerticalScrollBarEnabled = true
        mDragListView?.setDragEnabled(true)
        mDragListView?.setDragListListener(object: DragListView.DragListListenerAdapter() {
            override fun onItemDragStarted(position: Int) {
                // Turning the refresh layout off during a drag stops a vertical drag from starting
                // pull-to-refresh; it is turned back on when the drag ends.
                mRefreshLayout?.isEnabled = false
            }

            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {
                mRefreshLayout?.isEnabled = true
                if(fromPosition != toPosition) {
                    // Only a real move is persisted; dropping an item back where it started never
                    // touches Realm. On a failed reorder the list is reloaded in the stored order.
                    if(realmHelper?.didReorderCorrAction(fromPosition, toPosition) == false) {
                        setAllCorrActions()
                        showWarning(this@CorrActionFragment.dataError)
                        mContext?.let {
                            getVibrateFail(it)
                        }
                    }
                }
            }
        })

        mRefreshLayout?.setScrollingView(mDragListView?.recyclerView)
        mRefreshLayout?.let {
            mContext?.let { ContextCompat.getColor(it, R.color.app_color) }?.let { it1 -> it.setColorSchemeColors(it1) }
        }
        // Nothing is reloaded; the refresh indicator is just hidden after a delay
        mRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mRefreshLayout!!.postDelayed(object : Runnable {
                    override fun run() {
                        mRefreshLayout!!.isRefreshing = false
                    }
                }, 2000)
            }
        })

        mDragListView!!.setSwipeListener(object : ListSwipeHelper.OnSwipeListenerAdapter() {
            override fun onItemSwipeStarted(item: ListSwipeItem?) {
                mRefreshLayout!!.isEnabled = false
                // Limits the swiped row to left swipes, the only direction the end handler acts
                // on.
                item?.supportedSwipeDirection = ListSwipeItem.SwipeDirection.LEFT
            }

            override fun onItemSwipeEnded(item: ListSwipeItem?, swipedDirection: ListSwipeItem.SwipeDirection?) {
                mRefreshLayout?.isEnabled = true
                if (swipedDirection === ListSwipeItem.SwipeDirection.LEFT) {
                    // The row's tag is cast to the Pair it was bound to; its current position is
                    // looked up in the adapter rather than read from the Long, because earlier
                    // deletions shift positions without rebuilding the pairs.
                    val adapterItem = item?.tag as Pair<Long, String>

                    val pos = mDragListView?.adapter?.getPositionForItem(adapterItem)
                    if (pos != null) {
                        // The adapter, stringList and storage are all handed the same index, e.g.
                        // swiping "Reheat" at position 1 of three rows removes index 1 from all
                        // three.
                        mDragListView?.adapter?.removeItem(pos)
                        stringList.removeAt(pos)

                        if(realmHelper?.didDeleteCorrAction(pos) == false) {
                            // Reloading from storage puts back the row that was already removed
                            // from the adapter and stringList.
                            setAllCorrActions()
                            showWarning(this@CorrActionFragment.dataError)
                            mContext?.let {
                                getVibrateFail(it)
                            }
                        }
                    }

                }
            }
        })

        setAllCorrActions()
        return view
    }

    private fun setUpArray() {
        mItemArray = java.util.ArrayList<Pair<Long, String>>()
        // For an empty stringList the range 0..-1 is empty, so mItemArray ends up empty.
        for (i in 0..stringList.size - 1) {
            mItemArray!!.add(Pair(i.toLong(), stringList[i]))
        }
        // With no strings no adapter is installed, so whatever adapter was set before is left in
        // place.
        if(stringList.size != 0) {
            setupListRecyclerView()
        }
    }

    private fun showWarning(title : String) {
        mContext?.let { MaterialDialog.Builder(it).title(title).show() }
    }

    internal fun setAllCorrActions() {
        // stringList is cleared before the query, so a null realmHelper or an empty result leaves
        // it empty while the adapter keeps its old rows.
        stringList.clear()
        val corrActions =  realmHelper?.getAllCorrActions()
        if(corrActions?.isNotEmpty() == true) {
            for(corr in corrActions) {
                stringList.add(corr)
            }
            setUpArray()
        }
    }

    internal fun didAddAction(action : String) : Boolean {
        // A false result or a null realmHelper both lead to the warning and a false return.
        if(realmHelper?.didAddCorrAction(action) == true) {
            return true
        }
        showWarning("Name may already exists.")
        return false
    }

    private fun willShowAddAction() {
        mContext?.let {
            MaterialDialog.Builder(it)
                    .title("Add Corrective Action")
                    .inputRangeRes(2, 20, R.color.circle_red)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input("", null, object : MaterialDialog.InputCallback {
                        override fun onInput(dialog: MaterialDialog, input: CharSequence) {
                            val actionName = input.toString()
                            if (didAddAction(actionName)) {
                                getVibratePass(it)
                                // After a successful add the whole list is reloaded from storage
                                // instead of appending, so the new action appears in its stored
                                // position.
                                setAllCorrActions()
                            } else {
                                getVibrateFail(it)
                            }
                        }
                    }).show()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_list, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // The menu inflated in onCreateOptionsMenu is emptied before each display, so no items are
        // shown.
        menu?.clear()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.action_disable_drag -> {
                mDragListView!!.setDragEnabled(false)
                return true
            }
            R.id.action_enable_drag -> {
                mDragListView!!.setDragEnabled(true)
                return true
            }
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
        }
        return super.onOptionsItemSelected(item)
    }

    private fun willAttachContext(context: Context) {
        // Each call replaces realmHelper with a new instance built from the given context.
        realmHelper = RealmHelper(context)
    }

    /**
     * Either onAttach overload sets mContext and creates the RealmHelper that every storage call
     * depends on.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        mContext?.let { willAttachContext(it) }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        mContext = activity
        mContext?.let { willAttachContext(it) }
    }

    private fun setupListRecyclerView() {
        // Runs only when both the context and mItemArray exist; each call replaces the layout
        // manager, the adapter and the drag item.
        mContext?.let { context ->
            mItemArray?.let { mutableList ->
                mDragListView?.setLayoutManager(LinearLayoutManager(context))
                val listAdapter = ItemAdapter(mutableList, null, context.resources.getString(R.string.user_frag), context, R.layout.list_item, R.id.text, false)
                mDragListView?.setAdapter(listAdapter, true)
                mDragListView?.setCanDragHorizontally(false)
                // The floating drag view is inflated from the same row layout, so a dragged item
                // looks like a list row.
                mDragListView?.setCustomDragItem(MyDragItem(context, R.layout.list_item))
            }
        }

    }

    private fun setupGridHorizontalRecyclerView() { }

    private fun setupGridVerticalRecyclerView() { }

    private class MyDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {

        /**
         * Copies the text of the pressed row into the floating view and gives its card the list
         * item background colour.
         */
        override fun onBindDragView(clickedView: View, dragView: View) {
            val text = (clickedView.findViewById(R.id.text) as TextView).text
            (dragView.findViewById(R.id.text) as TextView).text = text
            val dragCard = dragView.findViewById<View>(R.id.item_layout)
            dragCard.setBackgroundColor(dragView.resources.getColor(R.color.list_item_background))
        }
    }

}
