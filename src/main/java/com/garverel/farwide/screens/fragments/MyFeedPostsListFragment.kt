package com.garverel.farwide.screens.fragments

/**
 * Private to this file, so other files cannot reference these keys.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
