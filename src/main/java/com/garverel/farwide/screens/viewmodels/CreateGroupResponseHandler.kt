package com.garverel.farwide.screens.viewmodels

import com.garverel.farwide.Util

/**
 * Stateless singleton, so one instance serves every create-group response callback.
 */
internal object CreateGroupResponseHandler : (String) -> Unit {
    override fun invoke(response: String) {
        val jsData = Util.convertStringToJson(response)
        // The error code is read but not acted on
        Util.getIntFromJsData(jsData, "errorCode", -1)
    }
}
