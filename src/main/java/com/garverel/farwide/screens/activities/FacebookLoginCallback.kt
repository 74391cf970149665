/*
 * Handles the Facebook login result for SignupActivity. On success it asks the Graph API for the
 * account's id, name and email and passes them, with the access token, to loginWithFacebook.
 * Errors and a missing user show a long toast; cancelling does nothing.
 */
package com.garverel.farwide.screens.activities

import android.os.Bundle
import android.widget.Toast

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.login.LoginResult

/**
 * Facebook sign-in result: reads id, name and email of the account, then signs in to the backend
 * with them (SignupActivity.loginWithFacebook).
 */
class FacebookLoginCallback(private val activity: SignupActivity) : FacebookCallback<LoginResult> {

    override fun onSuccess(result: LoginResult) {
        val token = result.accessToken
        // The callback runs once the me request answers; a null user shows the response's error
        // message, or a default one.
        val request = GraphRequest.newMeRequest(token) { user, response ->
            if (user == null) return@newMeRequest Toast.makeText(activity, response?.error?.errorMessage ?: "Unable to login.", Toast.LENGTH_LONG).show()
            activity.loginWithFacebook(
                user?.optString("id") ?: token.userId,
                user?.optString("name") ?: "",
                user?.optString("email") ?: "",
                token.token
            )
        }
        // The me request asks for id, name and email by name in the fields parameter.
        request.parameters = Bundle().apply { putString("fields", "id,name,email") }
        request.executeAsync()
    }

    override fun onCancel() {
    }

    override fun onError(error: FacebookException) {
        Toast.makeText(activity, error.message ?: "Unable to login.", Toast.LENGTH_LONG).show()
    }
}
