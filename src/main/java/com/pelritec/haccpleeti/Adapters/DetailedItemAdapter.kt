/*
 * Shows a draggable list of checklist items, each row carrying a bold title and either a "Y/N"
 * mark or a high/low limit line in °F or °C. The rows come from a list of (id, text) pairs, and a
 * parallel list of maps read by the same position supplies each row's details. The context passed
 * in must implement OnListItemAdapterTapped. A tap on a row reports this list's parent position
 * and the row's item id back to that context.
 */
package com.pelritec.haccpleeti.Adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelritec.haccpleeti.R
import com.woxthebox.draglistview.DragItemAdapter
import java.util.ArrayList

class DetailedItemAdapter(
    list: ArrayList<Pair<Long, String>>,
    mapList: List<Map<String, Any?>>?,
    parentInt: Int,
    isCel: Boolean,
    private val passedContext: Context,
    private val mLayoutId: Int,
    private val mGrabHandleId: Int,
    private val mDragOnLongPress: Boolean
) : DragItemAdapter<Pair<Long, String>, DetailedItemAdapter.ViewHolder>() {
    /**
     * The context and the constructor values are copied into mutable fields here; onBindViewHolder
     * and the ViewHolder read these fields.
     */
    private var mContext: Context? = passedContext
    private var parentPosition: Int? = parentInt
    /**
     * Indexed by the same position as the item list. Each map supplies "name", "high", "low",
     * "highCel", "lowCel" and "isYesNo". When it is null, rows get only their tag and keep
     * whatever text the layout or a recycled view holds.
     */
    private var mMap : List<Map<String, Any?>>? = mapList
    private var isCels : Boolean = isCel

    /**
     * Set once in init; because it is lateinit, a tap before init completes would have nothing to
     * call.
     */
    private lateinit var listener: OnListItemAdapterTapped

    interface OnListItemAdapterTapped {
        fun onListItemAdapterTapped(parent: Int, child: Int)
    }

    /**
     * The list has to be set before any bind, and the listener check fails construction early, so
     * a tap can never reach a context that lacks the callback.
     */
    init {
        setItemList(list)
        if (mContext !is OnListItemAdapterTapped)
            throw ClassCastException(passedContext.toString() + " must implement OnRageComicSelected.")
        else
            listener = mContext as OnListItemAdapterTapped
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(mLayoutId, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        if (mMap != null) {
            // Each missing value falls back to "-", so an absent high reads "High: -".
            var title = (mMap!![position]["name"] ?: "-") as String
            var high = mMap!![position]["high"] ?: "-"
            var low = mMap!![position]["low"] ?: "-"
            var isYN = mMap!![position]["isYesNo"] as Boolean
            var highLow = ""
                var weightType = "\u00baF"
                val lowWeight = "Low: "
                val highWeight = "High: "
                // In Celsius mode both limits come from the Cel keys, and the Fahrenheit values
                // read just above are replaced.
                if (isCels) {
                    weightType = "\u00baC"
                    high = mMap!![position]["highCel"] ?: "-"
                    low = mMap!![position]["lowCel"] ?: "-"
                }

                // Example: high 40, low 32, Fahrenheit gives "High: 40 Low: 32 ºF".
                highLow = "$highWeight$high $lowWeight$low $weightType"

            holder.mText.text = title
            holder.mText.setTypeface(null, Typeface.BOLD)

            if (isYN) {
                holder.mIsYN.text = "Y/N"
                holder.mIsYN.visibility = View.VISIBLE
                // INVISIBLE keeps the limit text's space in the layout, so yes/no rows line up
                // with the others.
                holder.mHighLow.visibility = View.INVISIBLE
            } else {
                holder.mIsYN.text = " "
                holder.mIsYN.visibility = View.INVISIBLE
                // Shown again, as a recycled view may come from a yes/no row.
                holder.mHighLow.visibility = View.VISIBLE
                holder.mHighLow.text = highLow
            }
        }
        // The tag holds the whole (id, text) pair, so code handed only the view can get the item
        // back.
        holder.itemView.tag = mItemList[position]

    }

    /**
     * The drag library uses this value to track rows while they move, so each pair's first value
     * must be unique within the list.
     */
    override fun getUniqueItemId(position: Int): Long {
        return mItemList[position].first
    }

    inner class ViewHolder(itemView: View) :
        DragItemAdapter.ViewHolder(itemView, mGrabHandleId, mDragOnLongPress) {
        var mText: TextView
        var mHighLow: TextView
        var mIsYN: TextView

        init {
            mText = itemView.findViewById<View>(R.id.item_text) as TextView
            mHighLow = itemView.findViewById<View>(R.id.item_detail_txt) as TextView
            mIsYN = itemView.findViewById<View>(R.id.is_y_n_text) as TextView
        }

        override fun onItemClicked(view: View) {
            println("You clicked, ${mText.text}")
            // The child value is the row's drag id cast to Int, which is the pair's first value
            // and not its current position.
            listener.onListItemAdapterTapped(parentPosition!!, mItemId.toInt())
        }

        /**
         * Returning true consumes the long press and does nothing else.
         */
        override fun onItemLongClicked(view: View): Boolean { return true }
    }
}
