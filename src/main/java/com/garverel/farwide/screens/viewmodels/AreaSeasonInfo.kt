/*
 * Holds a season's non-null sequence string, its name, license and regulation links, and a list of
 * date maps.
 */
package com.garverel.farwide.screens.viewmodels

data class AreaSeasonInfo(
    val seasonSeq: String = "",
    val seasonName: String? = "",
    val licenseUrl: String? = "",
    val regulationUrl : String? = "",
    val seasonDates: ArrayList<HashMap<String,String>>? = ArrayList()
)
