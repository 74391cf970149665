/*
 * Invoking it with any JsonObject has no effect and returns nothing.
 */
package com.garverel.farwide.screens.fragments

import kotlinx.serialization.json.JsonObject

internal object FeedJsonHandler4 : (JsonObject) -> Unit {
    override fun invoke(feedJson: JsonObject) {
    }
}
