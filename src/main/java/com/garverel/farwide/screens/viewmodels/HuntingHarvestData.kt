/*
 * Holds two disclaimers, year and species sets, and float arrays of graph data.
 */
package com.garverel.farwide.screens.viewmodels

data class HuntingHarvestData(
    val seasonDisclaimer: String? = "",
    val disclaimer: String? = "",
    val yearsSet: Set<String>? = null,
    val speciesSet: Set<String>? = null,
    val graphData: ArrayList<FloatArray>? = null
)
