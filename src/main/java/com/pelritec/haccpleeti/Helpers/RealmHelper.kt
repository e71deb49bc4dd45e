/*
 * Stores and reads this app's data in a Realm database: settings, the connected probe device, the
 * latest probe reading, users, checklists with their items, corrective actions and recordings.
 * Construction migrates and opens a named Realm, then makes sure one tagged row exists for each
 * singleton model. Most later methods open the default instance on the calling thread. They find
 * that row with equalTo(mainStr, main), walk its RealmList by position, and change it inside a
 * synchronous transaction, returning a Boolean flag. Probe readings and recordings are written
 * with async transactions. Checklists can be exported as lists of string maps and turned into JSON
 * text.
 */
package com.pelritec.haccpleeti.Helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.crashlytics.android.Crashlytics
import com.pelritec.haccpleeti.Convert
import com.pelritec.haccpleeti.Models.AllChecklist
import com.pelritec.haccpleeti.Models.AllCorrectiveActions
import com.pelritec.haccpleeti.Models.AllUsers
import com.pelritec.haccpleeti.Models.CheckList
import com.pelritec.haccpleeti.Models.CorrectiveAction
import com.pelritec.haccpleeti.Models.CurrentDevice
import com.pelritec.haccpleeti.Models.DishTempReading
import com.pelritec.haccpleeti.Models.ListItem
import com.pelritec.haccpleeti.Models.ProbeData
import com.pelritec.haccpleeti.Models.Reading
import com.pelritec.haccpleeti.Models.Recording
import com.pelritec.haccpleeti.Models.Settings
import com.pelritec.haccpleeti.Models.TempViewModel
import com.pelritec.haccpleeti.Models.UserName
import com.pelritec.haccpleeti.R
import com.pelritec.haccpleeti.TimeDate
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.exceptions.RealmException
import java.io.FileNotFoundException
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.etiltd.thermalib.Device

/**
 * All setup runs in init, so constructing this class already opens Realm and runs up to six write
 * transactions on the calling thread. The methods keep no Realm state between calls; each one
 * opens and usually closes its own default instance.
 */
class RealmHelper(context: Context) {
    /**
     * Assigned once in init and never cleared. The null checks in main and mainStr only matter if
     * that changes.
     */
    private var mContext: Context?
    private var convert = Convert()
    /**
     * Supplies the timestamp that setRecording stores with a recording and returns to the caller
     * as its lookup key.
     */
    private var timeDate = TimeDate()
    /**
     * Built in init. It stays null if Realm.init or the builder throws, and then the getInstance
     * call below throws too.
     */
    private var config: RealmConfiguration? = null
    /**
     * Only init assigns this. Every other method opens its own instance with
     * Realm.getDefaultInstance and keeps it in a local val that shadows this field.
     */
    private var realm: Realm? = null
    /**
     * The positions in this list are the keys' contract. Indexes 0 to 5 are string columns read by
     * getCurrentDeviceString. Indexes 6 to 8 are boolean columns read by getCurrentDeviceBoo and
     * written by didSetDeviceBool. Reordering the list silently changes which column each key
     * reaches.
     */
    val deviceKeys = listOf("deviceID", "battery", "unit", "connectionState", "modelNumber", "temp", "connected", "isReady", "hasFault")
    /**
     * Indexes 0 to 2 are string settings, handled by getSettingString and didSetSettingsString.
     * Indexes 4 and 5 are booleans, handled by getSettingBool and didSetSettingsBoolean. Index 3,
     * companyLogo, appears in none of those when blocks; the logo has its own byte-array methods.
     */
    val settingsArr = listOf("emissivity", "companyLocation", "companyName", "companyLogo", "corrActionOn", "isCels")

    init {
        mContext = context

        try {
            // Realm.init must run before any other Realm call, including the builder and every
            // getDefaultInstance used by the check methods below.
            Realm.init(context)
            // Changing schemaVersion must go together with a matching step in MyMigration, because
            // migrateRealm runs against this configuration before the file is opened.
            config = RealmConfiguration.Builder()
                    .name("person.realm")
                    .schemaVersion(3)
                    .build()

            // show error if no file is present
            try {
                // Realm.migrateRealm throws FileNotFoundException when the named file does not
                // exist yet, as on a first launch. Catching it lets a fresh install go straight on
                // to getInstance.
                config?.let { Realm.migrateRealm(it, MyMigration()) }
            } catch (io: FileNotFoundException) {
                print("No file")
            }

            // The !! throws NullPointerException when config was never built. The outer catch
            // below absorbs it.
            realm = Realm.getInstance(config!!)

        } catch (ex: Exception) {
            // Any failure during init is only printed; no exception escapes the constructor.
            println("Realm Error $ex")
        } finally {
            // These run from finally, so they run even when opening config failed. They work
            // through getDefaultInstance, not through config or the realm field. Settings comes
            // first, and the later item and reading code reads its isCels flag.
            checkSettingModel()
            checkDeviceModel()
            checkReadingModel()
            checkAllUsers()
            checkAllChecklistModel()
            checkAllCorrActions()
        }
    }

    fun closeRealm() {
    }

    /**
     * This is the value stored in each singleton's mainStr field and matched by every
     * equalTo(mainStr, main) query. Without a context the literal "main" is used instead, and rows
     * tagged with the resource value would then not be found.
     */
    private val main: String get() = if (mContext != null) mContext!!.resources.getString(R.string.main) else "main"
    /**
     * This is the field name passed to equalTo. Whichever branch it takes, the resulting string
     * must name a real field of the queried model, or Realm rejects the query.
     */
    private val mainStr: String get() = if (mContext != null) mContext!!.resources.getString(R.string.main_str) else "mainStr"

    //handle device connection
    // check if current devices exists (null)
    // if not then set device
    // if so then just return
    private fun checkDeviceModel() {
        // Seeds one CurrentDevice row if none exists. The existence test is an unfiltered
        // findFirst, so any CurrentDevice row counts, tagged or not. Both branches close the
        // instance opened here.
        val realm = Realm.getDefaultInstance()

        realm?.let {
            val result = it.where(CurrentDevice::class.java)
            if (result != null && result?.findFirst() != null ) {
                print("Has Device")
                it.close()
            } else {
                try {
                    it.beginTransaction()

                    it.createObject(CurrentDevice::class.java).apply {
                        // Inside apply, mainStr resolves to the new row's own field and main to
                        // this helper's value. That tag is what lets getCurrentDeviceBoo and
                        // didSetDeviceBool, which filter on it, find the row.
                        mainStr = main
                    }

                    it.commitTransaction()
                } catch (i: IllegalStateException) {
                    // An IllegalStateException from the transaction is logged, and the device row
                    // is then simply missing until the next construction tries again.
                    Crashlytics.logException(i)
                } finally {
                    it.close()
                }
            }
        }
    }

    /**
     * Seeds one Reading row with deviceIsCels set to true, so willGetReading returns a ProbeData
     * before any probe has sent data. The row is found with an unfiltered findFirst, as in
     * checkDeviceModel.
     */
    private fun checkReadingModel() {
        val realm = Realm.getDefaultInstance()

        realm?.let {
            val result = it.where(Reading::class.java)
            if (result != null && result?.findFirst() != null ) {
                print("Has Reading")
                it.close()
            } else {
                try {
                    it.beginTransaction()

                    it.createObject(Reading::class.java).apply {
                        // No mainStr tag is set here. Reading rows are always looked up without
                        // the main filter.
                        deviceIsCels = true
                    }

                    it.commitTransaction()
                } catch (i: IllegalStateException) {
                    Crashlytics.logException(i)
                } finally {
                    it.close()
                }
            }
        }
    }

    /**
     * Seeds the single AllChecklist row that holds every checklist. Unlike the device and reading
     * checks, existence is tested with the main filter, so an untagged AllChecklist row would not
     * stop a second one being created.
     */
    private fun checkAllChecklistModel() {
        val realm = Realm.getDefaultInstance()

        realm?.let {
            // Each checklist method below repeats this same filtered lookup, and does nothing when
            // it returns null.
            val result = it.where(AllChecklist::class.java)?.equalTo(mainStr, main)?.findFirst()

            if (result != null) {
                print("Has Checklist")
                it.close()
            } else {

                try {

                    it.beginTransaction()
                    it.createObject(AllChecklist::class.java).apply { mainStr = main }
                    it.commitTransaction()

                } catch (i: IllegalStateException) {
                    i.printStackTrace()
                } finally {
                    it.close()
                }
            }
        }
    }

    /**
     * True when the first device row was updated.
     */
    fun didSetCurrentDevice(device: Device): Boolean {
        // Copies the live device's state onto the first CurrentDevice row, chosen without the main
        // filter. It returns false when no such row exists, and then no transaction is started.
        var didSet = false
        val realm = Realm.getDefaultInstance()
        realm?.let {
            val result = realm.where(CurrentDevice::class.java)
            result?.findFirst()?.let {
                try {
                    realm.beginTransaction()

                    // Only these seven columns are written. temp and hasFault keep their stored
                    // values. batteryLevel is stored through toString, so a level of 87 becomes
                    // "87".
                    it.deviceID = device.deviceName
                    it.unit = device.unit?.toString()
                    it.battery = device.batteryLevel.toString()
                    it.connectionState = device.connectionState?.toString()
                    it.connected = device.isConnected
                    it.isReady = device.isReady
                    it.modelNumber = device.modelNumber
                    realm.commitTransaction()
                    didSet = true
                } catch (e: IOException) {
                    didSet = false
                } finally {
                    realm.close()
                }
            }
        }

        return didSet
    }

    /**
     * Turns a comma-separated data string into a Reading and saves it. Example: "150.8, 145.2, F,
     * 0" gives sensorReading "150.8, 145.2"; deviceIsCels false, because the third field contains
     * an f; and battery "90", provided isNumber accepts "0".
     */
    fun willSetNewRadianceReading(data: DishTempReading){

        // A plain Reading built with its constructor, not createObject, so it is not tied to any
        // Realm instance and can be handed to the async transaction in willSaveReading.
        val reading = Reading()

        mContext?.let {
            reading.timeStamp = it.timeStamp
        }
        data.deviceID?.let { reading.address = it }
        data.deviceModel?.let { reading.deviceName = it }
        data.dataString?.let { dataString ->

            val list = dataString.split(",").map { it.trim() }
            // getOrNull(2) only checks that at least three fields exist; the stored text comes
            // from fields 0 and 1. A string with fewer than three fields leaves sensorReading
            // null, so nothing is saved.
            list.getOrNull(2)?.let { reading.sensorReading = "${list.take(2).first()}, ${list.take(2).last()}" }
            // Only a fourth field equal to "0" that passes isNumber gives "90". Any other numeric
            // value, and any non-numeric value, gives "5". Without a fourth field, battery keeps
            // the Reading default.
            list.getOrNull(3)?.let { battery -> reading.battery = if (battery.isNumber()) if (battery == "0") "90" else "5" else "5" }
            // The test ignores case, so any f or F anywhere in the third field marks the reading
            // as non-Celsius.
            list.getOrNull(2)?.let { isTemp ->  reading.deviceIsCels = !isTemp.contains("f", true)  }
        }

        // A non-null sensorReading is the only condition for saving, and it is set only when three
        // or more fields were parsed.
        if (reading.sensorReading != null){
            willSaveReading(reading)
        }
    }


    /**
     * Builds a Reading from a Device's fields and its first sensor, then saves it. Devices with
     * more sensors contribute only sensor 0, although sensorCount still records maxSensorCount.
     */
    fun willSetNewETIReading(device: Device) {


        val reading = Reading()

        device.deviceName?.let { reading.deviceName = it }

        reading.battery = device.batteryLevel.toString()
        device.connectionState?.let {  reading.deviceState = it.toString() }
        device.deviceAddress?.let { reading.address = it }
        device.firmwareRevision?.let { reading.firmwareNum = it }
        device.hardwareRevision?.let { reading.hardwareNum = it }
        device.identifier?.let { reading.deviceIdentifier = it }

        reading.sensorCount = device.maxSensorCount.toString()
        reading.emissivity = device.emissivity.toString()

        val sensors = device.sensors
        // With no sensors, sensorState, deviceIsCels and sensorReading all keep their Reading
        // defaults.
        val sensor = sensors.getOrNull(0)

        sensor?.let {

            var display = it.readingAsDisplayed

            reading.sensorState = it.state.name
            reading.deviceIsCels = device.unit == Device.Unit.CELSIUS

            // The device's own displayed text wins whenever it is not empty. The raw reading is
            // only a fallback.
            if (display.isNotEmpty()){
                reading.sensorReading = display
            } else {
                // Celsius devices store the raw reading passed through displayValue. For other
                // units a raw value that passes isNumber is passed through toFahrenheit, and
                // anything else is stored as its plain toString.
                if (reading.deviceIsCels) reading.sensorReading = it.reading.toString().displayValue else
                    if (it.reading.toString().isNumber()) reading.sensorReading = it.reading.toString().toFahrenheit.toString() else reading.sensorReading = it.reading.toString()
            }
        }

        mContext?.let {
            reading.timeStamp = it.timeStamp
        }

        // The save is skipped unless the device reported an identifier. A reading from a device
        // without one is dropped even when it has a sensor value.
        if (reading?.deviceIdentifier != null){
            print("Saved: $reading")
            willSaveReading(reading)
        }
    }

    /**
     * Async transaction
     */
    private fun willSaveReading(reading: Reading) {

        // executeTransactionAsync returns before the write happens, so callers cannot expect
        // willGetReading to show this reading right away. Exceptions thrown inside the transaction
        // run on another thread and never reach this catch. The catch only sees failures to
        // schedule it.
        Realm.getDefaultInstance()?.let {
            try {
                // keep only the latest reading stored
                it.executeTransactionAsync(WillSaveReadingTransaction(reading))
            } catch (ex: Exception) {
                Crashlytics.logException(ex)
            } finally {
                it.close()
            }
        }
    }

    /**
     * Returns a detached ProbeData copy of the first Reading row, or null when there is none. The
     * copy is needed because use closes the instance, and a managed Reading cannot be read after
     * that.
     */
    fun willGetReading(): ProbeData? {

        var readingObj: ProbeData? = null

        // Realm implements Closeable, so use closes the instance even if the copy below throws.
        Realm.getDefaultInstance().use { realm: Realm ->
            try {
                realm.where(Reading::class.java)?.let {
                    it.findFirst()?.let { read ->
                        readingObj = ProbeData()
                            readingObj?.battery = read.battery
                            readingObj?.address = read.address
                            readingObj?.deviceName = read.deviceName
                            readingObj?.sensorReading = read.sensorReading
                            readingObj?.deviceIsCels = read.deviceIsCels
                            readingObj?.deviceState = read.deviceState
                            readingObj?.firmwareNum = read.firmwareNum
                            readingObj?.hardwareNum = read.hardwareNum
                            readingObj?.emissivity = read.emissivity
                            readingObj?.timeStamp = read.timeStamp
                            readingObj?.deviceIdentifier = read.deviceIdentifier
                            readingObj?.sensorCount = read.sensorCount
                            readingObj?.sensorState = read.sensorState
                            readingObj?.deviceInterval = read.deviceInterval
                            readingObj?.modelNumber = read.modelNumber
                    }
                }
            }catch (ex: RealmException){
                Crashlytics.logException(ex)
            }
        }
        return readingObj
    }

    /**
     * Sets one boolean column on the tagged CurrentDevice row. Example: key "hasFault" with value
     * true sets hasFault and returns true. A key outside indexes 6 to 8, such as "battery", still
     * commits an empty transaction and also returns true. It returns false only when no tagged row
     * exists.
     */
    fun didSetDeviceBool(key: String, value: Boolean): Boolean {

        var didSet = false

        Realm.getDefaultInstance()?.let{ realm ->
            val result = realm?.where(CurrentDevice::class.java)?.equalTo(mainStr,main)?.findFirst()
            result?.let { product ->
                try {
                    realm.beginTransaction()

                    // The deviceKeys entries are read when each branch is checked, so the list's
                    // order decides which column each key string reaches.
                    when (key) {
                        //6
                        deviceKeys[6] -> product.connected = value
                        //7
                        deviceKeys[7] -> product.isReady = value
                        //8
                        deviceKeys[8] -> product.hasFault = value
                    }
                    realm.commitTransaction()
                    didSet = true
                } catch (e: IOException) {
                    Crashlytics.logException(e)
                }finally {
                    realm.close()
                }
            }
        }

        return didSet
    }

    /**
     * Reads one string column of the first CurrentDevice row, found without the main filter. It
     * returns null for a key outside indexes 0 to 5, for a null column, or when there is no row.
     */
    fun getCurrentDeviceString(key: String): String? {

        var item: String? = null

        val realm = Realm.getDefaultInstance()
        realm?.let {
            // This lookup is unfiltered, unlike getCurrentDeviceBoo, so with several device rows
            // the two getters may read different rows.
            val result = realm?.where(CurrentDevice::class.java)
            result?.let { product ->
                val answer = product.findFirst()
                answer?.let { device ->
                    when (key) {
                        //0
                        deviceKeys[0] -> item = device.deviceID
                        //1
                        deviceKeys[1] -> item = device.battery
                        //2
                        deviceKeys[2] -> item = device.unit
                        //3
                        deviceKeys[3] -> item = device.connectionState
                        //4
                        deviceKeys[4] -> item = device.modelNumber
                        //5
                        deviceKeys[5] -> item = device.temp
                    }
                }
            }
        }
        return item
    }

    /**
     * Reads one boolean column of the tagged device row. It returns null when that row is missing
     * or when the key is outside indexes 6 to 8.
     */
    fun getCurrentDeviceBoo(key: String): Boolean? {
        var item: Boolean? = null

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(CurrentDevice::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                when (key) {
                    //6
                    deviceKeys[6] -> item = product.connected
                    //7
                    deviceKeys[7] -> item = product.isReady
                    //8
                    deviceKeys[8] -> item = product.hasFault
                }
            }
        }
        return item
    }

    /**
     * Returns checklist names in their stored list order, as plain strings. The result is empty
     * when the AllChecklist row or its list is missing.
     */
    fun getAllCheckListNames(): MutableList<String> {
        val list: MutableList<String> = mutableListOf()

        val realm = Realm.getDefaultInstance()
        realm?.let {
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.forEach {
                        // Checklists whose name is null are skipped. From that point on, an index
                        // in this list no longer equals the position in checkList.
                        it.name?.let { name -> list.add(name) }
                    }
                }
            }
        }
        return list
    }

    /**
     * Builds one item count per name, in the same order. Each count comes from getAllItems, which
     * opens its own instance, so a list of N checklists makes N more lookups.
     */
    fun getAllChecklistItemCount(): MutableList<Int> {
        val countList: MutableList<Int> = mutableListOf()

        val listArr = getAllCheckListNames()
        if (listArr != null){
            if (!listArr.isEmpty()){
                // The index passed on is an index in the name list. It equals the checklist's
                // stored position only while no checklist name is null.
                listArr.indices.forEach {
                    countList.add(getAllItems(it).size)
                }
            }
        }

        return countList
    }

    /**
     * Returns the name at a stored checklist position. An out-of-range position returns null
     * instead of throwing.
     */
    fun getCheckListName(listPos: Int): String? {
        var name: String? = null

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    val list = it.getOrNull(listPos)
                    list?.let {
                        name = it.name
                    }
                }
            }
        }
        return name
    }

    /**
     * Returns the position of the first checklist whose name equals the given one exactly, with
     * case mattering. Returns null if there is none.
     */
    fun getCheckListLocation(name: String): Int? {

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.withIndex().forEach { (index, dp) ->
                        dp.name?.let { nn ->
                            if (nn == name){
                                // forEach and let are inline, so this return leaves
                                // getCheckListLocation itself, not just the lambda.
                                return index
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Appends a new checklist with the given name. It does not check for duplicates; callers use
     * checklistDoesExists for that. If the AllChecklist row or its list is missing, nothing
     * happens.
     */
    fun addCheckListName(name: String)  {

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    try {
                        realm.beginTransaction()
                        // createObject needs the transaction opened just above. The new object is
                        // managed and is added to the list inside the same transaction.
                        realm.createObject(CheckList::class.java).apply{
                            this.name = name
                            it.add(this)
                        }
                        // commit to the database
                        realm.commitTransaction()
                    } catch (e: IOException) {
                        Crashlytics.logException(e)
                    }finally {
                        realm.close()
                    }
                }
            }
        }
    }

    /**
     * Deletes the checklist at a stored position. It returns false for an out-of-range position or
     * a missing AllChecklist row.
     */
    fun didDeleteChecklist(position: Int): Boolean {
        var didDelete = false
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    try {
                        it.getOrNull(position)?.let {
                            // begin the realm transaction
                            realm.beginTransaction()
                            // deleteFromRealm also removes the object from every RealmList that
                            // holds it, so later positions in checkList move down by one.
                            it.deleteFromRealm()
                            // commit to the database
                            realm.commitTransaction()
                            didDelete = true
                        }
                    } catch (e: IOException) {
                        Crashlytics.logException(e)
                    }finally {
                        realm.close()
                    }
                }
            }
        }

        return didDelete
    }

    /**
     * Moves a checklist between stored positions. toPosition is applied after the removal.
     * Example: with [A, B, C], moving from 0 to 2 removes A to give [B, C], then inserts it at 2,
     * giving [B, C, A]. toPosition must lie within the original list's indexes.
     */
    fun didReorderChecklist(fromPosition: Int, toPosition: Int): Boolean {
        var didReorder = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    try {

                        it.getOrNull(fromPosition)?.let { sourceItem ->
                            realm.beginTransaction()
                            // Removing first and then inserting happens inside one transaction, so
                            // other threads never see the list with the item missing.
                            it.removeAt(fromPosition)
                            it.add(toPosition, sourceItem)
                            realm.commitTransaction()
                            didReorder = true
                        }

                    } catch (e: IOException) {
                        Crashlytics.logException(e)
                    }finally {
                        realm.close()
                    }
                }
            }
        }

        return didReorder
    }


    /**
     * Copies each item of the checklist at listPos into a plain map, so the result stays usable
     * after the instance is gone. An out-of-range listPos gives an empty list.
     */
    fun getAllItems(listPos: Int): MutableList<MutableMap<String, Any?>> {
        val list: MutableList<MutableMap<String, Any?>> = mutableListOf()

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(listPos)?.let { checklist ->
                        checklist.itemList?.let { items ->
                            items.forEach { listItem ->

                                val currentItemMap: MutableMap<String, Any?> = mutableMapOf()

                                    currentItemMap["name"] = listItem.name
                                    currentItemMap["high"] = listItem.high
                                    currentItemMap["low"] = listItem.low
                                    // The map keys are spelled highCel and lowCel, while the
                                    // ListItem fields are highCell and lowCell. exportedClist
                                    // reads the map spellings.
                                    currentItemMap["highCel"] = listItem.highCell
                                    currentItemMap["lowCel"] = listItem.lowCell
                                    currentItemMap["isYesNo"] = listItem.isYesNo

                                    list.add(currentItemMap)
                            }
                        }
                    }
                }
            }
        }

        return list
    }

    /**
     * Builds the export rows for one checklist: a header map holding the checklist name, then one
     * map per item. The result is empty when the checklist has no items or no name.
     */
    fun exportedClist(position: Int): MutableList<MutableMap<String, String>> {

        val fileTxtList: MutableList<MutableMap<String, String>> = mutableListOf()

        val itemsList = getAllItems(position)

        getCheckListName(position)?.let { name ->

            if (itemsList.isNotEmpty()) {

                //haccp header
                val txtObjectHeader: MutableMap<String, String> = mutableMapOf()
                // The haccp entry is a fixed marker written into every export header.
                txtObjectHeader["haccp"] = "LE"
                txtObjectHeader["checkList"] = name

                //append to export list
                fileTxtList.add(txtObjectHeader)

                itemsList?.let {
                    it.forEach {

                        // Any value that is null or not a String, such as the limits of a yes/no
                        // item that were never set, is exported as "-", so every map holds only
                        // strings.
                        val txtObject: MutableMap<String, String> = mutableMapOf()
                        //get item details
                        txtObject["name"] = it["name"] as? String ?: "-"
                        txtObject["high"] = it["high"] as? String ?: "-"
                        txtObject["low"] = it["low"] as? String ?: "-"
                        txtObject["highCel"] = it["highCel"] as? String ?: "-"
                        txtObject["lowCel"] = it["lowCel"] as? String ?: "-"
                        // The flag is written as the text "true" or "false"; a null flag becomes
                        // "false".
                        txtObject["isYesNo"] = getYesNoExport(it["isYesNo"] as? Boolean)

                        //append to export list
                        fileTxtList?.add(txtObject)
                    }
                }
            }

        }
        return fileTxtList
    }

    /**
     * Turns each map into one JSONObject and returns the JSON text of the array, keeping the order
     * of the maps. For example, two maps give a two-element array whose first object holds the
     * header keys. An empty list gives an empty array.
     */
    fun getJSONobject(mapList: MutableList<MutableMap<String, String>>) : String {
        val jsonArray = JSONArray()

        mapList?.forEach {

            //create json object
            var jsonObject = JSONObject()

            it.entries.forEach {

                val key = it.key
                val value = it.value
                try {
                    jsonObject.put(key, value)
                } catch (e: JSONException) {
                    print("error with json $e")
                    e.printStackTrace()
                }
            }
            //append json object
            jsonArray.put(jsonObject)
        }

        return jsonArray.toString()
    }


    /**
     * Only an explicit true counts; both false and null export as "false".
     */
    private fun getYesNoExport(isYN: Boolean?): String {
        return if (isYN == true) "true" else "false"
    }

    /**
     * The parameter order here is toPosition, fromPosition, listPos, unlike didReorderChecklist.
     * The move works the same way: removal first, then insertion at toPosition within the item
     * list of checklist listPos.
     */
    fun didReorderChecklistItem(toPosition: Int, fromPosition: Int, listPos: Int): Boolean {

        var didReorder = false

        val realm = Realm.getDefaultInstance()
        realm?.let {
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it?.getOrNull(listPos)?.let { parent ->
                        parent?.itemList?.let { current ->
                            try {

                                current.getOrNull(fromPosition)?.let { sourceItem ->
                                    realm.beginTransaction()
                                    current.removeAt(fromPosition)
                                    current.add(toPosition, sourceItem)
                                    realm.commitTransaction()
                                    didReorder = true
                                }

                            } catch (e: IOException) {
                                Crashlytics.logException(e)
                            }finally {
                                realm.close()
                            }
                        }
                    }
                }
            }
        }
        return didReorder
    }

    /**
     * Deletes one item from one checklist. Out-of-range indexes return false. Deleting the object
     * also drops it from itemList, so the following items shift down by one.
     */
    fun didDeleteItem(position: Int, listPos: Int): Boolean {

        var didDelete = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it?.getOrNull(listPos)?.let { parent ->
                        parent?.itemList?.let { current ->
                            try {
                                current.getOrNull(position)?.let { item ->

                                    realm.beginTransaction()
                                    item.deleteFromRealm()
                                    realm.commitTransaction()
                                    didDelete = true
                                }
                            } catch (e: IOException) {
                                Crashlytics.logException(e)
                            }finally {
                                realm.close()
                            }
                        }
                    }
                }
            }
        }

        return didDelete
    }

    /**
     * Returns the item's isYesNo flag. It returns null when either position is out of range or the
     * AllChecklist row is missing.
     */
    fun isItemAQuestion(position: Int, listPos: Int): Boolean? {
        var isQues: Boolean? = null

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it?.getOrNull(listPos)?.let { parent ->
                        parent?.itemList?.let { current ->
                            current.getOrNull(position)?.let { item ->
                                isQues =  item.isYesNo
                            }
                        }
                    }
                }
            }
        }

        return isQues
    }

    /**
     * Exact, case-sensitive match against all checklist names. An empty checklist list returns
     * false at once.
     */
    fun checklistDoesExists(titleName: String): Boolean {
        var exists = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    if (it.isEmpty()) return false
                    val result = it.filter {
                        it.name == titleName
                    }
                    exists = result.isNotEmpty()
                }
            }
        }

        return exists
    }

    /**
     * Looks for an item with exactly this name in one checklist only. Items in other checklists
     * are not checked.
     */
    fun questionDoesExists(titleName: String, listPos: Int): Boolean {
        var exists = false
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(listPos)?.let { parent ->
                        parent.itemList?.let { current ->
                            val result = current.filter {
                                it.name == titleName
                            }
                            exists = result.isNotEmpty()
                        }
                    }
                }
            }
        }
        return exists
    }

    /**
     * Returns a detached ListItem holding a copy of the item's name, limits and yes/no flag. When
     * any position is out of range, a default-constructed ListItem comes back instead of null.
     * readingDidPass, tempDidPass, isQuestion and setRecording all depend on this.
     */
    fun getItemDetails(listPos: Int, position: Int): ListItem {

        // Created with the constructor, not createObject, so it is not managed. That is why it can
        // be returned after the close below and passed to the async recording transaction.
        val itemInfo: ListItem = ListItem()

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(listPos)?.let { parent ->
                        parent.itemList?.let { child ->
                            child.getOrNull(position)?.let { item ->
                                itemInfo.name =  item.name
                                itemInfo.highCell =  item.highCell
                                itemInfo.lowCell =  item.lowCell
                                itemInfo.high =  item.high
                                itemInfo.low =  item.low
                                itemInfo.isYesNo =  item.isYesNo
                            }
                        }
                    }
                }
            }
            // The instance is closed only after every field has been copied into itemInfo.
            realm.close()
        }
        return itemInfo
    }

    /**
     * Returns just the item's name, or null when a position is out of range.
     */
    fun getQuestionName(listPos: Int, position: Int): String? {
        var quesName: String? = null
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(listPos)?.let { parent ->
                        parent.itemList?.let { child ->
                            child.getOrNull(position)?.let { item ->
                                quesName =  item.name
                            }
                        }
                    }
                }
            }
        }
        return quesName
    }

    /**
     * Renames one item. There is no duplicate check here; questionDoesExists is separate.
     */
    fun didUpdateQuestionTitle(title: String, listPos: Int, position: Int): Boolean {
        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(listPos)?.let { parent ->
                        parent.itemList?.let { child ->
                            child.getOrNull(position)?.let { item ->
                                try {
                                    realm.beginTransaction()
                                    item.name = title
                                    realm.commitTransaction()
                                    didSet = true
                                } catch (e: IOException) {
                                    Crashlytics.logException(e)
                                }finally {
                                    realm.close()
                                }
                            }
                        }
                    }
                }
            }
        }
        return didSet
    }

    /**
     * Here position is a checklist index. The new item is appended at the end of that checklist's
     * items.
     */
    fun addedQuestionToRealm(title: String, position: Int): Boolean  {

        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(position)?.let { parent ->
                        parent.itemList?.let { child ->
                            try {
                                realm.beginTransaction()

                                // Only name and isYesNo are set, so a yes/no item carries no
                                // temperature limits. This is also why its export shows "-" for
                                // them.
                                realm.createObject(ListItem::class.java).apply {
                                    isYesNo = true
                                    name = title
                                    child.add(this)
                                }
                                realm.commitTransaction()
                                didSet = true
                            } catch (e: IOException) {
                                Crashlytics.logException(e)
                            }finally {
                                realm.close()
                            }
                        }
                    }
                }
            }
        }

        return didSet
    }


    /**
     * Adds an item from a map. It needs a Boolean under isYesNo and an Int under parentInt, and
     * returns false when either is absent. The as casts throw when a value has another type.
     */
    fun didAddTWKitem(itemMap: Map<String, Any?>): Boolean {

        // This is a plain cast, not as?: a non-Boolean value throws ClassCastException instead of
        // returning false.
        val validateYesNo = itemMap["isYesNo"] as Boolean?
        validateYesNo?.let {

            val parentInt = itemMap["parentInt"] as Int?
            parentInt?.let {

                var didSet = false

                val realm = Realm.getDefaultInstance()
                realm?.let{ realm ->
                    val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

                    result?.let { product ->
                        product.checkList?.let {

                            if (it.isEmpty()) return false

                            // get, not getOrNull, so parentInt must be a valid checklist position
                            // or IndexOutOfBoundsException is thrown. An empty list is turned away
                            // just above.
                            it?.get(parentInt)?.let { parent ->
                                parent.itemList?.let { child ->
                                    try {
                                        realm.beginTransaction()
                                        realm.createObject(ListItem::class.java).apply {
                                            name = itemMap["name"] as String
                                            isYesNo = validateYesNo
                                            // For a limit item, the map must hold String values
                                            // under name, high, highCel, low and lowCel, and they
                                            // are stored exactly as given. Unlike didAddNewItem,
                                            // neither pair is derived from the other.
                                            if (validateYesNo == false){
                                                high = itemMap["high"] as String
                                                highCell = itemMap["highCel"] as String
                                                low = itemMap["low"] as String
                                                lowCell = itemMap["lowCel"] as String
                                            }
                                            child.add(this)
                                        }
                                        realm.commitTransaction()
                                        didSet = true
                                    } catch (i: IllegalArgumentException) {
                                        Crashlytics.logException(i)
                                    }finally {
                                        realm.close()
                                    }
                                }
                            }
                        }
                    }
                }
                return didSet
            } ?: return false
        } ?: return false
    }


    /**
     * Renames an existing item and rewrites both pairs of limits. Nothing changes unless the map
     * holds a String under currentTitle. The item's isYesNo flag is left as it was.
     */
    private fun didUpdateItem(itemMap: Map<String, Any?>, listPos: Int, itemIndex: Int): Boolean {

        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(listPos)?.let { parent ->
                        parent.itemList?.let { child ->
                            child.getOrNull(itemIndex)?.let { current ->

                                val title = itemMap["currentTitle"] as? String
                                title?.let { currentTitle ->

                                    //Note all high and low temps conversions need to be converted to F from C or Vice Versa
                                    val currentHigh = itemMap["currentHigh"] as? String ?: "220.0"
                                    // A missing or non-String value falls back to "220.0" for the
                                    // high limit and "0.0" for the low limit.
                                    val currentLow = itemMap["currentLow"] as? String ?: "0.0"
                                    // When the isCels setting cannot be read, the values are
                                    // treated as Celsius. tempDidPass falls back to false for the
                                    // same setting instead.
                                    val isCels = getSettingBool(settingsArr[5]) ?: true

                                    try {
                                        // begin the realm transaction
                                        realm.beginTransaction()

                                        current.name = currentTitle

                                        // The entered values go into the pair that matches the
                                        // current unit, and the other pair is derived. Example:
                                        // with isCels false and currentHigh "40", high is "40" and
                                        // highCell becomes "40".toCelsius.toString().
                                        if (isCels){
                                            current.highCell = currentHigh
                                            current.lowCell = currentLow
                                            current.high = currentHigh.toFahrenheit.toString()
                                            current.low = currentLow.toFahrenheit.toString()
                                        }  else {
                                            current.highCell = currentHigh.toCelsius.toString()
                                            current.lowCell = currentLow.toCelsius.toString()
                                            current.high = currentHigh
                                            current.low = currentLow
                                        }

                                        // commit to the database
                                        realm.commitTransaction()

                                        didSet = true

                                    } catch (i: IOException) {
                                        Crashlytics.logException(i)
                                    }finally {
                                        realm.close()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return didSet
    }


    /**
     * Appends a new limit item to the checklist at listPos, using the same title rule, defaults
     * and unit handling as didUpdateItem. Returns false if currentTitle is missing.
     */
    private fun didAddNewItem(itemMap: Map<String, Any?>, listPos: Int): Boolean {
        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(listPos)?.let { parent ->
                        parent.itemList?.let { child ->

                            val title = itemMap["currentTitle"] as? String
                            title?.let { currentTitle ->

                                //Note all high and low temps conversions need to be converted to F from C or Vice Versa
                                val currentHigh = itemMap["currentHigh"] as? String ?: "220.0"
                                val currentLow = itemMap["currentLow"] as? String ?: "0.0"
                                val isCels = getSettingBool(settingsArr[5]) ?: true

                                try {
                                    realm.beginTransaction()

                                    realm.createObject(ListItem::class.java).apply {
                                        // Always a limit item. Yes/no items are added through
                                        // addedQuestionToRealm or didAddTWKitem instead.
                                        isYesNo = false
                                        name = currentTitle

                                        if (isCels) {
                                            highCell = currentHigh
                                            lowCell = currentLow
                                            high = currentHigh.toFahrenheit.toString()
                                            low = currentLow.toFahrenheit.toString()
                                        } else {
                                            highCell = currentHigh.toCelsius.toString()
                                            lowCell = currentLow.toCelsius.toString()
                                            high = currentHigh
                                            low = currentLow
                                        }

                                        child.add(this)
                                    }

                                    // commit to the database
                                    realm.commitTransaction()

                                    //add to signal transaction was successful.
                                    didSet = true

                                }catch (i: IOException){
                                    Crashlytics.logException(i)
                                }finally {
                                    realm.close()
                                }
                            }

                        }
                    }
                }
            }
        }
        return didSet
    }

    /**
     * Sends an item map to either add or update. Example: parentInt 1, newData false and childInt
     * 3 call didUpdateItem(map, 1, 3); leaving newData out adds a new item to checklist 1. It
     * returns false when parentInt is missing, or when childInt is missing for an update.
     */
    fun didAddItemToRealm(itemMap: Map<String, Any?>): Boolean {

        val listPos = itemMap["parentInt"] as Int?
        listPos?.let {
            // A missing or non-Boolean newData counts as true, so maps default to adding.
            val newData = itemMap["newData"] as? Boolean ?: true
            if (newData){
                return didAddNewItem(itemMap, it)
            } else {
                val itemInt = itemMap["childInt"] as Int?
                itemInt?.let {
                    return didUpdateItem(itemMap, listPos, it)
                }?: return false
            }
        } ?: return false
    }

    /**
     * Renames the checklist at a stored position, with no check for duplicate names. An
     * out-of-range position returns false.
     */
    fun updatedCListNameToRealm(newName: String, position: Int): Boolean {

        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllChecklist::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.checkList?.let {
                    it.getOrNull(position)?.let {
                        try {
                            // begin the realm transaction
                            realm.beginTransaction()

                            it.name = newName

                            // commit to the database
                            realm.commitTransaction()
                            didSet = true
                        } catch (e: IOException) {
                            Crashlytics.logException(e)
                        }finally {
                            realm.close()
                        }
                    }
                }
            }
        }

        return didSet
    }

    /**
     * Adds a corrective action unless one with exactly the same title already exists. A duplicate
     * returns false without writing.
     */
    fun didAddCorrAction(title: String): Boolean {

        var didAdd = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllCorrectiveActions::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.actionList?.let {

                    if (it.isEmpty()) {
                        try {
                            realm.beginTransaction()

                            realm.createObject(CorrectiveAction::class.java).apply {
                                this.title = title
                                it.add(this)
                            }
                            realm.commitTransaction()
                            didAdd = true
                        }catch (ex: Exception){
                            didAdd = false
                            Crashlytics.logException(ex)
                        } finally {
                            realm.close()
                        }
                    } else {
                        // The duplicate test is an exact, case-sensitive string match on title.
                        // Both branches then perform the same write.
                        val result = it.filter {
                            it.title == title
                        }
                        if (result.isEmpty()) {
                            try {
                                realm.beginTransaction()

                                realm.createObject(CorrectiveAction::class.java).apply {
                                    this.title = title
                                    it.add(this)
                                }
                                realm.commitTransaction()
                                didAdd = true
                            }catch (ex: Exception){
                                didAdd = false
                                Crashlytics.logException(ex)
                            } finally {
                                realm.close()
                            }
                        }
                    }
                }
            }
        }

        return didAdd
    }

    /**
     * Moves a corrective action. The position rules match didReorderChecklist: remove at
     * fromPosition, then insert at toPosition.
     */
    fun didReorderCorrAction(fromPosition: Int, toPosition: Int): Boolean {

        var didReorder = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllCorrectiveActions::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.actionList?.let {
                    try {

                        it.getOrNull(fromPosition)?.let { sourceItem ->
                            realm.beginTransaction()
                            it.removeAt(fromPosition)
                            it.add(toPosition, sourceItem)
                            realm.commitTransaction()
                            didReorder = true
                        }

                    } catch (e: IOException) {
                        Crashlytics.logException(e)
                    }finally {
                        realm.close()
                    }
                }
            }
        }

        return didReorder
    }


    /**
     * Returns the action titles as plain strings in stored order. Null titles are skipped, so
     * indexes here can differ from stored positions.
     */
    fun getAllCorrActions(): MutableList<String> {
        val list: MutableList<String> = mutableListOf()

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllCorrectiveActions::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.actionList?.let {
                    if (it.isEmpty()) return list
                    it.forEach {
                        it.title?.let { name ->
                            list.add(name)
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Deletes the corrective action at a stored position. Returns false when the position is out
     * of range.
     */
    fun didDeleteCorrAction(pos: Int): Boolean {
        var didDelete = false
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllCorrectiveActions::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.actionList?.let {
                    try {
                        it.getOrNull(pos)?.let {
                            // begin the realm transaction
                            realm.beginTransaction()
                            it.deleteFromRealm()
                            // commit to the database
                            realm.commitTransaction()
                            didDelete = true
                        }
                    } catch (e: IOException) {
                        Crashlytics.logException(e)
                    }finally {
                        realm.close()
                    }
                }
            }
        }

        return didDelete
    }

    /**
     * Creates the tagged AllUsers row that every user method looks up.
     */
    private fun setUpAllUsers() {
        Realm.getDefaultInstance()?.let{ realm ->
            try {
                // begin the realm transaction
                realm.beginTransaction()
                realm.createObject(AllUsers::class.java)?.let { it.mainStr = main }
                realm.commitTransaction()
            } catch (ex: Exception) {
                Crashlytics.logException(ex)
            }finally {
                realm.close()
            }
        }
    }

    /**
     * Creates the users row if no tagged one exists. setUpAllUsers is called while this method's
     * instance is still open.
     */
    private fun checkAllUsers() {
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllUsers::class.java)?.equalTo(mainStr,main)
            if (result != null && result.findFirst() != null) {
                println("Has users")
            } else {
                // getDefaultInstance on the same thread hands back the cached instance and counts
                // references, so the close inside setUpAllUsers leaves this method's instance open
                // until the close below.
                setUpAllUsers()
            }
            realm.close()
        }
    }

    /**
     * Creates the tagged AllCorrectiveActions row that all corrective-action methods look up.
     */
    private fun buildAllCorrActions() {
        Realm.getDefaultInstance()?.let{ realm ->
            try {
                // begin the realm transaction
                realm.beginTransaction()
                realm.createObject(AllCorrectiveActions::class.java)?.let { it.mainStr = main }
                realm.commitTransaction()
            } catch (ex: Exception) {
                Crashlytics.logException(ex)
            }finally {
                realm.close()
            }
        }
    }

    private fun setUpAllCorrActions() {

    }


    /**
     * Creates the corrective-actions row when no tagged one is found. It uses the same
     * nested-instance pattern as checkAllUsers.
     */
    private fun checkAllCorrActions() {
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllCorrectiveActions::class.java)?.equalTo(mainStr,main)
            if (result != null && result.findFirst() != null) {
                println("Has users")
            } else {
                buildAllCorrActions()
            }
            realm.close()
        }
    }

    /**
     * Adds a user name unless exactly the same name is already stored. A duplicate returns false
     * and writes nothing.
     */
    fun didAddNewUser(name: String): Boolean {
        var didAdd = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllUsers::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.userList?.let {

                    if (it.isEmpty()) {
                        try {
                            realm.beginTransaction()

                            realm.createObject(UserName::class.java).apply {
                                this.name = name
                                it.add(this)
                            }
                            realm.commitTransaction()
                            didAdd = true
                        }catch (ex: Exception){
                            didAdd = false
                            Crashlytics.logException(ex)
                        } finally {
                            realm.close()
                        }
                    } else {
                        val result = it.filter {
                            it.name == name
                        }
                        if (result.isEmpty()) {
                            try {
                                realm.beginTransaction()

                                realm.createObject(UserName::class.java).apply {
                                    this.name = name
                                    it.add(this)
                                }
                                realm.commitTransaction()
                                didAdd = true
                            }catch (ex: Exception){
                                didAdd = false
                                Crashlytics.logException(ex)
                            } finally {
                                realm.close()
                            }
                        }
                    }
                }
            }
        }
        return didAdd
    }

    /**
     * Moves a user from one position to another with the same remove-then-insert rule as
     * didReorderChecklist.
     */
    fun didReorderUsers(fromPosition: Int, toPosition: Int): Boolean {
        var didReorder = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllUsers::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.userList?.let {
                    try {

                        it.getOrNull(fromPosition)?.let { sourceItem ->
                            realm.beginTransaction()
                            it.removeAt(fromPosition)
                            it.add(toPosition, sourceItem)
                            realm.commitTransaction()
                            didReorder = true
                        }

                    } catch (e: IOException) {
                        Crashlytics.logException(e)
                    }finally {
                        realm.close()
                    }
                }
            }
        }

        return didReorder
    }



    /**
     * Returns user names in stored order. Null names are skipped, so getSingleUser indexes into
     * this filtered list.
     */
    fun getAllUsers(): MutableList<String> {
        val list: MutableList<String> = mutableListOf()

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllUsers::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.userList?.let {
                    if (it.isEmpty()) return list
                    it.forEach {
                        it.name?.let { name ->
                            list.add(name)
                        }
                    }
                }
            }
        }
        return list
    }

    /**
     * Deletes the user at a stored position. Returns false when the position is out of range.
     */
    fun didRemoveeUser(pos: Int): Boolean {
        var didDelete = false
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(AllUsers::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                product.userList?.let {
                    try {
                        it.getOrNull(pos)?.let {
                            // begin the realm transaction
                            realm.beginTransaction()
                            it.deleteFromRealm()
                            // commit to the database
                            realm.commitTransaction()
                            didDelete = true
                        }
                    } catch (e: IOException) {
                        Crashlytics.logException(e)
                    }finally {
                        realm.close()
                    }
                }
            }
        }

        return didDelete
    }


    /**
     * Settings
     */
    private fun checkSettingModel() {
        // Creates the tagged Settings row that every settings read and write uses. It runs first
        // in init.
        val realm = Realm.getDefaultInstance()

        realm?.let{ realm ->

            val result = realm?.where(Settings::class.java)?.equalTo(mainStr,main)
            if (result != null && result?.findFirst() != null ) {
                print("Has Checklist")
                realm.close()
            } else {
                try {
                    realm.beginTransaction()

                    realm.createObject(Settings::class.java).apply { mainStr = main }

                    realm.commitTransaction()
                } catch (e: IllegalStateException) {
                    Crashlytics.logException(e)
                }finally {
                    realm.close()
                }
            }
        }
    }

    /**
     * Writes one string setting. The result is true only when the key is one of indexes 0 to 2.
     * Any other key commits an empty transaction and returns false.
     */
    fun didSetSettingsString(key: String, value: String): Boolean {

        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(Settings::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product  ->

                try {
                        realm.beginTransaction()

                        // Each also block sets didSet only in its own branch. This is why an
                        // unmatched key reports false here, while didSetDeviceBool reports true.
                        when (key) {
                            //0
                            settingsArr[0] -> product.emissivity = value.also { didSet = true }
                            //1
                            settingsArr[1] -> product.companyLocation = value.also { didSet = true }
                            //2
                            settingsArr[2] -> product.companyName = value.also { didSet = true }
                        }

                        realm.commitTransaction()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }finally {
                    realm.close()
                }

            }
        }
        return didSet
    }

    /**
     * Stores the given bytes as the logo without checking their size or format. getCompanyLogo
     * decodes them later.
     */
    fun didSetCompanyLogo(arr: ByteArray): Boolean {
        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(Settings::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->

                try {

                    realm.beginTransaction()
                    product.companyLogo = arr
                    realm.commitTransaction()
                    didSet = true

                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }finally {
                    realm.close()
                }
            }
        }
        return didSet
    }

    /**
     * Decodes the stored logo bytes into a Bitmap. It returns null when no bytes are stored, when
     * the data cannot be decoded, or when decoding runs out of memory.
     */
    fun getCompanyLogo(): Bitmap? {
        var bMapScaled: Bitmap? = null

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            realm?.where(Settings::class.java)?.equalTo(mainStr,main)?.findFirst()?.let { settings ->
                settings?.let { setting ->
                    if (setting.companyLogo.isEmpty()) return null
                    try {
                        val options: BitmapFactory.Options = BitmapFactory.Options()
                        // Asks the decoder for a mutable bitmap, so callers can draw on or change
                        // the result.
                        options.inMutable = true
                        // BitmapFactory.decodeByteArray returns null rather than throwing when the
                        // bytes are not an image it can read.
                        val bitmap = BitmapFactory.decodeByteArray(setting.companyLogo, 0, setting.companyLogo.size, options)
                        bMapScaled = bitmap
                    } catch (e : OutOfMemoryError){
                        Crashlytics.logException(e)
                    }
                }
            }
        }
        return bMapScaled
    }

    /**
     * Writes one boolean setting. Only corrActionOn and isCels (indexes 4 and 5) report true;
     * other keys commit nothing and report false.
     */
    fun didSetSettingsBoolean(key: String, bool: Boolean): Boolean {

        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(Settings::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->

                try {
                    realm.beginTransaction()

                    when (key) {
                        //4
                        settingsArr[4] -> product.corrActionOn = bool.also { didSet = true }
                        //5
                        settingsArr[5] -> product.isCels = bool.also { didSet = true }
                    }

                    realm.commitTransaction()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }finally {
                    realm.close()
                }

            }
        }
        return didSet
    }

    /**
     * Scales a bitmap to exact target sizes without keeping its proportions. It uses no Realm
     * state.
     */
    fun getResizedBitmap(bm: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        val width = bm.width
        val height = bm.height
        // Float division keeps fractions. Example: 200×100 scaled to 50×50 gives factors 0.25 and
        // 0.5, so the result is 50×50.
        val scaleWidth = newWidth.toFloat() / width
        val scaleHeight = newHeight.toFloat() / height
        // CREATE A MATRIX FOR THE MANIPULATION
        val matrix = Matrix()
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight)

        // "RECREATE" THE NEW BITMAP
        val resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false)
        // The source is recycled here, so callers must not use bm after this call.
        bm.recycle()
        return resizedBitmap
    }

    /**
     * A logo counts as present when its byte array holds at least one byte. didRemoveImage stores
     * zero bytes.
     */
    fun userHasPhoto(): Boolean {

        var hasPhoto = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(Settings::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product ->
                hasPhoto = !product.companyLogo.isEmpty()
            }
        }
        return hasPhoto
    }

    /**
     * Clears the logo by storing a zero-length array, which userHasPhoto and getCompanyLogo both
     * treat as no logo.
     */
    fun didRemoveImage(): Boolean {

        var didSet = false

        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            val result = realm?.where(Settings::class.java)?.equalTo(mainStr,main)?.findFirst()

            result?.let { product  ->

                try {
                    realm.beginTransaction()
                    // A zero-length array is used rather than null; the other logo methods call
                    // isEmpty on this field directly.
                    product.companyLogo = ByteArray(0)
                    realm.commitTransaction()
                    didSet = true
                }catch (e: IllegalStateException){
                    e.printStackTrace()
                }finally {
                    realm.close()
                }

            }
        }

        return didSet

    }


    /**
     * Only a null companyName counts as missing; any stored string, whatever its length, counts as
     * a name.
     */
    fun hasName(): Boolean {
        val item = getSettingString(settingsArr[2])
        return item != null
    }

    /**
     * Same rule as hasName, applied to companyLocation.
     */
    fun hasCompanyLocation(): Boolean {
        val item = getSettingString(settingsArr[1])
        return item != null
    }

    /**
     * Reads one string setting. Returns null for keys outside indexes 0 to 2 and when the Settings
     * row is missing.
     */
    fun getSettingString(key: String): String? {

        var item: String? = null
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            with(realm) {
                val result = realm?.where(Settings::class.java)?.equalTo(mainStr, main)?.findFirst()
                result?.let { setting ->
                    when (key) {
                        settingsArr[0] -> item = setting.emissivity
                        settingsArr[1] -> item = setting.companyLocation
                        settingsArr[2] -> item = setting.companyName
                    }
                }
            }
            realm.close()
        }

        return item
    }

    /**
     * Reads a boolean setting. A null result, for an unknown key or a missing row, lets each
     * caller choose its own default.
     */
    fun getSettingBool(key: String): Boolean? {
        var item: Boolean? = null
        val realm = Realm.getDefaultInstance()
        realm?.let{ realm ->
            with(realm) {
                val result = realm?.where(Settings::class.java)?.equalTo(mainStr, main)?.findFirst()
                result?.let { setting ->
                    when (key) {
                        settingsArr[4] -> item = setting.corrActionOn
                        settingsArr[5] -> item = setting.isCels
                    }
                }
            }
            realm.close()
        }
        return item
    }

    fun readingDidPass(probeData: ProbeData, parent: Int, child: Int): Boolean {

        var itemPassed = true
        val itemDetails = getItemDetails(parent, child)

        // The unit comes from the probe data, not from the isCels setting that tempDidPass uses.
        val isCels = probeData.deviceIsCels

        probeData.sensorReading?.let { reading ->

            //if radiance reading i.e -> 150.8, 145.2
            if (reading.contains(",")){
                // For a two-value reading only the value from getFirstLast(false) is checked, and
                // it must be strictly above the low limit. The high limit is not used here.
                reading.getFirstLast(false)?.let { first ->
                    val low = if (isCels) itemDetails.lowCell else itemDetails.low
                    low?.let {
                        itemPassed = first.toDouble() > it.toDouble()
                    }
                }

            } else {

                val high = if (isCels) itemDetails.highCell else itemDetails.high
                val low = if (isCels) itemDetails.lowCell else itemDetails.low
                high?.let { hh ->
                    low?.let { lower ->

                        // 100.0 >= 90.0 = true
                        val aboveHigh = reading.toDouble() >= hh.toDouble()

                        // 80.0 <= 90.0 = true
                        val belowLow = reading.toDouble() <= lower.toDouble()
                        // Both limits are exclusive. Example: with high "90" and low "80", "85"
                        // passes, while "90" and "80" both fail.
                        itemPassed = !aboveHigh && !belowLow
                    }
                }
            }


        }

        return itemPassed
    }

    /**
     * Checks a maximum and a current temperature against one item's limits, starting from a pass.
     * Example: high "5", low "0", max "7", temp "3" passes; with max "4" it fails no matter what
     * temp is.
     */
    fun tempDidPass(parent: Int, child: Int, temp: String?, max: String?): Boolean {

        var itemPassed = true
        val itemDetails = getItemDetails(parent, child)

        // This literal equals settingsArr[5]. An unreadable setting means the Fahrenheit limits
        // are used here, while didUpdateItem assumes Celsius.
        val isCels = getSettingBool("isCels") ?: false

        val high =  if (isCels) itemDetails.highCell else itemDetails.high
        val low = if (isCels) itemDetails.lowCell else itemDetails.low

        // A max that passes isNumber sets the result outright to whether it is strictly above the
        // high limit. A non-numeric max is ignored.
        max?.let {
            high?.let { hh ->
                if (it.isNumber()){
                    itemPassed = it.toDouble() > hh.toDouble()
                }
            }
        }

        temp?.let { temp ->
            high?.let { hh ->
                low?.let { lower ->

                    // 100.0 >= 90.0 = true
                    val aboveHigh = temp.toDouble() >= hh.toDouble()
                    if (aboveHigh) itemPassed = false

                    // 80.0 <= 90.0 = true
                    val belowLow = temp.toDouble() <= lower.toDouble()
                    if (belowLow) itemPassed = false
                }
            }
        }

        return itemPassed
    }


    /**
     * Passes on getItemDetails' flag, so out-of-range positions give whatever a
     * default-constructed ListItem holds.
     */
    fun isQuestion(parent: Int, child: Int): Boolean? {
        val item = getItemDetails(parent, child)
        return item.isYesNo
    }

    /**
     * userInt indexes the list from getAllUsers, which skips null names. Out of range returns
     * null.
     */
    internal fun getSingleUser(userInt: Int): String? {
        var user: String? = null
        val userList = getAllUsers()
        userList?.let {
            val item = it.getOrNull(userInt)
            item?.let {
                user = it
            }
        }
        return user
    }

    /**
     * listNum indexes getAllCheckListNames, which skips null names. Out of range returns null.
     */
    fun getSingleListName(listNum: Int): String? {
        var list: String? = null
        val listArr = getAllCheckListNames()
        listArr?.let {
            val item = it.getOrNull(listNum)
            item?.let {
                list = it
            }
        }
        return list
    }

    /**
     * Schedules an async recording and returns its timestamp at once, before the write happens.
     * The timestamp is returned even when isQuestion gives null and nothing is scheduled.
     */
    fun setRecording(passed: Boolean, parent: Int, child: Int, userInt: Int, probeData: ProbeData?,
                     tempModel: TempViewModel?): String? {

        val timeStamp = timeDate.getTimeStamp()
        // This is a detached copy, so it can be passed to the transaction that runs on another
        // thread.
        val itemDetails = getItemDetails(parent, child)
        val isYN = isQuestion(parent, child)

        isYN?.let { validateYesNo ->

            val realm = Realm.getDefaultInstance()
            realm?.let {

                    try {

                        // The user and list names are looked up inside the transaction; a missing
                        // one throws NullPointerException and nothing is kept.
                        it.executeTransactionAsync(SetRecordingTransaction(validateYesNo, this, passed, timeStamp, userInt,
                                parent, itemDetails, probeData, tempModel))
                    }catch (ex: IOException){
                        Crashlytics.logException(ex)
                    } finally {
                        realm.close()
                    }
            }
        }

       // Callers later pass this value to setRecordingCorrectiveAction and setRecordingNote, and
       // their lookups find nothing until the async write has committed.
       return timeStamp
    }

    /**
     * Sets the corrective action text on the first Recording whose timeStamp string matches
     * exactly. If no recording matches yet, nothing is written.
     */
    fun setRecordingCorrectiveAction(timeStamp: String, actionString: String) {

        val realm = Realm.getDefaultInstance()
        realm?.let {
            val result = realm?.where(Recording::class.java)
            result?.let {
                it.equalTo("timeStamp", timeStamp)?.findFirst()?.let {
                    try {

                        realm.beginTransaction()
                        it.corrAction = actionString
                        realm.commitTransaction()

                    }catch (ex: IOException) {
                        Crashlytics.logException(ex)
                    } finally {
                        realm.close()
                    }

                }
            }
        }

    }

    /**
     * Same lookup as setRecordingCorrectiveAction; only the note field is written.
     */
    fun setRecordingNote(timeStamp: String, noteString: String) {
        val realm = Realm.getDefaultInstance()
        realm?.let {
            val result = realm?.where(Recording::class.java)
            result?.let {
                it.equalTo("timeStamp", timeStamp)?.findFirst()?.let {
                    try {

                        realm.beginTransaction()
                        it.note = noteString
                        realm.commitTransaction()

                    }catch (ex: IOException) {
                        Crashlytics.logException(ex)
                    } finally {
                        realm.close()
                    }
                }
            }
        }
    }

    /**
     * Returns the live, managed Recording objects. The instance is left open, so they stay
     * readable only on this thread while it remains open.
     */
    fun getAllReports(): MutableList<Recording?> {
        val list: MutableList<Recording?> = mutableListOf()
        val realm = Realm.getDefaultInstance()
        realm?.let { realm ->
            val result = realm?.where(Recording::class.java)
            result?.let {
                it.findAll()?.let {
                    list.addAll(it)
                }
            }
        }
        return list
    }

    /**
     * Loads every recording, then indexes them in findAll order, which is not sorted. Out of range
     * returns null.
     */
    fun getSingleReport(position: Int): Recording? {

        val list: MutableList<Recording?> = mutableListOf()
        val realm = Realm.getDefaultInstance()
        realm?.let { realm ->
            val result = realm?.where(Recording::class.java)
            result?.let {
                it.findAll()?.let {
                    list.addAll(it)
                }
            }
        }
        return list.getOrNull(position)
    }

    /**
     * Collects distinct device names in first-seen order, leaving out "-" and nulls.
     */
    fun getAllDeviceNames(): MutableList<String> {
        val devices: MutableList<String> = mutableListOf()
        val list = getAllReports()

        list.let {
            it.forEach {
                it?.deviceName?.let {
                    if (it != "-" && !devices.contains(it)){
                        devices.add(it)
                    }
                }
            }
        }

        return devices
    }

    /**
     * Builds a PDF file name from the earliest and latest recording timestamps. Example: with
     * timestamps "1500", "1200" and "1800", start is "1200", end is "1800", and the name is
     * readDate(start) + " - " + readDate(end) + ".pdf".
     */
    fun getPDfFileName(): String? {

        var start: String? = null
        var end: String? = null
        var fileName: String? = null

        var lowest: Double? = null
        var highest: Double? = null

        getAllReports().let {
            it.forEach {
                it?.let {
                    it.timeStamp?.let {
                        // Every non-null timeStamp must parse as a Double; a non-numeric one
                        // throws NumberFormatException here.
                        val item = it.toDouble()
                        if (lowest == null || item < lowest!!) {
                            lowest = it.toDouble()
                            start = it
                        }
                        // if item > highest then set
                        if (highest == null || item > highest!!) {
                            highest = it.toDouble()
                            end = it
                        }
                    }
                }
            }
        }

        // With no timestamped recordings the result is null. It is also null when readDate returns
        // null for either end.
        return if (highest != null && lowest != null){
            if (convert.isNumeric(highest.toString()) && convert.isNumeric(lowest.toString())){
                mContext?.let {
                    it.readDate(start)?.let { startDate ->
                        mContext?.let { context ->
                            context.readDate(end)?.let { endDate ->
                                fileName = startDate + " - " + endDate + ".pdf"
                            }
                        }
                    }
                }
            }
            // Colons and slashes become "." and "-" so the dates can be used in a file name.
            if (fileName != null && fileName!!.isEmpty()) null else fileName?.replace(":", ".")?.replace("/", "-")
        } else {
            null
        }
    }

    /**
     * true means only that the async delete was scheduled. The recordings may still exist when
     * this returns.
     */
    fun didRemoveReports(): Boolean {
        var didRemove = false
        Realm.getDefaultInstance()?.let {
            try {
                it.executeTransactionAsync(DidRemoveReportsTransaction)
                didRemove  = true
            }catch (ex: IllegalStateException) {
                Crashlytics.logException(ex)
            }finally {
                it.close()
            }
        }
        return didRemove
    }

}
