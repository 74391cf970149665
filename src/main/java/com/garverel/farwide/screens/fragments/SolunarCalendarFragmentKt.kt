/*
 * Declares a file-private argument key that cannot clash with same-named keys elsewhere.
 */
package com.garverel.farwide.screens.fragments

private const val ARG_PARAM1 = "param1"
