package com.garverel.farwide.screens.mapview

import android.Manifest
import android.content.Context
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.DrawView
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject

class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {

    internal var mapboxMap: MapboxMap? = null
    internal var mapView: MapView? = null
    lateinit var drawView: DrawView
    private lateinit var requestMultiplePermissions : ActivityResultLauncher<Array<String>>
    private lateinit var tvDownloadButton:CardView
    private lateinit var tvCloseButton:CardView
    private lateinit var ivSaveButton:ImageView
    lateinit var downloadOfflineMapButtonsLayout:CardView
    lateinit var progressBarDownloadMap :FrameLayout
    lateinit var progressBar: ProgressBar
    lateinit var tvProgress:TextView
    lateinit var wayPointIconFrame: FrameLayout
    lateinit var ivWayPointIcon: ImageView
    lateinit var offlineMapProgressViewLayout:ConstraintLayout
    private lateinit var addCustomShapeButtonsLayout:ConstraintLayout
    var polygonDrawingEnabled : Boolean = false
    var lineDrawingEnabled : Boolean = false
    lateinit var ivBackButton:ImageView
    lateinit var ivUndoButton: ImageView
    lateinit var appContext: Context
    internal val apiController = BackendAPIController(BackendServiceInterface.service)
    lateinit var offlineManager: OfflineManager
    private lateinit var mapViewModel : MapViewModel
    lateinit var tvShapeSize : TextView
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var feedViewModel:FeedViewModel
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private val customPinsList = ArrayList<FarwideCustomPin>()

    private val touchPointLayerFeatureList: MutableList<Feature> = ArrayList()
    private val newCustomAreaFillLayerPointList: MutableList<Point> = ArrayList()
    private val newCustomAreaLineLayerPointList: MutableList<Point> = ArrayList()
    private val newCustomAreaPolygonPointsList: MutableList<MutableList<Point>> = ArrayList()
    private var newCustomAreaTotalSizeUnit: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Initialize Mapbox with the access token
        try {
            // The MapView in the layout needs Mapbox set up with the access token before the
            // layout is inflated, so this has to stay ahead of inflate().
            Mapbox.getInstance(requireContext(), getString(R.string.mapbox_access_token))
        } catch (e: Exception) {
            Toast.makeText(
                requireActivity(),
                "Failed to instantiate MapBox. " + e.message,
                Toast.LENGTH_SHORT
            )
                .show()
            // With no view returned, the lateinit views below stay unset and none of the observers
            // in this method are registered.
            return null
        }


        var view = inflater.inflate(R.layout.map_fragment, container, false)
        offlineManager = OfflineManager.getInstance(requireContext())
        // These view models are scoped to the activity, so other screens share their state.
        // FeedViewModel below is scoped to this fragment only.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        val activity = requireActivity()
        val factory = Injection.provideViewModelFactory(activity)

        feedViewModel = ViewModelProvider(this)[FeedViewModel::class.java]
        mapViewModel =
            ViewModelProvider(
                requireActivity(),
                factory
            )[MapViewModel::class.java]


        downloadOfflineMapButtonsLayout = view.findViewById(R.id.downloadOfflineMapButtonsLayout)
        tvDownloadButton = view.findViewById(R.id.tvDownloadButton)
        tvCloseButton = view.findViewById(R.id.tvCloseButton)
        progressBarDownloadMap =  view.findViewById(R.id.progressBarDownloadMap)
        progressBar = view.findViewById(R.id.progressBar)
        tvProgress = view.findViewById(R.id.tvProgress)
        wayPointIconFrame = view.findViewById(R.id.wayPointIconFrame)
        ivWayPointIcon = view.findViewById(R.id.ivWayPointIcon)
        offlineMapProgressViewLayout = view.findViewById(R.id.offlineMapProgressViewLayout)
        addCustomShapeButtonsLayout = view.findViewById(R.id.addCustomShapeButtonsLayout)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        ivUndoButton = view.findViewById(R.id.ivUndoButton)
        tvShapeSize = view.findViewById(R.id.tvShapeSize)
        ivSaveButton = view.findViewById(R.id.ivSaveButton)
        drawView = view.findViewById(R.id.drawview)

        val btnLatLon:FrameLayout = view.findViewById(R.id.btnLatLon)
        btnLatLon.setOnClickListener {
            // Recentres on the last network-provider fix. The click does nothing when permission
            // is granted but no fix is cached (null location), or when the map is not ready yet
            // (null camera position).
            val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (checkSelfPermission()) {
                val location: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (location != null) {
                    val latitude = location.latitude
                    val longitude = location.longitude
                    var cameraPosition = mapboxMap?.getCameraPosition()
                    val lat = LatLng(latitude, longitude)
                    if (cameraPosition != null) {
                        // Only the target changes. Zoom and tilt are copied from the current
                        // camera so the view does not jump in scale.
                        cameraPosition = CameraPosition.Builder()
                            .target(lat)
                            .zoom(cameraPosition.zoom)
                            .tilt(cameraPosition.tilt)
                            .build()
                        mapboxMap?.animateCamera(
                            CameraUpdateFactory.newCameraPosition(
                                cameraPosition
                            ), 1000
                        )
                    }
                }
            } else {

                // Without permission, this asks for the whole permission set at once. The camera
                // does not move on this click, even if the request is granted.
                requestMultiplePermissions.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            }

        }

        appContext = activity.applicationContext

        // Set up the map view
        mapView = view.findViewById(R.id.mapView)
        // MapView needs its lifecycle calls forwarded. The saved state lets it restore its own
        // camera.
        mapView?.onCreate(savedInstanceState)
        // mapboxMap stays null until the onMapReady callback, which is why every map access here
        // uses ?.
        mapView?.getMapAsync(this)
        val btnSearchThisArea = view.findViewById<Button>(R.id.btnSearchThisArea)


        mapViewModel.mapViewVisibility.observe(viewLifecycleOwner, Observer {
            if(it){
                mapView?.visibility = View.VISIBLE
                // In offline mode the area-size label is hidden each time the map is shown.
                if(Util.offlineModeFlag)
                    tvShapeSize.visibility = View.GONE
            } else {
                mapView?.visibility = View.GONE
            }
        })


        mapViewModel.eventDetailsCustomEvent.observe(viewLifecycleOwner, Observer {
            it?.let { latLngBoundsCamera ->
                mapboxMap?.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        latLngBoundsCamera,
                        -50
                    ), 500
                )
            }

        })





        btnSearchThisArea.setOnClickListener { }

        ivSaveButton.setOnClickListener {
            saveCustomArea()
        }

        tvDownloadButton.setOnClickListener {
            // if the current zoom level is less than 11, show the error alert
            if (mapViewModel.currentZoomLevel < 11) {
                showErrorAlertDialog(
                    "Area too large to download",
                    "Please zoom in to select a smaller region for download."
                )
            } else {
                if (!requireContext().let { it1 -> Util.isNetworkAvailable(it1) }) {
                    showNoInternetConnection()
                    return@setOnClickListener
                }
                showDownloadConfirmDialogNew()
            }
        }
        // Undoes what showOnlyMapFlag turns on: the compass comes back and drawView is hidden
        // again.
        tvCloseButton.setOnClickListener {
            drawView.visibility = View.INVISIBLE
            mapboxMap?.uiSettings?.isCompassEnabled = true
            closeOfflineMapDownloadView()
        }

        // Leaving clears both drawing modes and discards any unsaved shape before the screen stack
        // is popped.
        ivBackButton.setOnClickListener {
            // Call method to navigate back from map to the previous screen.
            polygonDrawingEnabled = false
            lineDrawingEnabled = false
            tvShapeSize.text = "Total Area : 0.0"
            removeUnsavedCustomArea()
            val curScr = Util.popScreen()
            // An empty pop means there is no earlier screen, so this falls back to the tools tab
            // and its bottom sheet.
            if(curScr.isNotEmpty()){
                Util.showBottomSheet(curScr, 1, 6,
                    Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }else{
                val bottomNavigationView = Util.getVal("NavView") as BottomNavigationView?
                bottomNavigationView?.setSelectedItemId(R.id.navigation_tools)
                Util.showBottomSheet(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName, 1, 6,
                    Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }

        }

        ivUndoButton.setOnClickListener {
            undoCustomAreaDrawing()
        }

        // Observed with the activity as owner, not viewLifecycleOwner, so it stays active while
        // this fragment's view is gone.
        searchResultViewModel.sharedOfflineMapURI.observe(requireActivity(), Observer {
            it?.let {
                if (it.isNullOrEmpty()) return@let
                try {
                    val offlineMapName = it.split("/")[5]
                    val offlineMapCoordinates = it.split("/")[6]
                    // Any letter anywhere in the coordinate segment marks it as invalid.
                    val regexCoord = Regex(".*[a-zA-Z]+.*")
                    val interact = regexCoord.matches(offlineMapCoordinates)
                    // Exactly three commas means four values are expected.
                    if (countOccurrences(offlineMapCoordinates, ',') == 3) {
                        if (offlineMapName.isNotEmpty() && !interact) {
                            val offlineMapCoordinatesList =
                                offlineMapCoordinates.replace("%20", " ").split(",")
                            // An empty value shows the invalid-URL alert but does not stop the
                            // loop. Whether the confirm dialog opens depends only on the last
                            // value being non-empty.
                            for (i in 0 until offlineMapCoordinatesList.size) {
                                if (offlineMapCoordinatesList[i].isEmpty()) {
                                    showInvalidURLConnection()
                                }

                                if (i == offlineMapCoordinatesList.size - 1 && offlineMapCoordinatesList[i].isNotEmpty()) {
                                    // The name is passed decoded, but the coordinates go in their
                                    // raw, undecoded form.
                                    showConfirmDialogToDownload(
                                        offlineMapName.replace("%20", " "),
                                        offlineMapCoordinates
                                    )
                                }
                            }
                        } else {
                            showInvalidURLConnection()
                        }
                    } else {
                        showInvalidURLConnection()
                    }

                } catch (e: Exception) {
                    showInvalidURLConnection()
                }

            }
        })

        mapViewModel.moveCameraToSelectedCustomArea.observe(viewLifecycleOwner,Observer{
            if(it.isNotEmpty())
                moveCameraToCustomArea(it)
        })

        mapViewModel.createNewPinAtScreenCenterFlag.observe(viewLifecycleOwner, Observer { isCreateNewPinAtScreenCenter ->
            if(isCreateNewPinAtScreenCenter){
                // Remove unsaved custom pin.
                removeUnsavedCustomPin()
                // Remove unsaved custom pin icon.
                updateCustomPinsLayer()
                // The flag is reset before the pin is created. LiveData replays its last value to
                // a new observer, so a recreated view would otherwise create the pin again.
                mapViewModel.setCreateNewPinAtScreenCenterFlag(false)
                createNewPinAtScreenCenter()
            }
        })

        mapViewModel.initCustomLineDrawFlag.observe(viewLifecycleOwner, Observer { isInit ->
            if(isInit){
                // Every point buffer and the size unit are emptied so the new line does not
                // connect to an earlier drawing.
                touchPointLayerFeatureList.clear()
                newCustomAreaFillLayerPointList.clear()
                newCustomAreaLineLayerPointList.clear()
                newCustomAreaPolygonPointsList.clear()
                newCustomAreaTotalSizeUnit = ""
                showCustomDrawUI()
                // Line and polygon drawing are mutually exclusive. Each init flag sets one mode
                // and clears the other.
                polygonDrawingEnabled = false
                lineDrawingEnabled = true
            }
        })

        mapViewModel.initCustomShapeDrawFlag.observe(viewLifecycleOwner, Observer { isInit ->
            if(isInit){
                // Only polygon drawing shows the size label. Line drawing leaves it as it is.
                tvShapeSize.visibility = View.VISIBLE
                touchPointLayerFeatureList.clear()
                newCustomAreaFillLayerPointList.clear()
                newCustomAreaLineLayerPointList.clear()
                newCustomAreaPolygonPointsList.clear()
                newCustomAreaTotalSizeUnit = ""
                showCustomDrawUI()
                polygonDrawingEnabled = true
                lineDrawingEnabled = false
            }
        })

        mapViewModel.showOnlyMapFlag.observe(viewLifecycleOwner, Observer { isShowOnlyMap ->
            if(isShowOnlyMap){
                // Prepares the offline-download selection view: compass off, the selection overlay
                // shown, bottom sheets hidden.
                mapboxMap?.uiSettings?.isCompassEnabled = false
                drawView.visibility = View.VISIBLE
                setNavigationFlag(0)
                try{
                    // Reset first so a replayed value does not reopen this mode when the view is
                    // recreated.
                    mapViewModel.setShowOnlyMapFlag(false)
                    Util.hideAllBottomSheets()
                    wayPointIconFrame.visibility = View.GONE
                    addCustomShapeButtonsLayout.visibility = View.GONE
                    downloadOfflineMapButtonsLayout.visibility = View.VISIBLE

                    val position = CameraPosition.Builder()
                        .zoom(14.0) // Set the zoom level
                        .build()

                    // Animate the camera to the new position over 1000 milliseconds
                    mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000)
                }catch(e:Exception){}
            }
        })

        // Consumes clicks so they do not reach the map below
        addCustomShapeButtonsLayout.setOnClickListener { }

        searchResultViewModel.showHideAssociateMapLayerFlag.observe(viewLifecycleOwner, Observer {
            // 1 redraws the associated layers from the latest search results, 2 hides them, and
            // any other value is ignored.
            when(it){
                1 -> {
                    val areaData = searchResultViewModel.getAssociatedMapLayerSearchResultList()
                    if (getLayerNameWiseMapLayerHash().isNotEmpty())
                        getLayerNameWiseMapLayerHash().clear()
                    // Show the searched areas on the map
                    setLayerNameWiseMapLayerHash(createLayerWiseMapLayerMapping(areaData))
                    showSearchResultAreaOnMap(getLayerNameWiseMapLayerHash(), "Searched", "", false)
                }

                2 -> {
                    if (getLayerNameWiseMapLayerHash().isNotEmpty())
                        hideAssociateMapLayers(getLayerNameWiseMapLayerHash(), "Searched")
                }
            }
        })

        searchResultViewModel.searchResultDataReadyForMapFlag.observe(
            viewLifecycleOwner,
            Observer {
                val mSearchCat = searchResultViewModel.getSearchSubCategory()
                val areaData : ArrayList<JsonObject>? = mSearchCat?.let{searchResultViewModel.getAreaCardsList(it)}
                if(!areaData.isNullOrEmpty())
                {
                    // The first card's sub_type decides how the whole list is drawn. "H" uses the
                    // line-layer suffix " Line".
                    val firstCard = areaData[0]
                    val activity = Util.getStringFromJsonObject(firstCard, "sub_type");
                    if(activity.isNotEmpty())
                    {
                        if (activity == "H"){
                            createLayerWiseAreasMapping(areaData)
                            showSearchResultAreaOnMap(getLayerWiseAreaMapping(), "Searched", " Line", true)
                        }
                        else{
                            createLayerWiseFishingAreaMapping(areaData)
                            showSearchResultAreaOnMap(getLayerWiseAreaMapping(), "Searched", "", true)
                        }
                    }

                }
            })
        areaCardViewModel.areaCardJsonForMap.observe(
            viewLifecycleOwner,
            Observer {
                if(!it.isNullOrEmpty())
                {
                    val activity = Util.getStringFromJsonObject(it,"activity");
                    // Only "H" counts as hunting. Every other value, including an empty one, is
                    // treated as fishing.
                    if(activity == "H")
                        highlightSelectedHuntingAreaOnMap(it)
                    else
                        highlightSelectedFishingAreaOnMap(it)
                }
            })

        areaCardViewModel.initMapLayerOCDeepLinkTypeFlag.observe(
            viewLifecycleOwner,
            Observer {
                if(!it.isNullOrEmpty())
                {
                    // The map is started directly before the style is updated, so a deep link can
                    // be handled even if it arrives before the fragment's own start.
                    mapView?.onStart()
                    updateMapStyle()
                    highlightSelectedDeepLinkMapLayerOCAreaOnMap(it)
                }
            })

        areaCardViewModel.initFishingDeepLinkTypeFlag.observe(
            viewLifecycleOwner,
            Observer {
                if(!it.isNullOrEmpty())
                {
                    mapView?.onStart()
                    updateMapStyle()
                    // sub_type takes precedence, and activity is used only when sub_type is empty.
                    var activity = Util.getStringFromJsonObject(it,"sub_type")
                    if(activity.isEmpty())
                        activity =  Util.getStringFromJsonObject(it,"activity");

                    if(activity == "H")
                    {
                        highlightSelectedDeepLinkHuntingAreaOnMap(it)
                    }
                    else
                    {
                        highlightSelectedDeepLinkFishingAreaOnMap(it)
                    }

                }
            })

        searchResultViewModel.initAreaShapeDeepLinkFlag.observe(
            viewLifecycleOwner,
            Observer {
                // The deep-link pin is stored even when its name is empty. Only a named pin
                // refreshes the pin list.
                deepLinkDataPin = it
                if(deepLinkDataPin.name.isNotEmpty()){
                    updateCustomPinsList()
                }
            })


        mapViewModel.loginSuccessFlag.observe(viewLifecycleOwner, Observer {
            if(it){
                mapViewModel.setLoginSuccessFlagFlag(false)
            }
        })

        searchResultViewModel.initLineDeepLinkFlag.observe(
            viewLifecycleOwner,
            Observer {
                deepLinkDataCustomArea = it
                if(deepLinkDataCustomArea.markerName.isNotEmpty()){
                    updateCustomAreasLayer()
                }
            })

        searchResultViewModel.initEventHashmap.observe(
            viewLifecycleOwner,
            Observer {
                if (!it.isNullOrEmpty()) {
                    addLayersToArray()
                    setEventLayersSelectFromMapHashmap(it)
                    highlightSelectFromMapEventAreas()
                }
            })

        searchResultViewModel.initEventLinesPolygons.observe(
            viewLifecycleOwner,
            Observer {
                if (!it.isNullOrEmpty()) {
                    updateCustomEventsAreasLayer(it)
                }
            })

        searchResultViewModel.initExploreHideEventIconOnClick.observe(
            requireActivity(),
            Observer {
                if (!it.isNullOrEmpty()) {
                    // Built by string concatenation and parsed as JSON. For "42" the filter is
                    // ["!=", "event_map_id",42]. A text id must already carry its quotes,
                    // otherwise parsing throws and the empty catch ignores it.
                    val exploreEventFilter = "[\"!=\", \"event_map_id\"," + it + "]"
                    try {
                        val exploreEventLayer = getCurrentMapStyle().getLayerAs<SymbolLayer>("Default Event Centroids")
                        exploreEventLayer?.setFilter(Expression.raw(exploreEventFilter))
                    } catch (e: Exception) {

                    }
                }
            })

        searchResultViewModel.initResetEventMapPoints.observe(
            requireActivity(),
            Observer {
                if (!it.isNullOrEmpty()) {
                    try {
                        val emptyList = ArrayList<Feature>()
                        val mapEventSource: GeoJsonSource =
                            getCurrentMapStyle().getSource("Default Map Events") as GeoJsonSource

                        // Clears all event points from the source before the layers are filtered.
                        mapEventSource.setGeoJson(FeatureCollection.fromFeatures(emptyList))

                        addLayersToArray()

                        val exploreEventLayer =
                            getCurrentMapStyle().getLayerAs<SymbolLayer>("Default Event Centroids")

                        // "" != "" is always false, so this filter hides every event centroid.
                        exploreEventLayer?.setFilter(Expression.neq(Expression.literal(""), ""))

                        // The value is spliced into an "in" filter, so "1,2" gives ["in",
                        // "event_id",1,2]. Each event layer listed in allEventlayerIDs is hidden
                        // and narrowed to these ids. Unlisted layer ids are left as they are.
                        val selectedEventIdFilter = "[\"in\", \"event_id\"," + it + "]"
                        for (layerID in allEventlayerIDs) {
                            when (layerID) {
                                "Hunting Areas PL" -> {
                                    val eventHAPLLayer =
                                        getCurrentMapStyle().getLayerAs<FillLayer>("Default Event Hunting Areas PL")
                                    eventHAPLLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventHAPLLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                                "Hunting Areas" -> {
                                    val eventHALayer =
                                        getCurrentMapStyle().getLayerAs<FillLayer>("Selected Event Hunting Areas")
                                    eventHALayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventHALayer?.setFilter(Expression.raw(selectedEventIdFilter))

                                }
                                "Public Land PG" -> {
                                    val eventPPLGLayer =
                                        getCurrentMapStyle().getLayerAs<FillLayer>("Default Event Public Land PG")
                                    eventPPLGLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventPPLGLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                                "Fishing Area PG" -> {
                                    val eventFAPGLayer =
                                        getCurrentMapStyle().getLayerAs<FillLayer>("Default Event Fishing Area PG")
                                    eventFAPGLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventFAPGLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                                "Fishing Area PL" -> {
                                    val eventFAPLLayer =
                                        getCurrentMapStyle().getLayerAs<LineLayer>("Default Event Fishing Area PL")
                                    eventFAPLLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventFAPLLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                                "Public Hunting Sites PGCP" -> {
                                    val eventPHSPGCPLayer =
                                        getCurrentMapStyle().getLayerAs<SymbolLayer>("Default Event Public Hunting Sites PGCP")
                                    eventPHSPGCPLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventPHSPGCPLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                            }
                        }
                    } catch (e: Exception) {

                    }
                }
            })

        searchResultViewModel.refreshedMapLayerDataFlag.observe(
            viewLifecycleOwner,
            Observer {
                if(it){
                    val mapLayersData = searchResultViewModel.mapLayersData
                    val stateCode = searchResultViewModel.currentStateCode
                    refreshMapLayers(mapLayersData, stateCode)
                }
            })

        searchResultViewModel.moveMapToSelectedRegionFlag.observe(viewLifecycleOwner){
            if(it){
                val selectedRegionLatLng =  searchResultViewModel.searchedRegionLatLng
                val zoomLevel = searchResultViewModel.searchedRegionZoomLevel
                moveCameraToSelectedRegion(selectedRegionLatLng, zoomLevel)
            }
        }

        areaCardViewModel.pOICardDetailsFromClickedCardJsonForMap.observe(
            viewLifecycleOwner,
            Observer {
                if(it.isNullOrEmpty())
                    return@Observer
                highlightSelectedPOIAreaOnMap(it)
            })

        mapViewModel.clickedPinData.observe(
            viewLifecycleOwner,
            Observer {
                if(it.isNullOrEmpty())
                    return@Observer
                val jsonObjectPointData = Util.convertStringToJson(it)
                try {
                    val lat = Util.getStringFromJsonObject(jsonObjectPointData, "lat").toDouble()
                    val lon = Util.getStringFromJsonObject(jsonObjectPointData, "lon").toDouble()
                    val latLng = LatLng(lat, lon)
                    val screenLocation = mapboxMap?.projection?.toScreenLocation(latLng)
                    // Shifts the camera target a quarter of the view height below the pin, so the
                    // pin ends up above centre. For an 800 px view the offset is 200 px. Height is
                    // an Int, so the quarter is rounded down.
                    val cameraF =
                        screenLocation?.let { it1 -> PointF(it1.x, it1.y + requireView().height / 4) }
                    val latlngCameraTarget = cameraF?.let { it1 ->
                        mapboxMap?.projection?.fromScreenLocation(
                            it1
                        )
                    }

                    // The current zoom is kept, so only the centre moves.
                    val cameraZoomLevel = mapboxMap?.cameraPosition?.zoom

                    if (latlngCameraTarget != null && cameraZoomLevel != null) {
                        moveCameraToSelectedRegion(
                            latlngCameraTarget,
                            cameraZoomLevel
                        )
                    }
                } catch (e: Exception) {

                }
            })


        areaCardViewModel.clickedAreaCardInfo.observe(
            viewLifecycleOwner,
            Observer {

                if(it.isNullOrEmpty())
                    return@Observer

                var activity = Util.getStringFromJsonObject(it,"sub_type")

                if(activity.isEmpty())
                    activity =  Util.getStringFromJsonObject(it,"activity");
                if(activity == "H")
                {
                    highlightSelectedHuntingAreaOnMap(it)
                    // Both the normal and the deep-link highlights are applied for a clicked card.
                    highlightSelectedDeepLinkHuntingAreaOnMap(it)
                } else
                {
                    highlightSelectedFishingAreaOnMap(it)
                    highlightSelectedDeepLinkFishingAreaOnMap(it)
                }
            })

        areaCardViewModel.privateLandRobustId.observe(
            viewLifecycleOwner,
            Observer {
                if(!it.isNullOrEmpty())
                {
                    highlightSelectedPrivateLand(it)
                }
            })

        mapViewModel.refreshWayPointLayerFlag.observe(viewLifecycleOwner, Observer {
            if(it){
                // A pending events-geojson request is cancelled first so its result cannot
                // repopulate pins after the list is rebuilt.
                apiController.cancelRequest("getAllEventsGeojson")
                removeUnsavedCustomPin()
                // The list is emptied before reloading so pins are not duplicated.
                customPinsList.clear()
                updateCustomPinsList()
                updateCustomEventsList()
                updateCustomPinsLayer()
            }
        })

        mapViewModel.refreshCustomAreaLayerFlag.observe(viewLifecycleOwner, Observer {
            if(it){
                updateCustomAreasLayer()
            }
        })

        mapViewModel.updateMapStyleFlag.observe(viewLifecycleOwner, Observer {
            if(it){
                updateMapStyle()
            }
        })

        mapViewModel.hideLayerFlag.observe(viewLifecycleOwner, Observer{
            if(it){
                val layerType = mapViewModel.layerTypeToHide
                hideLayers(layerType)
                // The flag is reset after hiding so a replayed value does not hide the layers
                // again.
                mapViewModel.setHideLayerFlag(false)
            }
        })

        // Runs on every camera change, including each step of an animation, so the stored location
        // follows the camera closely.
        mapView?.addOnCameraDidChangeListener {
            storeLastLocationInfo()
        }
        mapView?.setOnClickListener {
            storeLastLocationInfo()
        }


        mapViewModel.offlinePackToOpenIndex.observe(viewLifecycleOwner, Observer {
            // A negative index means there is no pack to open.
            if(it >= 0)
                openOfflinePack(it)
        })

        mapViewModel.showPrivateLandLayerFlag.observe(viewLifecycleOwner, Observer{
            if(it){
                // An empty layer type is passed before the private-land layer is shown.
                hideLayers("")
                showPrivateLandLayer()
            }
        })

        areaCardViewModel.directionsFlag.observe(viewLifecycleOwner, Observer{
            if(it){
                // Reset before routing so a replayed value does not request directions twice.
                areaCardViewModel.setGetDirectionsFlag(false)
                val destinatinLatLon = areaCardViewModel.areaLatLng
                getDirections(destinatinLatLon)
            }
        })

        mapViewModel.eventsPointsMapFragShowFlag.observe(viewLifecycleOwner, Observer{
            if(it){
               updateCustomEventsPinsLayer()
            }
        })

        mapViewModel.accessEventsPointsMapFragShowFlag.observe(viewLifecycleOwner, Observer{
            if(it){
                updateCustomAccessEventsPinsLayer()
            }
        })

        mapViewModel.directionsFlag.observe(viewLifecycleOwner, Observer{
            if(it){
                mapViewModel.setGetDirectionsFlag(false)
                val destinationLatLon = mapViewModel.destinationLatLon
                getDirections(destinationLatLon)
            }
        })

        return view

    }

}
