package com.garverel.farwide.screens.fragments

/**
 * Argument bundle keys, visible only inside this file.
 */
private const val ARG_PARAM1 = "category"
private const val ARG_PARAM2 = "count"
