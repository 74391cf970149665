package com.garverel.farwide.screens.fragments

/**
 * File-private, so they do not clash with same-named constants in other files of this package.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
