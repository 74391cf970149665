/*
 * Shows a solunar forecast screen: major and minor activity windows as coloured wedges on a
 * circular dial, sun and moon rise and set markers placed by angle, a day strip, an equipment grid
 * and a weather summary. Coordinates come from the stored user profile, or from the last map
 * location when the profile has none. A saved location key must exist before data is requested;
 * without one, a key request runs first and its reply triggers the data fetch. Results arrive
 * through SolunarViewModel flags observed in onViewCreated, which refill the fragment's own day
 * lists and redraw through setData. setData turns every "h:mm AM/PM" time into a dial angle with
 * getCalculatedAngle and feeds those angles to setSunMoon, setMajorMinorOnType and setSunProgress,
 * while selectedType, toggled by the hunting and fishing buttons, picks the colour scheme.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.ArcShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.DifferentColorCircularBorder
import com.garverel.farwide.screens.activities.FindLocationActivity
import com.garverel.farwide.screens.activities.WebViewActivity
import com.garverel.farwide.screens.adapters.Solunar10DaysDataAdapter
import com.garverel.farwide.screens.adapters.SolunarRecommEquipAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.garverel.farwide.screens.viewmodels.SolunarViewModel

import java.time.LocalDate

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

class SolunarHomeFragment : Fragment() {

    private var param1: String? = null
    private var param2: String? = null
    private lateinit var tvHunting: TextView
    private lateinit var tvFishing: TextView
    private lateinit var tvSelectLocation: TextView
    private lateinit var ivBackButton: ImageView
    private lateinit var ivShare: ImageView
    private lateinit var ivFarwide: ImageView
    private lateinit var ivSettings: ImageView
    private lateinit var ivRecomEquipInfo: ImageView
    private lateinit var recyclerView10Days: RecyclerView
    private lateinit var solunarViewModel: SolunarViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var recyclerViewEquipments: RecyclerView
    private lateinit var backPressedCallback: OnBackPressedCallback
    private lateinit var layoutWeather: ConstraintLayout
    private lateinit var adFrame: FrameLayout
    private lateinit var tvMajorTime1: TextView
    private lateinit var tvMajorTime2: TextView
    private lateinit var tvMinorTime1: TextView
    private lateinit var tvMinorTime2: TextView
    private lateinit var tvSunrise: TextView
    private lateinit var tvSunset: TextView
    private lateinit var tvMoonrise: TextView
    private lateinit var tvMoonset: TextView
    private lateinit var ivMoonset: ImageView
    private lateinit var ivMoonrise: ImageView
    private lateinit var ivSunset: ImageView
    private lateinit var ivSunrise: ImageView
    private lateinit var tvTemperatureUnit: TextView
    private lateinit var tvTemperature2Unit: TextView
    private lateinit var tvTemperature3Unit: TextView

    private lateinit var tvLabelMajorTime: TextView
    private lateinit var viewHunting: LinearLayout
    private lateinit var viewFishing: LinearLayout
    private lateinit var viewCenter: ConstraintLayout
    private lateinit var interior: RelativeLayout
    private lateinit var ivMajorGradient1: ImageView
    private lateinit var ivMajorGradient2: ImageView
    private lateinit var ivMinorGradient1: ImageView
    private lateinit var ivMinorGradient2: ImageView
    private lateinit var ivCurrentTime: ImageView
    private lateinit var ivWeatherIcon: ImageView
    private lateinit var tvTemperature: TextView
    private lateinit var tvWeatherCondition: TextView
    private lateinit var tvTemperature2: TextView
    private lateinit var tvPressure: TextView
    private lateinit var tvTemperature3: TextView

    lateinit var overlayView: View
    private var isSolunarDataReceived = false
    private lateinit var appContext: Context
    /**
     * The day whose solunar entry is on screen; it starts as the first entry of a fetched list and
     * is replaced when a day in the strip is tapped. Being lateinit, every reader outside the data
     * observer checks isInitialized first.
     */
    private lateinit var todaysSolunarData: JsonObject
    /**
     * Weather entry paired with todaysSolunarData; both are set together in the data observer and
     * in the day-strip click callback, and handed together to WeatherFragment.
     */
    private lateinit var todaysWeatherData: JsonObject
    private lateinit var feedViewModel: FeedViewModel

    private val service =         BackendApiHandler() // concrete implementation
    private val apiController =  BackendAPIController(service)
    /**
     * Read from the stored profile and appended to the ad link; it stays empty when no profile is
     * stored.
     */
    private var userSeq: String = ""
    /**
     * Coordinates are kept as strings and stay empty when the profile is missing or unparsable;
     * the checks in onViewCreated treat a lat of "0.0" the same as empty.
     */
    private var lat: String = ""
    private var lon: String = ""
    /**
     * Read only by setMajorMinorOnType, so the chosen scheme survives switching days and
     * refetching.
     */
    private var selectedType = 1 // 1- Hunting, 2- Fishing

    /**
     * Both lists are owned here and only refilled in place, because the day-strip adapter is built
     * once around solunar30DaysDataList. The weather list is indexed by the adapter's click
     * position, so its order must follow the solunar list day for day.
     */
    private val solunar30DaysDataList = ArrayList<JsonObject>()
    private val weather10DaysDataList = ArrayList<JsonObject>()
    /**
     * Captured once when the fragment object is constructed; it is both the start date sent with
     * every data request and the date handed to the day-strip adapter.
     */
    val currentDate = LocalDate.now()
    /**
     * Location JSON built by feedViewModel from a FindLocationActivity result; lat and lon are
     * read back from it.
     */
    private var locationJson : String = ""

    /**
     * Copies the two factory arguments into param1 and param2 when arguments exist; without
     * arguments both stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.solunar_home_fragment, container, false)
    }

    /**
     * Order matters here: the back handler needs the view lifecycle, the view lookups must finish
     * before any observer can reach setData, and the stored profile must be read before the
     * lat/lon check below decides whether to fetch. The day-strip adapter is attached last, so the
     * data observer reaches the adapter through a null-safe call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        handleBackPressed()

        // The application context is used only for the layout managers; dialogs, adapters and
        // preferences use the fragment's context instead.
        appContext = requireActivity().applicationContext
        // All three view models come from the activity, so their state outlives this fragment's
        // view and is shared with other fragments of the same activity.
        solunarViewModel = ViewModelProvider(requireActivity()).get(SolunarViewModel::class.java)
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        tvHunting=view.findViewById<TextView>(R.id.tvHunting)
        tvFishing=view.findViewById<TextView>(R.id.tvFishing)
        tvSelectLocation=view.findViewById<TextView>(R.id.tvSelectLocation)
        ivBackButton=view.findViewById<ImageView>(R.id.ivBackButton)
        ivShare=view.findViewById<ImageView>(R.id.ivShare)
        ivFarwide=view.findViewById<ImageView>(R.id.ivFarwide)
        ivSettings=view.findViewById<ImageView>(R.id.ivSettings)
        ivRecomEquipInfo=view.findViewById<ImageView>(R.id.ivRecomEquipInfo)
        recyclerView10Days=view.findViewById<RecyclerView>(R.id.recyclerView10Days)
        recyclerViewEquipments=view.findViewById<RecyclerView>(R.id.recyclerViewEquipments)
        layoutWeather=view.findViewById<ConstraintLayout>(R.id.layoutWeather)
        adFrame=view.findViewById<FrameLayout>(R.id.adFrame)
        tvMajorTime1=view.findViewById<TextView>(R.id.tvMajorTime1)
        tvMajorTime2=view.findViewById<TextView>(R.id.tvMajorTime2)
        tvMinorTime1=view.findViewById<TextView>(R.id.tvMinorTime1)
        tvMinorTime2=view.findViewById<TextView>(R.id.tvMinorTime2)
        tvSunrise=view.findViewById<TextView>(R.id.tvSunrise)
        tvSunset=view.findViewById<TextView>(R.id.tvSunset)
        tvMoonrise=view.findViewById<TextView>(R.id.tvMoonrise)
        tvMoonset=view.findViewById<TextView>(R.id.tvMoonset)
        viewHunting=view.findViewById<LinearLayout>(R.id.viewHunting)
        viewFishing=view.findViewById<LinearLayout>(R.id.viewFishing)
        tvLabelMajorTime=view.findViewById<TextView>(R.id.tvLabelMajorTime)
        viewCenter=view.findViewById<ConstraintLayout>(R.id.viewCenter)
        interior=view.findViewById<RelativeLayout>(R.id.interior)
        ivMajorGradient1=view.findViewById<ImageView>(R.id.ivMajorGradient1)
        ivMajorGradient2=view.findViewById<ImageView>(R.id.ivMajorGradient2)
        ivMinorGradient1=view.findViewById<ImageView>(R.id.ivMinorGradient1)
        ivMinorGradient2=view.findViewById<ImageView>(R.id.ivMinorGradient2)
        ivCurrentTime=view.findViewById<ImageView>(R.id.ivCurrentTime)
        ivSunrise=view.findViewById<ImageView>(R.id.ivSunrise)
        ivSunset=view.findViewById<ImageView>(R.id.ivSunset)
        ivMoonrise=view.findViewById<ImageView>(R.id.ivMoonrise)
        ivMoonset=view.findViewById<ImageView>(R.id.ivMoonset)
        ivWeatherIcon=view.findViewById<ImageView>(R.id.ivWeather)
        tvTemperature=view.findViewById<TextView>(R.id.tvTemperature)
        tvTemperatureUnit=view.findViewById<TextView>(R.id.tvTemperatureUnit)
        tvTemperature2Unit=view.findViewById<TextView>(R.id.tvTemperature2Unit)
        tvTemperature3=view.findViewById<TextView>(R.id.tvTemperature3)
        tvTemperature3Unit=view.findViewById<TextView>(R.id.tvTemperature3Unit)
        tvWeatherCondition=view.findViewById<TextView>(R.id.tvWeatherCondition)
        tvTemperature2=view.findViewById<TextView>(R.id.tvTemperature2)
        tvPressure=view.findViewById<TextView>(R.id.tvPressure)

        // Fills userSeq, lat and lon from the stored profile; the location check further down
        // depends on these values.
        fetchUserProfileDataFromSharedPref()

        recyclerView10Days.layoutManager = LinearLayoutManager(appContext, LinearLayoutManager.HORIZONTAL, false)
        // Three-column grid for the fixed five-item equipment list below.
        recyclerViewEquipments.layoutManager = GridLayoutManager(appContext, 3)
        val equipmentList = listOf("Hook", "Compass", "Rod and Reel", "Fish net", "Lifebuoy ring").toTypedArray()
        recyclerViewEquipments.adapter = SolunarRecommEquipAdapter(requireContext(), equipmentList)

        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)

        // Fires when the location-key request finishes: the key is saved to preferences first, so
        // later visits skip the request, then solunar data is fetched for whatever lat and lon
        // hold at that moment.
        solunarViewModel.solunarLocationKey.observe(viewLifecycleOwner, Observer {
            if(it) {
                saveLocationKey(solunarViewModel.getLocationKey())
                getSolunarData(lat, lon, "")
            }
        })

        // Profile coordinates count only when both are non-empty and lat is not "0.0". Without a
        // saved key, the key request runs and the observer above performs the fetch; with one,
        // data is requested directly. When this check fails, the lastLocation observer below
        // supplies the coordinates.
        if(lat.isNotEmpty() && lon.isNotEmpty() && lat != "0.0") {
            if(getLocationKey().isEmpty()){
                solunarViewModel.sendGetLocationKeyRequestToServer(lat, lon)
            }else{
                getSolunarData(lat, lon, "")
            }
        }

        // Fallback for a profile without usable coordinates: lat and lon are taken from the centre
        // of the last known map location, then the same key-or-fetch choice is made. Once lat and
        // lon are filled, later emissions fail the condition and are ignored.
        searchResultViewModel.lastLocation.observe(viewLifecycleOwner, Observer {
            if(lat.isEmpty() || lon.isEmpty() || lat == "0.0"){
                //if lat or lon is not present in storage than retrieve lat lon from last location object and set it
                val lastLocationValues = searchResultViewModel.lastLocationValues
                lat  =  lastLocationValues.curCenter.latitude.toString()
                lon = lastLocationValues.curCenter.longitude.toString()

                if(getLocationKey().isEmpty()){
                    solunarViewModel.sendGetLocationKeyRequestToServer(lat, lon)
                }else{
                    getSolunarData(lat, lon, "")
                }
            }
        })

        // A unit changed in the settings fetches the forecast again in that unit.
        solunarViewModel.solunarUnitChanged.observe(viewLifecycleOwner, Observer {
            // The flag is cleared before fetching, so the same true value does not start a second
            // request on a later delivery.
            if(it) {
                solunarViewModel.setSolunarUnitChangedFlag(false)
                getSolunarData(lat, lon, "")
            }
        })

        // Copies the fetched lists into the fragment-owned lists the adapter reads and refreshes
        // the strip. It then shows the first entry of each list as the selected day, so both
        // view-model lists must hold at least one entry.
        solunarViewModel.solunarData.observe(viewLifecycleOwner, Observer {
            if(it) {
                isSolunarDataReceived = true
                solunar30DaysDataList.clear()
                solunar30DaysDataList.addAll(solunarViewModel.getSolunar30DaysData())

                weather10DaysDataList.clear()
                weather10DaysDataList.addAll(solunarViewModel.getWeather10DaysData())

                recyclerView10Days.adapter?.notifyDataSetChanged()

                todaysSolunarData = solunarViewModel.getSolunar30DaysData()[0]!!
                todaysWeatherData = solunarViewModel.getWeather10DaysData()[0]!!
                setData(todaysSolunarData, todaysWeatherData)
            }
        })

        // The toolbar back arrow and system back share closeSolunarHomeScreen.
        ivBackButton.setOnClickListener {
            closeSolunarHomeScreen()
        }

        ivFarwide.setOnClickListener {
            showInfoBottomSheet()
        }

        ivShare.setOnClickListener {
            shareSolunarDataURL()
        }

        // Ignored until a day has been loaded, because WeatherFragment is built from the selected
        // day's solunar and weather entries.
        layoutWeather.setOnClickListener {
            if (!::todaysSolunarData.isInitialized || !::todaysWeatherData.isInitialized) return@setOnClickListener
            replaceFragment(WeatherFragment.newInstance(todaysSolunarData, todaysWeatherData))
        }

        ivSettings.setOnClickListener {
            // Hands over the currently loaded day list; before the first fetch it is empty.
            replaceFragment(SolunarMenuFragment.newInstance(solunar30DaysDataList))
        }

        // A new popup is built on each tap; it cannot be cancelled by back or by an outside touch,
        // so its close button is the only way out.
        ivRecomEquipInfo.setOnClickListener {

            val builder = AlertDialog.Builder(requireContext())
            val dialogView = layoutInflater.inflate(R.layout.custom_equip_info_popup, null)
            builder.setView(dialogView)
            val alertDialog = builder.create()
            alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            alertDialog.setCancelable(false)

            dialogView.findViewById<TextView>(R.id.closeBtn).setOnClickListener { alertDialog.dismiss() }
            alertDialog.show()

        }

        tvSelectLocation.setOnClickListener {
            val findLocationIntent = Intent(requireContext(), FindLocationActivity::class.java)
            // Request code 161 is matched in onActivityResult, which reads the chosen place from
            // the result.
            startActivityForResult(findLocationIntent, 161)

        }

        // Opens the in-app web view on a link that carries userSeq as a query value; without a
        // stored profile that value is empty.
        adFrame.setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("TITLE", "Outpost")
            intent.putExtra("URL", "https://search.outpost.example/rd?aid=AFFILIATE_ID&uid=${userSeq}")
            intent.putExtra("sourceFrom", "MyFarwide")
            startActivity(intent)
        }

        // Switching type only recolours the dial and requests no new data. Before the first day is
        // loaded the choice is just stored, and setData applies it later.
        viewHunting.setOnClickListener {
            selectedType = 1
            if (::todaysSolunarData.isInitialized) setMajorMinorOnType(todaysSolunarData)
        }

        viewFishing.setOnClickListener {
            selectedType = 2
            if (::todaysSolunarData.isInitialized) setMajorMinorOnType(todaysSolunarData)
        }

        // Attaches the day-strip adapter around solunar30DaysDataList, which is still empty here
        // and is filled in place by the data observer.
        setAdapter(currentDate)
    }

    /**
     * Writes to the same "login-status" preferences and key that getLocationKey reads; apply()
     * writes to disk asynchronously, but getLocationKey sees the new value at once.
     */
    fun saveLocationKey(locationKey:String) {
        val sharedPreferences = requireContext().getSharedPreferences("login-status", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("location_key", locationKey)
        editor.apply()
    }

    /**
     * Returns the saved key, or an empty string when none has been stored; an empty result is what
     * makes onViewCreated request a new key.
     */
    private fun getLocationKey(): String {
        return context?.getSharedPreferences("login-status", Context.MODE_PRIVATE)?.getString("location_key", "").toString()
    }

    /**
     * Adds the given fragment on top of this one in R.id.container, leaving this fragment in
     * place. The transaction goes on the back stack under "solunar", so back returns to this
     * screen with its state intact.
     */
    fun replaceFragment(fragment: Fragment){
        requireActivity().supportFragmentManager.beginTransaction().apply {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            add(R.id.container,fragment, "solunar")
            addToBackStack("solunar")
            commit()
        }
    }

    /**
     * Every fetch goes through here with the current unit from Util.getUnit, so a unit change only
     * has to call it again. The start date is the fixed currentDate, and the other literal
     * arguments are the same on every call. Every caller in this class passes an empty timeZone.
     */
    private fun getSolunarData (lat:String,lon:String,timeZone:String) {
        val units= Util.getUnit(requireContext())
        solunarViewModel.sendGetSolunarDataRequestToServer("30", lat, lon, currentDate.toString(), "31", timeZone, units, "349084")
    }

    /**
     * Expects each start time as hour:minute, a space, then AM or PM; other shapes throw while
     * splitting or parsing. The four start times become dial angles and are drawn by
     * getMajorMinorShape, 30 degrees wide for majors and 15 for minors.
     */
    private fun setMajorMinorOnType(clickedItem: JsonObject) {
        val major1Start = Util.getStringFromJsonObject(clickedItem,"major1Start")
        val major2Start = Util.getStringFromJsonObject(clickedItem,"major2Start")
        val minor1Start = Util.getStringFromJsonObject(clickedItem,"minor1Start")
        val minor2Start = Util.getStringFromJsonObject(clickedItem,"minor2Start")
        val major1Time = major1Start.split(" ")
        val major2Time = major2Start.split(" ")
        val minor1Time = minor1Start.split(" ")
        val minor2Time = minor2Start.split(" ")
        val major1Angle = getCalculatedAngle(
            major1Time[1],
            major1Time[0].split(":")[0].toInt(),
            major1Time[0].split(":")[1].toInt()
        )
        val major2Angle = getCalculatedAngle(
            major2Time[1],
            major2Time[0].split(":")[0].toInt(),
            major2Time[0].split(":")[1].toInt()
        )

        val minor1Angle = getCalculatedAngle(
            minor1Time[1],
            minor1Time[0].split(":")[0].toInt(),
            minor1Time[0].split(":")[1].toInt()
        )

        val minor2Angle = getCalculatedAngle(
            minor2Time[1],
            minor2Time[0].split(":")[0].toInt(),
            minor2Time[0].split(":")[1].toInt()
        )

        // The two branches differ only in text colours, button backgrounds and major wedge
        // colours; the minor wedges get the same minor gradient for hunting and fishing. Each
        // gradient2 colour is passed as the wedge edge colour and gradient1 as the centre colour.
        if(selectedType == 1) { //1- Hunting
            tvHunting.setTextColor(ResourcesCompat.getColor(resources, R.color.fw_hunting_bg_color, null))
            tvFishing.setTextColor(ResourcesCompat.getColor(resources, R.color.farwideColorGrey, null))
            tvLabelMajorTime.setTextColor(ResourcesCompat.getColor(resources, R.color.fw_hunting_bg_color, null))
            viewHunting.setBackgroundResource(R.drawable.bg_hunting_btn)
            viewFishing.setBackgroundResource(R.drawable.bg_fishing_btn_disabed)
            ivMajorGradient1.setImageDrawable(getMajorMinorShape(
                major1Angle.toFloat(),
                ResourcesCompat.getColor(resources, R.color.solunar_hunting_gradient2, null),
                ResourcesCompat.getColor(resources, R.color.solunar_hunting_gradient1, null),
                "major1Start"
            ))
            ivMajorGradient2.setImageDrawable(getMajorMinorShape(
                major2Angle.toFloat(),
                ResourcesCompat.getColor( resources, R.color.solunar_hunting_gradient2,  null),
                ResourcesCompat.getColor(resources, R.color.solunar_hunting_gradient1, null),
                "major2Start"
            ))
            ivMinorGradient1.setImageDrawable(getMajorMinorShape(
                minor1Angle.toFloat(),
                ResourcesCompat.getColor(resources, R.color.solunar_minor_gradient2, null),
                ResourcesCompat.getColor(resources, R.color.solunar_minor_gradient1, null),
                "minor1Start"
            ))
            ivMinorGradient2.setImageDrawable(getMajorMinorShape(
                minor2Angle.toFloat(),
                ResourcesCompat.getColor( resources, R.color.solunar_minor_gradient2,  null),
                ResourcesCompat.getColor( resources, R.color.solunar_minor_gradient1,  null),
                "minor2Start"
            ))
        }
        else { // 2- Fishing
            tvHunting.setTextColor(ResourcesCompat.getColor( resources, R.color.farwideColorGrey,  null))
            tvFishing.setTextColor(ResourcesCompat.getColor( resources, R.color.fishingThemeColor,  null))
            tvLabelMajorTime.setTextColor(ResourcesCompat.getColor( resources, R.color.fishingThemeColor,  null))
            viewHunting.setBackgroundResource(R.drawable.bg_fishing_btn_disabed)
            viewFishing.setBackgroundResource(R.drawable.bg_fishing_btn)
            ivMajorGradient1.setImageDrawable(getMajorMinorShape(
                major1Angle.toFloat(),
                ResourcesCompat.getColor(resources, R.color.solunar_fishing_gradient2, null),
                ResourcesCompat.getColor(resources, R.color.solunar_fishing_gradient1, null),
                "major1Start"
            ))
            ivMajorGradient2.setImageDrawable(getMajorMinorShape(
                major2Angle.toFloat(),
                ResourcesCompat.getColor( resources, R.color.solunar_fishing_gradient2,  null),
                ResourcesCompat.getColor(resources, R.color.solunar_fishing_gradient1, null),
                "major2Start"
            ))
            ivMinorGradient1.setImageDrawable(getMajorMinorShape(
                minor1Angle.toFloat(),
                ResourcesCompat.getColor( resources, R.color.solunar_minor_gradient2,  null),
                ResourcesCompat.getColor( resources, R.color.solunar_minor_gradient1,  null),
                "minor1Start"
            ))
            ivMinorGradient2.setImageDrawable(getMajorMinorShape(
                minor2Angle.toFloat(),
                ResourcesCompat.getColor( resources, R.color.solunar_minor_gradient2,  null),
                ResourcesCompat.getColor( resources, R.color.solunar_minor_gradient1,  null),
                "minor2Start"
            ))
        }

    }



    /**
     * Any exception while starting the chooser is shown to the user as a long toast with its
     * message.
     */
    private fun shareSolunarDataURL() {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Outpost")
            val shareMessage = ""
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(sharingIntent, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SolunarHomeFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SolunarHomeFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }

    /**
     * Sweep is 30° for a major period (2 h at 15°/h) and 15° for a minor one (1 h). Any key other
     * than "major1Start" or "major2Start" is treated as minor. The gradient is centred at (120,
     * 120) with radius 120 to fill the 240x240 intrinsic size. centerColor is at the centre,
     * fading to edgeColor at the edge.
     */
    fun getMajorMinorShape(startAngle: Float, edgeColor: Int, centerColor: Int, majorMinorTime: String): ShapeDrawable {

        var shapeDrawable : ShapeDrawable

        // The wedge starts at the angle from getCalculatedAngle: a major period starting at 5:00
        // PM gets 75, so its arc covers 75 to 105 degrees.
        if(majorMinorTime == "major1Start" || majorMinorTime == "major2Start") //Major 2 Hr here
            shapeDrawable = ShapeDrawable(ArcShape(startAngle, 30f))
        else  //Minor 1 Hr here
            shapeDrawable = ShapeDrawable(ArcShape(startAngle, 15f))

        shapeDrawable.intrinsicHeight = 240
        shapeDrawable.intrinsicWidth = 240

        val paint = shapeDrawable.paint
        paint.shader = RadialGradient(120f, 120f, 120f, centerColor, edgeColor, Shader.TileMode.CLAMP)

        return shapeDrawable

    }

    /**
     * The click callback makes the tapped day the selected one, pairs it with the weather entry at
     * the same position, and redraws through setData.
     */
    private fun setAdapter(currentDate: LocalDate) {

        recyclerView10Days.adapter = Solunar10DaysDataAdapter(requireContext(), solunar30DaysDataList, currentDate, {clickedItem, position ->
            todaysSolunarData = clickedItem
            todaysWeatherData = weather10DaysDataList[position]!!
            setData(clickedItem, weather10DaysDataList[position]!!)
        })

    }

    /**
     * Redraws the whole dial for one day: text labels, then sun and moon markers, wedges for the
     * current type, the daylight border and the weather panel. Every start, rise and set value
     * must be in the h:mm AM/PM form for the angle parsing to succeed.
     */
    private fun setData(clickedItem: JsonObject, weatherData: JsonObject) {

        val major1Start = Util.getStringFromJsonObject(clickedItem,"major1Start")
        val major1Stop = Util.getStringFromJsonObject(clickedItem,"major1Stop")
        val major2Start = Util.getStringFromJsonObject(clickedItem,"major2Start")
        val major2Stop = Util.getStringFromJsonObject(clickedItem,"major2Stop")
        val minor1Start = Util.getStringFromJsonObject(clickedItem,"minor1Start")
        val minor1Stop = Util.getStringFromJsonObject(clickedItem,"minor1Stop")
        val minor2Start = Util.getStringFromJsonObject(clickedItem,"minor2Start")
        val minor2Stop = Util.getStringFromJsonObject(clickedItem,"minor2Stop")
        val sunRise = Util.getStringFromJsonObject(clickedItem,"sunRise")
        val sunSet = Util.getStringFromJsonObject(clickedItem,"sunSet")
        val moonRise = Util.getStringFromJsonObject(clickedItem,"moonRise")
        val moonSet = Util.getStringFromJsonObject(clickedItem,"moonSet")

        // Labels are shortened by turning AM and PM into A and P and dropping spaces, e.g. "5:10
        // AM - 7:10 AM" becomes "5:10A-7:10A".
        tvMajorTime1.text = "$major1Start - $major1Stop".replace("AM","A").replace("PM","P").replace(" ","")
        tvMajorTime2.text = "$major2Start - $major2Stop".replace("AM","A").replace("PM","P").replace(" ","")
        tvMinorTime1.text = "$minor1Start - $minor1Stop".replace("AM","A").replace("PM","P").replace(" ","")
        tvMinorTime2.text = "$minor2Start - $minor2Stop".replace("AM","A").replace("PM","P").replace(" ","")
        tvSunrise.text = sunRise.replace("AM","A").replace("PM","P").replace(" ","")
        tvSunset.text = sunSet.replace("AM","A").replace("PM","P").replace(" ","")
        tvMoonrise.text = moonRise.replace("AM","A").replace("PM","P").replace(" ","")
        tvMoonset.text = moonSet.replace("AM","A").replace("PM","P").replace(" ","")

        // Splitting "6:30 AM" on the space gives "6:30" and "AM"; the first part is split again on
        // the colon for hour and minute.
        val sunRiseTime = sunRise.split(" ")
        val sunSetTime = sunSet.split(" ")
        val moonRiseTime = moonRise.split(" ")
        val moonSetTime = moonSet.split(" ")

        val sunrise = getCalculatedAngle(sunRiseTime[1], sunRiseTime[0].split(":")[0].toInt(), sunRiseTime[0].split(":")[1].toInt())
        val sunset = getCalculatedAngle(sunSetTime[1], sunSetTime[0].split(":")[0].toInt(), sunSetTime[0].split(":")[1].toInt())
        val moonrise = getCalculatedAngle(moonRiseTime[1], moonRiseTime[0].split(":")[0].toInt(), moonRiseTime[0].split(":")[1].toInt())
        val moonset = getCalculatedAngle(moonSetTime[1], moonSetTime[0].split(":")[0].toInt(), moonSetTime[0].split(":")[1].toInt())

        // Assigning the params back to the view makes it lay out again at the new circle angle,
        // because setSunMoon only edits the existing params object.
        ivSunrise.layoutParams = setSunMoon(ivSunrise, sunrise.toFloat())
        ivSunset.layoutParams = setSunMoon(ivSunset, sunset.toFloat())
        ivMoonrise.layoutParams = setSunMoon(ivMoonrise, moonrise.toFloat())
        ivMoonset.layoutParams = setSunMoon(ivMoonset, moonset.toFloat())
        ivCurrentTime.layoutParams = setSunMoon(ivCurrentTime, 230f)

        ivCurrentTime.rotation = 50f

        setMajorMinorOnType(clickedItem)

        // Uses the same sunrise and sunset angles as the markers above.
        setSunProgress(sunrise, sunset)

        setWeatherData(weatherData)

    }

    /**
     * Builds a border on interior from three consecutive portions running from 0 to 360, with the
     * sun angles shifted back by 90. With sunrise at 6:00 AM (270) and sunset at 6:00 PM (90), the
     * portions are grey 0 to 0, blue 0 to 180 and grey 180 to 360. A new border object is created
     * on every call.
     */
    @SuppressLint("ResourceAsColor")
    fun setSunProgress(sunRiseAngle: Double, sunSetAngle: Double) {
        val border = DifferentColorCircularBorder(interior)
        border.addBorderPortion(requireActivity(),Color.GRAY, 0.0, sunSetAngle - 90)
        border.addBorderPortion(requireActivity(),Color.BLUE, sunSetAngle - 90, sunRiseAngle - 90)
        border.addBorderPortion(requireActivity(),Color.GRAY, sunRiseAngle - 90, 360.0)
    }

    /**
     * Maps a 12-hour time to a dial angle at 15 degrees per hour and 0.25 per minute, with noon at
     * 0 and midnight at 180. 6:30 PM gives 6*15 + 30*0.25 = 97.5, 6:30 AM adds 180 for 277.5, and
     * 12:00 AM stays 180. Only the exact markers "AM" and "PM" are recognised; any other marker
     * gets no offset, and hour 12 is not reset.
     */
    fun getCalculatedAngle(ampm: String, hour:Int, min:Int): Double {
        var hours = hour
        if(hours == 12 && ampm == "PM"){
            hours = 0
        }
        var angle: Double = hours * 15.0 + min *0.25
        if(!(hours == 12) && ampm == "AM"){
            angle += 180
        }

        return angle
    }

    /**
     * Reads the Day and Temperature objects, then Minimum and Maximum inside Temperature. The
     * first temperature shows the minimum and the second the maximum, while all three unit labels
     * take their unit from the minimum entry.
     */
    fun setWeatherData(todaysWeatherData : JsonObject){

        val day = Util.getJsonObjectFromJsData(todaysWeatherData,"Day")
        val temp = Util.getJsonObjectFromJsData(todaysWeatherData,"Temperature")
        val min = Util.getJsonObjectFromJsData(temp,"Minimum")
        val max = Util.getJsonObjectFromJsData(temp,"Maximum")

        tvTemperature.text = "${Util.getStringFromJsonObject(min, "Value")}${resources.getString(R.string.degree_symbol)}"
        tvTemperature2.text = "${Util.getStringFromJsonObject(max, "Value")}${resources.getString(R.string.degree_symbol)}"
        tvWeatherCondition.text = "${Util.getStringFromJsonObject(day, "IconPhrase")}"
        tvTemperatureUnit.text = "${Util.getStringFromJsonObject(min, "Unit")},"
        tvTemperature2Unit.text = Util.getStringFromJsonObject(min, "Unit")
        tvTemperature3Unit.text = "${resources.getString(R.string.degree_symbol)} ${Util.getStringFromJsonObject(min, "Unit")}"

    }

    /**
     * Sets circleAngle on the view's current ConstraintLayout params in place and returns that
     * same object; the cast throws if the params are not ConstraintLayout params. The angle moves
     * the view only when its layout uses a circle constraint.
     */
    @SuppressLint("NewApi")
    fun setSunMoon(imageView: ImageView, angle: Float): ConstraintLayout.LayoutParams {
        val param = imageView.layoutParams as ConstraintLayout.LayoutParams
        param.circleAngle = angle
        return param
    }

    /**
     * Parses the "user-info" preference as JSON; any parse failure yields an empty object and
     * leaves userSeq, lat and lon at their empty defaults. When a profile is present, lat and lon
     * come from its nested location object.
     */
    private fun fetchUserProfileDataFromSharedPref() {

        val allUserInfo = Util.getStringFromSharedPreferences(requireActivity(), "user-info")
        val json = Json(JsonConfiguration.Stable)
        val userProfileData: JsonObject
        userProfileData = try {
            json.parseJson(allUserInfo).jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
        if(!userProfileData.isEmpty()){
            userSeq = Util.getStringFromJsonObject(userProfileData, "user_seq")
            val location = Util.getJsonObjectFromJsData(userProfileData, "location")
            lat  =  Util.getStringFromJsonObject(location, "lat")
            lon = Util.getStringFromJsonObject(location, "lon")

            Timber.e(" responseJson %s", userProfileData)
        }

    }

    /**
     * Does nothing until a day is loaded. It shows the selected day's sunrise, sunset and rating
     * through the cast_info format string and each major start as words, e.g. "5:10 AM" becomes "5
     * hr, 10 min, and 00 sec". The sheet is not cancelable, so only its close icon dismisses it.
     */
    private fun showInfoBottomSheet() {
        if (!::todaysSolunarData.isInitialized) return
        val sheetView = layoutInflater.inflate(R.layout.solunar_cast_info, null)

        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        bottomSheetDialog.setContentView(sheetView)

        val closeButton = sheetView.findViewById<ImageView>(R.id.ivCloseBtn)
        closeButton.setOnClickListener { bottomSheetDialog.dismiss() }

        val sunRise = Util.getStringFromJsonObject(todaysSolunarData, "sunRise")
        val sunSet =Util.getStringFromJsonObject(todaysSolunarData, "sunSet")
        val major1Start = Util.getStringFromJsonObject(todaysSolunarData, "major1Start")
        val major2Start = Util.getStringFromJsonObject(todaysSolunarData, "major2Start")
        val dayRating = Util.getStringFromJsonObject(todaysSolunarData, "dayRating")

        val tvSunRiseSetDetails = sheetView.findViewById<TextView>(R.id.tvSunRiseSetDetails)
        tvSunRiseSetDetails.text = String.format(resources.getString(R.string.cast_info), sunRise, sunSet, dayRating)

        val major1StartTime = major1Start.split(" ")[0].split(":")
        val tvMajortime1 = sheetView.findViewById<TextView>(R.id.tvMajortime1)
        tvMajortime1.text = "${major1StartTime[0]} hr, ${major1StartTime[1]} min, and 00 sec"

        val major2StartTime = major2Start.split(" ")[0].split(":")
        val tvMajortime2 = sheetView.findViewById<TextView>(R.id.tvMajortime2)
        tvMajortime2.text = "${major2StartTime[0]} hr, ${major2StartTime[1]} min, and 00 sec"
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()
    }

    /**
     * Handles only request 161 with RESULT_OK and a non-empty LOCATION_JS extra. The label uses
     * the raw result's text field, while lat and lon come from the JSON rebuilt by feedViewModel.
     * The fetch runs directly, without checking or refreshing the location key.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 161 && resultCode == Activity.RESULT_OK) {
            val locationJs: String? = data?.getStringExtra("LOCATION_JS")
            if (locationJs.isNullOrEmpty()) return
            val locationJsonObject = Util.convertStringToJson(locationJs)
            locationJson = feedViewModel.createLocationJsonForNewFeed(locationJsonObject)
            val location = Util.convertStringToJson(locationJson)
            tvSelectLocation.text = 
                "${Util.getStringFromJsonObject(locationJsonObject, "text")}"
            // The picked place stays the screen's place, so a later unit change fetches it too.
            lat = Util.getStringFromJsonObject(location, "lat")
            lon = Util.getStringFromJsonObject(location, "lon")
            getSolunarData(
                lat,
                lon,
                ""
            )
        }
    }


    /**
     * The callback is tied to viewLifecycleOwner, so it is removed with the view; it is enabled
     * from the start, so it handles system back for as long as this view exists.
     */
    private fun handleBackPressed() {
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeSolunarHomeScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }
    /**
     * Shared exit path for the back arrow and system back: it pops this screen, then shows the
     * explore navigation sheet half expanded.
     */
    private fun closeSolunarHomeScreen(){
        Util.popScreen()
        Util.showBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.TRUE)
    }
}
