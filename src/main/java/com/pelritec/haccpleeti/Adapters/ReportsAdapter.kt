/*
 * Fills a list widget with one row per Recording, showing its item name, a PASSED/FAILED label and
 * a detail line with date and temperature limits. The constructor copies the given recordings into
 * the adapter's own list and keeps the context for resources and the inflater. getView reuses or
 * inflates report_row, colours it by pass state, and builds the detail text from readDate and
 * ReportHelper. Yes/no recordings show only the date, dish readings show a low limit only, and
 * other readings show both limits.
 */
package com.pelritec.haccpleeti.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pelritec.haccpleeti.Helpers.getFirstLast
import com.pelritec.haccpleeti.Helpers.isDishTempReading
import com.pelritec.haccpleeti.Helpers.readDate
import com.pelritec.haccpleeti.Helpers.ReportHelper
import com.pelritec.haccpleeti.Models.Recording
import com.pelritec.haccpleeti.R
import com.pelritec.haccpleeti.TimeDate

class ReportsAdapter(context: Context, mList: List<Recording>?) :
    BaseAdapter() {
    var inflater: LayoutInflater? = null
    private val mReports = mutableListOf<Recording>()
    private var mContext: Context? = null
    private val timeDate = TimeDate()
    private val reportHelper = ReportHelper()

    init {
        this.mContext = context
        // Copies the references, so adding to or removing from the caller's list later does not
        // change this adapter; a null list leaves it empty.
        if (mList != null) {
            for (record in mList) {
                mReports.add(record)
            }
        }else{
            mReports.clear()
        }
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getItem(position: Int): Any {
        return mReports[position]
    }

    override fun getCount(): Int {
        return mReports.size
    }

    /**
     * Ids are just positions, so they change whenever rows shift.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var v: View? = convertView
        if (v == null)
            // A recycled convertView keeps the colours and text it was last given, which the code
            // below overwrites for valid records.
            v = inflater?.inflate(R.layout.report_row, null)
        if (v != null) {
            val titleTV = v.findViewById<View>(R.id.report_title_tv) as TextView
            val detailTV = v.findViewById<View>(R.id.report_detail_tv) as TextView
            val passedTV = v.findViewById<View>(R.id.report_pass_tv) as TextView
            val mConstraint = v.findViewById<View>(R.id.report_constraint) as ConstraintLayout

            val r = mReports.getOrNull(position)
            // For an out-of-range position or a record whose isValid is false, nothing is rebound
            // and a recycled row shows its earlier content.
            if (r != null && r.isValid) {
                titleTV.text = r.itemName ?: "-"
                // "*" appears only if the context is null.
                val date = mContext?.readDate(r.timeStamp) ?: "*"

                val didPass: String
                // Passing rows get dark gray text on white, and failing rows get white text on
                // circle_red.
                if (r.didPass) {
                    passedTV.setTextColor(mContext?.resources?.getColor(R.color.darkGray)!!)
                    titleTV.setTextColor(mContext?.resources?.getColor(R.color.darkGray)!!)
                    detailTV.setTextColor(mContext?.resources?.getColor(R.color.darkGray)!!)
                    mConstraint.setBackgroundResource(R.color.white)
                    didPass = "PASSED"
                } else {
                    passedTV.setTextColor(mContext?.resources?.getColor(R.color.white)!!)
                    titleTV.setTextColor(mContext?.resources?.getColor(R.color.white)!!)
                    detailTV.setTextColor(mContext?.resources?.getColor(R.color.white)!!)
                    mConstraint.setBackgroundResource(R.color.circle_red)
                    didPass = "FAILED"
                }
                passedTV.text = didPass
                if (r.isYesNo) {
                    detailTV.text = date
                } else {
                    // In the pair, first is the high limit and second the low limit, as the text
                    // below uses them.
                    val highLowLimit = reportHelper.getHighLow(r)
                    val tempUnit = reportHelper.getUnitString(r)
                    detailTV.text = r.temp?.let { temp ->

                        if (temp.isDishTempReading()) {
                            date + " \nTemp: " + temp.getFirstLast(false) + " Low Limit: " +
                                    highLowLimit.second + " " + tempUnit
                        } else {
                            date + " \nTemp: " + temp + " Low: " +
                                    highLowLimit.second + " High: " + highLowLimit.first + " " +
                                    tempUnit
                        }

                    } ?: ""
                }


            }
        }
        // Throws if there was no convertView and the inflater is null.
        return v!!
    }


}
