/*
 * Backs a drag-and-drop list of (id, label) pairs, inflating a caller-supplied row layout that
 * also holds an optional count label. The constructor hands the pairs to the library base class
 * and requires the context to implement OnItemAdapterTapped. Binding reads the label and a count
 * per position, and ids come from each pair's first value. Clicks reach the listener only when
 * fragString equals the all_check_list string resource.
 */
package com.pelritec.haccpleeti.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.pelritec.haccpleeti.R
import com.woxthebox.draglistview.DragItemAdapter

class ItemAdapter(
    list: ArrayList<Pair<Long, String>>,
    numCount: ArrayList<Int>?,
    private val mFragString: String,
    private val passedContext: Context,
    private val mLayoutId: Int,
    private val mGrabHandleId: Int,
    private val mDragOnLongPress: Boolean
) :
    DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder>() {

    /**
     * Read by position in step with the item list, so it needs at least as many entries as there
     * are items; null hides every count label.
     */
    var listNumCount = numCount
    var fragString: String? = mFragString
    private var mContext: Context? = null

    private lateinit var listener: OnItemAdapterTapped

    init {

        // The base class reads this back as mItemList when binding rows and looking up ids.
        itemList = list

        mContext = passedContext
        // The hosting context receives item taps.
        if (passedContext is OnItemAdapterTapped) {
            // The context is the only receiver of taps; any other context makes construction throw
            // ClassCastException.
            listener = passedContext
        } else {
            throw ClassCastException(passedContext.toString() + " must implement OnRageComicSelected.")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(mLayoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val text = mItemList[position].second
        holder.mText.text = text

        // The tag carries the whole pair, so a row view can be traced back to its id and label.
        holder.itemView.tag = mItemList[position]
        // get item label num

        if (listNumCount == null) {
            holder.mNum.visibility = View.INVISIBLE
        } else {
            var string = "Items"
            val value = listNumCount?.get(position)
            // Only exactly 1 is singular: a count of 3 binds "3 Items 〉", and 1 binds "1 Item 〉".
            if (value == 1) {
                string = "Item"
            }
            string = "$value $string 〉"
            holder.mNum.text = string
        }
    }

    override fun getUniqueItemId(position: Int): Long {
        // This pair value is the id the drag library tracks items by, and it is the mItemId later
        // passed on clicks.
        return mItemList[position].first
    }

    inner class ViewHolder(itemView: View) : DragItemAdapter.ViewHolder(itemView, mGrabHandleId, mDragOnLongPress) {
        var mText: TextView = itemView.findViewById<View>(R.id.text) as TextView
        var mNum: TextView = itemView.findViewById<View>(R.id.item_num_text) as TextView

        override fun onItemClicked(view: View) {
            // start item fragment with item text.
            if (fragString != mContext?.resources?.getString(R.string.user_frag)!!) {
                if (fragString == mContext?.resources?.getString(R.string.all_check_list)!!
                ) {
                    // drag view adapter clicks.
                    listener?.onItemAdapterTapped(
                        mContext?.resources?.getString(R.string.all_check_list)!!, mItemId.toInt()
                    )
                }
            }
        }

        /**
         * Returns true for every long click, which reports it as handled.
         */
        override fun onItemLongClicked(view: View): Boolean {
            return true
        }
    }

    interface OnItemAdapterTapped {
        fun onItemAdapterTapped(string: String, parent: Int)
    }

}
