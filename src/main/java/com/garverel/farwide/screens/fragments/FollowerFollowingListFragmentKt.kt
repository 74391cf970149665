/*
 * Declares only two file-private Bundle key constants.
 */
package com.garverel.farwide.screens.fragments

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
