package com.garverel.farwide.screens.fragments

import kotlinx.serialization.json.JsonObject

/**
 * No-op handler for feed JSON data.
 */
val handleFeedJson: (JsonObject) -> Unit = { feedJson ->
}
