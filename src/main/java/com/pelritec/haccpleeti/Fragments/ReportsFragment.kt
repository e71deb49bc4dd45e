/*
 * The fragment lists saved reports from Realm and exports them as a shared PDF. Attaching creates
 * the RealmHelper and takes an OnReportDetails host as listener. onViewCreated wires the views and
 * loads rows through cleanList, which empties mList and refills it from getAllReports. Export
 * offers two buttons that both build the PDF and send it through a chooser. The second button also
 * deletes all reports and reloads the list after a delay.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Adapters.ReportsAdapter
import com.pelritec.haccpleeti.Helpers.PDFBuilder
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Helpers.vibrateFail
import com.pelritec.haccpleeti.Models.Recording
import com.pelritec.haccpleeti.R

class ReportsFragment : Fragment() {
    /**
     * Interface Global Vars
     */
    // listview
    private var listView: ListView? = null
    // button
    private var exportButton: Button? = null
    // RealmHelper
    private var realmHelper: RealmHelper? = null
    // listener
    private var listener: OnReportDetails? = null
    // adapter
    private var adapter: BaseAdapter? = null
    /**
     * Set in either onAttach overload. Each Realm, export or toast step checks it first and does
     * nothing while it is null.
     */
    private var mContext: Context? = null
    private var progressBar: ProgressBar? = null
    /**
     * setReports only appends, so reloading must go through cleanList or rows are duplicated.
     */
    private val mList: MutableList<Recording> = ArrayList()

    init {
        // A retained android.app.Fragment keeps these fields across configuration changes while
        // its view is rebuilt.
        retainInstance = true;
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_reports, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view?.findViewById(R.id.reports_list)
        exportButton = view?.findViewById(R.id.export_button)
        exportButton?.setOnClickListener {
            exportTapped()
        }
        progressBar = view?.findViewById(R.id.progress_reports)
        progressBar?.visibility = View.INVISIBLE

        // The row position, not a report id, is sent to the listener as a string.
        listView?.setOnItemClickListener { adapterView, view1, i, l ->
            listener?.onReportDetails(i.toString())
        }
        // Loading happens here because listView exists only now, while onAttach has already
        // created realmHelper.
        cleanList()
    }

    private fun setReports() {
        if (mContext != null && realmHelper != null) {
            val reports = realmHelper?.getAllReports()
            if (reports != null) {
                for (r in reports.filterNotNull()) {
                    mList.add(r)
                }
                // Each load builds a new adapter over the same mList instead of notifying the old
                // one.
                adapter = ReportsAdapter(mContext!!, mList)
                listView?.adapter = adapter
            }
        }
    }

    internal fun cleanList() {
        mList.clear()
        setReports()
    }

    private fun willDeleteFromRealm() {
        if (mContext != null && realmHelper != null) {
            progressBar?.visibility = View.VISIBLE
            // The check above keeps realmHelper non-null, but a null result from didRemoveReports
            // would throw at the !! operator.
            if (realmHelper?.didRemoveReports()!!) {
                val toast = Toast.makeText(mContext, "All Reports Removed", Toast.LENGTH_SHORT)
                toast.show()
                // The Handler uses the current thread's looper and runs the reload 700 ms after
                // the toast is shown.
                Handler().postDelayed({
                    cleanList()
                }, 700)
            } else {
                val toast = Toast.makeText(mContext, "Error in Removing Reports", Toast.LENGTH_SHORT)
                toast.show()
            }
            // The bar is hidden as soon as the removal call returns, before the delayed reload
            // runs.
            progressBar?.visibility = View.INVISIBLE
        }
    }

    private fun setPDF(willDelete: Boolean) {
        if (mContext != null && realmHelper != null) {
            val pdfFile = PDFBuilder(mContext!!).build()
            if (pdfFile != null) {
                // The authority is the package name plus ".provider", and it must match a
                // FileProvider declared for the app or getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(mContext!!, mContext!!.applicationContext.packageName + ".provider", pdfFile)
                val intent = Intent(android.content.Intent.ACTION_SEND)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.type = "application/pdf"
                // The subject falls back to my_reports when getPDfFileName returns null.
                intent.putExtra(Intent.EXTRA_SUBJECT, realmHelper!!.getPDfFileName() ?: "my_reports")
                intent.putExtra(Intent.EXTRA_STREAM, photoURI)
                startActivityForResult(Intent.createChooser(intent, "Share via"), 0)
                // Deletion starts right after the chooser is launched, without waiting for the
                // share to finish or for a result.
                if (willDelete) {
                    willDeleteFromRealm()
                }
            } else {
                val toast = Toast.makeText(mContext, "Error building file.", Toast.LENGTH_SHORT)
                toast.show()
                mContext!!.vibrateFail
            }
        }
    }

    /**
     * Shared by both onAttach overloads. A host that doesn't implement OnReportDetails leaves
     * listener null, so row taps do nothing.
     */
    private fun willAttachContext(context: Context)  {
        realmHelper = RealmHelper(context)
        if (context is OnReportDetails) {
            listener = context
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        mContext = context
        if (mContext != null) {
            willAttachContext(mContext!!)
        }
    }

    /**
     * Does the same setup as the Context overload, so if both are called the later RealmHelper and
     * listener replace the earlier ones.
     */
    override fun onAttach(activity: Activity?) {
        super.onAttach(activity)
        mContext = activity
        if (mContext != null) {
            willAttachContext(mContext!!)
        }
    }

    private fun exportTapped() {
        if (mContext != null) {
            // An empty list shows a toast instead of the dialog, so no empty PDF is built.
            if (mList.isNotEmpty()) {
                MaterialDialog.Builder(mContext!!)
                        .title("Export Options")
                        .positiveText("Export Reports")
                        .onPositive { dialog, which -> setPDF(false)}
                        .negativeText("Export Reports and Delete")
                        .onNegative { dialog, which -> setPDF(true) }
                        .show()
            } else {
                val toast = Toast.makeText(mContext, "No data to export", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    /**
     * The host receives the tapped row's position as text in location.
     */
    interface OnReportDetails {
        fun onReportDetails(location: String)
    }
}
