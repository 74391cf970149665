package com.garverel.farwide.screens.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.pluginscalebar.ScaleBarOptions
import com.mapbox.pluginscalebar.ScaleBarPlugin
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject

class EventsNewDetail : Fragment(), OnMapReadyCallback, PermissionsListener,
    PhotoSliderDialog.AreaCardDialogListener {

    private lateinit var searchResultViewModel: SearchResultViewModel
    private var eventId: String = ""

    var mapboxMap: MapboxMap? = null
    private var locationComponent: LocationComponent? = null
    lateinit var permissionsManager: PermissionsManager
    lateinit var mapViewVenueModel: MapViewModel
    lateinit var llLayout: LinearLayout
    private var textColorId: Int = 0
    lateinit var eventDataFromList: JsonObject
    private var sourceFrom = ""

    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap

        val pref = Util.getStringFromSharedPreferences(requireActivity(), "active_map_style")
        // An empty preference falls back to the default style. That same literal is compared below
        // to pick the scale bar text color, so both must stay identical.
        val mapStyle = if (pref.isEmpty()) {
            "https://styles.maphost.example/g/dev-geojson/prod_style_v5.json"
        } else pref

        mapboxMap.setStyle(
            Style.Builder().fromUri(
                mapStyle

            ), object : Style.OnStyleLoaded {
                // The location component needs a loaded Style for its activation options, so it is
                // enabled only inside this callback.
                override fun onStyleLoaded(it: Style) {
                    enableLocationComponent(it)

                    val uiSettings = mapboxMap.uiSettings
                    uiSettings.setCompassMargins(0, 120, 0, 0)
                    uiSettings.setAllGesturesEnabled(false)

                    val scaleBarPlugin = ScaleBarPlugin(getMapViewVenue(), mapboxMap)

                    val scaleBarOptions = ScaleBarOptions(requireContext())
                    // Dark text on the default style, white text on any other style
                    textColorId =
                        if (mapStyle.contentEquals("https://styles.maphost.example/g/dev-geojson/prod_style_v5.json"))
                            R.color.farwideTextColorDark else R.color.white

                    scaleBarOptions.setTextSize(16F)
                        .setTextColor(textColorId)
                        .setPrimaryColor(R.color.farwideTextColorDark)
                        .setBarHeight(10.0F)
                        .setBorderWidth(2.0F)
                        .setMetricUnit(true)
                        .setRefreshInterval(15)
                        .setMarginTop(10.0F)
                        .setMarginLeft(16.0F)
                        .setTextBarMargin(15.0F)

                    scaleBarPlugin.create(scaleBarOptions)
                }
            })

        // Registered right away, before the style finishes loading. searchResultViewModel is
        // lateinit and must be initialized before any move ends.
        this.mapboxMap?.addOnMoveListener(object : MapboxMap.OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
            }

            override fun onMove(detector: MoveGestureDetector) {}
            // Bounds are saved on every move end. Zero search takes precedence, so at most one of
            // the two flags is raised.
            override fun onMoveEnd(detector: MoveGestureDetector) {
                storeLastLocationInfo()
                if (searchResultViewModel.getZeroSearchActiveFlag()) {
                    searchResultViewModel.setMapHasMovedFlag(true)
                } else if (searchResultViewModel.getCollectionSearchActiveFlag()) {
                    searchResultViewModel.setNotifyMapMovedToCollectionView(true)
                }
            }

        })

    }

    /**
     * Does nothing when the map is null or any of bounds, center or zoom is missing. The view
     * model and zoom level are only updated together.
     */
    private fun storeLastLocationInfo() {
        val mapboxMap = this.mapboxMap ?: return
        val latLngBounds =
            mapboxMap.projection?.visibleRegion?.latLngBounds
        val northAlongEast = latLngBounds?.northEast
        val soutWest = latLngBounds?.southWest
        val center = latLngBounds?.center
        val zoomVal = mapboxMap.cameraPosition?.zoom
        if (northAlongEast != null && soutWest != null && center != null && zoomVal != null) {
            searchResultViewModel.setLastLocationValues(
                northAlongEast,
                soutWest,
                center,
                zoomVal
            )
            mapViewVenueModel.setCurrentZoomLevel(zoomVal)
        }
    }

    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            // Re-runs activation against the map's current style once permission is granted. It
            // does nothing if the map is still null.
            mapboxMap?.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    enableLocationComponent(style)
                }

            })
        } else {
            Toast.makeText(requireContext(), "permission not granted", Toast.LENGTH_LONG).show()
        }
    }

    override fun onResume() {
        super.onResume()
        // llLayout is lateinit and must be assigned before the first onResume, or this throws
        // UninitializedPropertyAccessException.
        llLayout.visibility = View.VISIBLE
    }


    /**
     * Lint is suppressed because the permission check is done through PermissionsManager rather
     * than a direct check the lint rule recognizes.
     */
    @SuppressLint("MissingPermission")
    private fun enableLocationComponent(loadedMapStyle: Style?) {
        // Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(context) && loadedMapStyle != null) {

            // Get an instance of the component
            locationComponent = mapboxMap?.locationComponent

            // Activate with a built LocationComponentActivationOptions object
            locationComponent?.activateLocationComponent(
                LocationComponentActivationOptions.builder(requireContext(), loadedMapStyle)
                    .build()
            )


            // The toast and fallback camera move run only when all three permissions are denied;
            // if any one is granted, tracking is enabled.
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(
                    requireContext(),
                    "Location access permission not granted",
                    Toast.LENGTH_SHORT
                ).show()

                // Fixed fallback target at zoom 9.0, eased from the current camera with its tilt
                // kept.
                moveCameraToSelectedRegion(LatLng(38.573936, -92.603760), 9.00)
            } else {
                // Enable to make component visible
                locationComponent?.isLocationComponentEnabled = true
                // Set the component's camera mode
                locationComponent?.cameraMode = CameraMode.TRACKING
                // Set the component's render mode
                locationComponent?.renderMode = RenderMode.COMPASS

                // The last known location can be null before the first fix; it is stored only when
                // both coordinates are present.
                val lastKnownLocation = locationComponent?.lastKnownLocation

                val lattitude = lastKnownLocation?.latitude

                val longitude = lastKnownLocation?.longitude

                if (lattitude != null && longitude != null) {
                    Util.storeUserCurrentLocation(lattitude, longitude)
                }

            }

        } else {
            // This is the only place permissionsManager is assigned, and
            // onRequestPermissionsResult uses it. A result arriving before this point would throw
            // on the uninitialized lateinit.
            permissionsManager = PermissionsManager(this)
            permissionsManager.requestLocationPermissions(this.activity)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only request code 6036 shows the image toast, but every result is still forwarded to
        // permissionsManager below.
        if (requestCode == 6036 && grantResults.isNotEmpty() && grantResults[0] !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                requireContext(),
                "Permission Denied! Cannot load images.", Toast.LENGTH_SHORT
            ).show()
        }
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    override fun onExplanationNeeded(permissionsToExplain: MutableList<String>?) {

    }

    /**
     * Does nothing when there is no map or camera position. Tilt is carried over from the current
     * camera, and the ease lasts 200 ms.
     */
    private fun moveCameraToSelectedRegion(latLng: LatLng, zoomV: Double) {
        val currentPosition = this.mapboxMap?.cameraPosition
        if (currentPosition != null) {
            val position = CameraPosition.Builder()
                .target(latLng) // Sets the new camera position
                .zoom(zoomV) // Sets the zoom
                .tilt(currentPosition.tilt)

                .build();
            this.mapboxMap?.easeCamera(CameraUpdateFactory.newCameraPosition(position), 200);
        }
    }

    /**
     * Order matters here: the event data goes back to the list first (only if it was ever
     * assigned), then map event points are reset with the current eventId, which is still "" if
     * none was set, and the detail sheet is hidden only at the very end.
     */
    private fun closeAreaCard() {
        // isInitialized guards against closing the card before any event data was assigned.
        if (this::eventDataFromList.isInitialized) {
            searchResultViewModel.setInitSetEventIDForEventList(eventDataFromList)
        }

        searchResultViewModel.setInitResetMapEventPoints(this.eventId)

        clearData()

        searchResultViewModel.setInitSourcefromToEvent(true)
        searchResultViewModel.setInitSourcefromEvents(true)

        // Every branch resets sourceFrom to "", so a later close with no new source falls through
        // to the Explore sheet.
        when(sourceFrom){
            "Home" -> {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )

                sourceFrom = ""
            }
            "Notifications" -> {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
                sourceFrom = ""

            }
            "MyFeedPost" -> {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
                val myFeedPostsBottomSheet = Util.getVal(
                    Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName
                )

                (myFeedPostsBottomSheet as CustomBottomSheet?)?.run {
                    isSwipeEnabled = false
                    state = BottomSheetBehavior.STATE_EXPANDED
                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)
                }
                sourceFrom = ""
            }
            "FeedDetailFrag" -> {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
                val myFeedPostsBottomSheet = Util.getVal(
                    Util.FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET.sheetName
                )

                (myFeedPostsBottomSheet as CustomBottomSheet?)?.run {
                    isSwipeEnabled = false
                    state = BottomSheetBehavior.STATE_EXPANDED
                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET.sheetName)
                }
                sourceFrom = ""
            }
            else -> {
                sourceFrom = ""
                // In offline mode the Explore sheet is shown collapsed with 1 instead of expanded
                // with 800.
                if (!Util.offlineModeFlag) {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        800,
                        BottomSheetBehavior.STATE_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.FALSE
                    )
                } else {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_COLLAPSED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.FALSE
                    )

                    Handler().postDelayed({ }, 200)
                }
            }
        }
        Util.hideBottomSheet(Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName)
    }


    override fun onFinishDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>) {
    }

}
