/*
 * Handles the text response of a point-of-interest card details request. On errorCode 0 it hands
 * the card data to the area card view model and recenters the shared search state at zoom 8 when
 * the card has numeric coordinates. It then posts a getAllPhotos request whose reply loads the
 * photos and fills the card. The progress bar is hidden once this first response is handled,
 * whatever its error code, before the photo reply arrives.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

class PoiCardDetailsCallback(private val fragment: POICardHolderFragment, private val cardUid: String) : (String) -> Unit {
    override fun invoke(p1: String) {
        val responseJson = Util.convertStringToJson(p1)
        // A missing errorCode reads as -1, so only an explicit 0 counts as success; it is a var
        // because the photo callback reuses it.
        var errCode = Util.getIntFromJsData(responseJson, "errorCode", -1)
        if (errCode == 0) {
            val jsonData: JsonObject = Util.getJsonObjectFromJsData(responseJson, "data")
            fragment.areaCardViewModel.setClickedPOICardJsonForMap(jsonData)
            val stcd = Util.getStringFromJsonObject(jsonData, "stcd")
            val cardId = Util.getStringFromJsonObject(jsonData, "card_id")
            val latitude = Util.getStringFromJsData(jsonData, arrayListOf<String>("latitude"), "")
            val longitude = Util.getStringFromJsData(jsonData, arrayListOf<String>("longitude"), "")
            // Blank or non-numeric strings give null, which skips the map move instead of
            // throwing.
            val lat = latitude.toDoubleOrNull()
            val lng = longitude.toDoubleOrNull()
            if (lat != null && lng != null) {
                fragment.searchResultViewModel.setSearchedStateLatLngZoom(lat, lng, 8.0)
                fragment.searchResultViewModel.setMoveMapToSelectedRegionFlag(true)
            }
            val apiParams = mutableMapOf<String, String>()
            apiParams["cmd"] = "getAllPhotos"
            apiParams["uid"] = cardUid
            apiParams["activity"] = "O"
            apiParams["stcd"] = stcd
            apiParams["card_id"] = cardId
            fragment.apiController.post("api", apiParams, "poiPhotos"){rsp ->
                val rsJson = Util.convertStringToJson(rsp)
                errCode = Util.getIntFromJsData(rsJson, "errorCode", -1)
                if (errCode == 0) {
                    fragment.viewModel.processAreaPhotosJsonData(rsJson)
                }

                // The photo reply can come after the fragment is detached, so only the card
                // filling is gated on isAdded.
                if (fragment.isAdded) {
                    fragment.cardJsData = jsonData
                    fragment.fillAreaCardContentFromJson(jsonData)
                }

            }
        }

        fragment.progressBar.visibility = View.GONE
    }
}
