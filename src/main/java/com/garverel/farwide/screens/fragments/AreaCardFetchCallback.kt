/*
 * Handles the JSON reply to an area-card request. Only an errorCode of 0 leads on: the reply's
 * "data" object may go to the view model for the map, then a getAllPhotos request is posted. When
 * the photo reply arrives, the card data and photos are stored as hunting or fishing data and the
 * fragment's content is refreshed. Any other errorCode, or a missing one, leaves the fragment
 * unchanged.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

internal class AreaCardFetchCallback(
    private val fragment: AreaCardHolderFragment,
    private val uid: String,
    private val subType: String,
    private val stateCode: String,
    private val cardId: String,
) : (String) -> Unit {
    override fun invoke(response: String) {
        val responseJson = Util.convertStringToJson(response)
        // A missing errorCode defaults to -1, so such replies count as failures.
        if (Util.getIntFromJsData(responseJson, "errorCode", -1) == 0) {
            val data = Util.getJsonObjectFromJsData(responseJson, "data")

            // The map gets this data only while the fragment's flag is set.
            if (fragment.areaCardInfoNotReceivedFlag) {
                fragment.viewModel.setAreaCardJsonForMap(data)
            }

            val photoParams = mutableMapOf(
                "cmd" to "getAllPhotos",
                "uid" to uid,
                "activity" to subType,
                "stcd" to stateCode,
                "card_id" to cardId
            )
            // cardJsonData is assigned only inside this callback, so it holds its old value until
            // the photo reply arrives.
            fragment.apiController.post("api", photoParams, "areaPhotos") { photoResponse ->
                // Missing or empty card data falls back to an empty object
                fragment.cardJsonData =
                    if (data.isNullOrEmpty()) JsonObject(emptyMap()) else data
                val photoJson = Util.convertStringToJson(photoResponse)
                // Only "H" is parsed as hunting; every other subType goes to the fishing parser.
                if (subType == "H") {
                    fragment.viewModel.parseAndStoreHuntingAreaCardData(
                        fragment.cardJsonData,
                        photoJson
                    )
                } else {
                    fragment.viewModel.parseAndStoreFishingAreaCardData(
                        fragment.cardJsonData,
                        photoJson
                    )
                }
                // A detached fragment skips the refresh, but the ad banner request below still
                // runs.
                if (fragment.isAdded) {
                    fragment.populateAreaCardContentNew(true)
                }
                fragment.getAdsBannerForMobileAndWeb("mobile", uid)
            }
        }
    }
}
