/*
 * Drives the home screen, where a user, a checklist and an item are picked and a temperature
 * reading is recorded against them. Live data arrives by two routes. The host MainActivity pushes
 * TempViewModel updates, which parseETIModel and parseRadianceModel filter by the selected device.
 * It also signals new ProbeData readings, which setCircleData pulls from realmHelper and
 * willSetReadingView draws. Both routes end in the circle, the limit labels and the fill colour.
 * recordTapped then checks the same shared state (selection indexes, currentViewModel,
 * currentModel) before recordItem stores a result and animateReading plays the pass or fail
 * overlay. Selection indexes are mirrored into Struct so they survive the view being rebuilt.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.GravityEnum
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Convert
import com.pelritec.haccpleeti.DIshTempBlue.RadianceDeviceHelper
import com.pelritec.haccpleeti.DeviceObject
import com.pelritec.haccpleeti.Helpers.*
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.MainActivity
import com.pelritec.haccpleeti.Models.CircleColor
import com.pelritec.haccpleeti.Models.DeviceStatusModel
import com.pelritec.haccpleeti.Models.HardwareUpdate
import com.pelritec.haccpleeti.Models.MainTempModel
import com.pelritec.haccpleeti.Models.Manufacture
import com.pelritec.haccpleeti.Models.ProbeData
import com.pelritec.haccpleeti.Models.TempViewModel
import com.pelritec.haccpleeti.R
import com.pelritec.haccpleeti.ScreenSize
import com.pelritec.haccpleeti.Struct
import com.pelritec.haccpleeti.TempTimer
import com.pelritec.haccpleeti.TimeDate
import com.github.pavlospt.CircleView

import java.io.IOException

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The host context must implement OnRageComicSelected; willAttachContext throws ClassCastException
 * otherwise.
 */
class HomeFragment : Fragment() {

    /**
     * Placeholder circle title used when there is no usable reading; setModel also uses it to seed
     * mainTempModel.
     */
    private val emptyTemp = "-.-"

    /**
     * Set in willAttachContext, after the MainActivity callbacks have already been wired.
     */
    private var listener: OnRageComicSelected? = null
    /**
     * The context last seen by onAttach, compared by identity so willAttachContext runs once per
     * host. Every dialog, toast and resource lookup goes through it and is skipped while it is
     * null.
     */
    private var mContext: Context? = null

    //MARK: - Layout UI Elements
    var circleView: CircleView? = null
    var maxTempText: TextView? = null
    private var highLimitText: TextView? = null
    private var lowLimitText: TextView? = null
    var yesButton: Button? = null
    var noButton: Button? = null
    var questionTextView: TextView? = null
    var recordButton: Button? = null
    private var batteryImg: ImageView? = null
    private var userButton: Button? = null
    private var cListButton: Button? = null
    private var itemButton: Button? = null
    private var deviceButton: Button? = null
    private var emissivityLbl: TextView? = null
    private var resultImage: ImageView? = null

    /**
     * Index 0 is the Celsius suffix and index 1 the Fahrenheit one; setCircleUnit and setHighLow
     * choose between them with getIsCels.
     */
    private var unitArr:List<String> = listOf("ºC", "ºF")
    /**
     * Positions in the lists returned by getUsers, getAllListNames and getItems. Null means
     * nothing is chosen; Struct and the saved bundle use -1 for the same case.
     */
    private var userInt:Int? = null
    private var cListInt:Int? = null
    private var itemInt:Int? = null

    //MARK:- Circle Properties
    var circleWidth:Int? = null
    /**
     * animateReading reads circleHeight with !! to size the result image, so it must hold a value
     * before any recording is animated.
     */
    var circleHeight:Int? = null

    //MARK:- Managers
    private var realmHelper:RealmHelper? = null
    /**
     * Both are built from the attach context in willAttachContext. Until then realmHelper is null,
     * and every lookup that goes through it returns empty or does nothing.
     */
    private var deviceObject:DeviceObject? = null

    //MARK:- Timer Properties
    private var noConnection = true
    private var tempTimer: TempTimer? = null
    private var lastTimeConnected:String? = null
    private var timerCounter = 0

    /**
     * Saved and restored with the instance state; while it is true, setCircleData skips drawing
     * readings.
     */
    private var showingQuestion = false
    /**
     * Holds the value realm.setRecording returned for the last recording; written in recordItem.
     */
    internal var recordingTimeStamp: String? = null
    private var mVibrator: Vibrator? = null

    internal var mainTempModel: MainTempModel? = null

    //MARK: - Helpers
    private var convert = Convert()
    private var timeDate = TimeDate()
    internal var onDeviceActionInterface: HomeFragment.OnDeviceActionInterface? = null


    /**
     * Latest TempViewModel kept from the selected device by parseETIModel or parseRadianceModel.
     * Its manufacture decides isDishTemp, and so most of the branches below.
     */
    private var currentViewModel: TempViewModel? = null
    /**
     * Latest ProbeData from the selected device, set in willSetReadingView; recordTapped and
     * hasProbeError read its sensorReading and sensorState.
     */
    private var currentModel: ProbeData? = null

    //MARK: - Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // retainInstance keeps this object and its fields when the host is recreated, which is why
        // onAttach compares mContext by identity before wiring again.
        retainInstance = true
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater!!.inflate(R.menu.menu_list, menu)
    }


    override fun onPrepareOptionsMenu(menu: Menu?) {
        super.onPrepareOptionsMenu(menu)
        // Clearing here removes everything onCreateOptionsMenu inflated, so this screen shows no
        // menu items.
        menu?.clear()

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater!!.inflate(R.layout.fragment_home, container, false)
        // Every view reference is nullable and filled only here; code that runs before this point
        // sees null, and its ?. calls do nothing.
        maxTempText = view?.findViewById(R.id.max_temp_txt)
        maxTempText?.visibility = View.INVISIBLE
        emissivityLbl = view?.findViewById(R.id.ems_lvl)
        // A tap opens the emissivity dialog, but willShowEmissivityDialog ignores it unless the
        // label is visible.
        emissivityLbl?.setOnClickListener{
            willShowEmissivityDialog()
        }
        emissivityLbl?.visibility = View.INVISIBLE

        deviceButton  = view?.findViewById(R.id.device_select_button)
        deviceButton?.setOnClickListener{selectionTapped(3)}

        batteryImg = view?.findViewById(R.id.batt_lvl)
        circleView = view?.findViewById(R.id.circleView)
        // A long press, not a tap, offers the max reset; returning true consumes the event.
        circleView?.setOnLongClickListener {
            circleTapped()
            true
        }

        highLimitText = view?.findViewById(R.id.main_high_limit)
        lowLimitText = view?.findViewById(R.id.main_low_limit)

        userButton = view?.findViewById(R.id.main_user_button)
        userButton?.setOnClickListener {selectionTapped(0) }
        cListButton = view?.findViewById(R.id.main_cList_button)
        yesButton = view?.findViewById(R.id.yes_button)
        yesButton?.setOnClickListener{tappedYesNo(yesButton!!)}
        noButton = view?.findViewById(R.id.no_button)
        noButton?.setOnClickListener{tappedYesNo(noButton!!)}
        questionTextView = view?.findViewById(R.id.home_question)
        cListButton?.setOnClickListener{selectionTapped(1)}

        itemButton = view?.findViewById(R.id.main_item_button)
        itemButton?.setOnClickListener{selectionTapped(2)}

        recordButton = view?.findViewById(R.id.main_record_button)
        recordButton?.setOnClickListener{recordTapped()}

        resultImage = view?.findViewById(R.id.result_image)

        mVibrator = activity?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

        setCircleFont()

        return view
    }

    /**
     * Offers a reset only when currentViewModel is RADAINCE and a context exists. The dialog's
     * positive action goes to HomeFragmentCircleTappedListener with the model captured at this
     * moment.
     */
    private fun circleTapped(){
        val viewModel = currentViewModel
        if (viewModel != null && viewModel.manufacture == Manufacture.RADAINCE) {
            val context = this.mContext
            if (context != null) {
                MaterialDialog.Builder(activity)
                        .title("Reset Max Temp?")
                        .titleColor(context.resources.getColor(R.color.circle_gray))
                        .positiveColor(context.resources.getColor(R.color.buttonBlue))
                        .positiveText("Reset")
                        .onPositive(HomeFragmentCircleTappedListener(model = viewModel, fragment = this))
                        .show()
            }
        }

    }

    /**
     * Restores saved indexes in the order user, checklist, item, because getItems reads cListInt,
     * which the checklist step sets. -1 or an index past the end of its list skips that step. For
     * example, with 2 users, intUser 5 gives getOrNull null and the user button keeps its text.
     */
    private fun resetFromSavedInstance(intUser:Int, intCList:Int, intItem: Int){

        if(intUser != -1){
            val userArray:List<String>? = this.getUsers()
            val mUser = userArray?.getOrNull(intUser)
            if(mUser != null){
                userButton?.text = mUser
                this.userInt = intUser
            }
        }

        if(intCList != -1){
            val cListArr:List<String>? = this.getAllListNames()
            val mList = cListArr?.getOrNull(intCList)
            if (mList != null){
                cListButton?.text = mList
                this.cListInt = intCList
            }
        }

        if(intItem != -1){
            val itemArr = this.getItems()
            val itemDict = itemArr?.getOrNull(intItem)
            if(itemDict != null){
                this.itemInt = intItem
                val name = itemDict["name"] as String
                // A question item switches to the yes/no layout and leaves the item button's text
                // unchanged. cListInt!! relies on a checklist index already being set.
                if (this.realmHelper?.isQuestion(this.cListInt!!, this.itemInt!!)!!){
                    setForQuestion(true, name)
                }
                else{
                    setForQuestion(false, null)
                    setHighLow()
                    itemButton?.text = name
                }
            }
        }
    }

    /**
     * Returns an empty list, never null, when realmHelper is missing or has no users, so callers
     * only test isNotEmpty.
     */
    private fun getUsers():List<String> {
        var users:List<String> = emptyList()
        realmHelper?.let {
            val userArr:List<String> = it.getAllUsers()
                if (userArr.isNotEmpty()){
                    users += userArr
                }
        }
        return users
    }

    private fun getAllListNames():List<String>{
        var cListArr: List<String> = emptyList()
        realmHelper?.let {
            val arr: List<String>? = it.getAllCheckListNames()
            if (arr != null) {
                if (arr.isNotEmpty()) {
                    cListArr += arr
                }
            }
        }
        return cListArr
    }

    /**
     * Items belong to the chosen checklist, so with cListInt null the result is empty. Callers
     * read each map's "name" entry.
     */
    private fun getItems(): List<Map<String,Any?>> {
        val itemArray = ArrayList<Map<String, Any?>>()
        realmHelper?.let {
            val intCList = this.cListInt
            if (intCList != null) {
                val arr = it.getAllItems(intCList)
                if (arr.isNotEmpty()) {
                    for (map in arr){
                        itemArray.add(map)
                    }
                }
            }
        }
        return itemArray
    }

    /**
     * Entry point for MainActivity.tempModelUpdate; any manufacture other than RADAINCE and ETI is
     * dropped.
     */
    private fun onNewTempModelUpdate(model: TempViewModel){
        when (model.manufacture) {
            Manufacture.RADAINCE -> { parseRadianceModel(model) }
            Manufacture.ETI -> { parseETIModel(model) }
            else -> {}
        }

    }

    private fun parseETIModel(model: TempViewModel){
        // tModel is the same object as model, so the writes below update the incoming model in
        // place before it may become currentViewModel.
        var tModel = model

        tModel.deviceID?.let { tModel?.macAddress = it }
        // A hardware event acts only when it comes from currentSelectedDevice, compared here by
        // plain string equality of addresses. It does not change currentViewModel.
        if(tModel.hardwareUpdate != null){
            when(tModel.hardwareUpdate){
                HardwareUpdate.SHUT_DOWN -> {
                    if(currentSelectedDevice != null && currentSelectedDevice?.address == tModel.macAddress){
                        print("Shut Down for " + tModel.macAddress)
                        showWarning("Device Was Lost")
                        setCircleColor(CircleColor.GRAY)
                    }
                }
                HardwareUpdate.BUTTON_PRESS -> {
                    if(currentSelectedDevice != null && currentSelectedDevice?.address == tModel.macAddress){
                        print("Button Press for " + tModel.macAddress)
                        // A button press on the selected probe runs the same checks as tapping
                        // Record.
                        this.recordTapped()
                    }
                }
                HardwareUpdate.DISCONNECTED -> {
                    if(currentSelectedDevice != null && currentSelectedDevice?.address == tModel.macAddress){
                        setCircleColor(CircleColor.GRAY)
                        showToast("Disconnected")
                    }
                }
                else -> {}
            }
        }
        else{
            // Each field is written only when the incoming value is non-null, so a partial update
            // keeps the earlier values.
            model.deviceID?.let { tModel.macAddress = it }
            tModel.hasError = model.hasError
            model.temp?.let { tModel.temp = it }
            model.deviceName?.let { tModel.name = it }
            model.getIsCelsBool()?.let { tModel.isCels = it }
            model.deviceBattery?.let { tModel.batteryString = it }
            model.max?.let { tModel.max = it }
            model.emLevel?.let { tModel.emLevel = it }

            //MARK: set the high/low values for that model
            val currentCheckListInt = this.cListInt
            // The limits follow the unit of the reading, not the app setting: a Celsius model gets
            // highCell and lowCell, a Fahrenheit one high and low. With no checklist or item
            // chosen, high and low stay as they arrived.
            val currentItemInt = this.itemInt
            if(currentCheckListInt != null && currentItemInt != null){
                val rh = realmHelper
                if(rh != null){
                    val listItem = rh.getItemDetails(currentCheckListInt, currentItemInt)
                    if(listItem != null){
                        if(tModel.isCels){
                            tModel.high = listItem.highCell
                            tModel.low = listItem.lowCell
                        }
                        else{
                            tModel.high = listItem.high
                            tModel.low = listItem.low
                        }
                    }
                }
            }

            // Updates from other devices are parsed but not kept.
            if (currentSelectedDevice != null && currentSelectedDevice?.address == tModel.macAddress){
                currentViewModel = tModel
            }
        }
    }

    /**
     * Same shape as parseETIModel, but addresses are compared with isSameMac. A kept model is
     * drawn at once, with the circle showing and coloured by its max.
     */
    private fun parseRadianceModel(model: TempViewModel){

        var tModel = model

        model.deviceID?.let { tModel.macAddress = it }

        if(tModel.hardwareUpdate != null){
            when(tModel.hardwareUpdate){
                HardwareUpdate.SHUT_DOWN -> {
                    if (currentSelectedDevice?.address != null
                            && currentSelectedDevice?.address?.isSameMac(tModel.macAddress) == true){
                        print("Shut Down for " + tModel.macAddress)
                        showWarning("Device Was Lost")
                        // Passing "**" makes willSetRadianceCircleView show the placeholder and
                        // turn gray. isC comes from the last kept model and is false when there is
                        // none.
                        this.willSetRadianceCircleView("**", currentViewModel?.isCels?:false)
                    }
                }
                // Unlike the ETI path, a button press here is only logged and triggers no
                // recording.
                HardwareUpdate.BUTTON_PRESS -> {
                    if (currentSelectedDevice?.address != null
                            && currentSelectedDevice?.address?.isSameMac(tModel.macAddress) == true){
                        print("Button Press for " + tModel.macAddress)
                    }
                }
                else -> {}
            }
        }
        else{
            tModel.hasError = model.hasError
            model.deviceID?.let { tModel.macAddress = it }
            model.temp?.let { tModel.temp = it }
            model.deviceName?.let { tModel.name = it }
            model.getIsCelsBool()?.let { tModel.isCels = it }
            model.deviceBattery?.let { tModel.batteryString = it }
            model.max?.let { tModel.max = it }
            model.emLevel?.let { tModel.emLevel = it }

            //MARK: set the high/low values for that model
            val currentCheckListInt = this.cListInt
            val currentItemInt = this.itemInt
            if(currentCheckListInt != null && currentItemInt != null){
                val rh = realmHelper
                if(rh != null){
                    val listItem = rh.getItemDetails(currentCheckListInt, currentItemInt)
                    if(listItem != null){
                        if(tModel.isCels){
                            tModel.high = listItem.highCell
                            tModel.low = listItem.lowCell
                        }
                        else{
                            tModel.high = listItem.high
                            tModel.low = listItem.low
                        }
                    }
                }
            }

            if (currentSelectedDevice?.address != null
                    && currentSelectedDevice?.address?.isSameMac(tModel.macAddress) == true){
                    currentViewModel = tModel
                    // willSetCircleColor reads currentViewModel, which must be assigned on the
                    // line before for the colour to match this update.
                    this.willSetRadianceCircleView(tModel.max, tModel.isCels)
                    this.willSetCircleColor(tModel.max)
            }
        }
    }



    /**
     * Wires this fragment into the host: the MainActivity callbacks, the optional OnAddCorrAction
     * and OnDeviceActionInterface listeners, realmHelper, deviceObject and the timer. The
     * callbacks capture this instance, so a retained fragment has to be wired again on each new
     * host, which onAttach does.
     */
    private fun willAttachContext(context: Context) {

        if(context is MainActivity){
            // A hardware record press is ignored while the yes/no buttons are visible, because a
            // question item is answered with those buttons.
            context.willRecordOnPress = {
                val yes = yesButton
                if (yes == null || yes.visibility != View.VISIBLE){
                    this.recordTapped()
                }
            }
            context.willDisconnectDevice= {
                showToast("Device has shut down")
            }
        }

        var fragment = Fragment()
        val settings = fragment as? SettingsFragment
        settings?.willUpdateUnit = {
            this.setHighLow()
            this.setCircleUnit()
        }

        if (context is OnAddCorrAction) {
            corrActionListener = context
        }

        if (context is OnDeviceActionInterface) {
            onDeviceActionInterface = context
        }


        // This check comes after the MainActivity callbacks are set, so when it throws,
        // realmHelper, deviceObject and tempTimer stay unset.
        if (context is OnRageComicSelected) {
            listener = context
        } else {
            throw ClassCastException(context.toString()
                    + " must implement OnRageComicSelected.")
        }

        // Built here, not in onCreate, because it needs the attach context.
        realmHelper = RealmHelper(context)
        deviceObject = DeviceObject(context)
        if(context is MainActivity){
            context.probeUpdate = {
                this.setCircleData()
            }

            context.tempModelUpdate = {
                onNewTempModelUpdate(it)
            }
        }
        tempTimer = TempTimer()
        // The timer is handed HomeFragmentWillAttachContextAction as its compare action.
        tempTimer?.willCompare = HomeFragmentWillAttachContextAction
    }

    /**
     * Both onAttach overloads can run on API levels that call the Activity variant from the
     * Context variant. The mContext check makes sure willAttachContext wires the callbacks only
     * once per activity, and again on the new activity that a retained instance moves to.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        if (mContext !== activity) {
            mContext = activity
            mContext?.let{context ->
                this.willAttachContext(context)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (mContext !== context) {
            mContext = context
            mContext?.let{context ->
                this.willAttachContext(context)
            }
        }
    }

    /**
     * Stops the timer whenever the fragment leaves the foreground; onDestroy stops it again.
     */
    override fun onPause() {
        super.onPause()
        tempTimer?.stopTimer()
    }

    override fun onDestroy() {
        super.onDestroy()
        tempTimer?.stopTimer()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Uses the app setting from getIsCels, whereas the circle views use each reading's own isCels.
     */
    private fun setCircleUnit() {
        if (this.getIsCels()) {
            circleView?.subtitleText = unitArr[0]
        } else {
            circleView?.subtitleText = unitArr[1]
        }
    }

    //MARK: - Timer Logic
    private fun compareConnectionTimes(){

        // Treats the device as gone when nothing has been received yet, or when the last timestamp
        // is more than 1.0 behind now. Last "100.0" and now 101.5 gives 1.5, so the circle is
        // blanked. Last "100.5" and now 101.5 gives exactly 1.0, which is not more, so the circle
        // stays.
        timerCounter++

        val p = lastTimeConnected
        if(p == null){
            setNoConnection()
        }
        else{
            val temp = p.toDouble()

            val currentTime = timeDate.getTimeStamp().toDouble()

            val t = currentTime - temp

            if (t > 1.0){
                setNoConnection()
            }
        }

    }

    /**
     * Sets the flag and replaces the circle title with emptyTemp; the limits and the colour are
     * left unchanged.
     */
    private fun setNoConnection(){
        try {
            noConnection = true
            circleView?.titleText = emptyTemp
        }
        catch(ioe: IOException){
            println(ioe.toString())
        }
    }

    //MARK: - Emissivity
    internal fun didSelectEmissivity(pos : Int , text : String){
        // Receives the chosen row of the emissivity dialog; nothing happens once the fragment has
        // no context.
        val c  = mContext ?: return

        c.getVibratePass()
        println("Index: $pos")
        println("Text: $text")

        // A row that is not a plain number is treated as ending in " Default": "0.95 Default"
        // becomes "0.95", and 0.95f is sent to onDeviceActionInterface. Text that still won't
        // parse gives null, and nothing is sent.
        val t = if(text.isNumber()){
            text
        }
        else{
            text.replace(" Default", "")
        }

        var emissivity = t.toFloatOrNull()
        emissivity?.let{ level ->
            onDeviceActionInterface?.emissivityWasUpdated(level)
        }
    }

    private fun willShowEmissivityDialog(){
        // Offered only while the label is showing and currentModel carries an emissivity. The
        // current value goes in the title, and the options come from context.emissivityList.
        if (emissivityLbl?.visibility == View.VISIBLE){
            currentModel?.let {
                val c = mContext
                c?.let { context ->
                    it.emissivity?.let { emissivity ->
                        val message = "Current Emissivity ${emissivity}"
                        MaterialDialog.Builder(context)
                                .backgroundColor(ContextCompat.getColor(context, R.color.offWhite))
                                .title(message)
                                .titleColor(ContextCompat.getColor(context, R.color.darkGray))
                                .items(context.emissivityList)
                                .itemsColor(ContextCompat.getColor(context, R.color.buttonBlue))
                                .itemsGravity(GravityEnum.CENTER)
                                .itemsCallback(HomeFragmentWillShowEmissivityDialogListener(
                                        ctx = context,
                                        model = it,
                                        fragment = this)
                        ).show()
                    }
                }
            }
        }
    }

    //MARK: - Main Logic
    private fun setCircleData(){

        // Runs on every MainActivity.probeUpdate. It pulls the latest reading from realmHelper
        // instead of receiving it, and draws nothing while a question item is shown.
        realmHelper?.let{ realm ->
            var modelData = realm.willGetReading()
            if (modelData != null){
                if (!showingQuestion){
                    willSetReadingView(reading = modelData)
                }
            }
        }
    }

    private fun willSetBatterLevel(battery : String?){
        // A null battery leaves the icon unchanged, as does a string for which battery.batteryImg
        // gives no resource.
        if(battery != null){
            print("Battery: $battery")
            battery.batteryImg?.let { resource ->
                batteryImg?.setBackgroundResource(resource)
            }
        }
    }

    private fun willSetEmissivityView(emissivity : String?){

        if (emissivity != null){
            // "0.0" counts as no emissivity and hides the label, the same as null.
            if (emissivity == "0.0"){
                emissivityLbl?.visibility = View.INVISIBLE
            }
            else{
                val text = "Emissivity\n$emissivity"
                emissivityLbl?.text = text
                emissivityLbl?.visibility = View.VISIBLE
            }

        }
        else{
            emissivityLbl?.visibility = View.INVISIBLE
        }
    }

    /**
     * A kept non-ETI currentViewModel blocks this method, so a Radiance display is not
     * overwritten; with no model at all, the ETI view is drawn. A null reading updates only the
     * unit.
     */
    private fun willSetETICircleView(tempReading : String?, isC : Boolean){

        val currentModel = currentViewModel
        if(currentModel != null && currentModel.manufacture != Manufacture.ETI){
            return
        }

        circleView?.subtitleText = isC.getUnitString()

        if(tempReading != null){
            circleView?.titleText = tempReading
            maxTempText?.visibility = View.INVISIBLE
            this.willSetCircleColor(tempReading = tempReading)
        }
    }

    /**
     * For RADAINCE, the circle shows the max, the high-limit label shows the current temperature
     * and the low-limit label shows the high limit. setHighLow returns early for RADAINCE, so it
     * does not overwrite them.
     */
    private fun willSetRadianceCircleView(readingValue: String?, isC: Boolean){

        circleView?.subtitleText = isC.getUnitString()

        if(readingValue != null){

            var isDisconnected = false
            val currentModel = currentViewModel
            val macAdd = currentModel?.macAddress
            if(currentModel != null
                    && currentModel.manufacture == Manufacture.RADAINCE
                    && macAdd != null){
                // A missing connection state counts as disconnected.
                isDisconnected = !(macAdd?.macIsConnected?:false)


            }
            // Either case blanks the circle, puts "-.-" under the current-temp text and turns the
            // fill gray. The max label appears only when the yes/no buttons are not visible.
            if(readingValue == "**" || isDisconnected){
                // If mContext is null, this concatenation produces the literal "null -.-".
                val preText = mContext?.getString(R.string.current_temp) + " \n-.-"
                highLimitText?.text = preText
                circleView?.titleText = emptyTemp
                if (this.yesButton?.visibility != View.VISIBLE){
                    maxTempText?.visibility = View.VISIBLE
                }
                setCircleColor(CircleColor.GRAY)
            }
            else{
                // With no currentViewModel, only the colour and the emissivity label change; "-"
                // stands in for a missing temp, max or high.
                currentViewModel?.let{model ->
                    val strTemp = mContext?.getString(R.string.current_temp) + " \n" + (model.temp ?: "-")
                    highLimitText?.text = strTemp
                    val maxTemp = model.max?: "-"
                    circleView?.titleText = maxTemp
                    if (this.yesButton?.visibility != View.VISIBLE){
                        maxTempText?.visibility = View.VISIBLE
                    }
                    val high = mContext?.getString(R.string.high_limit) + " \n" + (model.high ?: "-")
                    lowLimitText?.text = high
                }
                // null makes willSetCircleColor use the dish rule, which reads max and high from
                // currentViewModel.
                this.willSetCircleColor(tempReading = null)
                emissivityLbl?.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Draws a ProbeData reading only when a device is selected and the reading comes from it. The
     * battery icon and device button are updated for any reading, before the address check.
     */
    private fun willSetReadingView(reading: ProbeData) {

        if(currentSelectedDevice == null){
            return
        }

        reading.battery?.let{willSetBatterLevel(it)}

        reading.deviceName?.let{willDisplayCurrentDevice()}

        reading.sensorReading?.let{value ->
            val isC = reading.deviceIsCels

            val sensorState = reading.sensorState
            // Any sensor state other than "ok" (compared case-insensitively) from the selected
            // device shows "Err" and skips the dish checks below.
            if(sensorState != null && sensorState.toLowerCase() != "ok" && mContext.isSame(reading.address, currentSelectedDevice?.address)){
                willSetETICircleView("Err", isC)
                setHighLow()
                return
            }

            // A name containing "dish" in any case goes to the Radiance view, and other names go
            // to the ETI view, each only when isDishTemp agrees. A mismatch drops the reading
            // without touching currentModel.
            reading.deviceName?.let{name ->
                if(!mContext.isSame(reading.address, currentSelectedDevice?.address)){
                    return
                }
                if (name.contains("dish", ignoreCase = true)){
                    if(!isDishTemp()){
                        return
                    }
                    else{
                        currentModel = reading
                        willSetRadianceCircleView(value, isC)
                        setHighLow()
                    }
                }
                else{
                    if(isDishTemp()){
                        return
                    }
                    currentModel = reading
                    willSetETICircleView(value, isC)
                    setHighLow()
                    // A null emissivity hides the label; a non-null one is shown only while the
                    // circle is visible, and is otherwise left as it was.
                    reading.emissivity?.let{ emissivity->
                        val circleViewVisible = circleView?.visibility == View.VISIBLE
                        if (circleViewVisible) willSetEmissivityView(emissivity)
                    }?:run{
                        willSetEmissivityView(null)
                   }
                }
            }
        }
    }

    /**
     * Dish-temp pass means the max reaches the high limit, as recording counts it. For example,
     * max 71.0 with high 71.0 is green, and 70.9 is red. Non-dish readings defer to tempDidPass. A
     * non-numeric value stays gray.
     */
    private fun willSetCircleColor(tempReading : String?){
        // When the circle is hidden, or no checklist and item are chosen, setCircleColor is never
        // reached and the fill stays as it was.
        var finalColor = CircleColor.GRAY

        if(circleView?.visibility == View.VISIBLE) {
            val cListInt = cListInt
            val itemInt = itemInt
            if (cListInt != null && itemInt != null) {

                val rh = realmHelper;
                if (rh != null) {
                    if (isDishTemp()) {
                        val currentModel = currentViewModel
                        if (currentModel != null) {
                            val high = currentModel.high
                            if (high != null) {
                                val max = currentModel.max
                                if (max != null) {
                                    if (max.isNumber() && high.isNumber()) {
                                        val dMax = max.toDouble()
                                        val dHigh = high.toDouble()
                                        if (dMax >= dHigh) {
                                            finalColor = CircleColor.GREEN
                                        } else {
                                            finalColor = CircleColor.RED
                                        }
                                    }
                                }
                            }
                        }
                        // The dish result is also stored on currentViewModel.circleColor, and the
                        // return keeps the tempReading path from running.
                        currentViewModel?.circleColor = finalColor
                        setCircleColor(finalColor)
                        return
                    } else {
                        // A null tempReading changes nothing here, and a non-numeric one sets
                        // gray; rh.tempDidPass judges a number against the chosen checklist item.
                        tempReading?.let { tempValue ->
                            if (tempValue.isNumber()) {
                                if (rh.tempDidPass(cListInt, itemInt, tempValue, null)) finalColor = CircleColor.GREEN
                                else finalColor = CircleColor.RED
                            }
                            setCircleColor(finalColor)
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the enum onto colour resources; without a context the fill stays as it was.
     */
    private fun setCircleColor(color: CircleColor) {
        mContext?.let { context ->
            when (color) {
                CircleColor.RED -> {
                    circleView?.setFillColor(ContextCompat.getColor(context, R.color.circle_red))
                }
                CircleColor.GRAY -> {
                    circleView?.setFillColor(ContextCompat.getColor(context, R.color.circle_gray))
                }
                CircleColor.GREEN -> {
                    circleView?.setFillColor(ContextCompat.getColor(context, R.color.circle_green))
                }
            }
        }

    }


    /**
     * The buttons pass 0 for user, 1 for checklist, 2 for item and 3 for device. The checklist
     * picker needs a user, and the item picker needs both user and checklist; device selection
     * needs neither.
     */
    private fun selectionTapped(buttonInt: Int){

        when(buttonInt){
            0 ->{//userButton

                val uArr = this.getUsers()
                if(uArr.isNotEmpty()){
                    setPicker(uArr, 0)
                }
                else{
                    showToast("No Users")
                }
            }
            1 ->{//cListButton

                if(userInt != null){
                    val cArr = this.getAllListNames()
                    if(cArr.isNotEmpty()){
                        setPicker(cArr, 1)
                    }
                    else{
                        showToast("No Checklist Created")
                    }
                }
                else{
                    showToast("Pick a User first")
                }
            }
            2 ->{//itemButton
                if(cListInt != null && userInt != null){
                    var itemArr:List<String> = ArrayList()
                    var itemList:List<Map<String, Any?>> = this.getItems()
                    if(itemList.isEmpty()){
                        showToast("No Items Created")
                    }
                    else{
                        for(item in itemList){
                            // Every item map must carry a String under "name"; a missing or
                            // non-String value throws here.
                            itemArr += (item["name"] as? String)!!
                        }
                        if (itemArr.isNotEmpty()){
                            setPicker(itemArr, 2)
                        }
                        else{
                            showToast("No Items Created")
                        }
                    }
                }
                else{
                    showToast("Pick and Checklist and User first")
                }
            }
            3 ->{//deviceButton
                println("device")
                this.willSelectDevice()
            }
            else ->{
                println("nothing tapped")
            }
        }
    }

    /**
     * True only when the kept currentViewModel is RADAINCE. With none it is false, so screens fed
     * only by ProbeData take the ETI paths.
     */
    private fun isDishTemp():Boolean{
        val currentModel = this.currentViewModel

        if (currentModel?.manufacture == Manufacture.RADAINCE) return true
        else return false
    }

    /**
     * Writes the limit labels for the chosen item in the app unit from getIsCels. With a Celsius
     * setting and highCell "75", the label becomes the high_limit string, a newline, then " 75
     * ºC". Question items leave the labels unchanged, and with no checklist or item chosen the
     * bare label strings are shown.
     */
    private fun setHighLow(){
        if (currentViewModel?.manufacture == Manufacture.RADAINCE){
            return
        }

        mContext?.let {context ->
            realmHelper?.let{ rh ->
                var high = context?.getString(R.string.high_limit)
                var low = context?.getString(R.string.low_limit)
                val currentCList = cListInt
                val currentItem = itemInt
                if (currentCList != null && currentItem != null){
                    val isQuestion = rh.isQuestion(currentCList, currentItem)
                    if(isQuestion == true){
                        return
                    }
                    else{
                        val itemArray = this.getItems()
                        if(itemArray.isNotEmpty() && currentItem <= itemArray.size){
                            var h: String?
                            var l: String?
                            var unit: String

                            unit = unitArr.get(0)
                            val item  = rh.getItemDetails(currentCList, currentItem)

                            if(this.getIsCels()){
                                h = item.highCell
                                l = item.lowCell
                            }
                            else{
                                unit = unitArr.get(1)
                                h = item.high
                                l = item.low
                            }
                            if(h != null && l != null){
                                if (!isDishTemp()){
                                    high = high + '\n' + ' ' + h + ' ' + unit
                                    highLimitText?.text = high
                                }

                                low = low + '\n' + ' ' + l + ' ' + unit
                                lowLimitText?.text = low
                            }
                            else{
                                showToast("Error loading item data")
                            }
                        }
                    }
                }
                else{
                    if (!isDishTemp()){
                        highLimitText?.text = context?.getString(R.string.high_limit)
                        lowLimitText?.text = context?.getString(R.string.low_limit)
                    }
                }
            }
        }

    }

    /**
     * Defaults to false when there is no realmHelper or no "isCels" setting.
     */
    private fun getIsCels():Boolean{
        var isCel = false

        realmHelper?.let { realm ->
            realm.getSettingBool("isCels")?.let{ cels ->
                isCel = cels
            }
        }

        return isCel
    }

    /**
     * Merges connected devices from MainActivity.mThermaLib and
     * RadianceDeviceHelper.connectionList, keeping the first entry for each address. Radiance
     * entries must also pass macIsConnected. Returns null instead of an empty list, so
     * willSelectDevice can warn.
     */
    private fun willGetConnectedDeviceList(): List<DeviceStatusModel>?{
        var list:ArrayList<DeviceStatusModel> = arrayListOf()

        val lib = MainActivity.mThermaLib
        if(lib != null){
            val devs = lib.deviceList
            devs?.let{
               for(device in devs){
                   if(device.isConnected){
                       val m = DeviceStatusModel()
                       m.address = device.identifier
                       m.etiModel = true
                       m.name = device.deviceName

                       // The first device skips the duplicate scan; later ones are added only when
                       // no entry has the same identifier, so two reports of one address give one
                       // row.
                       if(list.isEmpty()){
                           list.add(m)
                           continue
                       }
                       val didNotContain = list.all {
                           it.address != device.identifier
                       }
                       if (didNotContain){
                           list.add(m)
                       }
                   }
               }
            }
        }

        for(deviceHelper in RadianceDeviceHelper.connectionList){
            val d = deviceHelper.mDevice
            if(d != null){
                val m = DeviceStatusModel()
                m.address = d.address
                m.etiModel = true
                // A device without a name is listed as "-".
                val name = d.name ?: "-"
                m.name = name

                if(list.isEmpty()){
                    if (d.address.macIsConnected) list.add(m)
                    continue
                }

                val didNotContain = list.all{
                    it.address != m.address
                }

                if (didNotContain){
                    val address = m.address
                    if (address != null && address.macIsConnected){
                        list.add(m)
                    }
                }

            }
        }

        if(list.isNotEmpty()){
            return list
        }
        else{
            return null
        }
    }

    /**
     * The generic dish_temp_blue_other name is replaced by the MAC-based label from
     * willGetFullDTBName. With no device selected, the button shows the device string, or "Device"
     * without a context.
     */
    private fun willDisplayCurrentDevice(){

        currentSelectedDevice?.let {
            var name = it.name
            if(mContext?.getString(R.string.dish_temp_blue_other) == name){
                name = willGetFullDTBName(it)
            }
            deviceButton?.text = name
        }?: run {
            deviceButton?.text = mContext?.getString(R.string.device) ?: "Device"
        }

    }


    /**
     * With a model, puts the cleaned MAC in front of the dish_temp_blue string, and a null address
     * passes "" to cleanMacAddress. Without a model, returns the string alone.
     */
    private fun willGetFullDTBName(model: DeviceStatusModel?): String{
        model?.let{
            val mac = it.address ?: ""
            val name = mContext?.getString(R.string.dish_temp_blue) ?: "Dish Temp Blue"
            return mac.cleanMacAddress() +" " + name
        }
        return mContext?.getString(R.string.dish_temp_blue) ?: "Dish Temp Blue"
    }


    private fun willSelectDevice(){

        // Lists the connected devices by display name and hands the choice to
        // HomeFragmentWillSelectDeviceListener; with none connected, shows the no_connected_devs
        // warning.
        val list = willGetConnectedDeviceList()
        if(list != null){
            val namesArr = ArrayList<String>()

            for(model in list){
                var name = model.name
                if(name != null){
                    if(mContext?.getString(R.string.dish_temp_blue_other) == name){
                        name = willGetFullDTBName(model)
                    }
                    namesArr.add(name)
                }
            }

            // A device with a null name leaves namesArr shorter than list, and then no dialog is
            // shown at all. This keeps each row in namesArr at the same position as its model in
            // list, since both go to the listener together.
            if(namesArr.size != list.size){
                return
            }

            val context = mContext
            context?.let {
                MaterialDialog.Builder(context)
                        .backgroundColor(resources.getColor(R.color.offWhite))
                        .titleColor(resources.getColor(R.color.darkGray))
                        .title("Select Device")
                        .items(namesArr)
                        .itemsColor(resources.getColor(R.color.buttonBlue))
                        .itemsGravity(GravityEnum.CENTER)
                        .itemsCallback(HomeFragmentWillSelectDeviceListener(
                                nameList = namesArr,
                                list = list,
                                fragment = this
                        )).show()
            }
        }
        else{
            mContext?.let { context ->
                val msg = context.getString(R.string.no_connected_devs)
                context.showWarning(msg)
            }
        }
    }

    /**
     * buttonInt sets the title wording and decides what a chosen row sets. Any value other than 0,
     * 1 or 2 leaves name null, and the !! throws.
     */
    private fun setPicker(mList: List<String>, buttonInt: Int) {
        mContext?.let { context ->

            var name: String? = null
            when (buttonInt) {
                0 -> {
                    name = "a User"
                }
                1 -> {
                    name = "a Checklist"
                }
                2 -> {
                    name = "an Item"
                }
            }
            MaterialDialog.Builder(context)
                    .title("Choose ${name!!}")
                    .items(mList)
                    .itemsCallback(object : MaterialDialog.ListCallback {
                        override fun onSelection(dialog: MaterialDialog?, itemView: View?, position: Int, text: CharSequence?) {

                            // position indexes mList, which callers build in the same order as
                            // getUsers, getAllListNames and getItems, so the stored index points
                            // back into those lists.
                            val s: String = mList[position]

                            when (buttonInt) {
                                //Set User
                                0 -> {
                                    println("Setting user")
                                    userButton?.text = s
                                    userInt = position
                                    Struct.setUserInt(position)
                                }
                                //Set CListInt
                                1 -> {
                                    // A new checklist drops the chosen item, because item
                                    // positions belong to one checklist; the item button goes back
                                    // to "ITEM".
                                    cListButton?.text = s
                                    cListInt = position
                                    itemInt = null
                                    Struct.setcListInt(position)
                                    itemButton?.text = "ITEM"

                                    setHighLow()
                                }
                                //Set Item Int
                                2 -> {
                                    itemButton?.text = s

                                    itemInt = position
                                    Struct.setItemInt(position)

                                    // cListInt!! relies on selectionTapped opening the item picker
                                    // only once a checklist is chosen.
                                    val qBool = realmHelper?.isQuestion(cListInt!!, position)
                                    if (qBool!!) setForQuestion(true, s)
                                    else {
                                        setForQuestion(false, null)

                                        setHighLow()
                                    }
                                }
                            }
                        }
                    }).show()
        }

    }

    //MARK: - UI Stuff
    private fun setCircleFont() {

        // The layout listener receives the circle view, this fragment and the screen size; it runs
        // on the circle's global layout passes.
        val size = ScreenSize(activity)
        val cView = circleView

        if(cView != null){
            val vto = cView.viewTreeObserver
            vto?.let {
                val listener = HomeFragmentSetCircleFontListener(cView, this, size)
                vto.addOnGlobalLayoutListener(listener)
            }
        }
    }

    /**
     * Required of the host; willAttachContext throws ClassCastException when the context does not
     * implement it.
     */
    interface OnRageComicSelected {
        fun onRageComicSelected(uri : String)
    }

    /**
     * Fills mainTempModel with emptyTemp placeholders and a bare degree sign as the unit.
     */
    internal fun setModel(){
        mainTempModel = MainTempModel()
        mainTempModel?.mainTemp = emptyTemp
        mainTempModel?.highTemp = emptyTemp
        mainTempModel?.lowTemp = emptyTemp
        mainTempModel?.mainUnit = "º"
    }

    //MARK: - Logic
    private fun vibratePhone(didPass:Boolean){
        // A pass gives one 50 ms pulse. A fail adds a second 50 ms pulse launched 100 ms later on
        // GlobalScope, which is not tied to the fragment's lifecycle.
        if (didPass){
            mVibrator?.vibrate(50)
        }
        else{
            mVibrator?.vibrate(50)
            GlobalScope.launch {
                delay(100)
                mVibrator?.vibrate(50)
            }
        }
    }

    /**
     * true swaps the temperature layout for the question text and yes/no buttons, and requires a
     * non-null item. false brings the temperature layout back and refreshes the device button, but
     * leaves maxTempText and emissivityLbl as they were.
     */
    private fun setForQuestion(isQ : Boolean, item : String?){

        if(isQ){
            maxTempText?.visibility = View.INVISIBLE
            deviceButton?.visibility = View.INVISIBLE
            emissivityLbl?.visibility = View.INVISIBLE
            batteryImg?.visibility = View.INVISIBLE
            circleView?.visibility = View.INVISIBLE
            yesButton?.visibility = View.VISIBLE
            noButton?.visibility = View.VISIBLE
            recordButton?.visibility = View.INVISIBLE
            questionTextView?.visibility = View.VISIBLE
            highLimitText?.visibility = View.INVISIBLE
            lowLimitText?.visibility = View.INVISIBLE
            questionTextView?.text = item!!
        }
        else{
            deviceButton?.visibility = View.VISIBLE
            batteryImg?.visibility = View.VISIBLE
            circleView?.visibility = View.VISIBLE
            yesButton?.visibility = View.INVISIBLE
            noButton?.visibility = View.INVISIBLE
            recordButton?.visibility = View.VISIBLE
            questionTextView?.visibility = View.INVISIBLE
            highLimitText?.visibility = View.VISIBLE
            lowLimitText?.visibility = View.VISIBLE
            willDisplayCurrentDevice()
        }
    }

    /**
     * The result flow hides the circle, buttons, and question, plays fade-out, breathe, and
     * fade-in, then hands off to HomeFragmentAnimateReadingListener. isTempSet captures whether the
     * max label was showing before the overlay.
     */
    private fun animateReading(passed : Boolean ){

        val context = mContext ?: return
        var isTempSet = false
        if(maxTempText?.visibility == View.VISIBLE){
            isTempSet = true
        }

        // Needs realmHelper and a chosen checklist and item; otherwise nothing is hidden, vibrated
        // or animated.
        realmHelper?.let{realm ->

            val itemL = cListInt
            val itemI = itemInt

            if(itemL != null && itemI != null){
                var corrBool = false
                // Whether the item is a question decides which view the fades run on;
                // corrActionToggle is only passed on to the listener.
                val corrActionToggle = realm.getSettingBool("corrActionOn")
                val questionBool = realm.isQuestion(itemL, itemI)
                if(questionBool != null){
                    corrBool = questionBool
                }

                recordButton?.visibility = View.INVISIBLE
                circleView?.visibility = View.INVISIBLE
                questionTextView?.visibility = View.INVISIBLE
                yesButton?.visibility = View.INVISIBLE
                noButton?.visibility = View.INVISIBLE
                if (passed){
                    vibratePhone(true)
                    resultImage?.setImageResource(R.drawable.ic_check)
                }
                else{
                    vibratePhone(false)
                    resultImage?.setImageResource(R.drawable.ic_x)
                }
                resultImage?.visibility = View.VISIBLE
                // circleHeight!! throws if it has no value yet; the result image is sized as a
                // square of that height.
                val size = circleHeight!!
                resultImage?.layoutParams?.width = size
                resultImage?.layoutParams?.height = size

                val circleAnim: Animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
                val symbolAnim: Animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
                if(corrBool){
                    questionTextView?.startAnimation(circleAnim)
                }
                else{
                    circleView?.startAnimation(circleAnim)
                }

                val scaleAnim: Animation = AnimationUtils.loadAnimation(activity, R.anim.circle_breathe)
                resultImage?.startAnimation(scaleAnim)
                resultImage?.visibility = View.INVISIBLE

                if(corrBool){
                    questionTextView?.startAnimation(symbolAnim)
                }
                else{
                    circleView?.startAnimation(symbolAnim)
                }

                symbolAnim.setAnimationListener(HomeFragmentAnimateReadingListener(
                        isQ = corrBool,
                        corrActionOn = corrActionToggle,
                        cIndex = itemL,
                        rlm = realm,
                        fragment = this,
                        passed = passed,
                        canShowMax = isTempSet
                ))

            }
        }
    }

    /**
     * Clears the checklist and item in both the fields and Struct, and restores the button
     * captions; userInt keeps the chosen user.
     */
    private fun checkListFinished(){
        cListInt = null
        Struct.setcListInt(-1)
        itemInt = null
        Struct.setItemInt(-1)
        cListButton?.text = mContext?.getString(R.string.checkList) ?: "CHECKLIST"
        itemButton?.text = mContext?.getString(R.string.item) ?: "ITEM"

        setCircleColor(CircleColor.GRAY)
        setHighLow()
    }

    /**
     * Moves to the next item or ends the checklist. With 3 items and itemInt 1, 2 < 3, so item 2
     * is loaded; with itemInt 2, 3 is not < 3, so the checklist is complete. A null itemInt does
     * nothing.
     */
    internal fun nextItem(){

        val itemArray  = this.getItems()
        val nextItem = itemInt
        if(nextItem != null){
            if((nextItem + 1) < itemArray.size){

                itemInt =  nextItem+1
                Struct.setItemInt(nextItem+1)

                val nextDetails = realmHelper?.getItemDetails(cListInt!!, itemInt!!)
                itemButton?.text = nextDetails?.name

                val isQuestionable = realmHelper?.isQuestion(cListInt!!, itemInt!!)
                if(isQuestionable!!){
                    setForQuestion(true, nextDetails?.name)
                }
                else{
                    setForQuestion(false, null)
                    setHighLow()
                }
                setHighLow()
            }
            else{
                this.showWarning("Checklist Complete")
                // resetStruct also clears the user in Struct while userInt keeps it, so a later
                // setFromStruct finds user -1 and restores nothing.
                resetStruct()
                setForQuestion(false, null)
                checkListFinished()
            }
        }


    }

    private fun resetStruct(){
        Struct.setUserInt(-1)
        Struct.setcListInt(-1)
        Struct.setItemInt(-1)
    }

    /**
     * Stores one result against the chosen checklist, item and user, with currentModel and
     * currentViewModel as data. It keeps the returned timestamp, then plays the result animation.
     * A NullPointerException from either step shows a toast instead.
     */
    private fun recordItem(passed: Boolean, isQuestion: Boolean){

        realmHelper?.let {realm ->
            cListInt?.let { list ->
                userInt?.let { user ->
                    itemInt?.let { item ->

                        if(!isQuestion){
                            currentModel?.sensorReading
                        }

                        try{
                            recordingTimeStamp = realm.setRecording(passed, list, item, user, currentModel, currentViewModel)

                            animateReading(passed)
                        }
                        catch(npe : NullPointerException){
                            showToast("Error with Recording")
                        }
                    }
                }
            }
        }
    }

    /**
     * Yes records a pass and no records a fail, both as question results.
     */
    private fun tappedYesNo(button : Button){
        if(button == yesButton){
            recordItem(true, isQuestion = true)
        }
        else{
            recordItem(false, isQuestion = true)
        }
    }

    /**
     * Dish readings never count as a probe error. Otherwise only a currentModel whose sensorState
     * is "ok" in any case passes; a null state, or no currentModel at all, counts as an error.
     */
    private fun hasProbeError():Boolean{
        if (isDishTemp()){
            return false
        }
        else{
            currentModel?.let{ model ->
                val sensorStatus = model.sensorState
                if(sensorStatus?.toLowerCase() != "ok"){
                    return true
                }
                else{
                    return false
                }
            }
            return true
        }
    }

    /**
     * Judges the connection from the circle title alone: a title that passes isNumber means
     * connected, and no circle means not connected.
     */
    private fun deviceIsConnected():Boolean{
        circleView?.let {
            return it.titleText.isNumber()
        }
        return false
    }

    /**
     * Checks user, then list, then item, and shows a toast only for the first one missing.
     */
    private fun hasAllSelections():Boolean{
        if(userInt == null){
            mContext?.let {
                var toast =  Toast.makeText(it, "User Not Selected", Toast.LENGTH_SHORT)
                toast.show()
            }
            return false
        }
        else if(cListInt == null){
            mContext?.let {
                var toast =  Toast.makeText(it, "List Not Selected", Toast.LENGTH_SHORT)
                toast.show()
            }
            return false
        }
        else if(itemInt == null){
            mContext?.let {
                var toast =  Toast.makeText(it, "Item Not Selected", Toast.LENGTH_SHORT)
                toast.show()
            }
            return false
        }
        else return true
    }

    /**
     * Shared by the Record button, ETI button presses and MainActivity.willRecordOnPress. Checks
     * run in order: selections, connection, then probe error, and any failure returns before
     * recording. Dish models are judged here by max against high; other readings go to
     * realm.readingDidPass.
     */
    private fun recordTapped() {
        println("Tapped Record \uD83D\uDD34")

        if (!hasAllSelections()){
            return
        }

        // setStructValues runs before the connection and probe checks, so Struct holds the
        // selection even when recording is refused.
        realmHelper?.let {realm ->
            cListInt?.let { list ->
                userInt?.let { user ->
                    itemInt?.let { item ->
                        setStructValues()

                        if(!this.deviceIsConnected()){
                            mContext?.getVibrateFail()
                            showWarning("Device is Not Connected")
                            return
                        }

                        if(this.hasProbeError()){
                            mContext?.getVibrateFail()
                            showWarning("Sensor Error")
                            return
                        }

                        val currentViewModel = currentViewModel
                        if(currentViewModel != null && isDishTemp()){
                            val max = currentViewModel.max
                            if(max != null){
                                val high = currentViewModel.high
                                if(high != null){
                                    if(max.isNumber() && high.isNumber()){
                                        // As in the circle colour, max equal to high is a pass.
                                        if (max.toDouble() >= high.toDouble()){
                                            recordItem(true,false)
                                            mContext?.getVibratePass()
                                        }
                                        else{
                                            recordItem(false, false)
                                            mContext?.getVibrateFail()
                                        }
                                    }
                                }
                            }
                            // A dish model with a missing or non-numeric max or high records
                            // nothing and shows no warning.
                            return
                        }

                        currentModel?.let{ model ->

                            val reading = model.sensorReading
                            // With no currentModel or no sensorReading, nothing is recorded and no
                            // message appears.
                            if (reading != null){
                                // A non-dish reading must pass isNumber to reach readingDidPass.
                                if((isDishTemp() && !reading.contains(","))
                                        || (!isDishTemp() && !reading.isNumber())){
                                    mContext?.getVibrateFail()
                                    showWarning("Reading Error")
                                    return
                                }

                                currentModel?.let{ readingModel ->
                                    if(realm.readingDidPass(readingModel, list, item)){
                                        recordItem(true, false)
                                        mContext?.getVibratePass()
                                    }
                                    else{
                                        recordItem(false, false)
                                        mContext?.getVibrateFail()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showToast(msg : String){
        mContext?.let {
            val mtoast = Toast.makeText(it, msg, Toast.LENGTH_SHORT)
            mtoast.show()
        }
    }

    /**
     * Restores from Struct only when a user was stored; a checklist or item of -1 is skipped
     * inside resetFromSavedInstance.
     */
    private fun setFromStruct(){
        val us = Struct.getUserInt()
        val l = Struct.getcListInt()
        val i = Struct.getItemInt()

        if(us != -1){
            resetFromSavedInstance(us, l, i)
        }
    }


    /**
     * Writes each selection to the bundle and to Struct, using -1 for none, so a null bundle still
     * leaves Struct up to date.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        if(outState != null){
            println("bundle is not null")
        }
        else{
            println("bundle is null")
        }
        val user = userInt
        if(user != null){
            outState?.putInt("userInt", user)
            Struct.setUserInt(user)
        }else{
            outState?.putInt("userInt", -1)
            Struct.setUserInt(-1)
        }

        val list = cListInt
        if(list != null){
            outState?.putInt("cListInt", list)
            Struct.setcListInt(list)
        }else{
            outState?.putInt("cListInt", -1)
            Struct.setcListInt(-1)
        }

        val item = itemInt
        if(item != null){
            outState?.putInt("itemInt", item)
            Struct.setItemInt(item)
        }else{
            outState?.putInt("itemInt", -1)
            Struct.setItemInt(-1)
        }
        outState?.putBoolean("showingQuestion", showingQuestion)
    }

    /**
     * Writes only the indexes that are set, so a null one leaves the earlier Struct value in
     * place, unlike onSaveInstanceState, which writes -1.
     */
    private fun setStructValues() {

        val user = userInt
        if(user != null){
            Struct.setUserInt(user)
        }

        val list = cListInt
        if(list != null){
            Struct.setcListInt(list)
        }

        val item = itemInt
        if(item != null){
            Struct.setItemInt(item)
        }
    }


    /**
     * Runs after onViewCreated, so when no item was saved the selection is restored from Struct a
     * second time.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Bundle.getInt returns 0 for a missing key rather than null. So with a non-null bundle
        // the stored values replace the -1 default, and only a null bundle keeps it.
        val user = savedInstanceState?.getInt("userInt") ?: -1
        val l = savedInstanceState?.getInt("cListInt") ?: -1
        val i = savedInstanceState?.getInt("itemInt") ?: -1
        savedInstanceState?.let{vBundle ->
            showingQuestion = vBundle.getBoolean("showingQuestion")
        }

        // Only a saved item takes the bundle path; otherwise Struct is used.
        if(i != -1){
            resetFromSavedInstance(intUser =  user, intCList = l, intItem = i)
        }
        else{
            this.setFromStruct()
        }
    }


    /**
     * Restores from Struct as soon as the view exists, before any saved bundle is applied.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.setFromStruct()
    }

    private fun willSetDeviceName(name: String) {
    }

    /**
     * A dialog with a title only; nothing is shown without a context.
     */
    private fun showWarning(title: String){
        mContext?.let {
            MaterialDialog.Builder(it)
                    .title(title)
                    .show()
        }
    }

    /**
     * A host that implements it is stored in corrActionListener by willAttachContext.
     */
    interface OnAddCorrAction{
        fun onAddCorrAction(timeStamp: String)
    }

    interface OnDeviceActionInterface {
        /**
         * dtbResetMax has an empty default body, so implementers only have to supply
         * emissivityWasUpdated.
         */
        fun dtbResetMax(deviceID: String?):Unit{}
        fun emissivityWasUpdated(level: Float)

    }

    internal var corrActionListener: OnAddCorrAction? = null




    companion object {
        /**
         * Kept in the companion, so it is shared by every HomeFragment instance and outlives any
         * one fragment. The parsing and drawing paths drop updates whose address does not match
         * it.
         */
        var currentSelectedDevice: DeviceStatusModel? = null
    }
}
