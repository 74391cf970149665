/*
 * Checks the sign-up form and sends it to the backend. onClick tests the email, the password
 * length and the confirmation in that order and shows only the first rule that fails. When all
 * pass, it shows the loading overlay, clears cookies and posts signupUser to openapi. The answer
 * hides the overlay and either passes the first data record to showMainScreen or shows errorMsg.
 */
package com.garverel.farwide.screens.activities

import android.view.View
import android.widget.FrameLayout

import com.garverel.farwide.Util

import org.json.JSONObject

/**
 * Sign-up button: checks the five fields, then signs up with email and password (openapi
 * signupUser) and, on success, signs in as SignupActivity does for the other ways in.
 */
class SignupClickListener(private val activity: SignupActivity, private val loading: FrameLayout) : View.OnClickListener {

    override fun onClick(view: View?) {
        val email = activity.userEmail.text.toString().trim()
        val password = activity.password.text.toString()
        // Stays empty when every check passes; the first failing check sets it.
        var strError = ""
        if (!Util.isEmailValid(email)) {
            strError = "Please enter a valid email address."
        } else if (!Util.isPasswordValid(password)) {
            strError = "Password must be at least 8 characters long."
        } else if (activity.confirmPassword.text.toString() != password) {
            strError = "Password and Confirm Password should be same."
        }
        if (strError.isNotEmpty()) {
            activity.showAlert("Error", strError)
            return
        }
        loading.visibility = View.VISIBLE
        activity.overlayView.visibility = View.VISIBLE
        // Clears cookies before posting, so the sign-up goes out without cookies left from an
        // earlier session.
        activity.apiController.clearCookies()
        val params = mutableMapOf(
            "cmd" to "signupUser",
            "email" to email,
            "passwd" to password,
            "fname" to activity.fName.text.toString().trim(),
            "lname" to activity.lName.text.toString().trim(),
            "device_info" to activity.getDeviceInfo()
        )
        activity.apiController.post("openapi", params, "signup") { response ->
            loading.visibility = View.GONE
            activity.overlayView.visibility = View.GONE
            // A null or empty answer becomes an empty object; its errorCode then falls back to -1
            // and it shows the default message.
            val json = if (response.isNullOrEmpty()) JSONObject() else JSONObject(response)
            if (json.optInt("errorCode", -1) == 0) {
                // The new user's record is the first element of the data array, passed on as a
                // JSON string.
                activity.showMainScreen(json.getJSONArray("data").getJSONObject(0).toString())
            } else {
                activity.showAlert("Error", json.optString("errorMsg", "Unable to sign up."))
            }
        }
    }
}
