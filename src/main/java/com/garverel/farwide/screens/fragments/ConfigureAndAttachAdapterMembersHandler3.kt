/*
 * Singleton callback that takes a members JSON object; invoking it has no effect.
 */
package com.garverel.farwide.screens.fragments

import kotlinx.serialization.json.JsonObject

internal object ConfigureAndAttachAdapterMembersHandler3 : (JsonObject)->Unit {
    override fun invoke(membersData: JsonObject) {

    }
}
