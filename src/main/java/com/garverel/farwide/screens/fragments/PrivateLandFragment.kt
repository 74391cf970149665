/*
 * Shows a bottom-sheet card with details about a piece of private land. The card's id comes from
 * the activity-scoped AreaCardHolderViewModel. When a non-empty id arrives, the fragment opens the
 * sheet and resets five label/value rows. It then fetches the parcel through BackendAPIController
 * and hands the first feature's attributes to addAttributesToCardView. That method uses up rows
 * from the front of cardDataViewRowsList as it finds attributes, hides the rows left over, and
 * stores the coordinates back in the view model for the directions button. The close button
 * switches the sheet back to the tools navigation sheet.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

import java.util.Locale

class PrivateLandFragment : Fragment() {
    private val service = BackendApiHandler()
    val apiController = BackendAPIController(service)
    /**
     * Both view models are fetched from the activity's provider, so other screens in the same
     * activity share their state.
     */
    lateinit var areaCardViewModel : AreaCardHolderViewModel
    lateinit var mapViewModel : MapViewModel
    lateinit var ivCloseBtn : ImageView
    lateinit var ivLoader : ImageView
    lateinit var btnGetDirections : MaterialButton

    private lateinit var privateLandCardContentHolder : ConstraintLayout
    private lateinit var tvPrivateLandName : TextView
    lateinit var ivCardIcon : ImageView
    private lateinit var tvSubTitle2 : TextView
    lateinit var tvState : TextView


    lateinit var progressBar: FrameLayout
    /**
     * Each inner list holds a title view and a value view. The list is rebuilt for every new id
     * and shrinks as addAttributesToCardView fills rows. It has to be set before that method runs.
     */
    lateinit var cardDataViewRowsList : MutableList<List<TextView>>
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        areaCardViewModel = ViewModelProvider(this.requireActivity()).get(AreaCardHolderViewModel::class.java)
        // MapViewModel needs the factory from Injection, while AreaCardHolderViewModel uses the
        // default factory.
        mapViewModel = ViewModelProvider(this.requireActivity(), Injection.provideViewModelFactory(this.requireActivity())).get(MapViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_private_land, container, false)

        progressBar = view.findViewById(R.id.progressBar)
        privateLandCardContentHolder = view.findViewById(R.id.privateLandCardContentHolder)
        tvPrivateLandName = view.findViewById(R.id.tvPrivateLandName)
        ivCardIcon = view.findViewById(R.id.ivCardIcon)
        tvSubTitle2 = view.findViewById(R.id.tvSubtitle2)
        tvState = view.findViewById(R.id.tvState)
        btnGetDirections = view.findViewById(R.id.btnGetDirections)
        ivCloseBtn = view.findViewById(R.id.ivCloseBtn)
        ivLoader = view.findViewById(R.id.ivLoader)
        // Glide loads the animated loader drawable into the loading image.
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        ivCloseBtn.setOnClickListener {
            mapViewModel.setLayerToHideType("Selected ")
            // The stored peek height is cast to Int, so a value of another type throws here.
            val peekHeight = Util.getVal("BottomSheetPeekHeight") as Int
            Util.showBottomSheet(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName,
                peekHeight, BottomSheetBehavior.STATE_HALF_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE )
        }
        // Tied to the view lifecycle, so updates stop once the view is destroyed. Null or empty
        // ids are ignored.
        areaCardViewModel.privateLandRobustId.observe(viewLifecycleOwner, Observer {
            if (!it.isNullOrEmpty()) {
                val peekHeight = Util.getVal("BottomSheetPeekHeight") as Int
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.PRIVATE_LAND_CARD_BOTTOMSHEET.sheetName,
                    peekHeight, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE
                )

                // The rows are rebuilt because an earlier fill removed entries from the list.
                // Without this, a second id would find fewer rows or none.
                cardDataViewRowsList = mutableListOf(
                    listOf(view.findViewById(R.id.tv1Title), view.findViewById(R.id.tv1Data)),
                    listOf(view.findViewById(R.id.tv2Title),view.findViewById(R.id.tv2Data)),
                    listOf(view.findViewById(R.id.tv3Title), view.findViewById(R.id.tv3Data)),
                    listOf(view.findViewById(R.id.tv4Title), view.findViewById(R.id.tv4Data)),
                    listOf(view.findViewById(R.id.tv5Title), view.findViewById(R.id.tv5Data)),
                )
                // Rows hidden by the last fill are made visible again before the new data arrives.
                cardDataViewRowsList.forEach { row -> row.forEach { tv -> tv.visibility = View.VISIBLE } }

                //fetch the card data with the key robustID
                progressBar.visibility = View.VISIBLE
                // The content stays hidden until addAttributesToCardView shows it. If the request
                // returns nothing usable, the sheet shows only the progress state, which is then
                // hidden.
                privateLandCardContentHolder.visibility = View.GONE
                // This placeholder stays if the attributes have no owner.
                tvPrivateLandName.text = "No Owner Data"
                if(tvSubTitle2.text == ""){
                }

                // the id is sent wrapped in URL-encoded apostrophes
                apiController.getPrivateLandData("%27$it%27", "reportAll") { response ->
                    if (!response.isNullOrEmpty()) {

                        //parse the response json
                        val json = Json(JsonConfiguration.Stable)
                        val jsRespObj = json.parseJson(response).jsonObject
                        if (!jsRespObj.isEmpty()) {
                            val jsArr = Util.getJsonArrayFromJsData(jsRespObj, "features")
                            if (!jsArr.isEmpty()) {
                                // Only the first feature is shown, even if the response holds
                                // several.
                                val jsObj = jsArr[0].jsonObject
                                val jsonObjAttributes =
                                    Util.getJsonObjectFromJsData(jsObj, "attributes")
                                if (!jsonObjAttributes.isEmpty()) {
                                    addAttributesToCardView(jsonObjAttributes)
                                }
                            }
                        }
                    }
                    // Runs whether or not parsing found attributes, so the spinner never stays up
                    // after a reply.
                    progressBar.visibility = View.GONE
                } //get private land data API callback

            }
        }) //observer

        return view
    } //onCreateView

    /**
     * Fills the card from one attributes object. Each detail row is taken in key order: address,
     * county, city, zip, acres. For example, if address is missing but county and zip are present,
     * county fills row 1 and zip fills row 2. An exception in any step skips the rest of the
     * steps, but the card is still revealed at the end.
     */
    fun addAttributesToCardView(attributesJson: JsonObject) {
        var data = ""
        try {
            var key = "state_abbr"
            data = Util.getStringFromJsonObject(attributesJson, key)
            val set = ConstraintSet()
            set.clone(privateLandCardContentHolder)
            // A state abbreviation replaces the icon; without one, the icon shows instead.
            if (data.isNotEmpty()) {
                tvState.text = data
                ivCardIcon.visibility = View.GONE
                tvState.visibility = View.VISIBLE
            }
            else {
                ivCardIcon.visibility = View.VISIBLE
                tvState.visibility = View.GONE
            }

           // The update date is shown as the API returned it, with no reformatting.
           key = "last_updated"
           data = Util.getStringFromJsonObject(attributesJson, key)
           if (data.isNotEmpty()) {
               tvSubTitle2.text = "Updated on: $data"
               tvSubTitle2.visibility = View.VISIBLE
           }
           else {
               tvSubTitle2.visibility = View.GONE
           }

            // The owner replaces the "No Owner Data" placeholder only when present.
            key = "owner"
            data = Util.getStringFromJsonObject(attributesJson, key)
            if(data.isNotEmpty()){
                tvPrivateLandName.text = data
            }

            key = "address"
            data = Util.getStringFromJsonObject(attributesJson, key)
            if(data.isNotEmpty()){
                // Takes the front row and removes it, so the next attribute found lands in the
                // next free row. There are five keys and five rows, so the list is never empty
                // here.
                val labelValue = cardDataViewRowsList[0]
                cardDataViewRowsList.removeAt(0)
                labelValue[0].text = "Address: "
                labelValue[1].text = data
            }

            key = "county_name"
            data = Util.getStringFromJsonObject(attributesJson, key)
            if(data.isNotEmpty()){
                val labelValue = cardDataViewRowsList[0]
                cardDataViewRowsList.removeAt(0)
                labelValue[0].text = "County: "
                labelValue[1].text = data
            }

            key = "addr_city"
            data = Util.getStringFromJsonObject(attributesJson, key)
            if(data.isNotEmpty()){
                val labelValue = cardDataViewRowsList[0]
                cardDataViewRowsList.removeAt(0)
                labelValue[0].text = "City: "
                labelValue[1].text = data
            }

            key = "addr_zip"
            data = Util.getStringFromJsonObject(attributesJson, key)
            if(data.isNotEmpty()){
                val labelValue = cardDataViewRowsList[0]
                cardDataViewRowsList.removeAt(0)
                labelValue[0].text = "Zip: "
                labelValue[1].text = data
            }

            key = "acreage_calc"
            data = Util.getStringFromJsonObject(attributesJson, key)
            if(data.isNotEmpty()){
                val labelValue = cardDataViewRowsList[0]
                cardDataViewRowsList.removeAt(0)
                labelValue[0].text = "Acres: "
                // Rounded to one decimal, so "12.345" becomes "12.3". The format uses the default
                // locale, which may print a comma. A non-numeric value throws and jumps to the
                // catch, which skips the hiding and directions steps.
                labelValue[1].text = String.format("%.1f", data.toDouble())
            }

            // hide the rows that were not filled
            if (cardDataViewRowsList.isNotEmpty()) {
                // Whatever is still in the list was not filled. For example, with only address and
                // zip found, rows 3 to 5 are hidden.
                for (row in cardDataViewRowsList) {
                    for (value in row) {
                        value.visibility = View.GONE
                    }
                }

            }



            key = "latitude"
            val strLatitude = Util.getStringFromJsonObject(attributesJson, key)
            key = "longitude"
            val strLongitude = Util.getStringFromJsonObject(attributesJson,  key)
            // Both coordinates are needed. With only one, the directions button is hidden.
            if (strLatitude.isNotEmpty() && strLongitude.isNotEmpty()) {
                btnGetDirections.visibility = View.VISIBLE
                // The coordinates are stored in the shared view model before the button can set
                // the directions flag.
                areaCardViewModel.setAreaLatLng(strLatitude, strLongitude)
                btnGetDirections.setOnClickListener {
                    //set get directions flag
                    areaCardViewModel.setGetDirectionsFlag(true)
                }
            }
            else
                btnGetDirections.visibility = View.GONE


        }catch (e : Exception) {
            // Only the exception message is logged.
            Timber.e("%s", e.message)
        }
        // Reached after success or a caught exception, so the card never stays hidden behind the
        // spinner.
        progressBar.visibility = View.GONE
        privateLandCardContentHolder.visibility = View.VISIBLE
    }


    /**
     * Builds a bold title view and a regular value view, each with a generated id. Only when
     * prevTitleViewId is negative are they added, as the first pair. The title's top is 10dp below
     * the holder's top. The value's top lines up with the title's top, 10dp down, and its left
     * edge sits 10dp right of the title.
     */
    private fun createCardView(strTitle : String, strData : String, prevTitleViewId : Int, constraintSet: ConstraintSet) {

        val tvTitle = TextView(requireContext())
        val fontTitle = ResourcesCompat.getFont(requireContext(), R.font.opensans_bold)
        val fontData = ResourcesCompat.getFont(requireContext(), R.font.opensans_regular)
        tvTitle.text = strTitle
        tvTitle.typeface = fontTitle

        val tvData = TextView(requireContext())
        tvData.text = strData
        tvData.typeface = fontData

        tvTitle.id = View.generateViewId()
        tvData.id = View.generateViewId()

        if(prevTitleViewId < 0){
            // The view is added before the set is applied, because applyTo only reaches children
            // already in the layout.
            privateLandCardContentHolder.addView(tvTitle)
            constraintSet.connect(tvTitle.id, ConstraintSet.TOP, privateLandCardContentHolder.id,ConstraintSet.TOP, dpToPx(10, requireContext()))
            constraintSet.applyTo(privateLandCardContentHolder)

            privateLandCardContentHolder.addView(tvData)
            constraintSet.connect(tvData.id, ConstraintSet.TOP, tvTitle.id,ConstraintSet.TOP, dpToPx(10, requireContext()))
            constraintSet.connect(tvData.id, ConstraintSet.LEFT, tvTitle.id,ConstraintSet.RIGHT, dpToPx(10, requireContext()))
            constraintSet.applyTo(privateLandCardContentHolder)
        }
    }


    /**
     * Converts dp to pixels using the display density and cuts off the fraction. For example, at
     * density 2.0, 10dp gives 20px, and at 1.5, 7dp gives 10.5, which becomes 10.
     */
    fun dpToPx(dp: Int, context: Context): Int {
        val r: Resources = context.getResources()
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(), r.getDisplayMetrics()
        )
        return px.toInt()
    }
}
