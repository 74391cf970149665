/*
 * Function object that, when invoked, stores the token given at construction under "fcm-token" in
 * shared preferences and ignores its own argument.
 */
package com.garverel.farwide.screens.activities

import android.content.SharedPreferences

internal class SaveFcmTokenFunction(private val sharedPref: SharedPreferences,
                           private val token : String) : (String) -> Unit {
    override fun invoke(result: String) {
        with(sharedPref.edit()) {
            putString("fcm-token", token)
            apply()
        }
    }
}
