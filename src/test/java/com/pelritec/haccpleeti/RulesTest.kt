/*
 * Checks the helper rules directly, with no screen. Convert and the String extensions turn
 * readings between units, and RealmHelper judges readings against a stored item's limits.
 * TWKhelper and listName read checklist files, while ReportHelper and isSameMac shape report
 * values and match device addresses. milk seeds list 0 item 0, which the pass and fail tests refer
 * to by index.
 */
package com.pelritec.haccpleeti

import android.content.Intent
import android.net.Uri
import com.pelritec.haccpleeti.Helpers.RealmHelper
import com.pelritec.haccpleeti.Helpers.ReportHelper
import com.pelritec.haccpleeti.Helpers.TWKhelper
import com.pelritec.haccpleeti.Helpers.isSameMac
import com.pelritec.haccpleeti.Helpers.listName
import com.pelritec.haccpleeti.Helpers.toCelsius
import com.pelritec.haccpleeti.Helpers.toFahrenheit
import com.pelritec.haccpleeti.Models.ProbeData
import com.pelritec.haccpleeti.Models.Recording
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The rules the screens rest on: conversions, pass/fail against limits, .twk parsing and report limits. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun conversionsBetweenCelsiusAndFahrenheit() {
        val convert = Convert()
        // Worked numbers: (212 − 32) × 5 / 9 = 100, and 37 × 9 / 5 + 32 = 98.6. Whole results come
        // back without a trailing .0, and −40 is the same in both scales.
        assertEquals("100", convert.convertToCelsius("212"))
        assertEquals("98.6", convert.convertToFahrenheit("37"))
        assertEquals("-40", convert.convertToFahrenheit("-40"))
        // Text that is not a number, or that is empty, gives null rather than throwing.
        assertNull(convert.convertToCelsius("warm"))
        assertNull(convert.convertToFahrenheit(""))
        // A delta of 0.0 asks for exact double equality: 41 °F is 5.0 °C, and 5.5 °C is 41.9 °F.
        assertEquals(5.0, "41".toCelsius!!, 0.0)
        assertEquals(41.9, "5.5".toFahrenheit!!, 0.0)
        assertNull("x".toFahrenheit)
    }

    /** Milk: 0 to 5 °C, kept as 32 to 41 °F; a reading passes only strictly inside the limits. */
    private fun milk(isCels: Boolean) = RealmHelper(context).apply {
        // The limits are entered while the unit is Celsius and the unit is switched afterwards, so
        // the stored limits do not depend on the isCels argument.
        didSetSettingsBoolean("isCels", true)
        addCheckListName("Fridge")
        didAddItemToRealm(mapOf("newData" to true, "parentInt" to 0, "currentTitle" to "Milk", "currentHigh" to "5.0", "currentLow" to "0.0"))
        didSetSettingsBoolean("isCels", isCels)
    }

    @Test
    fun temperaturesPassOnlyStrictlyInsideTheLimitsInTheSetUnit() {
        val celsius = milk(true)
        assertTrue(celsius.tempDidPass(0, 0, "2.5", null))
        // A reading equal to the high (5.0) or to the low (0.0) fails, since it must lie strictly
        // between them.
        assertFalse(celsius.tempDidPass(0, 0, "5.0", null))
        assertFalse(celsius.tempDidPass(0, 0, "0.0", null))
        assertFalse(celsius.tempDidPass(0, 0, "-3", null))
        // A second helper on the same context still finds list 0 item 0, so the test relies on
        // both helpers reaching one store.
        val fahrenheit = RealmHelper(context).apply { didSetSettingsBoolean("isCels", false) }
        assertTrue(fahrenheit.tempDidPass(0, 0, "40", null))
        // In Fahrenheit the limits are 32 to 41: 40 passes, and 41 sits on the high and fails.
        assertFalse(fahrenheit.tempDidPass(0, 0, "41", null))
        // With the third argument null, the fourth decides the result: 42 passes and 41 fails.
        assertTrue(fahrenheit.tempDidPass(0, 0, null, "42"))
        assertFalse(fahrenheit.tempDidPass(0, 0, null, "41"))
    }

    @Test
    fun probeReadingsPassByTheirOwnUnitAndDishReadingsByTheirLastValue() {
        val helper = milk(true)
        assertTrue(helper.readingDidPass(ProbeData().apply { sensorReading = "3.0"; deviceIsCels = true }, 0, 0))
        // The same 3.0 from a Fahrenheit probe is about −16 °C, below the low, so it fails even
        // though the app unit is Celsius.
        assertFalse(helper.readingDidPass(ProbeData().apply { sensorReading = "3.0"; deviceIsCels = false }, 0, 0))
        // Only the last comma-separated value counts. 33.0 °F is about 0.6 °C and passes, while
        // 31.0 °F is about −0.6 °C and fails.
        assertTrue(helper.readingDidPass(ProbeData().apply { sensorReading = "150.8, 33.0"; deviceIsCels = false }, 0, 0))
        assertFalse(helper.readingDidPass(ProbeData().apply { sensorReading = "150.8, 31.0"; deviceIsCels = false }, 0, 0))
    }

    @Test
    fun twkFilesNeedAHeaderAndAtLeastOneItem() {
        val file = File(context.cacheDir, "empty.twk").apply { writeText("""[{"haccp":"LE","checkList":"Empty"}]""") }
        // A file holding only the header object is refused and gives no list name.
        assertEquals(Pair(false, null), TWKhelper(context).fileDoesExists(Intent(Intent.ACTION_VIEW, Uri.fromFile(file))))
        assertNull(JSONArray("""[{"haccp":"LE","checkList":"Empty"}]""").listName)
        // Once an item follows, the list name comes from the first entry's checkList, and the
        // header needs no haccp key for that.
        assertEquals("Fridge", JSONArray("""[{"checkList":"Fridge"},{"name":"Milk"}]""").listName)
    }

    @Test
    fun reportLimitsFollowTheRecordingsUnit() {
        val reports = ReportHelper()
        val celsius = Recording().apply { isCels = true; highCels = "5.0"; lowCels = "0.0"; high = "41.0"; low = "32.0" }
        assertEquals(Pair("5.0", "0.0"), reports.getHighLow(celsius))
        assertEquals("ºC", reports.getUnitString(celsius))
        // apply changes the same object, so once isCels is false the Fahrenheit fields high and
        // low are returned.
        assertEquals(Pair("41.0", "32.0"), reports.getHighLow(celsius.apply { isCels = false }))
        // With highCels unset, both limits come back as "-" even though lowCels is set.
        assertEquals(Pair("-", "-"), reports.getHighLow(Recording().apply { isCels = true; lowCels = "0.0" }))
        assertEquals("Fail", reports.getPDFReading(Recording().apply { isYesNo = true }))
        // The text after the comma is kept as it stands, leading space included.
        assertEquals(" 145.2", reports.getPDFReading(Recording().apply { temp = "150.8, 145.2" }))
        assertTrue("AA:BB:CC:DD:EE:FF".isSameMac("11:22:dd:ee:ff"))
        // A full address matches a shorter one that ends in the same three pairs in another case.
        // Two three-pair strings that differ only in case do not match.
        assertFalse("DD:EE:FF".isSameMac("dd:ee:ff"))
    }
}
