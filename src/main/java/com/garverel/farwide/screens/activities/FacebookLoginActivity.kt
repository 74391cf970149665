/*
 * Finishes a sign-in whose Facebook id, name and token arrive as intent extras, by asking the user
 * for an email address and posting all four to the backend. After each edit to the email field,
 * the text watcher enables the login button only when the field holds non-blank text. A click
 * checks the email format and calls loginWithFacebook only when both id and name are non-empty. On
 * errorCode 0, the first entry of the response's "data" array is stored in shared preferences with
 * a logged-in flag, and MainActivity replaces the task's activities; otherwise a toast shows the
 * error and Facebook is logged out.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.facebook.login.LoginManager
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import org.json.JSONObject

class FacebookLoginActivity : AppCompatActivity() {
    lateinit var tvEmail: EditText
    lateinit var btnLogin: Button
    val service = BackendApiHandler()
    val apiController = BackendAPIController(service)

    /**
     * Missing or null extras leave these empty, and an empty id or name makes the click handler
     * refuse to log in.
     */
    var userId = ""
    var userName = ""
    var fbToken = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook_login)
        supportActionBar?.hide()

        val btnBack = findViewById<ImageView>(R.id.btnBack)

        btnLogin = findViewById(R.id.btnLogin)
        tvEmail = findViewById(R.id.tvEmail)

        if (intent.hasExtra("id")) {
            val value = intent.getStringExtra("id")
            userId = if (value == null) "" else value
        }
        if (intent.hasExtra("name")) {
            val value = intent.getStringExtra("name")
            userName = if (value == null) "" else value
        }
        if (intent.hasExtra("token")) {
            val value = intent.getStringExtra("token")
            fbToken = if (value == null) "" else value
        }

        // This must follow the findViewById calls, because the watcher's callback reads tvEmail
        // and writes btnLogin.
        tvEmail.addTextChangedListener(mTextWatcher)

        btnLogin.setOnClickListener {
            val email = tvEmail.text.toString().trim()
            if (Util.isEmailValid(email)) {
                val pBar = findViewById<ProgressBar>(R.id.loading)
                pBar.visibility = View.VISIBLE
                // fbToken is not checked here, so an empty token is still sent.
                if (userId.count() > 0 && userName.count() > 0) {
                    loginWithFacebook(userId, userName, email, fbToken)
                } else {
                    pBar.visibility = View.GONE
                    Toast.makeText(this, "Unable to login.", Toast.LENGTH_LONG).show()
                }
            } else {
                tvEmail.clearFocus()
                findViewById<TextView>(R.id.tvErrorMsg).visibility = View.VISIBLE
            }
        }

        // Returning false leaves the touch unconsumed, so the EditText still handles focus and
        // cursor placement after the error text is hidden.
        tvEmail.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                findViewById<TextView>(R.id.tvErrorMsg).visibility = View.GONE
            }
            false
        }

        btnBack.setOnClickListener {
            finish()
        }
    }

    private fun loginWithFacebook(fbId: String, name: String, email: String, fbToken: String) {
        apiController.clearCookies()
        findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
        val params: MutableMap<String, String> = mutableMapOf(
            "cmd" to "loginWithFb",
            "email" to email,
            "fb_id" to fbId,
            "name" to name,
            "token" to fbToken,
            "resubmitting" to "1",
        )
        // A null or empty response becomes an empty JSONObject, so errorCode stays -1 and the
        // error branch runs with the default message.
        apiController.post("openapi", params, "loginWithFb") { response: String? ->
            val jsonObject = if (response.isNullOrEmpty()) JSONObject() else JSONObject(response)

            var errorCode = -1
            try {
                // A missing key throws, and a non-Int value such as the string "0" fails the cast;
                // both cases leave errorCode at -1.
                errorCode = jsonObject.get("errorCode") as Int
            } catch (e: Exception) {
            }

            if (errorCode == 0) {
                // This expects "data" to be an array with at least one object, and only that first
                // object is kept as the user data.
                val resultArray = jsonObject.getJSONArray("data")
                val resultObj = resultArray.getJSONObject(0)
                showMainScreen(resultObj.toString())
            } else {
                findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                var errorMsg = "Unable to login."
                if (jsonObject.has("errorMsg")) {
                    errorMsg = jsonObject.getString("errorMsg")
                }
                Toast.makeText(this@FacebookLoginActivity, errorMsg, Toast.LENGTH_LONG).show()
                // Logging out of Facebook keeps a Facebook session from outliving a backend login
                // that failed.
                LoginManager.getInstance().logOut()
            }
        }
    }

    private fun showMainScreen(userDataJson: String) {
        val resultIntent = Intent(applicationContext, MainActivity::class.java)

        // The flag and the user JSON go to two separate preference files, each under a key with
        // the same name as its file.
        val prefs = getSharedPreferences("login-status", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("login-status", true)
        editor.apply()

        val prefs2 = getSharedPreferences("user-info", Context.MODE_PRIVATE)
        val editor2 = prefs2.edit()
        editor2.putString("user-info", userDataJson)
        editor2.apply()

        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        resultIntent.putExtra("EXIT", true)
        // finishAffinity closes this activity and the ones below it in the task, so Back from
        // MainActivity does not return to the login screens.
        finishAffinity()
        startActivity(resultIntent)
    }

    private fun showAlert(strTitle: String?, strMessage: String?) {
        // Showing a dialog on a finishing or destroyed activity throws, so the alert is skipped in
        // that state.
        if (!isFinishing && !isDestroyed) {
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder.setTitle(strTitle)
            alertDialogBuilder.setMessage(strMessage)
            alertDialogBuilder.setNegativeButton(getString(R.string.str_ok)) { dialogInterface, i -> }
            val alertDialog: AlertDialog = alertDialogBuilder.create()
            alertDialog.setCancelable(false)
            alertDialog.setOnShowListener { arg0 ->
                val context: Context = this
                val dialog = arg0 as AlertDialog
                dialog.window
                val nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                val parms = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // These margins are raw pixels, not density-independent units.
                parms.setMargins(20, 0, 20, 0)
                nbutton.layoutParams = parms
            }
            alertDialog.show()
        }
    }

    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable) {
            checkFieldsForEmptyValues()
        }
    }

    fun checkFieldsForEmptyValues() {
        val email: String = tvEmail.text.toString()
        // Only emptiness is checked here, and format is checked on click. For example, "  " trims
        // to empty and disables the button, while "a" enables it.
        btnLogin.isEnabled = email.trim().isNotEmpty()
        setButtonColor(btnLogin.isEnabled)
    }

    private fun setButtonColor(state: Boolean) {
        if (state) {
            // An alpha of 255 is fully opaque; the disabled state's 125 draws the background at
            // about half strength.
            btnLogin.background.alpha = 255
            btnLogin.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            btnLogin.background.alpha = 125
            btnLogin.setTextColor(ContextCompat.getColor(this, R.color.farwideBorderColor))
        }
    }
}
