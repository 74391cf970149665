package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class POICardHolderFragment:
    Fragment(),    PhotoSliderDialog.AreaCardDialogListener
{

    internal val apiController = BackendAPIController(service as BackendServiceInterface)

    private var cardUid = ""
    private var cardType = ""

    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()

    lateinit var viewModel : AreaCardHolderViewModel


    private lateinit var poiCardContentLayout: ConstraintLayout

    private lateinit var btnGetDirections : MaterialButton


    private var vimeoVideoId: String? = null
    private var themeColorId = 0

    private lateinit var tvPOIType: TextView
    private lateinit var tvAreaName: TextView
    private lateinit var tvSubtitle1: TextView
    private lateinit var tvSubtitle2: TextView
    private lateinit var tvNoteContent: TextView
    private lateinit var tvUpload : TextView
    private lateinit var tvReportIssue : TextView
    private lateinit var poiNoteSectionLayout: ConstraintLayout

    private lateinit var tvNoteBtnCaption : TextView

    private lateinit var usgsGraphLayout: ConstraintLayout

    private lateinit var tvDateString : TextView
    private lateinit var tvCFS : TextView
    private lateinit var tvPercentValue : TextView

    private lateinit var tvTemperature: TextView
    private lateinit var tvTempDateString: TextView


    // Update Area Board Content
    internal fun fillAreaCardContentFromJson(areaCardData: JsonObject) {

        try {
            var areaUid = ""

            themeColorId = R.color.fw_green_color


            areaUid = Util.getStringFromJsonObject(areaCardData, "uid")
            cardUid = areaUid
            viewModel.selectedCardUid = cardUid

            var areaOverlayRegion = Util.getStringFromJsonObject(areaCardData, "region_name")
            val regionCode = Util.getStringFromJsonObject(areaCardData, "region_code")
            // Falls back to "stcd" only when "region_code" is empty.
            val stateCode =  if (regionCode.isEmpty()) Util.getStringFromJsonObject(areaCardData, "stcd") else regionCode


            tvUpload.setTextColor(ContextCompat.getColor(requireContext(), themeColorId))
            tvReportIssue.setTextColor(ContextCompat.getColor(requireContext(), themeColorId))

            var areaType = Util.getStringFromJsonObject(areaCardData, "type")

            // Directions are offered only for point geometries
            if (areaType.contains("point", true)) {
                // The match ignores case and accepts any substring, so types like "MultiPoint"
                // also get the directions button.
                btnGetDirections.visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.poiCardOptionsSeparator).visibility =
                    View.VISIBLE
            } else {
                btnGetDirections.visibility = View.GONE
                requireView().findViewById<View>(R.id.poiCardOptionsSeparator).visibility =
                    View.GONE
            }


            // Update Area Name
            var strPOI = Util.getStringFromJsonObject(areaCardData, "poi")
            // An empty "poi" falls back to "station" for the displayed name.
            if (strPOI.isEmpty()) {
                strPOI = Util.getStringFromJsonObject(areaCardData, "station")
            }

            tvAreaName.text = strPOI


            // Configure USGS Data And Graph
            val usgsSiteNumber = Util.getStringFromJsonObject(areaCardData, "site_no")

            // Placeholders stay visible until fetchUSGSData fills them; a card with a site number
            // shows that number as its first subtitle.
            if (usgsSiteNumber.isNotEmpty() && usgsSiteNumber.length > 0) {

                tvCFS.text = "- -"
                tvPercentValue.text = "- - of Median daily Statistic"
                tvDateString.text = "as of - -"

                tvTemperature.text = "- -"
                tvTempDateString.text = "as of - -"


                fetchUSGSData(usgsSiteNumber)
                tvSubtitle1.text = usgsSiteNumber
            }
            else {
                usgsGraphLayout.visibility = View.GONE
                tvSubtitle1.text = Util.getStringFromJsonObject(areaCardData, "subtitle")
            }

            // An empty subtitle is hidden rather than left as a blank row.
            if (tvSubtitle1.text.isEmpty()) {
                tvSubtitle1.visibility = View.GONE
            }

            // Update Layer Icon
            val layerName = Util.getStringFromJsonObject(areaCardData, "layer")
            val iconId = Util.getLayerIconFromLayerName(layerName)
            if (iconId > 0) {

                requireView().findViewById<ImageView>(R.id.ivOverlayCategory).setImageResource(iconId)
            }


            val areaOverlay = Util.getStringFromJsonObject(areaCardData, "subtitle_2")
            var areaRegionName = Util.getStringFromJsonObject(areaCardData, "overlay")


            // For overlay "A" and region_name "B" this shows "A | B"; either part may be empty,
            // leaving only the separator.
            tvPOIType.text = "${areaRegionName} | ${areaOverlayRegion}"  // overlay / region


            if (areaOverlay.isNotEmpty() && areaOverlay.isNotEmpty()) {
                tvSubtitle2.text = areaOverlay
            }
            else {
                tvSubtitle2.visibility = View.GONE
            }

            val userDataJson = Util.getJsonObjectFromJsData(areaCardData, "userData")
            val noteText = viewModel.processAreaNoteJson(userDataJson)
            // No note hides the section and offers "add"; a note is also kept in
            // viewModel.areaNote for editing.
            if (noteText.isEmpty()) {

                poiNoteSectionLayout.visibility = View.GONE
                tvNoteBtnCaption.setText(resources.getString(R.string.str_add_note))

            }
            else {

                poiNoteSectionLayout.visibility = View.VISIBLE
                tvNoteContent.text = noteText
                viewModel.areaNote = noteText

                tvNoteBtnCaption.setText(resources.getString(R.string.str_edit_note))
            }


            val referencesJsonArray = Util.getJsonArrayFromJsData(areaCardData, arrayListOf("refFileData"))

            var hasAreaArticles = referencesJsonArray.isNotEmpty()
            var htmlContentData = ""


            if (hasAreaArticles && referencesJsonArray.isNotEmpty()) {
                // Only the first entry of "refFileData" is used; any others are ignored.
                val dataJsonObject = referencesJsonArray[0].jsonObject
                htmlContentData = viewModel.processAreaArticlesJson(dataJsonObject)
            }

            // Assigned even when empty, so a previous card's article text does not carry over.
            viewModel.areaArticlesContent = htmlContentData

            if (htmlContentData.isNotEmpty() && htmlContentData.length > 0) {

                requireView().findViewById<TextView>(R.id.tvAreaContent).text = viewModel.areaArticlesContent

                makeTextViewResizable(requireView().findViewById<TextView>(R.id.tvAreaContent), 3, "See More", true)

                requireView().findViewById<TextView>(R.id.tvAreaContent).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAreaContent).visibility = View.VISIBLE
            }
            else {

                requireView().findViewById<TextView>(R.id.tvAreaContent).visibility = View.GONE

            }


            // Update Photos and Videos Section

            areaCardPhotosList.clear()

            // The list was cleared just above, so it holds only this card's items and the slider
            // never mixes cards.
            var photoJsonArray = viewModel.fetchPhotoVideoList()
            areaCardPhotosList.addAll(photoJsonArray)

            if (areaCardPhotosList.isEmpty()) {
                showNoAreaCardPhotosLayout()
            }
            else {
                populatePhotoVideoSlider()
            }




            // Update Lat, Lng, Address, Phone, Website, Email

            val areaLatitude = Util.getStringFromJsonObject(areaCardData, "latitude")
            val areaLongitude = Util.getStringFromJsonObject(areaCardData, "longitude")
            val areaUrl = Util.getStringFromJsonObject(areaCardData, "url")
            val areaAddress = Util.getStringFromJsonObject(areaCardData, "address")
            val areaPhone = Util.getStringFromJsonObject(areaCardData, "phone")
            val areaEmail = Util.getStringFromJsonObject(areaCardData, "email")

            viewModel.setAreaLatLng(areaLatitude, areaLongitude)

            populateCardContent(
                areaType,
                areaUrl,
                areaAddress,
                areaPhone,
                areaEmail
            )

        } catch (exception: Exception) {

            // Any failure, such as a missing view or bad JSON, stops filling at that point; only
            // the message is logged and the remaining fields are left untouched.
            Timber.e("%s", exception.message)
        }


        // This runs even when filling failed partway, so the card is still shown with whatever
        // fields were set before the exception, plus values left from an earlier card.
        poiCardContentLayout.visibility = View.VISIBLE
    }


    private fun openPOICardClickedOnMap() {

        var jsonDataArray: ArrayList<JsonObject>
        jsonDataArray = viewModel.getPOIJsonDataList()

        if (jsonDataArray.isNotEmpty()) {

            // Index 0 is the card data; a second element, present only when the list has exactly
            // two, holds photo data.
            val boardData = jsonDataArray[0]

            // cardType is only ever set here, never cleared, so a card without "overlay" keeps the
            // previous value.
            if (boardData.containsKey("overlay")) {
                cardType = "O"
            }

            fillAreaCardContentFromJson(boardData)

            if (jsonDataArray.size == 2) {
                val photoJsonObject = jsonDataArray[1].jsonObject
                viewModel.processAreaPhotosJsonData(photoJsonObject)
            }
        }

    }


    private fun fetchAndPopulateAreaCardAdData(areaCardUid : String) {


        val jsonFormat = Json(JsonConfiguration.Stable)
        val map = mutableMapOf<String, String>("cmd" to "getAds", "uid" to areaCardUid, "media_type" to "video")

        apiController.post(
            "ads",
            map,
            "getAds"
        ) { strResponse ->

            if (strResponse.isNullOrEmpty()) {
                // An empty or missing response leaves the ad section as it was.
                return@post
            }


            // PROCESS API RESULTS
            val jsonObject = Util.convertStringToJson(strResponse)

            var errorCode = Util.getStringFromJsonObject(jsonObject, "errorCode")

            // Success requires errorCode to be the string "0" and a "data" key.
            if (errorCode.contentEquals("0") && jsonObject.containsKey("data")) {
                // Process Server Response Data

                // Ad Container data
                val containerDataJsonObject = jsonObject.get("data")
                val adContainerJsonObject = containerDataJsonObject?.jsonObject

                if (adContainerJsonObject != null && !adContainerJsonObject.isEmpty()) {
                    // The response can arrive after the fragment is detached; touching views or
                    // resources then would fail.
                    if (isAdded) {
                        // Fragment attached to an activity.


                        val strAdThumbnailUrl = Util.getStringFromJsonObject(adContainerJsonObject, "thumbnail_url_with_play_button")
                        if (strAdThumbnailUrl.isNotEmpty() && strAdThumbnailUrl.isNotEmpty()) {
                            sponsoredAdContainerLayout.visibility = View.VISIBLE


                            var adThumbnailUrl = ""
                            if (!strAdThumbnailUrl.startsWith("https:")) {
                                adThumbnailUrl = "https:" + strAdThumbnailUrl
                            }
                            else {
                                adThumbnailUrl = strAdThumbnailUrl
                            }

                            Picasso.get().load(adThumbnailUrl).into(ivAdThumbNail)


                            val videoId = Util.getStringFromJsonObject(adContainerJsonObject, "video_id")

                            // Without a video id the previous vimeoVideoId is kept.
                            if (videoId.isNotEmpty() && videoId.isNotEmpty()) {
                                vimeoVideoId = videoId
                            }

                        }

                    }
                }

            }
        }

    }
}
