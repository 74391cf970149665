package com.garverel.farwide.screens.viewmodels

/**
 * Usable wherever a (String) -> Unit callback is required; every response is discarded.
 */
internal object CreateGroupNoOpHandler : (String) -> Unit {
    override fun invoke(response: String) {
        // The response is ignored
    }
}
