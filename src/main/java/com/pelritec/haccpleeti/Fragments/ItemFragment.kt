/*
 * Edits one list item's title and its high and low temperature limits, with each limit entered as
 * a whole part and a decimal part in separate fields, and saves them through RealmHelper.
 * onCreateView reads the "isNew", "parent" and "child" arguments, loads the stored item for an
 * existing entry, then setDefaults fills the fields and setListeners attaches focus-loss
 * validation. Validated input is cached in curretTitle, currentHigh and currentLow, and only these
 * cached strings are sent by saveToRealm. savedTapped refreshes all three caches and checks the
 * fields before saving, and closeView removes the fragment and calls willUpdateList.
 */
package com.pelritec.haccpleeti.Fragments

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Models.ListItem
import com.pelritec.haccpleeti.R

class ItemFragment : Fragment(){

    /**
     * True when the "isNew" argument is set; it chooses fixed defaults over loaded values, makes
     * revertTitle clear the title, and is sent in the save map.
     */
    private var newData: Boolean = true
    /**
     * childInt is only read for existing items, so for a new item it stays null and is saved as
     * null.
     */
    private var parentInt : Int? = null
    private var childInt : Int? = null
    private var realmHelper : RealmHelper? = null

    /**
     * Order matters: index 0 is high whole, 1 high decimal, 2 low whole, 3 low decimal;
     * revertToDefault callers pass these indexes. A new item therefore starts at high 200.0 and
     * low 5.0.
     */
    private val defaults =  mutableListOf("200", "0", "5", "0")

    /**
     * These caches are written by canSetCurrentTitle, setCurrentHigh and setCurrentLow.
     */
    private var curretTitle : String? = null
    private var currentHigh : String? = null
    private var currentLow : String? = null
    private var passListItem : ListItem? = null


    private var titleEdit: EditText? = null
    private var saveButton: Button? = null
    private var highText: TextView? = null
    private var lowText: TextView? = null
    private var highEdit: EditText? = null
    private var highDecEdit: EditText? = null
    private var lowEdit: EditText? = null
    private var lowDecEdit: EditText? = null

    private val edits= mutableListOf<EditText>()

    /**
     * Accepts numeric strings of two or more characters containing a dot, e.g. "38.5"; "38" fails,
     * so setDefaults resets that limit to defaults.
     */
    private fun canSplitTemp(numString: String) : Boolean {
       return (numString.isNotEmpty() && numString.length > 1 && isNumeric(numString) && numString.contains("."))
    }

    /**
     * Called only after canSplitTemp passed, so "38.5" gives "38" for the first half and "5" for
     * the second.
     */
    private fun getSplitTemp(numString: String, firstHalf: Boolean) : String {
        return if (firstHalf) numString.split(".").first() else numString.split(".").last()
    }

    /**
     * A retained instance survives activity recreation, so loaded and cached values are kept
     * across configuration changes.
     */
    init {
        retainInstance = true
    }

    /**
     * Set by the host; invoked from closeView after a successful save.
     */
    var willUpdateList: (() -> Unit)? = null

    /**
     * Requires the host activity to be an AppCompatActivity with a support action bar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar!!.title = "Item"

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {


        val view = inflater.inflate(R.layout.fragment_single_item, container,false)

        // Touches on the background dismiss the keyboard; returning true marks the event as
        // handled.
        view?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                hideKeyboard()
                return true
            }
        })

        view?.also {
            titleEdit = it.findViewById(R.id.item_editText)
            saveButton = it.findViewById<Button>(R.id.save_item_button)!!
            saveButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    savedTapped()
                }
            })
            highText = it.findViewById<TextView>(R.id.high_title)!!
            lowText = it.findViewById<TextView>(R.id.low_title)!!

            highDecEdit = it.findViewById<EditText>(R.id.high_dec_editText)!!
            lowDecEdit = it.findViewById<EditText>(R.id.low_dec_editText)!!

            highEdit = it.findViewById<EditText>(R.id.high_editText)!!
            lowEdit = it.findViewById<EditText>(R.id.low_editText)!!
            // This list feeds checkAllValues, which requires all four fields to be non-empty and
            // numeric before saving. It holds this view's fields only.
            edits.clear()
            edits.add(highEdit!!)
            edits.add(highDecEdit!!)
            edits.add(lowDecEdit!!)
            edits.add(lowEdit!!)

            realmHelper = RealmHelper(activity)
        }

        // Bundle.getInt returns 0 for a missing key, so absent "parent" or "child" arguments read
        // as index 0.
        newData = arguments.getBoolean("isNew")
        if (newData){
            parentInt = arguments.getInt("parent")
            println("This is a new Item")
        } else {
            //Build current places
            parentInt = arguments.getInt("parent")
            childInt= arguments.getInt("child")
            println("Parent $parentInt Child $childInt")
            if (realmHelper != null || parentInt != null || childInt != null) {
                // passListItem is the source that getSavedTitleVal, getSavedHighVal and
                // getSavedLowVal read when setDefaults fills the fields.
                passListItem = realmHelper?.getItemDetails(parentInt!!, childInt!!)!!
            }
        }






        // Views and passListItem must already be set here, because setDefaults reads both.
        setDefaults()
        setListeners()

        return view
    }

    /**
     * For an existing item, each stored limit is split into its two fields; a missing or
     * unsplittable value resets both halves, e.g. stored high "41" shows as "200" and "0". Unit
     * labels are only rewritten for existing items.
     */
    private fun setDefaults(){

        if (newData){
            highEdit?.setText(defaults[0])
            highDecEdit?.setText(defaults[1])
            lowEdit?.setText(defaults[2])
            lowDecEdit?.setText(defaults[3])
        } else {
            val currentHighVal = getSavedHighVal()
            val currentLowVal = getSavedLowVal()
            val item = getSavedTitleVal()
            if (item != null){
                titleEdit?.setText(item)
            } else {
                revertTitle()
            }
            if (currentHighVal != null){
                if (canSplitTemp(currentHighVal)){
                    highEdit?.setText(getSplitTemp(currentHighVal, true))
                    highDecEdit?.setText(getSplitTemp(currentHighVal, false))
                } else {
                    revertFullHigh()
                }
            } else {
                revertFullHigh()
            }
            if (currentLowVal != null){
                if (canSplitTemp(currentLowVal)){
                    lowEdit?.setText(getSplitTemp(currentLowVal, true))
                    lowDecEdit?.setText(getSplitTemp(currentLowVal, false))
                } else {
                    revertFullLow()
                }
            } else {
                revertFullLow()
            }
            // Uses the same Celsius setting that decides which stored high and low copies are
            // shown.
            val unit = if (getIsCelsius()) "\u00baC" else "\u00baF"
            highText?.text = "High Limit $unit"
            lowText?.text = "Low Limit $unit"
        }

    }

    private fun getSavedTitleVal(): String? {
        return if (passListItem != null) passListItem?.name else null
    }

    /**
     * With the Celsius setting on, this reads highCell, otherwise high; getSavedLowVal chooses
     * between lowCell and low in the same way.
     */
    private fun getSavedHighVal(): String? {
        var savedVal: String? = null
        if (passListItem != null) {
            savedVal = if (getIsCelsius()) passListItem?.highCell else passListItem?.high
        }
        return savedVal
    }

    private fun getSavedLowVal(): String? {
        var savedVal: String? = null
        if (passListItem != null) {
            savedVal = if (getIsCelsius()) passListItem?.lowCell else passListItem?.low
        }
        return savedVal
    }

    private fun setListeners(){

        // The toast appears only when the title is accepted; rejected titles are reverted inside
        // canSetCurrentTitle.
        titleEdit?.onFocusChangeListener = View.OnFocusChangeListener { _, b ->
            if (!b){
                if (canSetCurrentTitle()){
                    Toast.makeText(view!!.context, "Title set", Toast.LENGTH_SHORT).show()
                }
            }

        }

        // On focus loss the field must be non-empty, numeric and at most four characters. Bad
        // input reverts just this field; a crossing pair is reset in full by valuesDoNotCross, and
        // currentHigh is updated only when both checks pass.
        highEdit?.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (!b){
                if (checkInput(highEdit!!.text.toString(), false)){
                    println("wil save")
                    if (valuesDoNotCross()){
                        setCurrentHigh()
                    }
                }else {
                    revertToDefault(highEdit!!, 0)
                    showWarning("Value was reverted")
                }
            }

        }
        // Same flow for the high decimal field; all four listeners pass false to checkInput, so
        // each field allows four characters.
        highDecEdit?.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (!b) {
                if (checkInput(highDecEdit!!.text.toString(), false)) {
                    if (valuesDoNotCross()) {
                        setCurrentHigh()
                    }
                } else {
                    revertToDefault(highDecEdit!!, 1)
                    showWarning("Value was reverted")
                }
            }
        }

        // Low whole field; invalid input reverts it to defaults[2] and a valid pair updates
        // currentLow.
        lowEdit?.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (!b) {
                if (checkInput(lowEdit!!.text.toString(), false)) {
                    if (valuesDoNotCross()) {
                        setCurrentLow()
                    }
                } else {
                    revertToDefault(lowEdit!!, 2)
                    showWarning("Value was reverted")
                }
            }
        }
        lowDecEdit?.onFocusChangeListener = View.OnFocusChangeListener { view, b ->
            if (!b) {
                if (checkInput(lowDecEdit!!.text.toString(), false)) {
                    if (valuesDoNotCross()) {
                        setCurrentLow()
                    }
                } else {
                    revertToDefault(lowDecEdit!!, 3)
                    showWarning("Value was reverted")
                }
            }
        }
    }

    private fun revertTitle(){
        val title = if (newData) "" else getSavedTitleVal()
        titleEdit?.setText(title)
    }
    /**
     * Two or more characters are cached and accepted. A single character shows a warning and
     * reverts, while empty text reverts silently, and in both cases curretTitle keeps its previous
     * value.
     */
    private fun canSetCurrentTitle() : Boolean {
        val i = titleEdit?.text
        var canSet = false
        if (i != null){
            if (i.isNotEmpty()){
                if (i.length > 1){
                    curretTitle = i.toString()
                    canSet = true
                } else {
                    showWarning("Title is too short")
                    revertTitle()
                }
            } else {
                revertTitle()
            }
        }
        return canSet
    }

    /**
     * Joins the two fields with a dot, e.g. "41" and "5" become "41.5".
     */
    private fun setCurrentHigh() {
        currentHigh = getCurrentHighFields()
    }
    private fun setCurrentLow() {
        currentLow = getCurrentLowFields()
    }

    private fun revertToDefault(fieldToRevert: EditText, def: Int){
        fieldToRevert.setText(defaults[def])
    }

    /**
     * No validation here: an empty whole field yields a string such as ".5".
     */
    private fun getCurrentHighFields(): String {
        return "${highEdit!!.text}.${highDecEdit!!.text}"
    }
    private fun getCurrentLowFields(): String {
        return "${lowEdit!!.text}.${lowDecEdit!!.text}"
    }
    private fun revertFullHigh(){
        highEdit?.setText(defaults[0])
        highDecEdit?.setText(defaults[1])
    }
    private fun revertFullLow(){
        lowEdit?.setText(defaults[2])
        lowDecEdit?.setText(defaults[3])
    }
    /**
     * High must be strictly greater than low, so equal limits are rejected. The decimal field is
     * joined as text, so high "4" and "10" makes 4.10, which is below a low of 4.9. Any failure
     * warns and resets both limits to defaults.
     */
    private fun valuesDoNotCross(): Boolean {
        val intialHigh = "${highEdit!!.text}.${highDecEdit!!.text}"
        val intialHLow = "${lowEdit!!.text}.${lowDecEdit!!.text}"

        if (isNumeric(intialHigh)&&isNumeric(intialHLow)){
            if (intialHigh.toDouble() > intialHLow.toDouble()){
                return true
            } else {
                showWarning("Low Limit can not exceed High Limit ")
                revertFullLow()
                revertFullHigh()
                return false
            }
        } else {
            showWarning("Value not valid")
            revertFullLow()
            revertFullHigh()
            return false
        }
    }

    /**
     * maxCount is 1 for decimal fields and 4 otherwise; signs such as "-5" still pass because only
     * parseability is checked.
     */
    private fun checkInput(input: String, isDecField: Boolean): Boolean {
        val maxCount = if (isDecField) 1 else 4
        return (input.isNotEmpty() && isNumeric(input) && input.length <= maxCount)

    }
    private fun isNumeric(input : String): Boolean {
        return try {
            input.toDouble()
            true
        }catch (e: NumberFormatException){
            false
        }
    }

    /**
     * Covers only the four limit fields, not the title, and applies no length limit.
     */
    private fun checkAllValues() : Boolean {
       return edits.map { it.text.toString() }.all { it.isNotEmpty() && isNumeric(it) }

    }

    /**
     * commit() schedules the removal, so willUpdateList runs before the transaction is applied.
     */
    private fun closeView(){
        val fm = activity.fragmentManager
        fm.beginTransaction().remove(this).commit()
        willUpdateList?.invoke()
    }

    /**
     * Falls back to a literal when the fragment has no activity; getMain does the same.
     */
    private fun getMainStr() : String{
        return if (activity != null){
            activity.resources.getString(R.string.main_str)
        } else "mainStr"
    }

    private fun getMain(): String{
        return if (activity != null){
            activity.resources.getString(R.string.main)
        } else "main"
    }

    /**
     * Uses the settingsArr entry at index 5 as the key; false when there is no helper or the
     * setting is null.
     */
    private fun getIsCelsius(): Boolean {
        realmHelper?.also {
            val settingsArr = it.settingsArr
            return it.getSettingBool(settingsArr[5]) ?: false
        }
        return false
    }

    /**
     * Builds the map from the cached values rather than live field text. On success the view
     * closes; otherwise a warning shows and editing continues.
     */
    private fun saveToRealm(){
        val saveDataMap = mutableMapOf<String, Any?>()
        saveDataMap["newData"] = newData
        saveDataMap["parentInt"] = parentInt
        saveDataMap["childInt"] = childInt
        saveDataMap["currentTitle"] = curretTitle
        saveDataMap["currentHigh"] = currentHigh
        saveDataMap["currentLow"] = currentLow
        val didSaveItem = realmHelper?.didAddItemToRealm(saveDataMap)!!
        if (didSaveItem) closeView() else showWarning("Error Saving Item")

    }




    /**
     * The title is checked first, then the caches are refreshed from the fields before validation
     * so the saved map matches the screen. When valuesDoNotCross fails, its own warning and the
     * "Not Valid" dialog both appear.
     */
    private fun savedTapped() {
        hideKeyboard()
        if (canSetCurrentTitle()) {
            setCurrentHigh()
            setCurrentLow()
            if (checkAllValues() && valuesDoNotCross()) {
                saveToRealm()
            } else {
                showWarning("Not Valid")
                revertFullLow()
                revertFullHigh()
            }
        } else Toast.makeText(view!!.context, "Title Not Set", Toast.LENGTH_SHORT).show()
    }

    /**
     * Does nothing when the fragment has no view.
     */
    private fun hideKeyboard(){
        view?.also {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it.windowToken, 0)
        }

    }

    /**
     * Shows a dialog with a title only, built on the host activity.
     */
    private fun showWarning(title: String){
        MaterialDialog.Builder(activity)
                .title(title)
                .show()

    }

}
