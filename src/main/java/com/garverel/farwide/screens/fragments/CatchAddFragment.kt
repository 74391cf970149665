package com.garverel.farwide.screens.fragments

/**
 * Bundle argument key; file-private, so only this file can use it.
 */
private const val ARG_PARAM1 = "param1"
