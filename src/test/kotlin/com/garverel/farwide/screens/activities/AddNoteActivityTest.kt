/*
 * Saves a note through AddNoteActivity for the area uid COH54__1 and checks it two ways. First,
 * the activity finishes and puts the text into its own intent under NOTE_U. Second, a separate
 * getCardDetailsByUid call to TestBackend returns the same text under data, userData, note,
 * note_txt. That second check goes to the backend directly, so it shows the note was stored, not
 * only handed back to the caller.
 */
package com.garverel.farwide.screens.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AddNoteActivityTest {
    @Test
    fun noteSavedOnAnAreaCardComesBackWithTheCard() {
        TestBackend.signIn()
        val intent = Intent(RuntimeEnvironment.getApplication(), AddNoteActivity::class.java).putExtra("uid", "COH54__1")
        val activity = Robolectric.buildActivity(AddNoteActivity::class.java, intent).setup().get()
        activity.findViewById<EditText>(R.id.editAddNote).setText("Elk bedded above the north park")
        activity.findViewById<View>(R.id.tvDoneButton).performClick()
        // Finishing happens after the click has returned, so it is polled rather than asserted at
        // once.
        TestBackend.waitUntil { activity.isFinishing }
        assertEquals("Elk bedded above the north park", activity.intent.getStringExtra("NOTE_U"))

        var card = ""
        // The callback fills card. It stays empty until the reply comes, which is exactly what the
        // next wait checks.
        BackendAPIController(BackendApiHandler()).post("openapi", mapOf("cmd" to "getCardDetailsByUid", "uid" to "COH54__1"), "t") { card = it }
        TestBackend.waitUntil { card.isNotEmpty() }
        // The key list is walked from the top of the reply, and the trailing "" is the default
        // passed to getStringFromJsData.
        assertEquals("Elk bedded above the north park",
            Util.getStringFromJsData(Util.convertStringToJson(card), arrayListOf("data", "userData", "note", "note_txt"), ""))
    }
}
