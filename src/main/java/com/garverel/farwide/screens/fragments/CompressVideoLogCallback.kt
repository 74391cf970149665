package com.garverel.farwide.screens.fragments

import com.arthenica.mobileffmpeg.LogCallback
import com.arthenica.mobileffmpeg.LogMessage

/**
 * Library log callback; log messages are ignored.
 */
internal object CompressVideoLogCallback : LogCallback {
    /**
     * Body stays empty, so library log output is dropped.
     */
    override fun apply(message: LogMessage) {

    }
}
