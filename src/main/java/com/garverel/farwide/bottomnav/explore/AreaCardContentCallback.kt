/*
 * Handles an area card response: parses it as JSON and acts only when errorCode is 0, passing the
 * data object to the area card view model. A data object that mentions sub_type or activity takes
 * the place-type path, which schedules deep-link flags three seconds later. Any other data object
 * is treated as a map-layer card and pushes the associated map layers sheet.
 */
package com.garverel.farwide.bottomnav.explore

import android.os.Handler

import com.garverel.farwide.Util

class AreaCardContentCallback(private val fragment: ExploreNavFragment) : (String) -> Unit {

    override operator fun invoke(response: String) {
        var responseJson = Util.convertStringToJson(response)

        // A missing errorCode falls back to -1, so such responses are ignored.
        val errorCode = Util.getIntFromJsData(responseJson, "errorCode", -1)
        if (errorCode == 0) {
            val dataJson = Util.getJsonObjectFromJsData(responseJson, "data")

            // This searches the serialized object text, so either word appearing anywhere, even
            // inside a nested value, selects this branch.
            if (dataJson.toString().contains("sub_type") || dataJson.toString()
                    .contains("activity")
            ) {
                var clickedTypeOfPlace =
                    Util.getStringFromJsonObject(dataJson, "sub_type").ifEmpty {
                        Util.getStringFromJsonObject(dataJson, "activity")
                    }

                // A non-empty value other than U, O, H or F sets the deep-link flag but matches
                // none of the branches below.
                if (clickedTypeOfPlace.isNotEmpty()) {
                    fragment.searchResultViewModel.setInitAreaCardDeepLinkFlag(true)
                    if (clickedTypeOfPlace == "U" || clickedTypeOfPlace == "O") {
                        fragment.areaCardViewModel.setClickedPOICardJson(dataJson)

                        // Handler() binds to the calling thread's Looper; these setters run 3000
                        // ms after the card JSON is set.
                        Handler().postDelayed({
                            fragment.areaCardViewModel.setClickedPOICardJsonForMap(dataJson)
                            fragment.areaCardViewModel.setInitFishingDeepLinkTypeFlag(dataJson)
                        }, 3000)

                    } else if (clickedTypeOfPlace == "H") {
                        fragment.areaCardViewModel.setClickedAreaCardInfo(dataJson)

                        Handler().postDelayed({
                            fragment.areaCardViewModel.setInitFishingDeepLinkTypeFlag(dataJson)
                        }, 3000)

                    } else if (clickedTypeOfPlace == "F") {
                        fragment.areaCardViewModel.setClickedAreaCardInfo(dataJson)
                        Handler().postDelayed({
                            fragment.areaCardViewModel.setInitFishingDeepLinkTypeFlag(dataJson)
                        }, 3000)
                    }
                }
            } else {
                fragment.areaCardViewModel.setSourecFromDeepLinkMapLayerOCCardFlag(true)
                fragment.areaCardViewModel.setClickedPOICardJson(dataJson)
                Util.pushScreen(Util.FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET.sheetName)
            }
        }
    }
}
