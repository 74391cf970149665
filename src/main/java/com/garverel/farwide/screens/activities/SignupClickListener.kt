package com.garverel.farwide.screens.activities

import android.util.Patterns
import android.view.View
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Sign Up button: checks the email and that both passwords match, then creates the account with
 * signupUser and signs the new user in as the other sign-in paths do.
 */
internal class SignupClickListener(private val activity: SignupActivity, private val loadingLayout: FrameLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        val email = activity.userEmail.text.toString().trim()
        val password = activity.password.text.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            activity.showAlert("Sign Up", "Please enter a valid email address.")
            return
        }
        if (password != activity.confirmPassword.text.toString()) {
            activity.showAlert("Sign Up", "The passwords do not match.")
            return
        }
        loadingLayout.visibility = View.VISIBLE
        activity.overlayView.visibility = View.VISIBLE
        activity.apiController.clearCookies()

        val postData = mutableMapOf<String, String>()
        postData["cmd"] = "signupUser"
        postData["email"] = email
        postData["passwd"] = password
        postData["fname"] = activity.fName.text.toString().trim()
        postData["lname"] = activity.lName.text.toString().trim()
        postData["device_info"] = activity.getDeviceInfo()

        activity.apiController.post("openapi", postData, "signupUser") { response ->
            loadingLayout.visibility = View.GONE
            activity.overlayView.visibility = View.GONE
            val json = if (response.isNullOrEmpty()) JSONObject() else JSONObject(response)
            var code = -1
            try {
                code = json.get("errorCode") as Int
            } catch (e: Exception) {
            }
            if (code == 0) {
                activity.showMainScreen(json.getJSONArray("data").getJSONObject(0).toString())
            } else {
                activity.showAlert("Sign Up", if (json.has("errorMsg")) json.getString("errorMsg") else "Unable to sign up.")
            }
        }
    }
}
