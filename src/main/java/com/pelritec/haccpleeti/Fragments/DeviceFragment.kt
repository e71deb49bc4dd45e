/*
 * Lists devices gathered from two sources, the ThermaLib list held by MainActivity and
 * RadianceDeviceHelper's list, and lets the user pick one (reported through deviceSelected) or ask
 * for a rescan. On attach the fragment hooks into the host activity: it takes the activity as its
 * listener, installs the callbacks the activity uses to push new device lists or connection
 * changes, and starts a first reload if location permission is already granted. The progress bar
 * also serves as a busy flag, since item taps and reload taps are ignored while it is visible.
 * reloadList rebuilds devList and the adapter together each time, merging both sources and
 * dropping repeated addresses.
 */
package com.pelritec.haccpleeti.Fragments

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.pelritec.haccpleeti.Adapters.DeviceAdapter
import com.pelritec.haccpleeti.DIshTempBlue.RadianceDeviceHelper
import com.pelritec.haccpleeti.Helpers.macIsConnected
import com.pelritec.haccpleeti.Helpers.getVibrateFail
import com.pelritec.haccpleeti.Helpers.getVibratePass
import com.pelritec.haccpleeti.MainActivity
import com.pelritec.haccpleeti.Models.DeviceStatusModel
import com.pelritec.haccpleeti.R

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import uk.co.etiltd.thermalib.Device

class DeviceFragment() : Fragment() {

    //------------------------------------------------------------------------
    // Class Members - Macro/Device Callback Fragment
    //------------------------------------------------------------------------

    private var mContext: Context? = null
    /**
     * Rows behind the adapter, and the list a tapped position is looked up in, so it must stay the
     * same list the adapter shows. reloadList assigns both at once. Null until the first reload or
     * refresh callback.
     */
    private var devList : ArrayList<DeviceStatusModel>? = null
    var device: Device? = null
    private var mView: View? = null

    /**
     * Optional outside hook, invoked on every view creation and 2.5 s after each accepted reload
     * tap.
     */
    var didClickReloadButton : (() -> Unit)? = null

    //------------------------------------------------------------------------
    // Class Members - Device Fragment UI
    //------------------------------------------------------------------------

    private var listview : ListView? = null
    private var progress: ProgressBar? = null
    private var reloadButton: Button? = null
    private var listener: OnReloadTapped? = null
    /**
     * Set only when the attaching context implements DeviceFragmentInterface. Otherwise the safe
     * calls drop selections and reload requests.
     */
    private var deviceListener: DeviceFragmentInterface? = null

    //------------------------------------------------------------------------
    // Init
    //------------------------------------------------------------------------

    init {
        // Keeps this instance across activity recreation, so devList and the callbacks survive
        // while the view is rebuilt and re-bound in onViewCreated.
        retainInstance = true
    }

    //------------------------------------------------------------------------
    // Override Functions
    //------------------------------------------------------------------------

    // Creating Fragment view
    override fun onCreateView(inflater: LayoutInflater?,
                     container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater!!.inflate(R.layout.fragment_devices, container, false)
    }

    // Checking (and requesting) the coarse location permission
    private fun hasLocationOn(): Boolean
    {
        // Before API 23 there are no runtime permissions, so this returns true. On later versions
        // a missing grant starts the system request (code 1) and returns false at once, without
        // waiting for the user's answer.
        return if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            && activity!!.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity!!,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), 1)
            false;
        } else
        {
            true
        }
    }

    // Setup Objects when view is created
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listview = view?.findViewById(R.id.device_list)
        reloadButton = view?.findViewById(R.id.reload_button)
        progress = view?.findViewById(R.id.device_progress)

        if( reloadButton != null )
            reloadButton?.setOnClickListener { refreshTapped() }

        // Runs again whenever the view is recreated, not only on button taps.
        if( didClickReloadButton != null )
            didClickReloadButton?.invoke()

        if( listview != null ) {

            // With no progress bar found, the busy check never blocks, so every tap goes through.
            listview?.setOnItemClickListener { _, view, i, _ ->
                // Validate State of Progress Bar
                if( progress == null || progress!!.visibility != View.VISIBLE ) {
                    // Mark Device List and Connect
                    progress?.visibility = View.VISIBLE

                    // The toast appears only for names containing that text. An index outside
                    // devList, or a null devList, shows no toast, but handleConnection still runs.
                    if( devList?.getOrNull(i)?.name?.contains("TMW012BT") == true )
                        mContext?.let { Toast.makeText(it,"Connecting...",Toast.LENGTH_SHORT).show() }

                    handleConnection(i)
                    mContext?.let { getVibratePass(it) }
                } else {
                    // Already busy
                    mContext?.let { getVibrateFail(it) }
                }
            }
        }
    }

    //------------------------------------------------------------------------
    // Class Functions
    //------------------------------------------------------------------------

    // Finalize Connection Handling
    private fun handleConnection(index: Int) {

        progress?.visibility = View.VISIBLE

        // An out-of-range index reports nothing, yet the 20 s timer below still starts.
        devList?.getOrNull(index)?.let { d ->
            deviceListener?.deviceSelected(d)
        }

        // After 20 seconds hide the progress and reload the list
        GlobalScope.launch {
            // The coroutine runs off the main thread, so UI changes are posted through
            // runOnUiThread. If the fragment is detached by then, activity is null and nothing
            // happens.
            delay(20000)
            activity?.runOnUiThread{
                progress?.visibility = View.INVISIBLE
                reloadList()
            }
        }
    }

    // Reloading Devices Scan from Refresh Button Tapped
    private fun refreshTapped() {

        // The local copy allows a smart cast on the mutable field. Returning while the bar is
        // visible keeps overlapping reloads from being scheduled.
        val p = progress
        if (p != null) {
            if( p.visibility == View.VISIBLE )
            {
                return
            }
        }

        progress?.visibility = View.VISIBLE

        // Timeline of an accepted tap: at 0 ms the bar shows and a pass vibration plays. At 2500
        // ms the listener and hook are called. At 3500 ms the bar hides, which reopens taps.
        mContext?.let {
            getVibratePass(it)

            // Request the reload after a short delay
            Handler().postDelayed({
                deviceListener?.deviceReloadTapped()

                didClickReloadButton?.invoke()
            }, 2500)

            Handler().postDelayed({
                progress?.visibility = View.INVISIBLE
            }, 3500)
        }
    }

    // Reloading Devices as List
    private fun reloadList(){
        // ThermaLib devices go in first, so on a shared address the Radiance entry is skipped. For
        // example, ThermaLib [A, "Config 1", A] plus Radiance [C, A] gives rows A, C.
        mContext?.let { context ->

            val devices: MutableList<DeviceStatusModel> = mutableListOf()

            // A null library gives an empty loop, leaving only Radiance devices.
            for( device in MainActivity.mThermaLib?.deviceList ?: arrayListOf() ){
                val dev = DeviceStatusModel()
                dev.address = device.identifier
                dev.etiModel = true
                dev.name = device.deviceName
                // Status is the library state's text, whereas Radiance rows get fixed "Connected"
                // or "Disconnected".
                dev.status = device.connectionState.toString()

                // Any name containing "config", in any case, is left out.
                if(device.deviceName.contains("config",ignoreCase = true))
                    continue

                if( devices.filter { it.address == device.identifier }.isNotEmpty() )
                    continue

                devices.add(dev)
            }

            for( device in RadianceDeviceHelper.deviceList ){
                // Radiance entries without an address are skipped entirely.
                if( device.address != null ) {
                    val dev = DeviceStatusModel()
                    dev.etiModel = false
                    dev.address = device.address!!
                    dev.name = device.name
                    dev.status = "Disconnected"

                    if(device.address.macIsConnected){
                        dev.status = "Connected"
                    }

                    println("** dev Conn: ${dev.address} ** ${dev.status}")

                    if( devices.filter { it.address == dev.address }.isNotEmpty() )
                        continue

                    devices.add(dev)
                }
            }

            // A fresh copy and a new adapter are made each time, with devList and the adapter
            // sharing that one instance.
            val newList = ArrayList(devices)
            devList = newList
            val adapter = DeviceAdapter(context, newList)
            listview?.adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    //------------------------------------------------------------------------
    // Override Functions
    //------------------------------------------------------------------------

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // putSerializable needs every DeviceStatusModel in the list to be serializable at runtime.
        if( devList != null && outState != null ){
            outState.putSerializable("mList", devList)
        }

    }

    /**
     * The host must be MainActivity, because the unconditional cast below throws for any other
     * context.
     */
    private fun willAttachContext(context : Context){
        if( context is OnReloadTapped )
        {
            listener = context
        }
        if( context is DeviceFragmentInterface ){
            deviceListener = context
        }

        (context as MainActivity).deviceFragmentListener = object : MainActivity.DeviceFragmentRefreshListener{
            override fun onNewDevices(mList: List<DeviceStatusModel>?) {
                progress?.visibility = View.VISIBLE

                // A non-null list is stored but reloadList rebuilds devList from the library lists
                // right after, so the passed list itself is not what gets shown.
                if( mList != null ){
                    println("Found Dev List")
                    // A non-null list reloads at once and clears the bar. A null one waits 1500 ms
                    // before reloading from the library lists.
                    devList = ArrayList(mList)
                    reloadList()
                    progress?.visibility = View.INVISIBLE
                }
                else{
                    println("No Dev List")
                    Handler().postDelayed({
                        reloadList()
                        progress?.visibility = View.INVISIBLE
                    }, 1500)
                }
            }
        }

        // Need Location Permission
        if( hasLocationOn() ) {
            // Start Refreshing
            refreshTapped()
        } else {
            // Signal missing permission
            mContext?.let { getVibrateFail(it) }
        }

        (activity as? MainActivity)?.deviceConnectionReload = {
            if( activity != null ){

                // Called by the activity after a connection change, so statuses are re-read and
                // the busy bar is cleared.
                reloadList()
                progress?.visibility = View.INVISIBLE
                System.out.println("Device was loaded!!!!!!!!!")
            }
        }
    }

    /**
     * On API 23 and later the platform calls this overload and it calls onAttach(Activity) in
     * turn, so willAttachContext runs from each.
     */
    override fun onAttach(context : Context?){
        super.onAttach(context)
        mContext = context
        this@DeviceFragment.mContext?.let { willAttachContext(it) }
    }

    override fun onAttach(activity : Activity?){
        super.onAttach(activity)
        // Both overloads store the context before setup, because willAttachContext relies on
        // mContext for vibration.
        mContext = activity
        this@DeviceFragment.mContext?.let { willAttachContext(it) }
    }

    /**
     * Only implementation of this interface is checked here. Its method is never called from this
     * class.
     */
    interface OnReloadTapped {
        fun onReloadTapped()
    }

    interface DeviceFragmentInterface {
        fun deviceReloadTapped()
        /**
         * The empty default body means implementers need only deviceReloadTapped. This class
         * passes only non-null models.
         */
        fun deviceSelected(device: DeviceStatusModel?) {}
    }


    override fun onDestroyView() {
        super.onDestroyView()
        println("Devices Destroyed")
    }

    override fun onResume() {
        super.onResume()
        println("Devices Destroyed")
    }

    //------------------------------------------------------------------------
    // Support Functions
    //------------------------------------------------------------------------

    // Simple Fast Check to see if Allowed to Use List Item
    private fun canConnect(position: Int): Boolean {
        return true
    }
}
