/*
 * Shared Kotlin extension helpers for a temperature-probe app: unit letters and conversions,
 * Bluetooth connection checks, MAC matching, parsing of comma-separated readings and checklist
 * JSON, an emissivity picker list, haptic feedback and bitmap scaling. Most public properties only
 * forward to a private function, and the numeric helpers all gate on isNumber and share round. The
 * only shared state read here is BluetoothService.bluetoothManager; when it is null every
 * connection check reports not connected. The TempViewModel extensions at the end switch on
 * manufacture, reading ETI values from the thermalib tlDevice and RADAINCE values from the view
 * model's own fields, so callers get one API for both probe types.
 */
package com.pelritec.haccpleeti.Helpers

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.graphics.Bitmap
import android.os.Vibrator
import com.afollestad.materialdialogs.MaterialDialog
import com.pelritec.haccpleeti.DIshTempBlue.BluetoothService
import com.pelritec.haccpleeti.Models.Manufacture
import com.pelritec.haccpleeti.Models.TempViewModel
import com.pelritec.haccpleeti.R
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import uk.co.etiltd.thermalib.Device

/**
 * True means Celsius; convertToBool maps "C" back to true and "F" to false, so the two round-trip.
 */
fun Boolean.toUnitString(): String{
    return if (this){
        "C"
    } else{
        "F"
    }
}

fun Boolean.getUnitString(): String{
    return if (this){
        "\u00B0C"
    } else{
        "\u00B0F"
    }
}

/*
    BT Extensions
 */

val BluetoothGattCharacteristic.read: String? get() {
    // Decodes the characteristic's current value bytes as UTF-8 text, and gives null when no value
    // has been set.
    return convertCharToString(this)
}

private fun convertCharToString(characteristic: BluetoothGattCharacteristic): String? {
    val data = characteristic.value
    return byteArrayToStr(data)
}

private fun byteArrayToStr(byteArray: ByteArray?): String? {
    if (byteArray == null) return null
    return String(byteArray)
}

val String.macIsConnected: Boolean get() {
    return deviceIsConnected(this)
}

val String.connectionString: String get() {
    return willGetConnectionString(this)
}


/**
 * A null or empty device list, a null manager or a failed cast all leave the result false; the
 * receiver Context is never used.
 */
fun Context?.isConnected(mac: String): Boolean {
    var isConnected = false

    (BluetoothService.bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT) as? MutableList<BluetoothDevice>)?.let {
        if (it.isNotEmpty()){
            for (device in it){
                if (device.address == mac){
                    isConnected = true
                }
            }
        }
    }

    return isConnected
}

/**
 * An empty list is turned into null, so callers only need a null check before iterating.
 */
fun Context?.connectionList(): MutableList<BluetoothDevice>? {
    (BluetoothService.bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT) as? MutableList<BluetoothDevice>)?.let {
        return if (it.isNotEmpty()){
            it
        } else{
            null
        }
    }

    return null
}

/**
 * Matches the address exactly as given, so a MAC written without colons or in another case will
 * not match.
 */
private fun deviceIsConnected(mac: String): Boolean {

    var isConnected = false

    (BluetoothService.bluetoothManager?.getConnectedDevices(BluetoothProfile.GATT) as? MutableList<BluetoothDevice>)?.let {
        isConnected = it.any { device ->
            device.address == mac
        }
    }

    return isConnected
}

private fun willGetConnectionString(mac: String): String {
    return if (mac.macIsConnected){
        "Connected"
    } else{
        "Disconnected"
    }
}

/**
 * Returns true only when the stamp is at least 700 ms in the past. For example, a stamp 1000 ms
 * old gives true and one 300 ms old gives false; null-like text ("", "-") and non-numeric text
 * give false.
 */
fun isRecentTimeStamp(ts: String): Boolean {
    if (isValidText(ts)){
        if (!ts.isNumber()){
            return false
        }

        // The value is read as epoch milliseconds, the same unit Context.timeStamp produces.
        val timeStamp = ts.toLong()

        if ((System.currentTimeMillis() - timeStamp) >= 700){
            return true
        }
    }

    return false
}

val String.isRecentTime: Boolean get() {
    return isRecentTimeStamp(this)
}

/*
    String Extensions
 */

val Context.timeStamp: String get() {
    return getTimeStampString()
}

private fun isValidText(text: String?): Boolean {
    if (text == null || text.isEmpty() || text == "-"){
        return  false
    }

    return true
}

private fun getTimeStampString(): String {
    return System.currentTimeMillis().toString()
}

/**
 * Splits on commas and trims each field; for "21.4, C", index 1 gives "C", and an index out of
 * range gives null rather than throwing.
 */
fun String.arrayValue(index: Int): String? {
    val content = this.split(",").map { x -> x.trim() }
    return content.getOrNull(index)
}

val String.isCels: Boolean get() {
    // Any "c" anywhere counts, so "°C", "c" and "Celsius" are all true.
    return this.contains("c", ignoreCase = true)
}

fun String?.cleanMacAddress(): String? {
    return this?.replace(":", "")
}

/**
 * Any comma makes the text count as a reading; a null string counts as no reading.
 */
fun String?.isDishTempReading(): Boolean{
    return this?.contains(",") ?: false
}

// Compares the last six characters of two MAC addresses, ignoring colons and case
fun String?.isSameMac(compare: String?): Boolean{
    if (this == null || compare == null){
        return false
    }

    var valOne = this.replace(":", "")
    var valTwo = compare.replace(":", "")

    val count = valTwo.length

    // False only when both values are six characters or shorter after colon removal; if either is
    // longer, the last six of each are compared, so a short value can still match the tail of a
    // full MAC.
    if (valOne.length <= 6 && count <= 6){
        return false
    } else{
        valOne = valOne.takeLast(6)
        valTwo = valTwo.takeLast(6)

        valOne = valOne.toLowerCase()
        valTwo = valTwo.toLowerCase()

        return valOne == valTwo
    }
}

fun String.isNumber(): Boolean {
    return try {
        this.toDouble()
        true
    } catch (e: NumberFormatException) {
        false
    }
}

// Compares the last six non-colon characters of both values, ignoring case
fun Context?.isSame(value: String?, compare: String?): Boolean{
    if (value == null || compare == null){
        return false
    }

    var valOne = mutableListOf<String>()
    var valTwo = mutableListOf<String>()

    for (item in value.toCharArray()) {
        if (item.toString() != ":") {
            valOne.add(item.toString())
        }
    }

    for (item in compare.toCharArray()) {
        if (item.toString() != ":") {
            valTwo.add(item.toString())
        }
    }

    // Unlike isSameMac, both values must have at least six non-colon characters. joinToString
    // inserts ", " between characters and the replace removes only the commas, so both sides keep
    // identical spaces and still compare correctly.
    return if (valOne.count() >= 6 && valTwo.count() >= 6){
        var firstSix = valOne.takeLast(6).joinToString().replace(",", "")
        var secondSix = valTwo.takeLast(6).joinToString().replace(",", "")

        firstSix = firstSix.toLowerCase()
        secondSix = secondSix.toLowerCase()

        firstSix == secondSix
    } else{
        false
    }
}

/**
 * Fields are not trimmed. For "a,b,c", true gives "a" and false gives "c"; text without a comma
 * gives null.
 */
fun String?.getFirstLast(isFirst: Boolean): String?{
    if (this == null || !this.contains(",")){
        return null
    }

    val fields = this.split(",").toTypedArray()

    return if (isFirst){
        fields.first()
    } else{
        fields.last()
    }
}

val JSONArray.listName: String? get() {
    return getCheckListName(this)
}

val JSONArray.listContent: JSONArray get() {
    return getCheckListContent(this)
}

private fun getCheckListName(array: JSONArray): String? {
    // Entry 0 holds the list name, so a name is returned only when there is at least one content
    // entry after it and entry 0 is an object with a "checkList" value.
    if (array.length() > 1){
        return array.optJSONObject(0)?.optString("checkList", null)
    }
    return null
}

/**
 * Copies every entry after index 0, the slot that holds the list name; an array of zero or one
 * entries gives an empty array.
 */
private fun getCheckListContent(array: JSONArray): JSONArray {
    val listArray = JSONArray()

    for (i in 0 until array.length()){
        if (i != 0){
            listArray.put(array[i])
        }
    }

    return listArray
}

val String.toBool: Boolean get() {
    return convertToBool(this)
}

/**
 * Matching is exact and case-sensitive, so any other text, such as "TRUE" or "yes", falls back to
 * false.
 */
private fun convertToBool(string: String): Boolean {
    return when (string) {
        "True", "true", "1", "C" -> true
        "False", "false", "0", "F" -> false
        else -> {
            false
        }
    }
}

val String.toCelsius: Double? get() {
    return convertToCelsius(this)
}

val String.toFahrenheit: Double? get() {
    return convertToFahrenheit(this)
}

val String.toCelInt: Int? get() {
    return convertToCelInt(this)
}

val String.toFahInt: Int? get() {
    return convertToFahInt(this)
}


/**
 * Scales, rounds half up and scales back: 21.46 at precision 1 becomes 214.6, rounds to 215, and
 * gives 21.5.
 */
private fun round(value: Double, precision: Int): Double {
    val scale = 10.0.pow(precision).toInt()
    return (Math.round(value * scale) / scale.toDouble())
}

/**
 * Fahrenheit to Celsius, rounded to one decimal: "98.6" gives (66.6 × 5/9) = 37.0.
 */
private fun convertToCelsius(num: String): Double? {
    return if (num.isNumber()){
        val degrees = num.toDouble()
        round((degrees - 32) * 0.5555555555555556, 1)
    } else{
        null
    }
}

private fun convertToCelInt(num: String): Int? {
    return if (num.isNumber()){
        val degrees = num.toDouble()
        // toInt truncates after rounding, so "100" gives 37.8 and then 37.
        round((degrees - 32) * 0.5555555555555556, 1).toInt()
    } else{
        null
    }
}

private fun convertToFahrenheit(num: String): Double? {
    return if (num.isNumber()){
        val degrees = num.toDouble()
        // Celsius to Fahrenheit, rounded to one decimal: "37" gives 37 × 9/5 + 32 = 98.6.
        round(degrees * 9/5 + 32, 1)
    } else{
        null
    }
}

private fun convertToFahInt(num: String): Int? {
    return if (num.isNumber()){
        val degrees = num.toDouble()
        round(degrees * 9/5 + 32, 1).toInt()
    } else{
        null
    }
}

val String.batteryImg: Int? get() {
    return getBatteryImage(this)
}

/**
 * Non-numeric text such as a charging marker shows the charge icon; numbers fall into 0–25, 26–50,
 * 51–75, and anything above 75 gets the fullest icon.
 */
private fun getBatteryImage(levl: String): Int? {
    if (!levl.isNumber()){
        return R.drawable.ic_batt_charge
    }

    val number = levl.toInt()

    return if (0 <= number && 25 >= number){
        R.drawable.ic_batt_one
    } else if (26 <= number && 50 >= number){
        R.drawable.ic_batt_two
    } else if (51 <= number && 75 >= number){
        R.drawable.ic_batt_three
    } else{
        R.drawable.ic_batt_four
    }
}

val String.displayValue: String get() {
    return willRoundToTens(this)
}

/**
 * Numeric text is rounded to one decimal, so "21.46" becomes "21.5"; anything else is returned
 * unchanged so placeholders still display.
 */
private fun willRoundToTens(value: String): String {
    return if (value.isNumber()){
        val degrees = value.toDouble()
        round(degrees, 1).toString()
    } else{
        value
    }
}

val String.emissivityLevel: Int? get() {
    return willGetEmissivityIndex(this)
}

val Context.vibratePass: Unit get() {
    vibratePhone(this, true)
}

val Context.vibrateFail: Unit get() {
    vibratePhone(this, false)
}

/**
 * The plain function and the Context? extension would compile to the same static signature, so
 * each pair gets its own JVM name; every variant does nothing when the context is null.
 */
@JvmName("vibratePassOf")
fun getVibratePass(context: Context?) { context?.vibratePass }

@JvmName("vibratePassOn")
fun Context?.getVibratePass() = getVibratePass(this)

@JvmName("vibrateFailOf")
fun getVibrateFail(context: Context?) { context?.vibrateFail }

@JvmName("vibrateFailOn")
fun Context?.getVibrateFail() = getVibrateFail(this)

/**
 * A pass gives one 50 ms pulse. A fail gives a second pulse 100 ms after the first, launched in a
 * coroutine so the caller is not blocked.
 */
private fun vibratePhone(context: Context, didPass: Boolean) {

    val vibrator = context.applicationContext?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?

    if (didPass){
        vibrator?.vibrate(50)
    } else{
        vibrator?.vibrate(50)
        GlobalScope.launch {
            delay(100)
            vibrator?.vibrate(50)
        }
    }
}

val Bitmap.logoSizes: Pair<Int, Int> get() {
    return willGetBitmapSizes(this)
}

/**
 * Halves each side, or takes a tenth when either side exceeds 2000. For example, 1000×800 becomes
 * 500×400 and 3000×1500 becomes 300×150; roundToInt rounds halves up, so 1001 becomes 501.
 */
private fun willGetBitmapSizes(bmp: Bitmap): Pair<Int, Int> {
    val width = bmp.width
    val height = bmp.height

    var afterW = (width / 2.0f).roundToInt()
    var afterH = (height / 2.0f).roundToInt()

    if (width > 2000 || height > 2000){
        afterW = (width / 10.0f).roundToInt()
        afterH = (height / 10.0f).roundToInt()
    }

    return Pair(afterW, afterH)
}

/**
 * Does nothing for a null context; shows a title-only dialog in the app's off-white and dark-gray
 * colors.
 */
fun Context?.showWarning(msg: String){
    this?.let {
        MaterialDialog.Builder(it)
            .title(msg)
            .backgroundColor(this.resources.getColor(R.color.offWhite))
            .titleColor(this.resources.getColor(R.color.darkGray))
            .show()
    }
}

val Context.emissivityList: List<String> get() {
    return willGetEmissivityList()
}

/**
 * Steps from 0.1 toward 1.0 by 0.01. Rounding to two decimals absorbs floating-point drift, and
 * the contains check drops repeats that rounding produces.
 */
private fun willGetEmissivityList(): List<String> {
    val listing = mutableListOf<String>()

    var dubVal = 0.1

    while (dubVal < 1.0){
        var dub = round(dubVal, 2).toString()

        if (!listing.contains(dub)){
            if (dub == "0.95"){
                dub = "0.95 Default"
            }

            listing.add(dub)

        }

        dubVal += 0.01
    }

    // Reversed so the list runs from highest to lowest; willGetEmissivityIndex relies on this
    // order.
    return listing.reversed()

}

private fun willGetEmissivityIndex(currentLvl: String): Int? {

    // Rebuilds the list on every call; returns null when no entry's number appears in the input.
    for ((index, item) in willGetEmissivityList().withIndex()){
        // Compares with the entry's number, so an input such as "0.95" matches the "0.95
        // Default" entry and not the shorter "0.9". The first hit in descending order wins, so
        // "0.955" matches "0.95 Default" before any lower value.
        if (currentLvl.contains(item.substringBefore(" "))){
            return index
        }
    }

    return null
}


fun Context?.readDate(timestamp: String?): String? {
    if (this == null || timestamp == null){
        return null
    }

    try {
        val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.MEDIUM, Locale.getDefault())
        // The timestamp is taken as seconds and multiplied by 1000 for Date. A value in
        // milliseconds, like the one Context.timeStamp returns, would give a far-future date. A
        // non-numeric string gives null.
        return formatter.format(Date(timestamp.toLong() * 1000))
    } catch (e: NumberFormatException) {
        return null
    }
}

/*
    TempViewModel Extensions
*/

val TempViewModel?.deviceID: String? get() {
    // For ETI the identifier comes from the thermalib device, so a missing tlDevice falls through
    // to null.
    this?.manufacture?.let {
        when (it){

            Manufacture.ETI -> {
                this.tlDevice?.let {
                    return it.identifier
                }
            }
            Manufacture.RADAINCE -> {
                return this.macAddress
            }
        }
    }

    return null
}

val TempViewModel?.deviceName: String? get() {
    this?.manufacture?.let {
        when (it){

            Manufacture.ETI -> {
                this.tlDevice?.let {
                    return it.deviceName
                }
            }
            Manufacture.RADAINCE -> {
                return this.name
            }
        }
    }

    return null
}

/**
 * ETI reports the device's battery level as text. For RADAINCE, a battery string of "0" is shown
 * as "100", any other string as "10", and a missing string as "50"; these values fit the ranges
 * used by getBatteryImage.
 */
val TempViewModel?.deviceBattery: String? get() {
    this?.manufacture?.let {
        when (it){

            Manufacture.ETI -> {
                this.tlDevice?.let {
                    return it.batteryLevel.toString()
                }
            }
            Manufacture.RADAINCE -> {
                this.batteryString?.let {
                    return if (it == "0"){
                        "100"
                    } else {
                        "10"
                    }
                }
                return "50"
            }
        }
    }

    return null
}

/**
 * For ETI, only the first sensor's fault flag is used, and null means no device is attached;
 * RADAINCE probes never report an error here.
 */
val TempViewModel?.hasError: Boolean? get() {
    this?.manufacture?.let {
        return when (it){

            Manufacture.ETI -> {
                this.tlDevice?.let { device ->
                    val sensor = device.sensors.first()
                    sensor?.let {
                        return sensor.isFault
                    }
                }
                null
            }
            Manufacture.RADAINCE -> {
                false
            }
        }
    }

    return null
}

/**
 * ETI readings are treated as Celsius: they are rounded to one decimal when the device unit is
 * Celsius and converted to Fahrenheit otherwise. A faulted sensor gives null, so callers must
 * handle a missing temperature.
 */
val TempViewModel?.temp: String? get() {
    this?.manufacture?.let {
        when (it){

            Manufacture.ETI -> {
                this.tlDevice?.let { device ->
                    val sensor = device.sensors.first()
                    sensor?.let {
                        return if (sensor.isFault){
                            null
                        } else {
                            if (device.unit == Device.Unit.CELSIUS) {
                                 round(sensor.reading.toDouble(), 1).toString()
                            } else{
                                convertToFahrenheit(sensor.reading.toString()).toString()
                            }
                        }
                    }
                }
            }
            Manufacture.RADAINCE -> {
                return this.temp
            }
        }
    }

    return null
}

/**
 * Only RADAINCE supplies a maximum; ETI always yields null.
 */
val TempViewModel?.max: String? get() {
    this?.manufacture?.let {
        when (it){

            Manufacture.ETI -> {}
            Manufacture.RADAINCE -> {
                return this.max
            }
        }
    }

    return null
}

/**
 * Only ETI supplies emissivity, as the device's value turned to text; RADAINCE yields null.
 */
val TempViewModel?.emLevel: String? get() {
    this?.manufacture?.let {
        when (it){

            Manufacture.ETI -> {
                this.tlDevice?.let {
                    return it.emissivity.toString()
                }
            }
            Manufacture.RADAINCE -> {
                return null
            }
        }
    }

    return null
}

/**
 * Null means the unit is unknown, either because there is no view model or manufacture, or because
 * an ETI probe has no device attached.
 */
fun TempViewModel?.getIsCelsBool(): Boolean? {
    this?.manufacture?.let {
        when (it){

            Manufacture.ETI -> {
                this.tlDevice?.let {
                    return it.unit == Device.Unit.CELSIUS
                }
            }

            Manufacture.RADAINCE -> {
                return this.isCels
            }
        }
    }

    return null
}
