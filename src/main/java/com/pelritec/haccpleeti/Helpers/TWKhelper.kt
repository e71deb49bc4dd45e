/*
 * Imports a checklist file handed over by an Intent and stores its items through RealmHelper.
 * fileDoesExists copies the content behind the intent's URI into temp1.twk under external storage
 * and parses it as a JSON array. It then deletes the .twk files in that root before returning the
 * array. didSaveJSONobject takes such an array and a list name, registers the checklist name and
 * looks up its location. It then turns each element into a map that is saved as one item. The
 * Context given at construction serves both the content resolver and the RealmHelper.
 */
package com.pelritec.haccpleeti.Helpers

import android.content.Context
import android.content.Intent
import android.os.Environment
import com.crashlytics.android.Crashlytics
import org.json.JSONArray
import org.json.JSONException
import java.io.File
import java.io.FileOutputStream

class TWKhelper(context: Context) {

    var mContext: Context? = context

    var realmHelper: RealmHelper? = RealmHelper(context)

    var cListArray: MutableList<Map<String,String>> = mutableListOf()

    var cListTItle: String? = null

    /**
     * Reports (true, array) only when the copied file parses to a JSON array of more than one
     * element. Every other case returns (false, null). The temporary copy is deleted once read.
     */
    fun fileDoesExists(intent: Intent): Pair<Boolean, JSONArray?> {
        // With no context or no URI the location is (true, null), and a failed copy also gives
        // (true, null). The null path check below, not the flag, filters those cases out.
        val location = getFileLocation(intent)
        if (location.first){
            location.second?.let {path ->
                var file = File(path)
                return if (file.exists()) {
                    val jsonStr = file.readText()

                    // A file that is not valid JSON reads as an empty array, so it is deleted and
                    // reported as not found.
                    val jsonArray = try { JSONArray(jsonStr) } catch (e: JSONException) { JSONArray() }
                    // A single-element array is treated like a missing file, so a file holding one
                    // object returns (false, null).
                    if (jsonArray.length() > 1) {

                        willFindFiles()
                        Pair(true, jsonArray)
                    } else {
                        willFindFiles()
                        Pair(false, null)
                    }
                } else {
                    willFindFiles()
                    Pair(false, null)
                }
            }

        }
        return Pair(false, null)
    }

    // Copies the content behind the intent's URI into a temporary file on external storage
    private fun getFileLocation(intent: Intent): Pair<Boolean, String?> {
        var result: String? = null
        var returnResult = true
        // The flag turns false only when the resolver returns no stream. A thrown exception is
        // logged and leaves the flag true with a null path.
        mContext?.let{ ctx ->
            intent.data?.let{  uri ->
                try {

                    ctx.contentResolver?.openInputStream(uri)?.let {

                        val rootPath = Environment.getExternalStorageDirectory().absolutePath
                        val fos = FileOutputStream("${rootPath}${File.separator}/temp1.twk")

                        val buffer = ByteArray(1024)
                        // Copies in 1024-byte chunks until read reports no more bytes, which is -1
                        // at end of stream.
                        var count = it.read(buffer)
                        while (count > 0) {
                            fos.write(buffer, 0, count)
                            count = it.read(buffer)
                        }

                        fos.close()
                        it.close()

                        returnResult = true
                        result = "${rootPath}${File.separator}/temp1.twk"


                    } ?: run {
                        returnResult = false
                    }
                } catch (e: Exception) {
                    Crashlytics.logException(e)
                }
            }
        }
        return Pair(returnResult, result)
    }

    private fun willRemoveFile(filePath: String) {
        val file = File(filePath)
        if (file.exists()) {
            try {
                file.delete()
            } catch (e: Exception) {
                Crashlytics.logException(e)
            }
        }
    }

    // Deletes every .twk file in the external storage root
    private fun willFindFiles(){
        val sdcard = Environment.getExternalStorageDirectory().toString()
        val dir = File(sdcard)
        val filess = dir.listFiles()
        filess?.let{ files ->
            for (file in files) {
                // Any name containing ".twk" matches, so other such files in the root are removed
                // along with the temporary copy.
                if (file.name.contains(".twk")) {
                        willRemoveFile(file.absolutePath)
                }
            }
        }

    }
    fun didSaveJSONobject(jsonObject: JSONArray?, listName: String?): Boolean {
        var didAdd = false
        listName?.let{name ->
            realmHelper?.addCheckListName(name)
            // Items are saved only when the location lookup returns non-null, and each item map
            // carries that location as parentInt.
            realmHelper?.getCheckListLocation(name)?.let{locatoin ->
                jsonObject?.let{json ->
                    json.listContent?.let{jsonListContents ->
                        for (i in 0 until jsonListContents.length()) {
                            if (jsonListContents.getJSONObject(i) != null) {
                                // A missing field falls back to "-", and a missing isYesNo reads
                                // as false.
                                val item: MutableMap<String, Any?> = mutableMapOf(
                                        Pair("parentInt", locatoin),
                                        Pair("name", jsonListContents.getJSONObject(i).optString("name", "-")),

                                        Pair("high", jsonListContents.getJSONObject(i).optString("high", "-")),
                                        Pair("highCel", jsonListContents.getJSONObject(i).optString("highCel", "-")),

                                        Pair("low", jsonListContents.getJSONObject(i).optString("low", "-")),
                                        Pair("lowCel", jsonListContents.getJSONObject(i).optString("lowCel", "-")),

                                        Pair("isYesNo", jsonListContents.getJSONObject(i).optString("isYesNo").toString().toBool)
                                        )
                                if (item["isYesNo"] != null) {
                                    realmHelper?.didAddTWKitem(item)!!
                                }
                            }

                        }
                        // didAdd becomes true once list content is present, whether or not single
                        // elements were saved. It stays false for a null name, location, array or
                        // content.
                        didAdd = true
                    }
                }
            }

        }

        return didAdd
    }
    private fun getBool(value: String?): Boolean? {
        // Only exact spellings match: "true", "True" and "TRUE" give true, and the three matching
        // forms of false give false. Anything else, such as "tRuE" or "yes", gives null.
        return when(value) {
            "false" -> false
            "false".capitalize() -> false
            "FALSE" -> false
            "true" -> true
            "true".capitalize() -> true
            "TRUE" -> true
            else -> null
        }

    }
}
