/*
 * Writes a PDF report of stored recordings to external storage with iText, reading settings, the
 * logo, device names and recordings through RealmHelper. build attaches a writer to the shared
 * Document and opens it. It then adds the logo, company name, company location and a numbered
 * device list. Next, for each distinct checklist name, it adds a title, a header table and one
 * seven-column row table per matching recording. A full-width note table follows any row whose
 * note is worth showing. Every add helper writes into the same Document field, so they only take
 * effect between the open and close inside build.
 */
package com.pelritec.haccpleeti.Helpers

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.pelritec.haccpleeti.Models.Recording
import com.pelritec.haccpleeti.TimeDate
import com.itextpdf.text.BaseColor
import com.itextpdf.text.Chunk
import com.itextpdf.text.Document
import com.itextpdf.text.Element
import com.itextpdf.text.Font
import com.itextpdf.text.FontFactory
import com.itextpdf.text.Image
import com.itextpdf.text.PageSize
import com.itextpdf.text.Paragraph
import com.itextpdf.text.Phrase
import com.itextpdf.text.pdf.BaseFont
import com.itextpdf.text.pdf.PdfPCell
import com.itextpdf.text.pdf.PdfPTable
import com.itextpdf.text.pdf.PdfWriter
import com.itextpdf.text.pdf.draw.LineSeparator
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PDFBuilder(context: Context) {

    private val reportHelper = ReportHelper()
    private val timeDate = TimeDate()

    private var mCurrentPhotoPath: String? = null
    private var realmHelper: RealmHelper? = null
    private var mContext: Context? = null
    private var document: Document? = null
    /**
     * There are eight labels but seven widths. Header and row tables loop over the width indices,
     * so only the first seven labels become columns, and "notes" serves only as a map key.
     */
    private val cellNames = listOf("Item", "Date/Time", "User", "Range", "Reading", "Corrective Action", "Device", "notes" )
    /**
     * Column widths are in points and sum to 535.5. The note table also uses that sum as its
     * width.
     */
    private val cellWidths = floatArrayOf(100f, 100f, 50f, 70f, 35.5f, 150f, 30f)

    init {
        mContext = context
        realmHelper = RealmHelper(context)
        document = Document()
    }


    /**
     * The target path is the external storage root plus the name from getPDfFileName. An existing
     * file there is deleted first. The File is returned even when an IOException interrupts
     * writing. Other exceptions propagate to the caller.
     */
    fun build(): File? {
        var file: File? = null
        try {
            val sd = Environment.getExternalStorageDirectory()
            val dest = sd.absolutePath + File.separator + realmHelper?.getPDfFileName()
            file = File(dest)
            if (file.exists()) {
                file.delete()
            }
            file = File(dest)
            // The writer must be attached before open so that everything added afterwards is
            // written to dest.
            PdfWriter.getInstance(document, FileOutputStream(dest))
            document?.open()
            document?.pageSize = PageSize.A4
            document?.addCreationDate()
            // The calls below fix the PDF's content order: logo, name, location, devices, then the
            // checklist tables.
            addFormattedImage()
            addCompanyName()
            addCompanyLocation()
            addDeviceNames()
            sortAllReports()
            LineSeparator().lineColor = BaseColor(0, 0, 0, 68)
            document?.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // Closing also closes the file the writer holds
            document?.close()
        }
        return file
    }

    /**
     * Wraps the text in a left-aligned Paragraph built from a single chunk. The chunk uses the
     * FontFactory font requested with Identity-H encoding.
     */
    private fun getParagraph(text: String, textSize: Float): Paragraph {
        val font = FontFactory.getFont(null, BaseFont.IDENTITY_H)
        val boldFont = Font(Font.getFamily("sans-serif"), textSize, Font.NORMAL, BaseColor.BLACK)
        val chunk = Chunk(text, font)
        val reportParagraph = Paragraph(chunk)
        reportParagraph.alignment = Element.ALIGN_LEFT
        return reportParagraph
    }

    /**
     * Adds the company name only when hasName is true. The name is read from the setting keyed by
     * settingsArr index 2, and nothing is added when that setting is null.
     */
    private fun addCompanyName() {
        realmHelper?.apply {
            if (hasName()) {
                val setting = realmHelper?.getSettingString(realmHelper!!.settingsArr[2])
                setting?.apply {
                    val p = getParagraph(this, 14f)
                    document?.add(p)
                }
            }
        }
    }

    /**
     * Adds the location from the setting keyed by settingsArr index 1, under the same checks as
     * the company name.
     */
    private fun addCompanyLocation() {
        realmHelper?.apply {
            if (hasCompanyLocation()) {
                val setting = realmHelper?.getSettingString(realmHelper!!.settingsArr[1])
                setting?.apply {
                    val p = getParagraph(this, 14f)
                    document?.add(p)
                }
            }
        }
    }

    /**
     * When userHasPhoto is true, the logo is resized using the logoSizes pair and PNG-encoded at
     * quality 100. It is then added to the PDF scaled to 25 percent. An IOException here leaves
     * the logo out without stopping the build.
     */
    private fun addFormattedImage() {
        realmHelper?.apply {
            if (userHasPhoto()) {
                try {
                    val bm = getCompanyLogo()
                    bm?.apply {
                        val size = this.logoSizes
                        val resized = getResizedBitmap(this, size.first, size.second)
                        val stream = ByteArrayOutputStream()
                        resized.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        val im = Image.getInstance(stream.toByteArray())
                        im.scalePercent(25f)
                        document?.add(im)
                    }
                } catch (e: IOException) {

                }
            }
        }
    }

    /**
     * Writes a "Devices:" heading, then one numbered line per name starting at 1. For example,
     * names A and B give "1. A" and "2. B". Nothing is written for an empty list.
     */
    private fun addDeviceNames() {
        realmHelper?.apply {
            val names = getAllDeviceNames()
            if (names.isNotEmpty()) {
                val p = getParagraph("Devices:", 8f)
                document?.add(p)
                val iterator = names.iterator()
                var count = 0
                while (iterator.hasNext()) {
                    val device = iterator.next()
                    count++
                    val newName = "$count. $device"
                    val dP = getParagraph(newName, 8f)
                    document?.add(dP)
                }
            }
        }
    }

    /**
     * Collects distinct checklist names in first-seen order and skips null names, then builds one
     * section per name. Recordings with no checklist name never appear in the PDF.
     */
    private fun sortAllReports() {
        realmHelper?.apply {
            val allReports = getAllReports().filterNotNull()
            if (allReports.isNotEmpty()) {
                val namesArray = ArrayList<String>()
                for (record in allReports) {
                    record.checkListName?.apply {
                        if (!namesArray.contains(this)) {
                            namesArray.add(this)
                        }
                    }
                }
                if (namesArray.isNotEmpty()) {
                    for (name in namesArray) {
                        buildChecklistTable(name, allReports)
                    }
                }
            }
        }
    }

    /**
     * Each call rescans all reports and keeps those whose checkListName matches. Rows within a
     * section therefore follow the order returned by getAllReports.
     */
    private fun buildChecklistTable(checklistName: String, reports: List<Recording>) {
        if (reports.isNotEmpty()) {
            addChecklistTitle(checklistName)
            addTableTitles()
            reports.forEach { record ->
                val checkName = record.checkListName
                if (checkName == checklistName) {
                    // Keys are the column labels. addChecklistTable reads values back by label, so
                    // these keys must match cellNames.
                    val map = LinkedHashMap<String, Any?>()
                    map.put(cellNames[0], record.itemName ?: "-")
                    // With no context, the date cell shows "-".
                    map.put(cellNames[1], mContext?.let { it.readDate(record.timeStamp) } ?: "-")
                    map.put(cellNames[2], record.userName ?: "-")
                    // Yes/no records leave the Range cell empty. Other records show getHighLow's
                    // second value, " - ", its first value and the unit. For example, a pair ("8",
                    // "2") with unit "C" gives "2 - 8 C".
                    if (record.isYesNo) {
                        map.put(cellNames[3], "")
                        map.put(cellNames[4], reportHelper.getPDFReading(record))
                    } else {
                        val unit = reportHelper.getUnitString(record)
                        val range = reportHelper.getHighLow(record).second + " - " + reportHelper.getHighLow(record).first + " $unit"
                        map.put(cellNames[3], range)
                        map.put(cellNames[4], reportHelper.getPDFReading(record))
                    }
                    map.put(cellNames[5], reportHelper.getAction(record))
                    // Throws NullPointerException if realmHelper is null. build catches only
                    // IOException, so this would escape build.
                    val device = reportHelper.getDeviceCellNumber(record, realmHelper?.getAllDeviceNames() ?: throw NullPointerException())
                    map.put(cellNames[6], device)
                    val notes = record.note ?: "-"
                    map.put(cellNames[7], notes)
                    // didPass decides whether the Reading cell is drawn red.
                    addChecklistTable(map, record.didPass)
                    val note = record.note
                    // A separate note row follows only for a non-blank note other than "-".
                    if (note != null && (!note.isBlank() && note != "-")) {
                        addNoteCell(note)
                    }
                }
            }
        }
    }

    private fun addChecklistTitle(title: String) {
        // The newline and trailing space leave a gap between the title and the header table.
        val p = getParagraph("$title \n ", 16f)
        document?.add(p)
    }

    /**
     * The header is its own seven-column table with a locked total width. Its columns therefore
     * line up with every row table built from the same widths.
     */
    private fun addTableTitles() {
        val helvetica = Font(Font.getFamily("sans-serif"), 8.0f, Font.NORMAL, BaseColor.BLUE)
        val table = PdfPTable(7)
        table.setTotalWidth(cellWidths)
        table.isLockedWidth = true
        val cells = cellWidths.indices.map {
            PdfPCell(Phrase(cellNames[it], helvetica))
        }
        for (cell in cells) {
            table.addCell(cell)
        }
        document?.add(table)
    }

    private fun addChecklistTable(map: Map<String, Any?>, passed: Boolean) {
        val helvetica = Font(Font.getFamily("sans-serif"), 8.0f, Font.NORMAL, BaseColor.DARK_GRAY)
        val helvetica2 = Font(Font.getFamily("sans-serif"), 8.0f, Font.NORMAL, BaseColor.WHITE)
        val table = PdfPTable(7)
        table.setTotalWidth(cellWidths)
        table.isLockedWidth = true

        (0 until cellWidths.size).forEach {
            val item = map[cellNames[it]].toString()
            val cell = if (it == 4) {
                if (!passed) {
                    val c = PdfPCell(Phrase(item, helvetica2))
                    // 0xFFFF0000 packs opaque red into an ARGB int.
                    c.backgroundColor = BaseColor(0xFFFF0000.toInt())
                    c
                } else {
                    PdfPCell(Phrase(item, helvetica))
                }
            } else {
                PdfPCell(Phrase(item, helvetica))
            }
            table.addCell(cell)
        }
        document?.add(table)
    }

    /**
     * A single cell with the combined width of all columns, so the note spans the full width of
     * the row above it.
     */
    private fun addNoteCell(note: String) {
        val helvetica = Font(Font.getFamily("sans-serif"), 8.0f, Font.NORMAL, BaseColor.DARK_GRAY)
        val table = PdfPTable(1)
        table.totalWidth = cellWidths.sum()
        table.isLockedWidth = true
        table.addCell(PdfPCell(Phrase("Note: $note", helvetica)))
        document?.add(table)
    }

}
