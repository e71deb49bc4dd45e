/*
 * Shows one stored Recording as a read-only detail screen and lets the user attach a short note to
 * it. When the fragment is attached, a RealmHelper is built from the context. onViewCreated then
 * binds the views, reads the "location" argument, fetches the recording through that helper and
 * fills the views in setText, which hands the temperature lines to willSetTempHighLow. Tapping the
 * note button opens an input dialog. The entered note is written back keyed by the recording's
 * timestamp and kept in addedNote, so reopening the dialog starts from the latest text. Attach
 * must run before onViewCreated, since loading needs the helper, and the fragment keeps its
 * instance across activity recreation.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Helpers.getFirstLast
import com.pelritec.haccpleeti.Helpers.isDishTempReading
import com.pelritec.haccpleeti.Helpers.readDate
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Helpers.ReportHelper
import com.pelritec.haccpleeti.Models.Recording
import com.pelritec.haccpleeti.R
import com.pelritec.haccpleeti.TimeDate

/**
 * A simple [Fragment] subclass.
 */
class SingleReportFragment : Fragment() {

    /**
     * Set by either onAttach overload and null before that; date formatting, helper creation and
     * the note dialog are all skipped while it is null.
     */
    private var mContext : Context? = null

    init {
        // With the instance retained, fields such as recording and addedNote keep their values
        // when the activity is recreated, while onAttach runs again and replaces realmHelper.
        retainInstance = true
    }

    /**
     * Built in willAttachContext; if it is still null when onViewCreated runs, no recording is
     * loaded and the views keep their layout defaults.
     */
    private var realmHelper: RealmHelper? = null
    private val reportHelper = ReportHelper()
    private var recording: Recording? = null
    private var timeDate = TimeDate()

    private var titleTV : TextView? = null
    private var passedTV : TextView? = null
    private var dateTV : TextView? = null
    private var cListTV : TextView? = null
    private var userTV : TextView? = null
    private var tempTV : TextView? = null
    private var deviceTV : TextView? = null
    private var highLowTV : TextView? = null
    private var actionTV : TextView? = null
    internal var noteButton : Button? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_single_report, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleTV = view?.findViewById(R.id.single_report_name)
        passedTV = view?.findViewById(R.id.single_report_pass)
        dateTV = view?.findViewById(R.id.single_report_date)
        cListTV = view?.findViewById(R.id.single_report_list)
        userTV = view?.findViewById(R.id.single_report_user)
        tempTV = view?.findViewById(R.id.single_report_temp)
        deviceTV = view?.findViewById(R.id.single_report_dev)
        highLowTV = view?.findViewById(R.id.single_report_high_low)
        actionTV = view?.findViewById(R.id.single_report_high_action)
        noteButton = view?.findViewById(R.id.single_report_button)
        noteButton?.setOnClickListener {
            this.noteTapped()
        }

        //get the recording passed in arguments
        if(realmHelper != null){
            // The argument arrives as a string and is converted with toInt, so a non-numeric value
            // throws; a missing key just leaves the views unfilled.
            val loc = arguments.getString("location")
            if (loc != null) {
                recording = realmHelper!!.getSingleReport(loc.toInt())
                this.setText()
            }
        }

    }

    /**
     * Writes the temperature and limit lines only when both the recording and its temp are
     * non-null. Dish machine readings show the value from getFirstLast(false) and only the high
     * limit; other readings show the raw temp with both limits.
     */
    private fun willSetTempHighLow(recording: Recording?) {
            if(recording != null){
                val temp = recording.temp

                if(temp != null){

                    // getHighLow returns a pair, with the high limit first and the low limit
                    // second.
                    val high = reportHelper.getHighLow(recording).first
                    val low = reportHelper.getHighLow(recording).second
                    val unit = reportHelper.getUnitString(recording)

                    //if is dish machine
                    if(temp.isDishTempReading()){
                        // If this returns null, tempTV keeps its previous text but the high limit
                        // is still shown.
                        val maxTemp = temp.getFirstLast(false)
                        if (maxTemp != null) {
                            tempTV?.text = "Max Temp: $maxTemp $unit"
                        }
                        highLowTV?.text = "High Limit: $high"
                    } else {
                        tempTV?.text = "Temp: $temp $unit"
                        highLowTV?.text = "High: $high Low: $low"
                    }
                }
            }
    }

    private fun setText(){
        if(recording != null){
            titleTV?.text = recording?.itemName
            // getPassed gives a pair: the label text first and the background resource id second.
            passedTV?.text = reportHelper.getPassed(recording!!).first
            passedTV?.setBackgroundResource(reportHelper.getPassed(recording!!).second)
            cListTV?.text = "Checklist: ${recording?.checkListName}"
            userTV?.text = "User: ${recording?.userName}"

            actionTV?.text = "Action: ${reportHelper.getAction(recording!!)}"

            // The Boolean half of getNotePair tells whether a note already exists, and the button
            // wording follows it.
            if(reportHelper.getNotePair(recording!!).second){
                noteButton?.text = "Edit Note"
            } else {
                noteButton?.text = "Add Note"
            }

            if (recording?.isYesNo == true) {
                // INVISIBLE rather than GONE, so the hidden rows still take up their layout space.
                deviceTV?.visibility = View.INVISIBLE
                tempTV?.visibility = View.INVISIBLE
                highLowTV?.visibility = View.INVISIBLE
            } else {
                val device = recording?.deviceName
                deviceTV?.text = "Device: $device "
                willSetTempHighLow(recording)
            }

            // "*" remains the date when there is no context or when readDate returns null.
            var datetext : String = "*"

            if(mContext != null){
                datetext = mContext!!.readDate(recording!!.timeStamp) ?: datetext
            }

            dateTV?.text = datetext

        }
    }

    private fun noteTapped(){
        // Does nothing unless context, helper and recording are all present. The local vals shadow
        // the fields so the dialog callback captures non-null values.
        if(mContext != null && realmHelper != null && recording != null){

            val context: Context = mContext!!
            val realmHelper: RealmHelper = realmHelper!!
            val recording: Recording = recording!!

            // The starting text comes from the note saved in this session first, then the stored
            // note, and otherwise an empty string.
            var startVal = addedNote
            if (startVal == null) {
                if (reportHelper.getNotePair(recording).second) {
                    startVal = reportHelper.getNotePair(recording).first
                } else {
                    startVal = ""
                }
            }

            MaterialDialog.Builder(context)
                    .title("Add Note")
                    .content("Limit to 80 characters")
                    .inputRangeRes(1, 80, R.color.circle_red)
                    .inputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                    .input(null, startVal, object : MaterialDialog.InputCallback {
                        override fun onInput(dialog: MaterialDialog, sequence: CharSequence?) {
                            println("input:" + sequence)
                            //  pop the note into this record as well
                            if (sequence != null) {
                                val noteString = sequence.toString()
                                val timestamp = recording.timeStamp
                                // The timestamp is the key for the save. Without one, the input is
                                // dropped and addedNote is left unchanged.
                                if (timestamp != null) {
                                    realmHelper.setRecordingNote(timestamp, noteString)
                                    addedNote = sequence.toString()
                                    noteButton?.text = "Edit Note"
                                }
                            }
                        }
                    }).show()
        }
    }
    
    /**
     * Kept across recreation along with the retained instance, and set only after a successful
     * save.
     */
    internal var addedNote: String? = null
    
    private fun willAttachContext(context: Context) {
        // Every attach creates a fresh helper and replaces the earlier one.
        realmHelper = RealmHelper(context)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mContext = context
        if (mContext != null) {
            willAttachContext(mContext!!)
        }
    }

    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        // Repeats the Context overload's setup, so the helper exists whichever overload the
        // platform calls.
        mContext = activity
        if (mContext != null) {
            willAttachContext(mContext!!)
        }
    }

    private fun showToast(msg: String){
        if(mContext != null){
            val toast = Toast.makeText(mContext, msg, Toast.LENGTH_SHORT)
            toast.show()
        }
    }

}
