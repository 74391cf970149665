package com.garverel.farwide.screens.fragments

// TODO: Rename parameter arguments, choose names that match
// the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
private const val ARG_PARAM1 = "param1"
/**
 * Must differ from ARG_PARAM1, or both keys name one argument.
 */
private const val ARG_PARAM2 = "param2"
