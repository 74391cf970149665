/*
 * Handles the server response for a tapped map area. It parses the JSON and, if errorCode is 0,
 * derives the activity and region code. It then requests the card's photos and sends data plus
 * photos to the area card view model. Hunting ("H") and fishing ("F") areas are highlighted, saved
 * as recently viewed and shown in an expanded bottom sheet; any other activity is passed on as
 * point-of-interest data. A null or empty response, a nonzero error code or an empty activity ends
 * the handling without a request.
 */
package com.garverel.farwide.screens.mapview

import com.garverel.farwide.Util
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal class FetchClickedAreaDataCallback(
    private val fragment: MapFragment,
    private val uid: String
) :
    (String?) -> Unit {
    /**
     * Invoked with the raw response text, which may be null.
     */
    override fun invoke(response: String?) {
        if(!response.isNullOrEmpty()) {
            val jsonResponseOfClickedArea = Util.convertStringToJson(response)
            // A missing errorCode defaults to -1, so only an explicit 0 continues.
            val errorCodeOfClickedArea = Util.getIntFromJsData(jsonResponseOfClickedArea, "errorCode", -1)
            if (errorCodeOfClickedArea == 0) {
                val data = Util.getJsonObjectFromJsData(jsonResponseOfClickedArea, "data")
                var activity = Util.getStringFromJsonObject(data, "activity")
                // Fallback: a seq_card_id containing "_O", in either case, marks the activity as
                // "O"; for example "x_o7" gives "O".
                if (activity.isEmpty()) {
                    val seqCardId = Util.getStringFromJsonObject(data, "seq_card_id")
                    if (seqCardId.isNotEmpty() && seqCardId.contains("_O", true))
                        activity = "O"
                }
                // region_code is preferred; stcd is read only when region_code is empty.
                var stcd = Util.getStringFromJsonObject(data, "region_code")
                if (stcd.isEmpty()) {
                    stcd = Util.getStringFromJsonObject(data, "stcd")
                }
                // Read again here for the request's card_id; it may be empty.
                val seqCardId = Util.getStringFromJsonObject(data, "seq_card_id")
                val params = mutableMapOf(
                    "cmd" to "getAllPhotos",
                    "uid" to uid,
                    "activity" to activity,
                    "stcd" to stcd,
                    "card_id" to seqCardId
                )
                // With no activity, no photo request is made and nothing is shown.
                if (activity.isNotEmpty()) {
                    fragment.apiController.post(
                        "api",
                        params,
                        "areaCardPhotos"
                    ) { photoResponse ->
                        val photoJsonResponse =
                            Util.convertStringToJson(photoResponse)
                        // The photo response is parsed before branching, so both branches receive
                        // the same photo JSON.
                        if (activity.contentEquals("H") || activity.contentEquals("F")) {
                            fragment.areaCardViewModel.processAreaCardJson(data, photoJsonResponse)
                            fragment.areaCardViewModel.setAreaClickedOnMapFlag(true)
                            // Stores the whole card data string for this uid under the
                            // recently-viewed-areas key.
                            Util.addRecentlyViewedCardToSharedPrefSet(fragment.requireActivity(), uid, data.toString(), "recently-viewed-areas")
                            if (activity.contentEquals("H"))
                                fragment.highlightSelectedHuntingAreaOnMap(data)
                            else
                                fragment.highlightSelectedFishingAreaOnMap(data)
                            // Opens the area card sheet in the expanded state after the view model
                            // already holds the new card data.
                            Util.showBottomSheet(
                                Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName,
                                1,
                                BottomSheetBehavior.STATE_EXPANDED,
                                Util.BottomSheetFlags.UNCHANGED,
                                Util.BottomSheetFlags.TRUE
                            )
                        } else {
                            // Every other activity, including "O", takes this path: no highlight,
                            // bottom sheet or recently viewed entry.
                            fragment.areaCardViewModel.setClickedPOIData(data, photoJsonResponse)
                            fragment.areaCardViewModel.setPoiClickedOnMapFlag(true)
                        }
                    }
                }
            }
        }
    }
}
