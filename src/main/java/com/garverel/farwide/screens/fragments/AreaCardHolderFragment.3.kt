package com.garverel.farwide.screens.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {

    /**
     * The preferences file name and the key inside it are the same string.
     */
    private object PrefKeys {
        const val recentlyViewedAreas = "recently-viewed-areas"
    }

    private object ServerCmds {
        const val openApi = "openapi"
        const val ads = "ads"
        const val getCardDetailsByUid = "getCardDetailsByUid"
    }

    private object CmdKeys {
        const val getAds = "getAds"
        const val mediaTypeImage = "image"
        const val mediaTypeVideo = "video"
    }

    private object DeviceTypeKeys {
        const val mobile = "mobile"
        const val web = "web"
    }

    private object ApiCallTag {
        const val areaCardDetails = "areaCardDetails"
        const val getAds = "getAds"
    }

    private object JsonKeys {
        const val key_areaName = "area_name"
        const val key_mediaURL = "media_url"
        const val key_clickURL = "click_url"
        const val key_data = "data"
        const val key_errorCode = "errorCode"
        /**
         * This is the errorCode value that means success, compared as a string, not a key name.
         */
        const val key_succeeded = "0"
        const val key_thumbnailUrlWithPlayButton = "thumbnail_url_with_play_button"
        const val key_areaInfo = "area_info"
        const val key_speciesName = "species_name"
        const val key_title = "title"
        const val key_station = "station"
        const val key_regionCode = "region_code"
        /**
         * The card subtype is read from the "activity" field.
         */
        const val key_cardSubType = "activity"
    }

    // Variables
    private var cardSubType = ""
    private lateinit var progressBar: FrameLayout
    private lateinit var tvReportIssue: TextView
    private var vimeoVideoId: String? = null

    // View model
    internal lateinit var viewModel: AreaCardHolderViewModel

    // Connection Objects
    internal val apiController = BackendAPIController(service as BackendServiceInterface)

    private fun showAlertDialog(strTitle: String, strMessage: String, negativeButtonCaption: String) {
        val builder = AlertDialog.Builder(requireActivity())

        builder.setTitle(strTitle)
        builder.setMessage(strMessage)

        if (negativeButtonCaption.isNotEmpty())
            builder.setNegativeButton(negativeButtonCaption) { dialogInterface, _ -> dialogInterface.dismiss() }

        val dialog = builder.create()
        // Back and outside taps do not close the dialog, so it closes only through the negative
        // button when one is added.
        dialog.setCancelable(false)
        dialog.setOnShowListener { dialogInterface ->
            val context = this.requireContext()
            val dlg = dialogInterface as AlertDialog
            val window = dlg.window

            val btnCancel = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
            val btnCancelLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Margins are in raw pixels, 20 on each side.
            btnCancelLayoutParams.setMargins(20, 0, 20, 0)
            btnCancel.layoutParams = btnCancelLayoutParams
        }
        dialog.show()
    }

    // Area card data
    private var themeColorId = 0

    // Fetch area card content from server
    private fun fetchAreaCardContentFromServer(uid: String, subType: String, stateCode: String, cardId: String) {
        // Only the uid goes to the server. subType, stateCode and cardId are just carried through
        // to the callback.
        val params = mutableMapOf(
            "cmd" to ServerCmds.getCardDetailsByUid,
            "uid" to uid
        )

        apiController.post(
            ServerCmds.openApi,
            params,
            tag = ApiCallTag.areaCardDetails
        ) { apiResponse: String? ->
            fetchAreaCardContentCallback(
                apiResponse,
                uid,
                subType,
                stateCode,
                cardId
            )
        }
    }

    /**
     * type is expected to be "mobile" or "web". Any value other than "mobile" is handled as web.
     */
    internal fun getAdsBannerForMobileAndWeb(type: String, uid: String) {
        val params = mutableMapOf(
            "cmd" to CmdKeys.getAds,
            "uid" to uid,
            "media_type" to CmdKeys.mediaTypeImage,
            "device_type" to type
        )

        // Create call back
        apiController.post(
            ServerCmds.ads,
            params,
            tag = ApiCallTag.getAds
        ) { response: String? ->
            val jsonResponse = Util.convertStringToJson(response)
            // A response without errorCode yields -1, so nothing is shown.
            val errorCode = Util.getIntFromJsData(jsonResponse, JsonKeys.key_errorCode, -1)

            if (errorCode == 0) {
                val jsonAdData = Util.getJsonObjectFromJsData(jsonResponse, JsonKeys.key_data)

                if (jsonAdData != null && jsonAdData.isNotEmpty()) {
                    // Get contents from the ad data
                    val adUrl = Util.getStringFromJsonObject(jsonAdData, JsonKeys.key_mediaURL)

                    if (adUrl.isNotEmpty()) {
                        // The web request is sent only after a mobile ad loads with a non-empty
                        // URL. The web branch does not recurse, so each call leads to at most one
                        // follow-up request.
                        if (type.contentEquals(DeviceTypeKeys.mobile)) {
                            ivAdBanner.visibility = View.VISIBLE
                            areaFeaturesBannerSeparator.visibility = View.VISIBLE

                            val url = if (!adUrl.startsWith("https:"))
                                "https:$adUrl"
                            else
                                adUrl

                            // Load the image using Picasso
                            Picasso.get().load(url).into(ivAdBanner)
                            setImageAdUrl(Util.getStringFromJsonObject(jsonAdData, JsonKeys.key_clickURL))

                            // Now do the same for the web image
                            getAdsBannerForMobileAndWeb(DeviceTypeKeys.web, uid)
                        } else {
                            ivWebAdImage.visibility = View.VISIBLE
                            val url = if (!adUrl.startsWith("https:"))
                                "https:$adUrl"
                            else
                                adUrl

                            // Load the image using Picasso
                            Picasso.get().load(url).into(ivWebAdImage)
                            setWebImageAdUrl(Util.getStringFromJsonObject(jsonAdData, JsonKeys.key_clickURL))
                        }
                    }
                }
            }
        }
    }

    private fun fetchAndPopulateAreaCardAdData(uid: String) {
        val jsonConfig = JsonConfiguration.Stable
        val json = Json(jsonConfig)

        val params = mutableMapOf(
            "cmd" to CmdKeys.getAds,
            "uid" to uid,
            "media_type" to CmdKeys.mediaTypeVideo
        )

        // Create call back
        apiController.post(
            ServerCmds.ads,
            params,
            tag = ApiCallTag.getAds
        ) { response: String? ->
            if (!response.isNullOrEmpty()) {
                // Parse the JSON String to a JSON object, falling back to an empty object
                val jsonObject = try {
                    // An unparsable body becomes an empty object, so the errorCode check below
                    // fails and nothing is shown.
                    json
                        .parseJson(response)
                        .jsonObject
                } catch (ex: Exception) {
                    JsonObject(emptyMap())
                }

                // getAds -  retrieve key errorCode
                val errorCode = Util.getStringFromJsonObject(jsonObject, JsonKeys.key_errorCode)
                // Here errorCode is compared as the string "0", unlike the integer check in
                // getAdsBannerForMobileAndWeb.
                if (!errorCode.contentEquals(JsonKeys.key_succeeded))
                    return@post

                // getAds - retrieve object data
                if (!jsonObject.containsKey(JsonKeys.key_data))
                    return@post

                val jsonData = jsonObject[JsonKeys.key_data]?.jsonObject
                if (jsonData == null || jsonData.isEmpty())
                    return@post

                // processingAdData
                val thumbNailUrlWithPlayBtn = Util.getStringFromJsonObject(jsonData, JsonKeys.key_thumbnailUrlWithPlayButton)
                // The ad container is shown only when a thumbnail URL exists. The video URL is
                // read only in that case.
                if (thumbNailUrlWithPlayBtn.isNotEmpty()) {
                    // Show the container for Ad
                    sponsoredAdContainerLayout.visibility = View.VISIBLE

                    // Now load the thumbnail on the ivAdThumbnail
                    val url = if (!thumbNailUrlWithPlayBtn.startsWith("https:"))
                        "https:$thumbNailUrlWithPlayBtn"
                    else
                        thumbNailUrlWithPlayBtn

                    Picasso.get().load(url).into(ivAdThumbNail)

                    // Video URL
                    val videoUrl = Util.getStringFromJsonObject(jsonData, JsonKeys.key_mediaURL)
                    val videoFullUrl =
                        if (!videoUrl.startsWith("https:"))
                            "https:$videoUrl"
                        else
                            videoUrl

                    if (videoFullUrl.isNotEmpty()) vimeoVideoId = videoFullUrl
                }
            }
        }
    }

    internal fun populateAreaCardContentNew(cardDataFromSearchAvailable: Boolean) {
        val scrollView = requireView().findViewById<NestedScrollView>(R.id.areaCardContentNestedView)
        // Scrolls to the top so a newly populated card is not shown at the previous scroll
        // position.
        scrollView.fullScroll(View.FOCUS_UP)

        // Retrieve the complete card object
        val cardJson = viewModel.areaCardJson

        // Retrieve the card subtype
        cardSubType = Util.getStringFromJsonObject(cardJson, JsonKeys.key_cardSubType)
        val stateCode = Util.getStringFromJsonObject(cardJson, JsonKeys.key_regionCode)

        // Only the exact subtype "H" is a hunting card. Any other value, including empty, takes
        // the fishing branch.
        val isHuntingCard = cardSubType.contentEquals("H")

        if (isHuntingCard) {
            // Setup color ID
            themeColorId = R.color.fw_green_color

            // Load the state name
            requireView().findViewById<TextView>(R.id.tvState).text = stateCode

            var areaName = ""
            if (cardJson.containsKey(JsonKeys.key_areaInfo)) {
                val jsonAreaInfo = cardJson[JsonKeys.key_areaInfo]?.jsonObject

                if (jsonAreaInfo != null) {
                    areaName = Util.getStringFromJsonObject(jsonAreaInfo, JsonKeys.key_areaName)
                }
            }

            val speciesName = Util.getStringFromJsonObject(cardJson, JsonKeys.key_speciesName)

            requireView().findViewById<TextView>(R.id.tvAreaName).text = areaName
            requireView().findViewById<TextView>(R.id.tvSpecies).text = speciesName

            showHuntingAreaCardContent()
        } else {
            // Setup color ID
            themeColorId = R.color.fishingThemeColor

            var areaName = ""
            var stationName = ""

            // Without area_info, the name fields are looked up on the card object itself.
            val jsonAreaInfo =
                if (cardJson.containsKey(JsonKeys.key_areaInfo)) {
                    cardJson[JsonKeys.key_areaInfo]?.jsonObject
                } else {
                    cardJson
                }

            if (jsonAreaInfo != null) {
                // area_name takes precedence over title.
                areaName = when {
                    jsonAreaInfo.containsKey(JsonKeys.key_areaName) -> Util.getStringFromJsonObject(jsonAreaInfo, JsonKeys.key_areaName)
                    jsonAreaInfo.containsKey(JsonKeys.key_title) -> Util.getStringFromJsonObject(jsonAreaInfo, JsonKeys.key_title)
                    else -> ""
                }

                // station is used only when neither area_name nor title gave a name, and it
                // becomes the displayed name.
                stationName = if (areaName == "") {
                    Util.getStringFromJsonObject(jsonAreaInfo, JsonKeys.key_station)
                } else
                    areaName
            }

            // Without area info both the state and the area name stay blank
            requireView().findViewById<TextView>(R.id.tvState).text = if (jsonAreaInfo != null) stateCode else ""
            requireView().findViewById<TextView>(R.id.tvAreaName).text = stationName
            hideHuntingSections()
            populateFishingAreaCardContent(cardJson)
        }

        // Setup the color theme
        requireView().findViewById<TextView>(R.id.tvUpload).setTextColor(
            ContextCompat.getColor(requireContext(), themeColorId)
        )

        tvReportIssue.setTextColor(
            ContextCompat.getColor(requireContext(), themeColorId)
        )

        // Show the layout containing all UI elements
        requireView().findViewById<ConstraintLayout>(R.id.areaCardContentLayout).visibility = View.VISIBLE
        // The progress overlay is hidden only after the content layout is made visible.
        progressBar.visibility = View.GONE
    }

    private fun shareAreaCardUrl() {
        val contentUrl = viewModel.areaCardShareableUrl(cardSubType)
        try {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT, "Wildmap")

            // contentUrl needs at least two entries. With fewer, the exception is caught below and
            // its message is shown as a toast.
            val shareText = "\n" + contentUrl[0] + "\n\n" + contentUrl[1]
            i.putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(i, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun addToCache(clickedCardJson: String) {
        // Retrieve the list of recently viewed areas from the Shared Preferences
        val sharedPref = requireActivity().getSharedPreferences(
            PrefKeys.recentlyViewedAreas, Context.MODE_PRIVATE
        )

        var recentSet = mutableSetOf<String>()
        val sharedPrefSet = sharedPref.getStringSet(PrefKeys.recentlyViewedAreas, recentSet)

        // The set returned by getStringSet must not be modified in place, so all edits below go to
        // a copy.
        if (sharedPrefSet != null && !sharedPrefSet.isNullOrEmpty()) {
            // Copy the stored entries into a mutable set
            recentSet = sharedPrefSet.toMutableSet()
        }

        // An entry already present is removed and added back, so the size stays the same and no
        // trimming is needed.
        if (recentSet.contains(clickedCardJson)) {
            // Remove the item from the set
            recentSet.remove(clickedCardJson)
        } else {
            // Trims to 49 entries before the add below, so the stored set never exceeds 50. For
            // example, 50 stored plus a new card gives 49 after trimming and 50 after the add.
            if (recentSet.size > 49) {
                // Remove the last element
                while (recentSet.size > 49) {
                    val oldUrl = recentSet.last()
                    recentSet.remove(oldUrl)
                }
            }
        }

        // Add the new area card to the set
        recentSet.add(clickedCardJson)

        // Finally update the preference
        val sharedPrefEditor = sharedPref.edit()

        // Remove the old set
        sharedPrefEditor.remove(PrefKeys.recentlyViewedAreas)
        // The key is removed and rewritten in the same editor, so the stored set is replaced
        // rather than merged.
        sharedPrefEditor.putStringSet(PrefKeys.recentlyViewedAreas, recentSet)

        sharedPrefEditor.apply()
        sharedPrefEditor.commit()
    }
}
