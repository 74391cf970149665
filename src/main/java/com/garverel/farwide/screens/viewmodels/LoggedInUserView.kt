package com.garverel.farwide.screens.viewmodels

/**
 * User details post authentication that is exposed to the UI
 */
data class LoggedInUserView(
    val userSeq: String?,
    val displayName: String?,
    val email: String?,
    val fbId: String?,
    val googleId: String?,
    val profilePic: String?,
    val dataJson: String?
)
