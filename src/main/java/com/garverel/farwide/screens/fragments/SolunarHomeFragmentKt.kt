/*
 * Declares two file-private argument keys that cannot clash with same-named keys elsewhere.
 */
package com.garverel.farwide.screens.fragments

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
