package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer
import kotlinx.serialization.json.JsonObject

/**
 * Observer for the user profile; it only checks whether the profile is empty.
 */
object FeedsEmptyObserver : Observer<JsonObject> {

    override fun onChanged(userProfile: JsonObject?) {
        // Null-safe call, so a null profile does nothing.
        userProfile?.isEmpty()
    }
}
