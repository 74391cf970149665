package com.garverel.farwide.screens.viewmodels

/**
 * Authentication result : success (user details) or error message.
 */
data class LoginResult(
    val error: Int? = null,
    val errorMessage: String? = null,
    var userDataJson: String? = "")
