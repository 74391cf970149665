/*
 * Builds the tools panel, whose controls toggle a private-land layer, switch between two basemap
 * styles, start pin, line or shape drawing, open offline maps and show an add-event sheet. Almost
 * every control acts on the map only by setting flags on the activity-scoped MapViewModel, and
 * many of them first call deselectPrivateLandLayer, which restores the private-land button's look
 * and turns that layer's flag off. The chosen basemap style URL is saved under the
 * "active_map_style" preference and copied into currentMapStyle; setupBasemapSection reads it back
 * to highlight the matching option. Analytics calls go through logFirebaseEvent. onCreateView must
 * run before onResume, because it assigns mapViewModel and firebaseAnalytics.
 */
package com.garverel.farwide.bottomnav.tools

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.OfflineMapsActivity
import com.garverel.farwide.screens.mapview.MapViewModel

/**
 * Every lateinit field below is assigned in onCreateView, and reading one before it is assigned
 * throws UninitializedPropertyAccessException.
 */
class ToolsFragment : Fragment() {

    /**
     * Image and label pairs for the two basemap choices: the selected one gets the green stroke
     * drawable and green text, the other gets the plain stroke and dark text.
     */
    private lateinit var ivDefaultMapStyle: ImageView
    private lateinit var ivSatelliteMapStyle: ImageView
    private lateinit var tvDefMap: TextView
    private lateinit var tvSatMap: TextView

    /**
     * Holds the URL of the active basemap style; setupBasemapSection loads it from preferences and
     * the style click handlers compare against it and then overwrite it.
     */
    private var currentMapStyle: String = ""


    //MapViewModel shared with the host activity scope
    private lateinit var mapViewModel: MapViewModel
    /**
     * Firebase Analytics: Log when the User selects a Content
     */
    private lateinit var firebaseAnalytics : FirebaseAnalytics

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the Fragment attaches the returned view to the container
        // itself.
        val view = inflater.inflate(R.layout.fragment_tools, container, false)

        val ivClose = view.findViewById<ImageView>(R.id.ivClose)
        val btnOfflineMaps = view.findViewById<MaterialButton>(R.id.btnOfflineMaps)
        val btnPrivateLand = view.findViewById<MaterialButton>(R.id.btnPrivateLand)
        val btnDropPin = view.findViewById<MaterialButton>(R.id.btndropPin)
        val btnDrawLine = view.findViewById<MaterialButton>(R.id.btnDrawLine)
        val btnDrawShape = view.findViewById<MaterialButton>(R.id.btnDrawShape)
        val btnAddEvent = view.findViewById<MaterialButton>(R.id.btnAddEvent)


        // These four views are kept as fields rather than locals because setupBasemapSection
        // restyles them outside this method.
        ivDefaultMapStyle = view.findViewById(R.id.ivDefaultMapStyle)
        ivSatelliteMapStyle = view.findViewById(R.id.ivSatelliteMapStyle)
        tvDefMap = view.findViewById(R.id.tvDefMap)
        tvSatMap = view.findViewById(R.id.tvSatMap)

        /**
         * Initializing For Logging Firebase Analytics Events
         */
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        /**
         *  MapViewModel scoped to the host activity
         */
        mapViewModel =
            ViewModelProvider(
                requireActivity(),
                Injection.provideViewModelFactory(requireActivity())
            ).get(MapViewModel::class.java)

        // Each tap flips the layer: off to on sets the flag, gives the button a blue stroke of
        // width 4 and logs; on to off goes through deselectPrivateLandLayer. The disclaimer check
        // runs first on every tap but only shows once.
        btnPrivateLand.setOnClickListener{
            //Show DialogBox PrivateLandDisclaimer for the first time use
            showPrivateLandDisclaimer()

            // The toggle direction comes from the ViewModel's current value, not from the button's
            // look, so the two agree only while every change to this flag also restyles the
            // button, as deselectPrivateLandLayer does.
            val privateLandFlag = mapViewModel.getShowPrivateLandLayerFlag().value
            //Set [privateLandFlag] for toggling the private land layer on the map
            if(!privateLandFlag!!){
                mapViewModel.setShowPrivateLandLayerFlag(true)
                btnPrivateLand.strokeColor = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.farwideBlueColor))
                btnPrivateLand.strokeWidth = 4

                //Firebase Analytics Events
                logFirebaseEvent("TOOLS_PRIVATELAND", "1")
            }else{
                deselectPrivateLandLayer()
            }
        }

        // The highlight is applied on every tap, but the preference write, the style update flag
        // and the private-land reset happen only when the style changes; tapping default twice in
        // a row updates the map once.
        ivDefaultMapStyle.setOnClickListener{
            ivDefaultMapStyle.background = ContextCompat.getDrawable(requireContext(), R.drawable.tools_image_view_stroke_green_color)
            tvDefMap.setTextColor(ContextCompat.getColor(requireContext(), R.color.fw_green_color))
            ivSatelliteMapStyle.background =  ContextCompat.getDrawable(requireContext(), R.drawable.tools_image_view_stroke_color)
            tvSatMap.setTextColor(ContextCompat.getColor(requireContext(), R.color.farwideTextColorDark))

            if(currentMapStyle != "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json") {
                //If [current map] is not the [default], proceed to update to Default Map Style
                Util.addStringToSharedPref(requireActivity(), "active_map_style", "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json")
                // Updating the field together with the preference lets a second tap compare
                // against the new value without reading preferences again.
                currentMapStyle = "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json"
                //Set [mapViewModel] for up-dating Map Style
                mapViewModel.setUpdateMapStyleFlag(true)
                // A real style change also turns the private-land layer off and resets its button.
                deselectPrivateLandLayer()
            }
        }

        // Mirror of the default-style handler, with the satellite URL and the highlight reversed.
        ivSatelliteMapStyle.setOnClickListener{
            ivSatelliteMapStyle.background = ContextCompat.getDrawable(requireContext(), R.drawable.tools_image_view_stroke_green_color)
            tvSatMap.setTextColor(ContextCompat.getColor(requireContext(), R.color.fw_green_color))
            ivDefaultMapStyle.background =  ContextCompat.getDrawable(requireContext(), R.drawable.tools_image_view_stroke_color)
            tvDefMap.setTextColor(ContextCompat.getColor(requireContext(), R.color.farwideTextColorDark))

            if(currentMapStyle != "https://data.mapservice.example/g/dev-geojson/prod_style_sat_v5.json") {
                //If [current map] is not the [satellite], proceed to update to Satellite Map Style
                Util.addStringToSharedPref(requireActivity(), "active_map_style", "https://data.mapservice.example/g/dev-geojson/prod_style_sat_v5.json")
                currentMapStyle = "https://data.mapservice.example/g/dev-geojson/prod_style_sat_v5.json"
                //Set [mapViewModel] for up-dating Map Style
                mapViewModel.setUpdateMapStyleFlag(true)
                deselectPrivateLandLayer()
            }
        }

        // Passes the tools sheet name to Util.pushScreen, logs, clears private land, then raises
        // the flag asking the map to create a pin at the screen center.
        btnDropPin.setOnClickListener{
            Util.pushScreen(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName)

            //Firebase Analytics Events
            logFirebaseEvent("TOOLS_WAYPOINT", "1")

            //Remove Selected Private Land layer
            deselectPrivateLandLayer()
            //set trigger to add waypoint
            mapViewModel.setCreateNewPinAtScreenCenterFlag(true)
        }

        // Closing always turns private land off before the tools sheet is hidden.
        ivClose.setOnClickListener{
            closeToolsBottomSheet()
        }

        // Must come after the four basemap views are assigned above, since it restyles them.
        setupBasemapSection()

        // Same sequence as the drop-pin handler, ending with the flag that starts custom line
        // drawing.
        btnDrawLine.setOnClickListener{

            Util.pushScreen(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName)

            //Firebase Analytics Events
            logFirebaseEvent("TOOLS_DRAWCUSTOMLINE", "1")

            //Remove Selected Private Land layer
            deselectPrivateLandLayer()
            //set trigger to init draw line
            mapViewModel.setInitCustomLineDrawFlag(true)
        }

        // Same sequence again, ending with the flag that starts custom shape drawing.
        btnDrawShape.setOnClickListener{

            Util.pushScreen(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName)

            //Firebase Analytics Events
            logFirebaseEvent("TOOLS_DRAWCUSTOMSHAPE", "1")

            //Remove Selected Private Land layer
            deselectPrivateLandLayer()
            //set trigger to init draw shape
            mapViewModel.setInitCustomShapeDrawFlag(true)
        }

        // Opens only the local add-event sheet; no flag is set and nothing is logged.
        btnAddEvent.setOnClickListener{

            //display add event popup new screen
            showAddEventPopupSheet()
        }


        try {
            // Observing with viewLifecycleOwner stops delivery once this view is destroyed. A true
            // value is reset to false at once, so the same value cannot act twice; the false
            // delivery that follows does nothing. The explore sheet is then hidden 500 ms later on
            // this thread's looper.
            mapViewModel.getHideExploreFlag().observe(viewLifecycleOwner, Observer {
                    shouldHide->
                if(shouldHide){
                    mapViewModel.setHideExploreFlag(false)
                    Handler().postDelayed({
                        Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
                    }, 500)

                }
            })
        }catch(e:Exception){}



        // Same preamble as the drawing tools, then starts OfflineMapsActivity using this
        // fragment's context.
        btnOfflineMaps.setOnClickListener{
            Util.pushScreen(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName)

            //Firebase Analytics Events
            logFirebaseEvent("TOOLS_OFFLINEMAPS", "1")

            //Remove Selected Private Land layer
            deselectPrivateLandLayer()
            //set trigger to show the offline map list activity
            val intent = Intent(context, OfflineMapsActivity::class.java)
            startActivity(intent)
        }

        return view
    }

    /**
     * Inflates a fresh layout on each call, so no state carries over between openings.
     */
    private fun showAddEventPopupSheet() {
        //Show_Add_Event_SHEET

        val addEventSheetView =  layoutInflater.inflate(R.layout.custom_add_event_popup,null)

        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(addEventSheetView)

        val tvCancel = addEventSheetView.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener{
            dialog.dismiss()
        }


        // With cancelable off, the back button and outside touches do not close the sheet; only
        // the Cancel text does.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Logs a SELECT_CONTENT event whose bundle has only the given key; for example
     * ("TOOLS_WAYPOINT", "1") sends {TOOLS_WAYPOINT: "1"}.
     */
    private fun logFirebaseEvent(keyName: String, value: String){
        val bundle = Bundle()
        bundle.putString(keyName, value)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    private fun showPrivateLandDisclaimer(){
        //Get Disclaimer Alert shown Flag from [private-land-disclaimer] Shared Preference
        val mPrefs = requireContext().getSharedPreferences("private-land-disclaimer", Context.MODE_PRIVATE)
        // The marker is the key's presence, not its value. It is written with apply before the
        // dialog is requested, so it counts as shown even when showAlertDialog returns early
        // because the fragment is detached.
        if (!mPrefs.contains("private-land-disclaimer")) {
            // Create an SharedPreferences.Editor from SharedPreferences.
            val disclaimerEditor = mPrefs.edit()
            //If the flag is not in the Shared Preference, show Alert and update SharePreference value
            disclaimerEditor.putBoolean("private-land-disclaimer", true)
            disclaimerEditor.apply()
            //Display DialogBox Alert for Private Land Disclaimer
            val strMessage = getString(R.string.private_land_disclaimer)
            showAlertDialog("Disclaimer", strMessage)

        }

    }

    private fun showAlertDialog(strTitle: String, strMessage: String) {
        // requireActivity would throw on a detached fragment, so the dialog is skipped instead.
        if (!isAdded) { //Fragment not attached to an Activity
            return
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        // The empty handler means OK only closes the dialog, since AlertDialog buttons dismiss by
        // default.
        builder.setNegativeButton(R.string.str_ok) { _, _ -> }
        // Create the alert dialog and set margins on the Negative button
        val dialog = builder.create()

        // Not cancelable, so OK is the only way to close the dialog.
        dialog.setCancelable(false)

        // The dialog's buttons are reachable only once it is shown, so the 20-pixel side margins
        // are applied in this listener.
        dialog.setOnShowListener {
            requireContext()
            val alertDialog = it as AlertDialog
            alertDialog.window
            val button: Button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(20, 0, 20, 0)
            button.layoutParams = params

        }
        dialog.show()

    }

    /**
     * Syncs the highlight with the stored style. A stored satellite URL selects satellite, while
     * an empty value or the default URL selects default. Any other non-empty value also selects
     * satellite, because the check only excludes the default URL.
     */
    private fun setupBasemapSection()  {


        currentMapStyle = Util.getStringFromSharedPreferences(requireActivity(), "active_map_style")

        if(currentMapStyle.isNotEmpty() && currentMapStyle != "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json") {
            ivSatelliteMapStyle.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.tools_image_view_stroke_green_color)
            tvSatMap.setTextColor(ContextCompat.getColor(requireContext(), R.color.fw_green_color))
            ivDefaultMapStyle.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.tools_image_view_stroke_color)
            tvDefMap.setTextColor(ContextCompat.getColor(requireContext(), R.color.farwideTextColorDark))
        }else{
            ivDefaultMapStyle.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.tools_image_view_stroke_green_color)
            tvDefMap.setTextColor(ContextCompat.getColor(requireContext(), R.color.fw_green_color))
            ivSatelliteMapStyle.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.tools_image_view_stroke_color)
            tvSatMap.setTextColor(ContextCompat.getColor(requireContext(), R.color.farwideTextColorDark))

        }
    }

    /**
     * Looks the button up through the fragment's root view, so it needs onCreateView to have
     * returned a view. It restores the border color and width 2, sets the show flag to false and
     * passes "Default Private" to setLayerToHideType.
     */
    private fun deselectPrivateLandLayer(){
        view!!.findViewById<MaterialButton>(R.id.btnPrivateLand).strokeColor = ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.farwideBorderColor))
        view!!.findViewById<MaterialButton>(R.id.btnPrivateLand).strokeWidth = 2
        mapViewModel.setShowPrivateLandLayerFlag(false)
        mapViewModel.setLayerToHideType("Default Private")
    }

    private fun closeToolsBottomSheet(){
        //Remove Selected Private Land layer
        deselectPrivateLandLayer()
        Util.hideBottomSheet(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName)
    }

    /**
     * Runs on every resume, including the return from OfflineMapsActivity, so the offline list
     * refresh is requested and the "TOOLS" event is logged each time.
     */
    override fun onResume() {
        super.onResume()

        mapViewModel.setRefreshOfflineMapsListFlag(true)


        // The bottom navigation view is fetched by key from Util and cast; its menu is used only
        // in the online branch below.
        val bottomNav = Util.getVal("NavView") as BottomNavigationView
        val menu = bottomNav.getMenu()


        //Firebase Analytics Events
        logFirebaseEvent("TOOLS", "1")

        // Offline, the alert appears once for as long as Util.offlineModeAlertShownFlag stays
        // true, and the menu is left as it is. Online, the feed and map items are enabled again.
        if(Util.offlineModeFlag){
            /**
             * Display this alert only once in the offline mode.
             */
            if(!Util.offlineModeAlertShownFlag) {
                showAlertDialog("Offline Mode", "Explore Map and Saved features not available in offline mode.")

                Util.offlineModeAlertShownFlag = true
            }
        }else{
            val feedMenuItem = menu.findItem(R.id.navigation_feed)
            feedMenuItem.isEnabled = true

            val exploreMenuItem = menu.findItem(R.id.navigation_map)
            exploreMenuItem.isEnabled = true
        }

    }
}
