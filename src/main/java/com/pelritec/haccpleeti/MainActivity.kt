/*
 * Hosts the app's navigation drawer, swaps its screens in and out of one content frame, and drives
 * two kinds of Bluetooth thermometers: ThermaLib devices and devices handled by
 * RadianceDeviceHelper. Fragments and adapters report user actions through the listener interfaces
 * this activity implements. The activity turns those into fragment transactions, connection
 * toggles or unit writes, and passes device data back through closure fields the fragments set. A
 * title stack, fragStackList, runs alongside the fragment back stack so the toolbar title follows
 * Back presses. onCreate builds the toolbar, drawer, Home screen and helpers, onStart registers
 * ThermaLib callbacks and scans when Bluetooth is usable, and onDestroy releases the Realm, the
 * Radiance helper and the callback handle. Checklist files arriving by intent are imported on a
 * background thread and then confirmed through dialogs.
 */
package com.pelritec.haccpleeti

import android.Manifest
import android.annotation.TargetApi
import android.app.Fragment
import android.app.FragmentManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.crashlytics.android.Crashlytics
import com.pelritec.haccpleeti.Adapters.DetailedItemAdapter
import com.pelritec.haccpleeti.Adapters.ItemAdapter
import com.pelritec.haccpleeti.DIshTempBlue.DTBKeys
import com.pelritec.haccpleeti.DIshTempBlue.RadianceDeviceHelper
import com.pelritec.haccpleeti.Fragments.AddCorrActionFragment
import com.pelritec.haccpleeti.Fragments.ChecklistFragment
import com.pelritec.haccpleeti.Fragments.CorrActionFragment
import com.pelritec.haccpleeti.Fragments.DeviceFragment
import com.pelritec.haccpleeti.Fragments.HomeFragment
import com.pelritec.haccpleeti.Fragments.ItemFragment
import com.pelritec.haccpleeti.Fragments.ReportsFragment
import com.pelritec.haccpleeti.Fragments.SettingsFragment
import com.pelritec.haccpleeti.Fragments.SingleChecklistFragment
import com.pelritec.haccpleeti.Fragments.SingleReportFragment
import com.pelritec.haccpleeti.Fragments.UserFragment
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Helpers.TWKhelper
import com.pelritec.haccpleeti.Helpers.arrayValue
import com.pelritec.haccpleeti.Helpers.listName
import com.pelritec.haccpleeti.Helpers.getVibrateFail
import com.pelritec.haccpleeti.Helpers.isCels
import com.pelritec.haccpleeti.Helpers.toUnitString
import com.pelritec.haccpleeti.Models.DeviceStatusModel
import com.pelritec.haccpleeti.Models.DishTempReading
import com.pelritec.haccpleeti.Models.HardwareUpdate
import com.pelritec.haccpleeti.Models.Manufacture
import com.pelritec.haccpleeti.Models.TempViewModel
import com.google.android.material.navigation.NavigationView

import java.io.IOException
import java.io.Serializable
import java.util.ArrayList

import org.jetbrains.anko.doAsync
import org.json.JSONArray

import uk.co.etiltd.thermalib.Device
import uk.co.etiltd.thermalib.ThermaLib

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener,
    HomeFragment.OnRageComicSelected, HomeFragment.OnDeviceActionInterface,
    HomeFragment.OnAddCorrAction, DeviceFragment.OnReloadTapped,
    DeviceFragment.DeviceFragmentInterface, ItemAdapter.OnItemAdapterTapped,
    DetailedItemAdapter.OnListItemAdapterTapped, SingleChecklistFragment.OnAddNewItem,
    ReportsFragment.OnReportDetails, RadianceDeviceHelper.DishTempInterface, Serializable {

    /**
     * Shared by every instance. mThermaLib holds the ThermaLib instance, and fragInt records the
     * index of the drawer screen picked last in displaySelectedScreen. The help and privacy
     * entries leave fragInt unchanged.
     */
    companion object {
        var mThermaLib: ThermaLib? = null
        var fragInt = -1
    }

    override fun onDishTempFound() {
    }

    /**
     * Hooks that fragments fill in. The activity invokes willDisconnectDevice from deviceShutDown
     * and willReloadList after item screens report changes. It calls tempModelUpdate for every
     * view model, probeUpdate through callReceiver, and deviceConnectionReload on connection
     * changes and Radiance shutdowns.
     */
    var willDisconnectDevice: (() -> Unit)? = null
    var willReloadList: (() -> Unit)? = null
    var willRecordOnPress: (() -> Unit)? = null
    var tempModelUpdate: ((TempViewModel) -> Unit)? = null
    var probeUpdate: (() -> Unit)? = null
    var deviceConnectionReload: (() -> Unit)? = null
    internal var realmHelper: RealmHelper? = null
    internal var twkHelper: TWKhelper? = null
    var toolbar: Toolbar? = null
    internal var radianceHelper: RadianceDeviceHelper? = null
    /**
     * Saved in onSaveInstanceState and put back in onRestoreInstanceState, so it survives
     * recreation.
     */
    internal var connectedDeviceID: String? = null
    /**
     * Set while an imported checklist waits for the user. While it is true, onNewIntent ignores
     * further files. The dialogs' Cancel buttons clear it.
     */
    internal var isSavingFile = false
    /**
     * Stays false until the first onResume. Until then showToast shows nothing and onResume does
     * not scan.
     */
    private var wasLoaded = false
    private var version: String? = null
    /**
     * Indexed by position to set currentView: 0 Home, 1 Devices, 2 User, 3 All Checklist.
     */
    private val viewNames = listOf("Home", "Devices", "User", "All Checklist")
    /**
     * Drawer menu ids. The position in this list, 0 to 8, picks the branch in
     * displaySelectedScreen.
     */
    private val frags = listOf(
        R.id.nav_home, R.id.nav_devives, R.id.nav_users,
        R.id.nav_check, R.id.nav_actions, R.id.nav_settings, R.id.nav_report, R.id.nav_help, R.id.nav_privacy
    )
    /**
     * Cleared when a screen replaces the frame and appended to after each transaction in setFrag.
     */
    private val fragStack = mutableListOf<Fragment>()
    private var currentView: String? = null
    private var currentFragment: Fragment? = null
    /**
     * The toolbar title for each open screen, newest last. onBackPressed pops it to choose the
     * title to show.
     */
    private var fragStackList = mutableListOf<String>()
    /**
     * Title table indexed 0 to 10. For example, 5 is "Item", 7 is "Corrective Action" and 10 is
     * "Report".
     */
    private var fragStackTextList = mutableListOf(
        "Home", "Devices", "Users", "CheckList", "List", "Item", "Add Action",
        "Corrective Action", "Settings", "Reports", "Report"
    )
    private var hamburger: Drawable? = null
    /**
     * Index into fragStackTextList of the last title set by setToolBarTtitle. It is saved so the
     * title can be restored.
     */
    private var lastName: Int? = null
    /**
     * Value returned by registerCallbacks. onDestroy deregisters with it.
     */
    private var mThermaLibCallbackHandle: Any? = null
    private var mThermalibCallbacks: ThermaLib.ClientCallbacks? = null
    private var tempDataListener: HomeDataRefreshListener? = null
    private var listDataListener: ItemListListener? = null
    internal var deviceFragmentListener: DeviceFragmentRefreshListener? = null


    override fun onAddCorrAction(timeStamp: String) {
        addCorrAction(timeStamp)
    }

    /**
     * Stores the reading first, then makes sure the device's unit matches the app setting before
     * telling listeners.
     */
    override fun onDeviceUpdate(data: DishTempReading) {
        super.onDeviceUpdate(data)
        realmHelper?.willSetNewRadianceReading(data)
        willCheckDisUnitUnit(data) {
            callReceiver()
        }
    }

    /**
     * Reads the unit from the third field of the reading's data string and compares it with the
     * stored isC setting. When they differ, the stored unit is written to that device. For
     * example, a device reporting Celsius while the setting is false gets the Fahrenheit string.
     * Without a helper, a data string, a unit field or a stored setting, the comparison is
     * skipped.
     */
    private fun willCheckDisUnitUnit(data: DishTempReading, callback: () -> Unit) {
        radianceHelper?.let { helper ->
            data.getDataString()?.arrayValue(2)?.let { unitValue ->
                    val isCels = unitValue.isCels
                    val keyString = getString(R.string.isC)
                    realmHelper?.getSettingBool(keyString)?.let { isCelsRealm ->
                        if (isCelsRealm != isCels) {
                            if (helper.didWriteToDishTemp(DTBKeys.UNIT, isCelsRealm.toUnitString(), data.getDeviceID())) {
                                callback()
                            }
                        }
                    }
            }
        }
        // This call sits outside every branch, so it runs whatever the unit check found.
        callback()
    }

    /**
     * The reset runs on a background thread through doAsync. A null device id does nothing.
     */
    override fun dtbResetMax(deviceID: String?) {
        super<RadianceDeviceHelper.DishTempInterface>.dtbResetMax(deviceID)
        deviceID?.let {
            doAsync { DtbResetMaxLambda(it, this@MainActivity).invoke(this) }
        }
    }

    override fun onReportDetails(location: String) {
        addSingleReportFrag(location)
    }

    /**
     * Every model goes to tempModelUpdate. Only a Radiance model reporting SHUT_DOWN also reloads
     * the connection list.
     */
    override fun onViewModelUpdate(model: TempViewModel) {
        super.onViewModelUpdate(model)
        tempModelUpdate?.invoke(model)
        if (model.manufacture == Manufacture.RADAINCE) {
            model.hardwareUpdate?.let { update ->
                if (update == HardwareUpdate.SHUT_DOWN) {
                    deviceConnectionReload?.invoke()
                }
            }
        }
    }

    /**
     * True only when the device is neither connected nor in the middle of connecting.
     */
    private fun willConnect(conDevice: Device): Boolean {
        return conDevice.connectionState != Device.ConnectionState.CONNECTED && conDevice.connectionState != Device.ConnectionState.CONNECTING
    }




    /**
     * Toggles the device. A connected device is asked to disconnect, and an idle one is asked to
     * connect. A device that is still connecting gets the failure vibration. If a request throws
     * IllegalStateException, it is logged and no toast appears, because the toast comes after the
     * request.
     */
    private fun willHandleConnection(conDevice: Device) {
        if (conDevice.isConnected) {
            try {
                conDevice.requestDisconnection()
                showToast(getString(R.string.disconnecting))
            } catch (e: IllegalStateException) {
                Crashlytics.logException(e)
            }
        } else if (willConnect(conDevice)) {
            try {
                conDevice.requestConnection()
                showToast(getString(R.string.connecting))
            } catch (e: IllegalStateException) {
                Crashlytics.logException(e)
            }
        } else {
            getVibrateFail(this)
        }
    }

    /**
     * Refreshes the device list right away. The unit write waits 5 seconds, and a null mac is
     * passed on as "--".
     */
    override fun onDeviceConnection(mac: String?, isConnected: Boolean) {
        super.onDeviceConnection(mac, isConnected)
        deviceConnectionReload?.invoke()
        val unitString = if (getIsCels()) "C" else "F"
        Handler().postDelayed({
            radianceHelper?.let {
                it.didWriteToDishTemp(DTBKeys.UNIT, unitString, mac ?: "--")
            }
        }, 5000)
    }


    /**
     * Matches each ThermaLib device whose identifier contains the model's address, ignoring case,
     * and toggles every match. A null device, address or device list does nothing.
     */
    private fun willFindETIDevice(device: DeviceStatusModel?) {
        mThermaLib?.let { thermalib ->
            thermalib.deviceList?.forEach { conDevice ->
                device?.let {
                    it.address?.let { address ->
                        if (conDevice.identifier.contains(address, ignoreCase = true)) {
                            willHandleConnection(conDevice)
                        }
                    }
                }
            }
        }
    }

    /**
     * A null device or address is passed on as "-".
     */
    private fun willFindRadainceDevice(device: DeviceStatusModel?) {
        val macAddress = device?.address ?: "-"
        radianceHelper?.connectDevice(macAddress)
    }

    /**
     * etiModel true sends the device to ThermaLib. False or null sends it to the Radiance helper.
     */
    override fun deviceSelected(device: DeviceStatusModel?) {
        super.deviceSelected(device)
        device?.let {
            if (it.etiModel == true) {
                willFindETIDevice(device)
            } else {
                willFindRadainceDevice(device)
            }
        }
    }

    /**
     * The Bluetooth check only shows its dialogs here. The scan runs whatever it returns.
     */
    override fun deviceReloadTapped() {
        checkBluetooth()
        scan()
    }

    /**
     * Applies the level only to connected devices whose name contains "ray", ignoring case.
     */
    override fun emissivityWasUpdated(level: Float) {
        mThermaLib?.let { thermalib ->
            thermalib.deviceList?.forEach { conDevice ->
                    if (conDevice.isConnected) {
                        if (conDevice.deviceName.contains("ray", ignoreCase = true)) {
                            System.out.print("dev: ${conDevice.deviceName}")
                            conDevice.emissivity = level
                        }
                    }

            }
        }
    }

    /**
     * Opens a blank item editor for the list at parentLocation.
     */
    override fun onAddNewItem(parentLocation: Int) {
        addSingleItemFrag(true, parentLocation, null)
    }

    /**
     * Questions are shown by the current item list listener, and other items open the item editor.
     * If the Realm lookup gives null, nothing happens.
     */
    override fun onListItemAdapterTapped(parent: Int, child: Int) {
        realmHelper?.isItemAQuestion(child, parent)?.let { isQ ->
            showItemDetails(isQ, parent, child)
        }
    }


    override fun onItemAdapterTapped(string: String, parent: Int) {
        addItemListFrag(parent)
    }

    fun setTempDataListener(tempDataRefreshListener: HomeDataRefreshListener) {
        tempDataListener = tempDataRefreshListener
    }

    fun setItemListListener(itemListener: ItemListListener) {
        listDataListener = itemListener
    }

    /**
     * Needs setItemListListener to have run first. Otherwise the !! throws NullPointerException.
     */
    private fun getItemListener(): ItemListListener {
        return listDataListener!!
    }

    fun setDeviceFragmentListener(dataListener: DeviceFragmentRefreshListener) {
        deviceFragmentListener = dataListener
    }

    override fun onRageComicSelected(string: String) {

    }

    override fun onReloadTapped() {
        scan()
    }

    /**
     * onCreate reads "homeSet" to skip rebuilding Home. lastName falls back to 0, and the title
     * stack is stored only when it has entries.
     */
    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        bundle.putBoolean("homeSet", true)
        bundle.putInt("lastName", lastName ?: 0)
        // The entries are copied into an ArrayList because putStringArrayList takes that type.
        ArrayList<String>().let { list ->
            if (fragStackList.isNotEmpty()) {
                fragStackList.forEach {
                    list.add(it)
                }
                bundle.putStringArrayList("stack", list)
            }
        }

        supportActionBar?.let {
            it.title?.let { string ->
                bundle.putString("titleBar", string.toString())
            }
        }
        connectedDeviceID?.let {
            bundle.putString("connectedDeviceID", it)
        }
    }

    /**
     * The saved entries replace what onCreate put in fragStackList. The saved title bar text is
     * applied last and wins over the title from lastName.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState?.run {
            setToolBarTtitle(getInt("lastName"))
            (get("stack") as? ArrayList<*>)?.let { stackList ->
                if (stackList.isNotEmpty()){
                    fragStackList.clear()
                    stackList.forEach {
                        fragStackList.add(it as String)
                    }
                    // Sets the Activity title to the newest entry of the restored stack.
                    title = fragStackList.last()
                }
            }
            getString("titleBar") ?.let { title ->
                supportActionBar?.let {
                    it.title = title
                }
            }
            getString("connectedDeviceID")?.let {
                connectedDeviceID = it
            }
        }

    }

    /**
     * Order matters. The toolbar must be the support action bar before setHome, because
     * setToolBarTtitle dereferences supportActionBar with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        println("Main onCreate")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkFilePermissions()
        }
        // Storage write permission is requested on every creation, whatever the check above found.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar!!)
        title = "Home"
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawer_layout)
        val actionBarDrawerToggle = ActionBarDrawerToggle(
            this, drawerLayout, toolbar!!,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawerLayout.setDrawerListener(actionBarDrawerToggle)
        actionBarDrawerToggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        // Non-null only when the activity is being recreated. The cast relies on
        // onSaveInstanceState always storing the key.
        var homeSet: Boolean? = null
        savedInstanceState?.let {
            homeSet = it["homeSet"] as Boolean
        }

        // Home is built only on a fresh start. On recreation, the fragment manager restores the
        // screens itself.
        if (homeSet == null) {
            setHome()
        }
        // A new Radiance helper is made on each creation. The Realm and TWK helpers are made only
        // while realmHelper is still null.
        radianceHelper = RadianceDeviceHelper(this)
        if (realmHelper == null) {
            realmHelper = RealmHelper(this)
            twkHelper = TWKhelper(this)
        }
        // When the activity is launched with a file, the import runs once here, not again when the
        // activity is recreated. Later files arrive through onNewIntent.
        if (savedInstanceState == null && intent.data != null) {
            getTWKfile(intent)
        }
        // The first scan waits 1.5 seconds after creation.
        Handler().postDelayed({
            scan()
        }, 1500)
        // After Home, the Devices screen replaces it in the frame, and "Devices" is pushed after
        // "Home" on the title stack.
        displaySelectedScreen(R.id.nav_devives)
    }

    /**
     * Files arriving while the activity runs start an import only when the intent carries data and
     * no import is pending. The flag is set at once, and the import starts 700 ms later.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let {
            if (it.data != null && !isSavingFile) {
                isSavingFile = true
                Handler().postDelayed(NewIntentRunnable(it, this), 700)
            }
        }
    }

    /**
     * The import runs off the main thread, and only when both helpers exist.
     */
    fun getTWKfile(intent: Intent) {
        twkHelper?.let { twkHelper ->
            realmHelper?.let { realmHelper ->
                doAsync {
                    TwkFileImportLambda(realmHelper, twkHelper, this@MainActivity, intent).invoke(this)

                }
            }
        }
    }

    /**
     * hasCopy selects the rename prompt for a checklist whose name is already taken. Otherwise the
     * user is asked to save it. Both dialogs must be answered, because they cannot be cancelled.
     */
    fun showImportedFileOptions(array: JSONArray?, hasCopy: Boolean) {
        if (hasCopy) {
            array?.let {
                // The import passes only lists with a readable name.
                it.listName?.let { listName ->
                    MaterialDialog.Builder(this).run {
                        cancelable(false)
                        title("Checklist title '" + listName + "' already exists. Would you like to rename it?")
                        negativeText("Cancel")
                        onNegative { _, _ ->
                            isSavingFile = false
                        }
                        positiveText("Rename")
                        onPositive { _, _ ->
                            renameChecklistDalog(it)
                        }
                    }.show()
                }
            }

        } else {
            array?.let {
                it.listName?.let { listName ->
                    MaterialDialog.Builder(this).run {
                        cancelable(false)
                        title("Save checklist: " + listName + "?")
                        positiveText("Save")
                        onPositive(ImportedFileOptionsCallback(listName, this@MainActivity, it))
                        negativeText("Cancel")
                        onNegative { _, _ ->
                            isSavingFile = false
                        }
                    }.show()
                }

            }
        }


    }
    /**
     * Asks for a new name of 1 to 20 characters, prefilled with the current name. The input
     * callback carries the original name and the JSON array.
     */
    private fun renameChecklistDalog(array: JSONArray?) {
        array?.let { arr ->
            arr.listName?.let { list ->
                MaterialDialog.Builder(this).run {
                    title("Rename Your Checklist")
                    cancelable(false)
                    inputRangeRes(1, 20, R.color.circle_red)
                    inputType(InputType.TYPE_CLASS_TEXT)
                    input("", list, RenameChecklistInputCallback(list, this@MainActivity, arr))
                    show()
                }
            }
        }
    }

    /**
     * Only logs the storage permissions that are granted. Nothing is requested here.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun checkFilePermissions() {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            println("granted")
        }
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            println("granted")
        }
    }


    /**
     * Returns a DISCONNECTED model carrying the device and its identifier when connected is false,
     * and null otherwise.
     */
    fun getConnectionModel(connected: Boolean, dev: Device): TempViewModel? {
        val model = TempViewModel()
        model.manufacture = Manufacture.ETI
        if (!connected) {
            model.macAddress = dev.identifier
            model.tlDevice = dev
            model.hardwareUpdate = HardwareUpdate.DISCONNECTED
            return model
        }
        return null
    }

    /**
     * The callbacks are created and registered only once per activity instance. ThermaLib.instance
     * is shared through the companion object. The handle is kept only when registration returns
     * one, and onDestroy deregisters with it.
     */
    private fun setLib() {
        if (mThermalibCallbacks == null) {
            mThermalibCallbacks = ThermaLibCallbacks(this)
            mThermaLib = ThermaLib.instance(this)
            mThermaLib?.addSimulators(0)
            mThermaLib?.let { thermalib ->
                mThermalibCallbacks?.let { callbacks ->
                    val temp = thermalib.registerCallbacks(callbacks, "")
                    if (temp != null) {
                        mThermaLibCallbackHandle = temp
                    }
                }
            }
        }
    }

    //MARK: - Device Call


    fun canTryRecording(ts: String?): Boolean {
        // Returns true when ts differs from the value stored by the previous call, and stores ts
        // every time. For example, "a" then "a" gives true, then false.
        val sameTS = Struct.getLastPress() != ts
        Struct.setLastPress(ts)
        return sameTS
    }


    /**
     * Lets the active screen drop the device before the list is refreshed by a new scan.
     */
    fun deviceShutDown() {
        willDisconnectDevice?.invoke()
        scan()
    }

    //On Units Changed
    fun willSetActiveDeviceUnits() {

        mThermaLib?.let { thermalib ->
            thermalib.deviceList?.forEach { conDevice ->
                if (conDevice.isConnected) {
                    if (getIsCels()) {
                        conDevice.unit = Device.Unit.CELSIUS
                        conDevice.sensors?.let { sensors ->
                            sensors.getOrNull(0)?.let { sensor ->
                                conDevice.setDisplayedUnitForGenericSensorType(
                                    sensor.genericType,
                                    Device.Unit.CELSIUS
                                )
                            }
                        }
                    } else {
                        conDevice.unit = Device.Unit.FAHRENHEIT
                        conDevice.sensors?.let { sensors ->
                            sensors.getOrNull(0)?.let { sensor ->
                                conDevice.setDisplayedUnitForGenericSensorType(
                                    sensor.genericType,
                                    Device.Unit.FAHRENHEIT
                                )
                            }
                        }

                    }
                }
            }
        }
        val isCels = if (getIsCels()) "C" else "F"
        RadianceDeviceHelper.getConnectionList().let { list ->
            list.forEach {
                it.mDevice?.let { device ->
                    device.address?.let { macAddress ->
                        radianceHelper?.let { helper ->
                            helper.didWriteToDishTemp(DTBKeys.UNIT, isCels, macAddress)
                        }

                    }
                }
            }
        }
    }

    /**
     * With a device, only that device is updated, and only while it is connected. With null, every
     * connected device in the ThermaLib list is updated instead.
     */
    fun checkDeviceUnit(connectedDevice: Device?) {
        connectedDevice?.let { conDevice ->
            if (conDevice.isConnected) {
                if (getIsCels()) {
                    conDevice.unit = Device.Unit.CELSIUS
                    conDevice.sensors?.let { sensors ->
                        sensors.getOrNull(0)?.let { sensor ->
                            conDevice.setDisplayedUnitForGenericSensorType(
                                sensor.genericType,
                                Device.Unit.CELSIUS
                            )
                        }
                    }
                } else {
                    conDevice.unit = Device.Unit.FAHRENHEIT
                    conDevice.sensors?.let { sensors ->
                        sensors.getOrNull(0)?.let { sensor ->
                            conDevice.setDisplayedUnitForGenericSensorType(
                                sensor.genericType,
                                Device.Unit.FAHRENHEIT
                            )
                        }
                    }

                }
            }
        } ?: run {
            mThermaLib?.let { thermalib ->
                thermalib.deviceList?.let { devices ->
                    if (devices.isNotEmpty()) {
                        devices.forEach { conDevice ->
                            if (conDevice.isConnected) {
                                if (getIsCels()) {
                                    conDevice.unit = Device.Unit.CELSIUS
                                    conDevice.sensors?.let { sensors ->
                                        sensors.getOrNull(0)?.let { sensor ->
                                            conDevice.setDisplayedUnitForGenericSensorType(
                                                sensor.genericType,
                                                Device.Unit.CELSIUS
                                            )
                                        }
                                    }
                                } else {
                                    conDevice.unit = Device.Unit.FAHRENHEIT
                                    conDevice.sensors?.let { sensors ->
                                        sensors.getOrNull(0)?.let { sensor ->
                                            conDevice.setDisplayedUnitForGenericSensorType(
                                                sensor.genericType,
                                                Device.Unit.FAHRENHEIT
                                            )
                                        }
                                    }

                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the setting stored under the last settings key. A missing helper or setting gives
     * false, which means Fahrenheit.
     */
    private fun getIsCels(): Boolean {
        return realmHelper?.let {
            it.getSettingBool(it.settingsArr.last()) ?: false
        } ?: false
    }

    fun callReceiver() {
        probeUpdate?.invoke()
    }

    /**
     * Makes sure ThermaLib exists, then runs setDeviceList 2.5 seconds later.
     */
    fun getDeviceList() {
        if (mThermaLib == null) {
            mThermaLib = ThermaLib.instance(this)
        }
        Handler().postDelayed({ setDeviceList() }, 2500)
    }


    /**
     * Logs the id of the last device stored under "deviceID", if any.
     */
    private fun setDeviceList() {
        realmHelper?.getCurrentDeviceString("deviceID")?.let {
            println("**Last Device " + it)
        } ?: println("**No Last Device")
        deviceFragmentListener?.let {
            val mList = mutableListOf<DeviceStatusModel>()
            if (mList.isEmpty()) {
                deviceFragmentListener?.onNewDevices(null)
            } else {
                deviceFragmentListener?.onNewDevices(mList.toList())
            }
        }
    }

    // MARK: BLE Devices
    private fun scanResults() {
        println("**Done Scanning**")
        RadianceDeviceHelper.getDeviceList().forEach { bluetoothDevice ->
            println("**DL: found " + bluetoothDevice.address)
        }
        mThermaLib?.deviceList?.let { list ->
            list.forEach { device ->
                println("**TLib: " + device.deviceName)
            }
        }
        RadianceDeviceHelper.getConnectionList().forEach {
            println("**CL: " + (it.mDevice?.address ?: "*"))
        }
    }

    /**
     * Stops any ThermaLib scan before starting new scans. Results are logged 3.2 seconds later.
     */
    private fun scan() {
        mThermaLib?.let {
            it.stopScanForDevices()
        }
        radianceHelper?.let {
            it.willScan()
        }
        mThermaLib?.let {
            it.startScanForDevices(3)
        }
        Handler().postDelayed(
            { scanResults() },
            3200
        )
    }

    //MARK: -Helpers

    fun showToast(msg: String) {
        if (!isFinishing && wasLoaded) {
            val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
            toast.show()
        }
    }






    /**
     * The version is looked up on the first tap only. If the lookup fails, no toast appears.
     */
    fun iconTapped(v: View) {
        version ?: setVersion()
        version?.let {
            showToast("ETI v: " + it)
        }
    }


    //MARK: -Frag Manage


    private fun setToolBarTtitle(num: Int) {
        lastName = num
        supportActionBar!!.title = fragStackTextList[num]
    }

    /**
     * Skips a title equal to the top of the stack. For example, [Home, Devices] stays the same
     * when Devices is pushed again, and pushing Users gives [Home, Devices, Users].
     */
    private fun addToFragTextList(num: Int) {
        val willAdd = fragStackTextList[num]
        if (fragStackList.isNotEmpty()) {
            if (fragStackList.last() != willAdd) {
                fragStackList.add(willAdd)
            }
        } else {
            fragStackList.add(willAdd)
        }
    }

    /**
     * Home returns early after closing the drawer itself. Unknown ids return without closing it.
     * The help and privacy entries only open a link and leave both stacks as they are.
     */
    private fun displaySelectedScreen(itemId: Int) {
        when (itemId) {
            frags[0] -> {
                fragInt = 0
                setToolBarTtitle(0)
                setHome()
                closeDrawer()
                willSetActiveDeviceUnits()
                return
            }
            frags[1] -> {
                checkBluetooth()
                fragInt = 1
                addToFragTextList(1)
                setToolBarTtitle(1)
                val frag1 = DeviceFragment()
                currentView = viewNames[1]
                frag1.didClickReloadButton = DisplaySelectedScreenCallback
                showToast("Scanning For Devices")
                setFrag(frag1, true)
            }
            frags[2] -> {
                fragInt = 2
                addToFragTextList(2)
                setToolBarTtitle(2)
                val frag2 = UserFragment()
                currentView = viewNames[2]
                setFrag(frag2, true)
            }
            frags[3] -> {
                fragInt = 3
                addToFragTextList(3)
                setToolBarTtitle(3)
                val frag3: ChecklistFragment = ChecklistFragment()
                currentView = viewNames[3]
                setFrag(frag3, true)
            }
            frags[4] -> {
                fragInt = 4
                // This branch sets the title directly, so lastName keeps its previous value.
                addToFragTextList(7)
                supportActionBar!!.title = fragStackTextList[7]
                setFrag(CorrActionFragment(), true)
            }
            frags[5] -> {
                fragInt = 5
                addToFragTextList(8)
                setToolBarTtitle(8)
                val frag5 = SettingsFragment()
                // Changing the unit in Settings pushes it to all connected devices at once.
                frag5.willUpdateUnit = {
                    willSetActiveDeviceUnits()
                }
                setFrag(frag5, true)
            }
            frags[6] -> {
                fragInt = 6
                addToFragTextList(9)
                setToolBarTtitle(9)
                setFrag(ReportsFragment(), true)
            }
            frags[7] -> {
                val uri = Uri.parse(getString(R.string.help_url))
                uri?.let {
                    openURL(it)
                }
            }
            frags[8] -> {
                val uri = Uri.parse(getString(R.string.privacy_url))
                uri?.let {
                    openURL(it)
                }
            }
            else -> return
        }
        closeDrawer()
    }

    /**
     * Tries to open the link in the Chrome app by its component name. If that activity is missing,
     * a plain view intent is used instead.
     */
    private fun openURL(uri: Uri) {
        try {
            val customTabIntent = Intent(Intent.ACTION_MAIN)
                .apply {
                    component =
                        ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main")
                    addCategory(Intent.CATEGORY_LAUNCHER)
                    data = uri
                }
            startActivity(customTabIntent)
        } catch (e: ActivityNotFoundException) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

    private fun closeDrawer() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
    }

    /**
     * Needs a non-null fragment and does nothing if it is already added. With canReplace, the
     * whole back stack is popped and the fragment becomes the only entry. Otherwise it is added on
     * top, so Back returns to the screen below.
     */
    private fun setFrag(fragment: Fragment?, canReplace: Boolean) {
        var isAdded = fragment!!.isAdded
        if (!isAdded) {
            currentFragment = fragment
            val fm = this.fragmentManager
            if (canReplace) {
                fragStack.clear()
                fm?.let {
                    it.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
                fm?.let {
                    it.beginTransaction()?.let { i ->
                        i.replace(R.id.content_frame, fragment)?.let { q ->
                            q.addToBackStack(null)?.let { trans ->
                                trans.commit()
                            }
                        }
                    }
                }
            } else {
                fm?.let {
                    it.beginTransaction()?.let { i ->
                        i.add(R.id.content_frame, fragment)?.let { q ->
                            q.addToBackStack(null)?.let { trans ->
                                trans.commit()
                            }
                        }
                    }
                }
            }
            fragStack.add(fragment)
        }

    }


    /**
     * Resets the title stack to just "Home", pops the whole back stack, and puts a new Home
     * fragment in the frame.
     */
    private fun setHome() {
        fragStackList.clear()
        addToFragTextList(0)
        setToolBarTtitle(0)
        val fragment = HomeFragment()
        if (!fragment.isAdded) {
            this.fragmentManager?.let {
                it.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
            this.fragmentManager?.let {
                it.beginTransaction()?.let { i ->
                    i.replace(R.id.content_frame, fragment)?.let { q ->
                        q.addToBackStack(null)?.let { trans ->
                            trans.commit()
                        }
                    }
                }
            }
            currentView = viewNames[0]
            currentFragment = fragment
        }
    }


    private fun getFragCount(): Int {
        return fragmentManager.backStackEntryCount
    }

    /**
     * Pops entries until no more than stackTotal remain, but only when more than one exists. For
     * example, 4 entries with stackTotal 2 means two pops.
     */
    private fun popBack(stackTotal: Int) {
        if (getFragCount() > 1) {
            while (getFragCount() > stackTotal) {
                fragmentManager.popBackStackImmediate()
            }
        }
    }



    /**
     * The title stack is popped first, on every back press that does not only close the drawer.
     * On Home, the task is moved to the background instead of finishing. With one or zero stack
     * entries left, Home is rebuilt rather than leaving an empty frame.
     */
    override fun onBackPressed() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        if (fragStackList.isNotEmpty() && !drawer.isDrawerOpen(GravityCompat.START)) {
            fragStackList.removeAt(fragStackList.size - 1)
            if (fragStackList.size != 0) {
                val final = fragStackList.last()
                supportActionBar!!.title = final
            }
        }
        println("after $fragStackList")
        val current = currentFragment
        // Read before any pop, so it counts the entries as they were when Back was pressed.
        val counts = fragmentManager.backStackEntryCount
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else if (current is HomeFragment) {
            moveTaskToBack(true)
        } else {
            // With more than one entry, one is popped. Otherwise Home is rebuilt.
            if (counts > 1) {
                fragmentManager.popBackStack()
            } else {
                setHome()
            }
        }
    }


    /**
     * Returning true marks the item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        displaySelectedScreen(item.itemId)
        return true
    }

    /**
     * The first resume only marks the activity as loaded. Each later resume scans again.
     */
    override fun onResume() {
        super.onResume()
        if (!wasLoaded) {
            wasLoaded = true
        } else {
            scan()
        }
    }

    /**
     * Releases the Realm and the Radiance helper. ThermaLib callbacks are deregistered only when a
     * handle was kept.
     */
    override fun onDestroy() {
        super.onDestroy()
        realmHelper?.let {  helper ->
            helper.closeRealm()
        }
        radianceHelper?.let {  helper ->
            helper.willClose()
        }
        mThermaLibCallbackHandle?.let { handle ->
            mThermaLib?.deregisterCallbacks(handle)
        }
        println("On Destroy Main")


    }


    override fun onStop() {
        super.onStop()
        println("On Stop Main")
    }

    /**
     * ThermaLib setup and the scan run only when checkBluetooth reports Bluetooth LE as usable.
     */
    override fun onStart() {
        super.onStart()

        if (checkBluetooth()) {
            setLib()

            scan()
        }

    }

    override fun onPause() {
        super.onPause()
    }


    /**
     * Runs the lookup only while version is still null.
     */
    private fun setVersion() {
        version ?: run {
            try {
                val pInfo = packageManager.getPackageInfo(packageName, 0)
                version = pInfo.versionName
            } catch (e: IOException) {
                Crashlytics.logException(e)
            }
        }
    }

    //MARK: -Item Frags
    private fun showItemDetails(isQ: Boolean, parent: Int, child: Int) {
        if (isQ) {
            getItemListener()?.let {
                it.showItem(child)
            }
        } else {
            addSingleItemFrag(false, parent, child)
        }
    }

    /**
     * A new item needs only "parent". An existing one also needs "child". A null in a required
     * argument throws at the !!. The fragment is added on top of the current screen.
     */
    private fun addSingleItemFrag(isNew: Boolean, parent: Int?, child: Int?) {
        addToFragTextList(5)
        setToolBarTtitle(5)
        val frag = ItemFragment()
        currentFragment = frag
        val bn = Bundle()
        if (isNew) {
            bn.putBoolean("isNew", true)
            bn.putInt("parent", parent!!)
        } else {
            bn.putBoolean("isNew", false)
            bn.putInt("parent", parent!!)
            bn.putInt("child", child!!)
        }
        frag.arguments = bn
        setFrag(frag, false)
        frag.willUpdateList = {
            willReloadList?.invoke()
        }
    }

    /**
     * Opens one checklist, passed as "parent", on top of the current screen, with the "List"
     * title.
     */
    private fun addItemListFrag(listInt: Int) {
        addToFragTextList(4)
        setToolBarTtitle(4)
        val frag = SingleChecklistFragment()
        currentFragment = frag
        val bn = Bundle()
        bn.putInt("parent", listInt)
        frag.arguments = bn
        setFrag(frag, false)
        frag.willUpdateList = {
            willReloadList?.invoke()
        }
    }

    /**
     * Passes the report location under "location" and adds the screen on top.
     */
    private fun addSingleReportFrag(location: String) {
        addToFragTextList(10)
        setToolBarTtitle(10)
        val frag = SingleReportFragment()
        val bn = Bundle()
        bn.putString("location", location)
        frag.arguments = bn
        setFrag(frag, false)
    }

    /**
     * The timestamp goes to the fragment under "ts". Saving goes back like a Back press.
     */
    private fun addCorrAction(timeStamp: String) {
        addToFragTextList(6)
        currentView = viewNames[2]
        setToolBarTtitle(6)
        val frag = AddCorrActionFragment()
        val bn = Bundle()
        bn.putString("ts", timeStamp)
        frag.arguments = bn
        currentFragment = frag
        frag.didClickSave = {
            closeAddAction()
        }
        setFrag(frag, false)
    }

    /**
     * Going through onBackPressed pops the title stack as well as the fragment.
     */
    private fun closeAddAction() {
        onBackPressed()
    }

    /**
     * Set by the screen that lists items. showItemDetails calls it for question items.
     */
    interface ItemListListener {
        fun showItem(pos: Int)
    }

    /**
     * Stored by setTempDataListener for the Home screen to receive refreshes.
     */
    interface HomeDataRefreshListener {
        fun onRefresh()
    }

    /**
     * setDeviceList passes the device list to it, or null.
     */
    interface DeviceFragmentRefreshListener {
        fun onNewDevices(mList: List<DeviceStatusModel>?)
    }


    /**
     * On Android 6 and later without coarse location, the permission is requested with code 1 and
     * this call returns false. The answer only counts on a later call.
     */
    private fun hasLocationOn(): Boolean {
        var hasLocation = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // if build > 6.0 on fine location permissions and not have coarse already, request
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                    1
                )
            } else {
                //we have permissions
                hasLocation = true
            }
        } else {
            // We dont need to check permissions!!
            hasLocation = true
        }
        return hasLocation
    }


    /**
     * Returns true only when the Bluetooth service exists, the default adapter is enabled and the
     * device supports Bluetooth LE. Each failure shows its own dialog. The location check
     * afterwards can vibrate but never changes the result.
     */
    private fun checkBluetooth(): Boolean {
        var isBT = false
        val bm = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?
        if (bm != null) {
            val adm = BluetoothAdapter.getDefaultAdapter()
            if (adm != null && adm.isEnabled) {
                // Make sure that Bluetooth Low Energy is available
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    isBT = true
                } else {
                    // Show message - BLE is not available
                    Util.showDialogMessage(
                        this,
                        "Bluetooth Low Energy is not available on this Android phone/tablet. Real Bluetooth devices will not be accessible."
                    )
                }
            } else {
                // Show message - Bluetooth is not enabled
                Util.showDialogMessage(
                    this,
                    "Bluetooth is not enabled. Real Bluetooth devices will not be accessible."
                )
            }
        } else {
            // Show message - Bluetooth is not available
            Util.showDialogMessage(this, "Bluetooth is not available")
        }
        if (isBT) {
            if (hasLocationOn()) {
                println("has BT on")
            } else {
                getVibrateFail(this)
            }
        }
        return isBT
    }

    /**
     * Opens this app's details page in system settings.
     */
    private fun openLocationServices() {
        val uri = Uri.fromParts("package", packageName, null)
        val locationSettingsIntent = Intent()
        locationSettingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        locationSettingsIntent.data = uri
        startActivity(locationSettingsIntent)
    }


}
