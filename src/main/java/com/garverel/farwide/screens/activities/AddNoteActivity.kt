/*
 * Edits one note and saves it through one of three backend commands, picked from the extras of the
 * launching intent. A "pinData" map selects waypoint mode, "custom_marker_seq" selects custom area
 * mode, and otherwise a card note is saved by "uid". onCreate fills the mode flags and fields and
 * prefills the text box; the Done listener later reads them to build the request map for
 * apiController.post. Each save callback hides the loader and finishes with RESULT_OK, writing
 * "NOTE_U" (and sometimes "PIN_SEQ") into the same intent that started the activity. Cancel
 * finishes without setting a result.
 */
package com.garverel.farwide.screens.activities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import org.json.JSONObject
import timber.log.Timber

class AddNoteActivity : AppCompatActivity() {
    /**
     * Both flags can be true if both extras arrive; the Done handler checks the waypoint flag
     * first, so waypoint mode wins.
     */
    private var addNoteToCustomMarkerFlag = false
    private var addNoteToWayPointFlag = false
    lateinit var loading: FrameLayout
    lateinit var ivLoader: ImageView
    lateinit var searchResultViewModel: SearchResultViewModel
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    /**
     * Set to "I" when no prior note was passed and "U" when one was; sent as the "action" of
     * updateCardNote.
     */
    private var editUpdateFlag = ""
    /**
     * Holds the waypoint fields read in the Done handler; stays empty outside waypoint mode.
     */
    private var pinDataMap: MutableMap<String, String> = mutableMapOf()
    private var uid = ""
    private var customMarkerSeq = ""
    private var customMarkerName = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_note)
        loading = findViewById(R.id.loading)
        ivLoader = findViewById(R.id.ivLoader)
        searchResultViewModel = ViewModelProvider(this).get(SearchResultViewModel::class.java)
        supportActionBar?.hide()
        // Glide plays the loader drawable in the overlay that Done shows while a request is
        // pending.
        Glide.with(this)
            .load(R.drawable.loader)
            .into(ivLoader)

        try {
            if (this.intent.hasExtra("pinData")) {
                addNoteToWayPointFlag = true
                // An unchecked cast: a missing or non-map extra throws, which is caught here,
                // leaving an empty map so every pin field later falls back to its default.
                pinDataMap = try {
                    intent.getSerializableExtra("pinData") as MutableMap<String, String>
                } catch (e: Exception) {
                    mutableMapOf()
                }
                if (pinDataMap.containsKey("notes_json"))
                    findViewById<EditText>(R.id.editAddNote).setText(pinDataMap["notes_json"])
            }

            // This check runs even after pinData was read, so with pinData but no marker extras
            // the else branch below also runs and a "NOTE" extra can replace the notes_json text.
            if (this.intent.hasExtra("custom_marker_seq")) {
                addNoteToCustomMarkerFlag = true
                customMarkerSeq = try {
                    intent.getStringExtra("custom_marker_seq").orEmpty()
                } catch (e: Exception) {
                    ""
                }
                customMarkerName = try {
                    intent.getStringExtra("marker_name").orEmpty()
                } catch (e: Exception) {
                    ""
                }
                val customMarkerNote = try {
                    intent.getStringExtra("note")
                } catch (e: Exception) {
                    ""
                }
                findViewById<EditText>(R.id.editAddNote).setText(customMarkerNote)
            } else {
                val notes: String? = intent.getStringExtra("NOTE")
                // A missing or empty "uid" extra leaves uid as "", which is still sent in
                // updateCardNote.
                uid = if (this.intent.hasExtra("uid") && !this.intent.getStringExtra("uid").isNullOrEmpty()) {
                    this.intent.getStringExtra("uid").orEmpty()
                } else {
                    ""
                }
                editUpdateFlag = if (notes.isNullOrEmpty()) {
                    "I"
                } else {
                    findViewById<EditText>(R.id.editAddNote).setText(notes)
                    "U"
                }
            }

        } catch (e: Exception) {
            // Any failure while reading extras is logged and shown, but the activity stays open
            // with whatever fields were already set.
            Timber.e("%s", e.message)
            Toast.makeText(this, e.message,Toast.LENGTH_LONG).show()
        }

        // Puts the cursor after any prefilled text.
        findViewById<EditText>(R.id.editAddNote).setSelection(findViewById<EditText>(R.id.editAddNote).text.length)

        findViewById<TextView>(R.id.tvDoneButton).setOnClickListener {
            changeKeyboardFocus()
            // The overlay stays visible until a post callback hides it just before finish.
            loading.visibility = View.VISIBLE

            if (addNoteToWayPointFlag) {
                // pin_type packs icon and color as "icon_#RRGGBB": "flag_#FF0000" splits to
                // ["flag_", "FF0000"], giving icon "flag" and color "#FF0000".
                val pinType = pinDataMap.getOrDefault("pin_type", "")
                val pinTypeParts = if (pinType.isNotEmpty()) pinType.split("#") else emptyList()
                // When pin_icon exists, icon and color both come straight from the map (color
                // becomes "" if pin_color is absent); otherwise pin_type parts are used, then
                // "default".
                val pinIcon = if (pinDataMap.containsKey("pin_icon"))
                    pinDataMap.getOrDefault("pin_icon","")
                else if (pinTypeParts.isNotEmpty())
                    pinTypeParts[0].removeSuffix("_")
                else
                    "default"

                // Without pin_icon and with no second pin_type part, the color falls back to
                // "#2B2B2B".
                val pinColor = if (pinDataMap.containsKey("pin_icon"))
                    pinDataMap.getOrDefault("pin_color", "")
                else if (pinTypeParts.size > 1)
                    "#${pinTypeParts[1]}"
                else
                    "#2B2B2B"

                val pinLat = pinDataMap.getOrDefault("lat", "")
                val pinLon = pinDataMap.getOrDefault("lon", "")
                val pnotes = findViewById<EditText>(R.id.editAddNote).text.toString()
                val pinName = pinDataMap.getOrDefault("name", "")
                val pinSeq = pinDataMap.getOrDefault("pin_seq", "")

                // An empty or non-numeric pin_seq becomes -1, which selects addCustomPin below.
                val seq = try {
                    pinSeq.toInt()
                } catch (e: Exception) {
                    -1
                }

                var pin = mutableMapOf(
                    "cmd" to "addCustomPin",
                    "pin_name" to pinName,
                    "lat" to pinLat,
                    "lon" to pinLon,
                    "notes_json" to pnotes,
                    "pin_icon" to pinIcon,
                    "pin_color" to pinColor,
                    "privacy" to "PU"
                )

                // Only a positive sequence edits an existing pin: "12" sends editCustomPin with
                // pin_seq "12", while "0", "" or "-3" add a new pin.
                if (seq>0) {
                    pin = mutableMapOf(
                        "cmd" to "editCustomPin",
                        "pin_name" to pinName,
                        "lat" to pinLat,
                        "lon" to pinLon,
                        "notes_json" to pnotes,
                        "pin_icon" to pinIcon,
                        "pin_color" to pinColor,
                        "privacy" to "PU",
                        "pin_seq" to pinSeq
                    )
                }

                apiController.post("api", pin,"addUpdateWayPointNote") { result ->
                    if (!result.isNullOrEmpty()) {
                        val resultObj = JSONObject(result)
                        // A reply without errorCode counts as "-1", so no result extras are
                        // written.
                        val errorCode = if (resultObj.has("errorCode"))
                            resultObj.getString("errorCode")
                        else
                            "-1"
                        if (errorCode == "0") {
                            intent.putExtra("NOTE_U", findViewById<EditText>(R.id.editAddNote).text.toString())
                            if (resultObj.has("data")) {
                                val data = resultObj.getString("data")
                                // A numeric data field is taken as the new pin's sequence: data
                                // "57" returns PIN_SEQ "57".
                                var intSeq = -1
                                try {
                                    intSeq = data.toInt()
                                } catch (e: Exception) {
                                }
                                if (intSeq > 0)
                                    intent.putExtra("PIN_SEQ", resultObj.getString("data"))
                                else {
                                    // The server may answer with a boolean instead of a new sequence number
                                    val status =
                                        try {
                                            resultObj.getBoolean("data")
                                        } catch (e: Exception) {
                                            false
                                        }
                                    // For a true reply the sequence already sent is returned, so
                                    // an edited pin keeps its number.
                                    if (status)
                                        intent.putExtra("PIN_SEQ", pinSeq)
                                }
                            }
                        }
                    }
                    // The activity closes with RESULT_OK whatever the reply was; the caller can
                    // tell success only from the presence of NOTE_U.
                    loading.visibility = View.GONE
                    setResult(RESULT_OK, intent)
                    finish()
                }

            } else {
                if (addNoteToCustomMarkerFlag) {
                    // Custom areas are updated by sequence number, and the current name is sent
                    // back with the new note.
                    val pin = mutableMapOf(
                        "cmd" to "editCustomArea",
                        "custom_marker_seq" to customMarkerSeq,
                        "area_name" to customMarkerName,
                        "note" to findViewById<EditText>(R.id.editAddNote).text.toString()
                    )

                    apiController.post("api_v2", pin,"updateNote") { result ->
                        val resultObj = try {
                            JSONObject(result)
                        } catch (e: java.lang.Exception) {
                            JSONObject()
                        }
                        val errorCode = try {
                            resultObj.getString("errorCode")
                        } catch (e: Exception) {
                            "-1"
                        }
                        if (errorCode == "0") {
                            intent.putExtra("NOTE_U", findViewById<EditText>(R.id.editAddNote).text.toString())
                            loading.visibility = View.GONE
                            setResult(RESULT_OK, intent)
                            finish()
                        } else {
                            // On failure the server's errorMsg is shown if present, and the
                            // activity still finishes with RESULT_OK but without NOTE_U.
                            val errorMsg = try {
                                resultObj.getString("errorMsg")
                            } catch (e: Exception) {
                                "Error occurred while trying to save note."
                            }
                            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
                            loading.visibility = View.GONE
                            setResult(RESULT_OK, intent)
                            finish()
                        }
                    }
                } else {
                    // Card notes are keyed by uid; action tells the server whether to insert or
                    // update.
                    val pin = mutableMapOf(
                        "cmd" to "updateCardNote",
                        "uid" to uid,
                        "note_text" to findViewById<EditText>(R.id.editAddNote).text.toString(),
                        "action" to editUpdateFlag
                    )

                    // The reply is ignored: NOTE_U is always returned once the call completes.
                    apiController.post("api", pin,"updateNote") { _ ->
                        intent.putExtra("NOTE_U", findViewById<EditText>(R.id.editAddNote).text.toString())
                        loading.visibility = View.GONE
                        setResult(RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }

        // No setResult here, so the caller receives Android's default RESULT_CANCELED.
        findViewById<TextView>(R.id.tvCancelButton).setOnClickListener {
            changeKeyboardFocus()
            finish()
        }
    }

    /**
     * Making the container focusable and giving it focus pulls focus off the text box before the
     * keyboard is hidden through Util.
     */
    fun changeKeyboardFocus() {
        findViewById<ConstraintLayout>(R.id.container).isFocusableInTouchMode = true
        findViewById<ConstraintLayout>(R.id.container).isFocusable = true
        findViewById<ConstraintLayout>(R.id.container).requestFocus()
        Util.hideSoftKeyboard(this, findViewById<ConstraintLayout>(R.id.container))
    }

    /**
     * The keyboard is only requested if the view actually takes focus; SHOW_IMPLICIT lets the
     * system decline.
     */
    private fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE)
                    as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
