/*
 * Lets the user set a new password through two fields and a reset button that is enabled only
 * while both fields hold text. On each edit, the shared text watcher calls
 * checkFieldsForEmptyValues, which updates the button's enabled state and its look through
 * setButtonColor. A tap on the button runs updateNewPassword, which checks the input locally and,
 * if it passes, posts it through apiController. While that request runs, a loader overlay is shown
 * and touches are blocked; when the reply comes back, showAlert reports the outcome.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util

class ChangePasswordActivity: AppCompatActivity() {

    lateinit var etNewPassWord: EditText
    lateinit var etConfirmPassWord: EditText

    lateinit var btnReset: Button
    lateinit var loading: FrameLayout
    lateinit var ivLoader: ImageView
    lateinit var overlay: View

    /**
     * One watcher serves both fields, so after any edit to either one the button state is worked
     * out again from both.
     */
    private val mTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }
        override fun afterTextChanged(editable: Editable) {
            checkFieldsForEmptyValues()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_password)
        this.supportActionBar?.hide()

        var btnBack: ImageView = findViewById(R.id.btnBack)

        btnReset = findViewById(R.id.btnReset)
        etNewPassWord = findViewById(R.id.etNewPassword)
        etConfirmPassWord = findViewById(R.id.etConfirmPassword)

        // The listeners are attached only after btnReset and both fields are bound, because the
        // check they trigger reads all three lateinit views.
        etConfirmPassWord.addTextChangedListener(mTextWatcher)
        etNewPassWord.addTextChangedListener(mTextWatcher)

        overlay = findViewById(R.id.overlayView)
        ivLoader = findViewById(R.id.ivLoader)
        loading = findViewById(R.id.loading)
        // The loader image is loaded once here; the loading layout stays hidden except while a
        // request is running.
        Glide.with(this).load(R.drawable.loader).into(ivLoader)

        // Sets the starting look from the enabled state the layout gives the button, before any
        // text is entered.
        setButtonColor(btnReset!!.isEnabled)

        btnBack.setOnClickListener {
            finish()
        }
        btnReset.setOnClickListener {
            // The keyboard is hidden before validation, so it is already gone when an error dialog
            // or the loader appears.
            Util.hideSoftKeyboard(this, etConfirmPassWord)
            updateNewPassword()
        }
    }

    /**
     * Shows nothing if the activity is finishing or destroyed, so a late network callback cannot
     * open a dialog. onDismiss runs however the dialog closes: the OK button, back, or a touch
     * outside, since the dialog is cancelable.
     */
    private fun showAlert(strTitle: String, strMessage: String, onDismiss: () -> Unit = {}) {
        if (!isFinishing && !isDestroyed) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(strTitle)
            builder.setMessage(strMessage)
            builder.setCancelable(true)
            builder.setNeutralButton(android.R.string.ok) { dialog, _ ->
                dialog.cancel()
            }
            builder.setOnDismissListener { onDismiss() }
            val dialog = builder.create()
            // Center the neutral button once the dialog is shown
            dialog.setOnShowListener { d ->
                val dialog = d as AlertDialog
                val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.CENTER_HORIZONTAL
                neutralButton.layoutParams = params
            }
            dialog.show()
        }
    }
    private val service: BackendServiceInterface = BackendApiHandler()
    private val apiController: BackendAPIController = BackendAPIController(service)

    /**
     * The checks run in order and only the first failure is reported; for example, a too-short
     * "abc" with confirm "abd" shows the length message, not the mismatch. Nothing is sent unless
     * both checks pass.
     */
    private fun updateNewPassword() {
        var strErrorMsg = ""
        if (!Util.isPasswordValid(etNewPassWord.text.toString())) {
            strErrorMsg = "Password must be at least 8 characters long."
        } else if (etConfirmPassWord.text.toString() != etNewPassWord.text.toString()) {
            strErrorMsg = "Password and Confirm Password should be same."
        }
        // An empty message means both checks passed.
        if (strErrorMsg.length > 0) {
            showAlert("Error", strErrorMsg)
        } else {
            // Both fields get a check icon before the request is sent, whatever the server later
            // replies.
            etNewPassWord.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
            etConfirmPassWord.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_check, 0);
            loading.visibility = View.VISIBLE
            overlay.visibility = View.VISIBLE
            // Block touches while the request is running
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            // The value sent is the text the checks above used, untrimmed as at login.
            var apiParams = mutableMapOf(
                "cmd" to "updatePassword",
                "password" to etNewPassWord.text.toString()
            )
            apiController.post("api", apiParams, "updatePassword") { message ->
                val response = Util.convertStringToJson(message)
                // A reply without errorCode falls back to -1, so only an explicit 0 counts as
                // success.
                val resultCode = Util.getIntFromJsData(response,"errorCode",-1)
                if(resultCode == 0) {
                    // finish is passed as onDismiss, so the screen closes only after the user
                    // dismisses the confirmation.
                    showAlert("Password Changed", "Your new password can be used in Trailhub app or at www.trailhub.example") { finish() }
                    loading.visibility = View.GONE
                    overlay.visibility = View.GONE
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                }else{
                    showAlert("Error", "Error occurred.")
                }
                // The loader and the touch block are cleared for both outcomes, so the user can
                // dismiss an error dialog and try again.
                loading.visibility = View.GONE
                overlay.visibility = View.GONE
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            }
        }
    }

    /**
     * Alpha 255 draws the background fully opaque and 125 dims it to about half; the text stays
     * white in both states.
     */
    private fun setButtonColor(isEnable: Boolean) {
        if (isEnable) {
            btnReset.isEnabled = true
            btnReset.background.alpha = 255
            btnReset.setTextColor(ContextCompat.getColor(this, R.color.white))
        } else {
            btnReset.background.alpha = 125
            btnReset.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
    }

    /**
     * Any single character counts, spaces included, so a field holding only spaces still enables
     * the button.
     */
    fun checkFieldsForEmptyValues() {
        if (etNewPassWord.text.length > 0  && etConfirmPassWord.text.length > 0) {
            btnReset.isEnabled = true
        } else {
            btnReset.isEnabled = false
        }
        setButtonColor(btnReset!!.isEnabled)
    }
}
