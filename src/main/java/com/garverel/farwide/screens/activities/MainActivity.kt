/*
 * Runs the app's main map screen. onCreate wraps each bottom-sheet fragment or frame in a
 * BottomSheetBehavior and publishes them in Util's key-value registry, together with the activity,
 * the navigation bar and a few measured sizes, so that Util.showBottomSheet and other code can
 * look up a sheet by its sheetName. The bottom navigation listener then switches between those
 * sheets, shows or hides the map and logs the tab to analytics. An incoming link is sorted by its
 * text in onCreate and passed to callDeepLinkFun, which stores the link's data or starts requests
 * on the shared view models; only a password-reset link opens another activity from there. Each
 * onResume checks a stored version config, the promo popup schedule and the profile-picture prompt
 * schedule, all kept in SharedPreferences. The prompt can lead to a camera or gallery pick, whose
 * bytes are uploaded and then written back into the stored user info.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.VectorDrawable
import android.hardware.Camera
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.transition.Slide
import android.transition.TransitionManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.get
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.iid.FirebaseInstanceId
import com.mapbox.mapboxsdk.offline.OfflineManager
import kotlin.jvm.internal.Ref
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.DeepLinkCustomAreaData
import com.garverel.farwide.FarwideMapView
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.customviews.CustomBottomSheetFragment
import com.garverel.farwide.customviews.TakePicture
import com.garverel.farwide.screens.fragments.CatchAddFragment
import com.garverel.farwide.screens.fragments.CatchLogFragment
import com.garverel.farwide.screens.fragments.SolunarCalendarFragment
import com.garverel.farwide.screens.fragments.SolunarMenuFragment
import com.garverel.farwide.screens.fragments.SolunarSettingsFragment
import com.garverel.farwide.screens.fragments.WeatherFragment
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONObject
import timber.log.Timber

/**
 * Most state that lives across calls sits in SharedPreferences files. The fields below either
 * cache values read from them for the length of one check, or hold views and view models built in
 * onCreate.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Behavior of the popUpFragment sheet. It is made hideable and hidden in onCreate, and later
     * expanded by expandPopupScreen, which also casts it to CustomBottomSheet.
     */
    private var popUpBottomSheet: BottomSheetBehavior<View>? = null
    /**
     * Becomes true once getUpdateStatus finds a non-empty profile_pic in the stored user info. No
     * shown code sets it back to false, so after that the profile prompt stays off while this
     * activity instance lives.
     */
    private var statusPic: Boolean = false
    private val service = BackendApiHandler()
    /**
     * Both the push-token post and the profile picture upload go through this controller, which is
     * built with the activity at construction time.
     */
    private val apiController = BackendAPIController(service)
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Assigned in onCreate. showUpdateProfilePicPopup loads the loader drawable into it through
     * Glide.
     */
    lateinit var ivLoader: ImageView
    /**
     * Unlike the other view models, this one is built through the factory from Injection. It is
     * public, so code holding the activity can reach it directly.
     */
    lateinit var mapViewModel: MapViewModel
    private lateinit var rootLayout: ConstraintLayout
    private lateinit var navView: BottomNavigationView
    /**
     * Stored as the first array_index by setValueCountTime, so the first repeat of the profile
     * prompt waits Util.ARRAY_POPUP_TIME[0] hours. No shown code changes this field;
     * setIndexCountUpdate uses its own local variable of the same name.
     */
    private var index = 1
    /**
     * Created with the activity during construction and used only when the profile prompt's update
     * button is tapped.
     */
    var permissionsManager = CameraPermissionsHandler(this)
    private var popupProgressBar: FrameLayout? = null
    private var profileUpdatePopup: AlertDialog? = null
    /**
     * lastCount, indexCount and count_popup cache the PopShowCount and array_index preferences
     * during one showProfilePicPopupIfNotSet pass, and setValueCountTime reads them.
     */
    private var lastCount: Int = 0
    private var indexCount: Int = 0
    private var count_popup: Int = 0
    /**
     * Epoch seconds of the previous launch. It is read by updateUserAppVisitDate before it
     * overwrites the stored value, and it stays 0 on a first launch, which keeps the review prompt
     * off.
     */
    private var lastVisitTs = 0L

    /**
     * Every tab runs the same steps: it sets map visibility, records the tab in
     * Util.clickedMenuItemId, shows that tab's sheet half-expanded and sets the feed flag. Only
     * the map and feed tabs change the soft-input mode, only map, tools and feed log an analytics
     * event, and only the feed tab sets the feed flag to true.
     */
    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_map -> {
                    mapViewModel.setMapViewVisibility(true)
                    // Restores the soft-input mode that onCreate sets, undoing the resize mode the
                    // feed tab applies. No other tab resets it.
                    window.setSoftInputMode(1000)
                    logFirebaseEvent("EXPLORE", "1")
                    Util.clickedMenuItemId = Util.BottomNavigationMenuItemIds.EXPLORE_NAV_MENU
                    // In offline mode no explore sheet is shown; all sheets are hidden instead,
                    // which leaves only the map.
                    if (!Util.offlineModeFlag)
                        Util.showBottomSheet(
                            Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                            1,
                            BottomSheetBehavior.STATE_HALF_EXPANDED,
                            Util.BottomSheetFlags.UNCHANGED,
                            Util.BottomSheetFlags.UNCHANGED
                        )
                    else
                        Util.hideAllBottomSheets(false)
                    // Every tab except the feed clears this flag, so code that watches it can tell
                    // when the feed tab is the one in front.
                    feedViewModel.setFeedClickedFlag(false)
                    // Returning true lets the bar mark the tapped item as selected.
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_tools -> {
                    mapViewModel.setMapViewVisibility(true)
                    // Each tap on the tools tab counts as one visit toward the in-app review
                    // threshold.
                    showInAppReview()
                    logFirebaseEvent("TOOLS", "1")
                    Util.clickedMenuItemId = Util.BottomNavigationMenuItemIds.TOOLS_NAV_MENU
                    feedViewModel.setFeedClickedFlag(false)
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_myfarwide -> {
                    mapViewModel.setMapViewVisibility(true)
                    logFirebaseEvent("MYFARWIDE", "1")
                    Util.clickedMenuItemId = Util.BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                    feedViewModel.setFeedClickedFlag(false)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_feed -> {
                    // The feed is the only tab that hides the map behind its sheet.
                    mapViewModel.setMapViewVisibility(false)
                    // Adjust-resize keeps the feed's text inputs above the keyboard instead of
                    // letting it cover them.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                    navView.removeBadge(R.id.navigation_feed)
                    logFirebaseEvent("FEEDS", "1")
                    Util.clickedMenuItemId = Util.BottomNavigationMenuItemIds.FEED_NAV_MENU
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                    feedViewModel.setFeedClickedFlag(true)
                    return@OnNavigationItemSelectedListener true
                }
                R.id.navigation_more -> {
                    mapViewModel.setMapViewVisibility(true)
                    Util.clickedMenuItemId = Util.BottomNavigationMenuItemIds.MORE_NAV_MENU
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                    feedViewModel.setFeedClickedFlag(false)
                    return@OnNavigationItemSelectedListener true
                }
            }
            // Any id not handled above returns false, so the bar keeps its current selection.
            false
        }

    /**
     * The order of setup matters. View models and sheets are created before Util's registry is
     * filled, the registry is filled before the first tab click calls Util.showBottomSheet, and
     * the previous visit time is read before anything can call showInAppReview.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ivLoader = findViewById<ImageView>(R.id.ivLoader)
        window.setSoftInputMode(1000)
        // The result is handled by requestMultiplePermissions. That launcher is a property
        // initializer, so it is registered during construction, before the activity starts, as the
        // Activity Result API requires.
        requestMultiplePermissions.launch(
            arrayOf(
                android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )

        // These models are scoped to the activity, so a fragment that asks for the activity-scoped
        // model gets this same instance, and the instance survives configuration changes.
        searchResultViewModel = ViewModelProvider(this).get(SearchResultViewModel::class.java)
        areaCardViewModel = ViewModelProvider(this).get(AreaCardHolderViewModel::class.java)
        feedViewModel = ViewModelProvider(this).get(FeedViewModel::class.java)
        val mapViewModelFactory = Injection.provideViewModelFactory(this)
        mapViewModel = ViewModelProvider(this, mapViewModelFactory).get(MapViewModel::class.java)
        rootLayout = findViewById<ConstraintLayout>(R.id.rootLayout)
        // Runs here so that the offline region lookups start while the rest of the screen is still
        // being built.
        downloadedRegionList()

        // Bottom Sheets
        val areaCardFragment =
            this.supportFragmentManager.findFragmentById(R.id.areaCardFragment)
        val slidingFragment = findViewById<CoordinatorLayout>(R.id.slidingFragmentLayout)
        // BottomSheetBehavior.from throws IllegalArgumentException unless the view's parent is a
        // CoordinatorLayout and its layout params carry a BottomSheetBehavior. Each of these
        // lookups is null when the fragment or its view is missing.
        val areaCardBottomSheet =
            areaCardFragment?.view?.let { BottomSheetBehavior.from<View>(it) }
        // Get reference to the Explore
        val exploreNavFragment =
            this.supportFragmentManager.findFragmentById(R.id.exploreNavFragment)
        val exploreNavBottomSheet =
            exploreNavFragment?.view?.let { BottomSheetBehavior.from<View>(it) }
        // Get reference to the Tools
        val toolsNavFragment =
            this.supportFragmentManager.findFragmentById(R.id.toolsNavFragment)
        val toolsNavBottomSheet = toolsNavFragment?.view?.let { BottomSheetBehavior.from<View>(it) }
        // Get reference to the MyFarwide
        val myFarWideFrameLayout = findViewById<FrameLayout>(R.id.myFarWideFrameLayout)
        // The MyFarwide and More tabs use plain FrameLayouts rather than fragments, but the same
        // CoordinatorLayout rule applies to them.
        val myFarWideSheet = myFarWideFrameLayout?.let { BottomSheetBehavior.from<View>(it) }
        // Get reference to the Feeds
        val feedsNavFragment =
            this.supportFragmentManager.findFragmentById(R.id.feedsNavFragment)
        val feedsNavBottomSheet = feedsNavFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        val feedGroupMembersFragment =
            this.supportFragmentManager.findFragmentById(R.id.feedGroupMembersFragment)
        val feedGroupMembersBottomSheet =
            feedGroupMembersFragment?.view?.let { BottomSheetBehavior.from(it) }

        val groupMembersRequestsFragment =
            this.supportFragmentManager.findFragmentById(R.id.feedGroupMembersRequestsFragment)
        val feedGroupMembersRequestsBottomSheet =
            groupMembersRequestsFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the Followers/Following
        val followerFollowingFragment =
            this.supportFragmentManager.findFragmentById(R.id.followerFollowingContainerFragment)
        val followerFollowingBottomSheet =
            followerFollowingFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the More
        val moreNavFrameLayout = findViewById<FrameLayout>(R.id.moreNavFrameLayout)
        val moreNavBottomSheet = moreNavFrameLayout?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Create Collection
        val createCollectionFragment =
            this.supportFragmentManager.findFragmentById(R.id.createCollectionFragment)
        val createCollectionNavBottomSheet =
            createCollectionFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the Collection
        val collectionViewFragment =
            this.supportFragmentManager.findFragmentById(R.id.collectionViewFragment)
        val collectionViewNavBottomSheet =
            collectionViewFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the Add To Collection
        val addToCollectionFragment =
            this.supportFragmentManager.findFragmentById(R.id.addToCollectionFragment)
        val addToCollectionNavBottomSheet =
            addToCollectionFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the Areas Overlapped Sheet
        val overlappingAreasFragment =
            supportFragmentManager.findFragmentById(R.id.overlappingAreasFragment)
        val overlappingAreasBottomSheet =
            overlappingAreasFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Associated Map Layers Sheet
        val associatedMapLayerFragment =
            supportFragmentManager.findFragmentById(R.id.associatedMapLayerFragment)
        val associatedMapLayerBottomSheet =
            associatedMapLayerFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the search Bottom Sheet
        val searchResultFragment =
            supportFragmentManager.findFragmentById(R.id.searchResultFragment)
        val searchResultBottomSheet =
            searchResultFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get the reference to My feeds
        val myFeedPostsListFragment =
            supportFragmentManager.findFragmentById(R.id.myFeedPostsListFragment)
        val myFeedPostsBottomSheet =
            myFeedPostsListFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the Area Card POI Sheet
        val poiCardFragment =
            supportFragmentManager.findFragmentById(R.id.poiCardFragment)
        val poiCardBottomSheet = poiCardFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the Area Card Private land Sheet
        val privateLandCardFragment =
            supportFragmentManager.findFragmentById(R.id.privateLandCardFragment)
        val privateLandCardBottomSheet =
            privateLandCardFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the SavedCardFragment
        val saveCardFragment =
            supportFragmentManager.findFragmentById(R.id.saveCardFragment)
        val saveCardBottomSheet = saveCardFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the CustomAreaCardFragment
        val customCardFragment =
            supportFragmentManager.findFragmentById(R.id.customAreaFragment)
        val customAreaCardBottomSheet =
            customCardFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the AddWayPointFragment
        val addWayPointCardFragment =
            supportFragmentManager.findFragmentById(R.id.addWayPointCardFragment)
        val addWayPointCardBottomSheet =
            addWayPointCardFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the AllSavedCardsFragment
        val allSavedCardFragment =
            supportFragmentManager.findFragmentById(R.id.allSavedCardsFragment)
        val allSavedCardBottomSheet =
            allSavedCardFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the FeedChildScreensContainerFragment
        val feedChildScreenContainerFragment =
            supportFragmentManager.findFragmentById(R.id.feedChildScreenContainerFragment)
        val feedChildScreenContainerBottomSheet =
            feedChildScreenContainerFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the AddNewPostFragment
        val addNewPostFragment =
            supportFragmentManager.findFragmentById(R.id.addNewPostFragment)
        val addNewPostBottomSheet =
            addNewPostFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the FeedGroupDetailFragment
        val feedGroupDetailFragment =
            supportFragmentManager.findFragmentById(R.id.feedGroupDetailFragment)
        val feedGroupDetailBottomSheet =
            feedGroupDetailFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the FeedGroupAboutFragment
        val feedGroupAboutFragment =
            supportFragmentManager.findFragmentById(R.id.feedGroupAboutFragment)
        val feedGroupAboutBottomSheet =
            feedGroupAboutFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the CreateGoupFragment
        val createGroupFragment =
            supportFragmentManager.findFragmentById(R.id.createGroupFragment)
        val createGroupBottomSheet =
            createGroupFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the FeedGroupDiscoverFragment
        val feedGroupDiscoverFragment =
            supportFragmentManager.findFragmentById(R.id.feedGroupDiscoverFragment)
        val feedGroupDiscoverBottomSheet =
            feedGroupDiscoverFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the FeedGroupInviteMembersFragment
        val feedGroupInviteMembersFragment =
            supportFragmentManager.findFragmentById(R.id.feedGroupInviteMembersFragment)
        val feedGroupInviteMembersBottomSheet =
            feedGroupInviteMembersFragment?.view?.let { BottomSheetBehavior.from(it) }

// Get reference to the EventMembersFragment
        val eventMembersFragment =
            supportFragmentManager.findFragmentById(R.id.eventMembers)
        val eventMembersBottomSheet =
            eventMembersFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the ChooseAGroupFragment
        val chooseAGroupFragment =
            supportFragmentManager.findFragmentById(R.id.chooseAGroupFragment)
        val chooseAGroupBottomSheet =
            chooseAGroupFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the ViewAllInvitesFragment
        val viewAllInvitesFragment =
            supportFragmentManager.findFragmentById(R.id.viewAllInvitesFragment)
        val viewAllInvitesBottomSheet =
            viewAllInvitesFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the FeedMyGroupsFragment
        val feedMyGroupsFragment =
            supportFragmentManager.findFragmentById(R.id.feedMyGroupsFragment)
        val feedMyGroupsBottomSheet =
            feedMyGroupsFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the FeedMyJoinedGroupsFragment
        val feedMyJoinedGroupsFragment =
            supportFragmentManager.findFragmentById(R.id.feedMyJoinedGroupsFragment)
        val feedMyJoinedGroupsBottomSheet =
            feedMyJoinedGroupsFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the FeedMyOwnedGroupsFragment
        val feedMyOwnedGroupsFragment =
            supportFragmentManager.findFragmentById(R.id.feedMyOwnedGroupsFragment)
        val feedMyOwnedGroupsBottomSheet =
            feedMyOwnedGroupsFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the SearchAreaCardFragment
        val searchAreaCardFragment =
            supportFragmentManager.findFragmentById(R.id.searchAreaCardFragment)
        val searchAreaCardBottomSheet =
            searchAreaCardFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the EventsDetailsFragment
        val eventsDetailsFragment =
            supportFragmentManager.findFragmentById(R.id.eventsDetailsFragment)
        val eventsDetailsBottomSheet =
            eventsDetailsFragment?.view?.let { BottomSheetBehavior.from(it) }

        // Get reference to the Feed Likes list Sheet
        val feedLikesListFragment =
            supportFragmentManager.findFragmentById(R.id.feedLikesListFragment)
        val feedLikesListBottomSheet =
            feedLikesListFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Feed images Sheet
        val feedImagesFragment =
            supportFragmentManager.findFragmentById(R.id.feedImagesFragment)
        val feedImagesBottomSheet =
            feedImagesFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Feed comments list Sheet
        val feedCommentsFragment =
            supportFragmentManager.findFragmentById(R.id.feedCommentsListFragment)
        val feedCommentsBottomSheet =
            feedCommentsFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Area feeds list Sheet
        val areaFeedsListFragment =
            supportFragmentManager.findFragmentById(R.id.areaFeedsListFragment)
        val areaFeedsListBottomSheet =
            areaFeedsListFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the User feeds Sheet
        val userFeedsFragment =
            supportFragmentManager.findFragmentById(R.id.userFeedsFragment)
        val userFeedsBottomSheet =
            userFeedsFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Feed notifications list Sheet
        val feedNotifFragment =
            supportFragmentManager.findFragmentById(R.id.feedNotificationsListFragment)
        val feedNotifBottomSheet =
            feedNotifFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Feeds detail view Sheet
        val feedDetailFragment =
            supportFragmentManager.findFragmentById(R.id.feedDetailFragment)
        val feedDetailBottomSheet =
            feedDetailFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Licensing options Sheet
        val licensingOptionsFragment =
            supportFragmentManager.findFragmentById(R.id.licensingOptionsFragment)
        val licensingBottomSheet =
            licensingOptionsFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Associated regulations Sheet
        val associatedRegulationsFragment =
            supportFragmentManager.findFragmentById(R.id.associatedRegulationsFragment)
        val associatedRegulationsBottomSheet =
            associatedRegulationsFragment?.view?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the Solunar screens container
        val solunarScreensFrameLayout = findViewById<FrameLayout>(R.id.container)
        // R.id.container is the same id that onBackPressed checks, so the solunar, weather and
        // catch screens shown inside this sheet take part in its back handling.
        val solunarScreensBottomSheet = solunarScreensFrameLayout?.let { BottomSheetBehavior.from<View>(it) }

        // Get reference to the popUpFragment
        val popUpFragment =
            supportFragmentManager.findFragmentById(R.id.popUpFragment)
        popUpBottomSheet = popUpFragment?.view?.let { BottomSheetBehavior.from<View>(it) }
        // Made hideable and then hidden so that the popup stays out of view until
        // expandPopupScreen expands it on resume.
        popUpBottomSheet?.isHideable = true
        popUpBottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN

        val myFarwideButton = findViewById<ImageView>(R.id.ivMyFarWide)
        // The visit counter is cleared each time the activity is created, so the review threshold
        // counts tools-tab taps made since this activity instance was created.
        resetUserAppVisitInfo()

        // Set customized title bar layout
        setTitleBarLayout()

        // Set initial adjustment values for map controls
        val slidingFragmentLayoutParams =
            slidingFragment.layoutParams as ConstraintLayout.LayoutParams
        // Both casts assume the parent layouts defined in activity_main; a different parent throws
        // ClassCastException here.
        val myFarWideSheetLayoutParams =
            myFarWideFrameLayout.layoutParams as CoordinatorLayout.LayoutParams
        // The top margins are recorded before any sheet moves, so later code can restore the map
        // controls to these starting positions.
        Util.putKeyVal("BottomSheetMargin", myFarWideSheetLayoutParams.topMargin)
        Util.putKeyVal("sliding_layout_Margin", slidingFragmentLayoutParams.topMargin)
        Util.bottomNavVisibility = true

        navView = findViewById(R.id.nav_view)
        // The activity itself is registered so that code without a context reference can fetch it
        // from Util.
        Util.putKeyVal("mainActivityContext", this)
        Util.putKeyVal("NavView", navView)
        // Casting a null to Any throws, so every sheet published with "as Any" must exist in
        // activity_main with a created view. Only the MyFarwide frame and the sliding layout are
        // published with "as Any?" and may be null.
        Util.putKeyVal("areaCardSlidingFragment", areaCardFragment as Any)

        Util.putKeyVal("myFarwideButton", myFarwideButton as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName, exploreNavBottomSheet as Any)
        Util.putKeyVal("myFarwideFragment", myFarWideFrameLayout as Any?)

        Util.putKeyVal(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName, toolsNavBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName, myFarWideSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName, feedsNavBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName, feedGroupMembersBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName, feedGroupMembersRequestsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName, moreNavBottomSheet as Any)

        Util.putKeyVal("slidingFragmentLayout", slidingFragment as Any?)
        Util.putKeyVal(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName, areaCardBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName, overlappingAreasBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET.sheetName, associatedMapLayerBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.CREATE_COLLECTION_BOTTOMSHEET.sheetName, createCollectionNavBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName, collectionViewNavBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.ADD_TO_COLLECTION_BOTTOMSHEET.sheetName, addToCollectionNavBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName, followerFollowingBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName, myFeedPostsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.SEARCH_RESULT_BOTTOMSHEET.sheetName, searchResultBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName, poiCardBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.PRIVATE_LAND_CARD_BOTTOMSHEET.sheetName, privateLandCardBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName, saveCardBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.ADD_WAY_POINT_CARD_BOTTOMSHEET.sheetName, addWayPointCardBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.ALL_SAVED_CARDS_BOTTOMSHEET.sheetName, allSavedCardBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.CUSTOM_AREA_CARD_BOTTOMSHEET.sheetName,customAreaCardBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_CHILD_SCREENS_CONTAINER_BOTTOMSHEET.sheetName, feedChildScreenContainerBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName, addNewPostBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName, createGroupBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_GROUP_DISCOVER_GROUPS_BOTTOMSHEET.sheetName, feedGroupDiscoverBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName, searchAreaCardBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName, eventsDetailsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_LIKES_LIST_BOTTOMSHEET.sheetName, feedLikesListBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_IMAGES_BOTTOMSHEET.sheetName, feedImagesBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName, feedCommentsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET.sheetName, areaFeedsListBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName, userFeedsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET.sheetName, feedNotifBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET.sheetName, feedDetailBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName, feedGroupDetailBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_GROUP_ABOUT_BOTTOMSHEET.sheetName, feedGroupAboutBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET.sheetName, feedMyGroupsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_MY_JOINED_GROUPS_BOTTOMSHEET.sheetName, feedMyJoinedGroupsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_MY_OWNED_GROUPS_BOTTOMSHEET.sheetName, feedMyOwnedGroupsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName, feedGroupInviteMembersBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.EVENT_MEMBERS_BOTTOMSHEET.sheetName, eventMembersBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName, chooseAGroupBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.VIEW_ALL_INVITATIONS_BOTTOMSHEET.sheetName, viewAllInvitesBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.LICENSING_BOTTOMSHEET.sheetName, licensingBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.ASSOCIATED_REGULATIONS_BOTTOMSHEET.sheetName, associatedRegulationsBottomSheet as Any)
        Util.putKeyVal(Util.FarwideBottomSheets.SOLUNAR_SCREENS_CONTAINER_BOTTOMSHEET.sheetName, solunarScreensBottomSheet as Any)
        // Putting feed post text content length
        val maxTextLength = resources.getInteger(R.integer.max_text_length)
        // Feed post screens read this limit from the registry instead of from resources.
        Util.putKeyVal("maxTextContentLength", maxTextLength)
        Util.putKeyVal("showSearchBottomSheet", false)
        // This must run before showInAppReview can run, because it loads lastVisitTs from the
        // previous launch.
        updateUserAppVisitDate()
        val sp: SharedPreferences =
            this.getSharedPreferences("login-status", Context.MODE_PRIVATE)
        val isLoggedIn = sp.getBoolean("login-status", false)
        // When logged in, every link is routed. The checks run in order and the first match wins:
        // a link containing both "event" and "?" goes down the event branch, and one containing
        // "offline" and a "?" goes down the query branch.
        if (isLoggedIn) {
            val intent = intent
            val uri1: Uri? = intent.data
            if (uri1 != null) {
                val dpuri = uri1.toString()
                if (dpuri.contains("event")) {
                    val parts = dpuri.split("/")
                    // Splitting on "/" gives the scheme with its colon, an empty piece from the
                    // double slash, the host, and then the path segments, so index 4 is the second
                    // path segment. A shorter link gives an empty id.
                    val eventId = parts.getOrElse(4) { "" }
                    callDeepLinkFun(eventId, "EVENT", uri1)
                } else if (dpuri.contains("reset-password")) {
                    val parts = dpuri.split("/")
                    // This needs at least five slash-separated pieces. The reset branch of
                    // callDeepLinkFun ignores this value and reads the reference after "ref=" from
                    // the full link instead.
                    val refNo = parts[4]
                    callDeepLinkFun(refNo, "resetPassword", uri1)
                    // callDeepLinkFun has already started the reset screen and finished this
                    // activity, so the rest of setup is skipped.
                    return
                } else if (dpuri.contains("groups")) {
                    val parts = dpuri.split("?")
                    // This takes the text after the first "?". The groups branch parses group_id
                    // again from the full link.
                    val groupId = parts[1]
                    callDeepLinkFun(groupId, "Groups", uri1)
                } else if (dpuri.contains("?")) {
                    var queryParts =dpuri.split("?")
                    // Any other link with a query passes only its query text, and callDeepLinkFun
                    // sorts it further by the parameter names it contains.
                    callDeepLinkFun(queryParts[1],"IOS",uri1)

                } else if (dpuri.contains("offline")) {
                    callDeepLinkFun("","OfflineMap",uri1)
                } else {
                    // The whole link becomes the reference, and callDeepLinkFun scans it for
                    // "areadetails".
                    callDeepLinkFun(dpuri, "WEB", uri1)
                }
            }
        } else {
            val intent = intent
            val uri: Uri? = intent.data
            // When logged out, only a reset-password link is acted on. Any other link is ignored,
            // and setup continues.
            if (uri != null) {
                val dpuri = uri.toString()
                if (dpuri.contains("reset-password")) {
                    val parts = dpuri.split("/")
                    val refNo = parts[4]
                    callDeepLinkFun(refNo, "resetPassword", uri)
                }
            } else {
                // A logged-out launch with no link goes to the intro slider, and this activity
                // finishes.
                val i = Intent(applicationContext, ImageSliderActivity::class.java)
                startActivity(i)
                finish()
            }
        }
        //Update screen size
        val displayMetrics = DisplayMetrics()
        // From Android R onward, the real metrics are used, which include the system bar areas.
        // Older versions report only the area available to the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        } else {
            @Suppress("DEPRECATION")
            val display = windowManager
            @Suppress("DEPRECATION")
            display.defaultDisplay.getMetrics(displayMetrics)
        }

        val screenHeight = displayMetrics.heightPixels
        // A zero size from the metrics leaves any earlier stored value in place.
        if(screenHeight>0){
            Util.putKeyVal("appScreenHeight", screenHeight)
        }

        val screenWidth = displayMetrics.widthPixels
        if(screenWidth>0){
            Util.putKeyVal("appScreenWidth", screenWidth)
        }

        val vto = navView.viewTreeObserver
        // With a reselect listener set, tapping the tab that is already selected does not call the
        // selection listener again, so the current sheet is left as it is.
        navView.setOnNavigationItemReselectedListener {

        }

        // firebaseAnalytics is lateinit and used by the tab listener, so it must be set before the
        // listener is attached and the first tab is clicked below.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // With the tint cleared, the icons draw in their own colors.
        navView.itemIconTintList = null
        // This relies on the menu view being the bar's first child; any other child fails the
        // cast.
        val menuView = navView[0] as BottomNavigationMenuView
        for (i in menuView.children) {
            val iconView = i.findViewById<View>(R.id.navigation_bar_item_icon_view)
            iconView.scaleX = 1.5f
            iconView.scaleY = 1.5f
        }
        //Triggering explore nav menu
        menuView.children.elementAt(0).performClick()
        // After the first tab is clicked programmatically, the explore sheet is shown
        // half-expanded again, whichever item that click selected.
        Util.showBottomSheet(
            Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
            1,
            BottomSheetBehavior.STATE_HALF_EXPANDED,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.UNCHANGED
        )
        // measuredHeight is only valid after layout, so the bar's height is read in the first
        // global layout pass.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            @Suppress("DEPRECATION")
            override fun onGlobalLayout() {
                // The listener removes itself first, so the height is stored only once.
                navView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val height = navView.measuredHeight
                Util.putKeyVal("bottomNavigationBarHeight",height)

            }
        })
        // Intialize fcm
        initFCM()
    }

    // Handling deep links
    private fun callDeepLinkFun(refNo: String, type: String, uri: Uri) {
        // The reference is taken from everything after the first "ref=" in the full link, trailing
        // parameters included. The refNo argument is not used in this branch.
        if (type == "resetPassword") {
            val dpuri = uri.toString()
            val refNumber = dpuri.split("ref=")[1]
            val i = Intent(this, ResetPasswordActivity::class.java)
            i.putExtra("refNumber", refNumber)
            startActivity(i)
            finish()
            return
        } else if (type == "EVENT") {
            // Online, the whole link is stored on the view model for the event screens to pick up.
            // Offline, the user only gets the offline-mode dialog.
            if (!Util.offlineModeFlag) {
                searchResultViewModel.sourcefromDeepLinkEvent = true
                val dpuri = uri.toString()
                searchResultViewModel.initSourcefromEventsDeepLink = dpuri
            } else {
                showOfflineMapEnabled()
                Handler().postDelayed({
                }, 200)
            }
        }
        // These are separate ifs rather than a single else-if chain, but each type string matches
        // at most one of them.
        if(type=="OfflineMap"){
            try{
                if (!Util.offlineModeFlag) {
                    val dpuri = uri.toString()
                    searchResultViewModel.sharedOfflineMapURIData = dpuri
                } else {
                    showOfflineMapEnabled()
                    Handler().postDelayed({
                    }, 200)
                }
            }catch (e:Exception){
            }


        }
        if (type == "Groups") {
            val dpuri = uri.toString()
            // The id is everything after the first "group_id=", including any parameters that
            // follow it.
            val groupId: String = dpuri.split("group_id=")[1]
            // The deep-link flag is set before the request goes out, and the group detail sheet is
            // posted half a second later, once the request has had time to start.
            feedViewModel.setInitSourceFromDeepLink(true)
            feedViewModel.sendGetGroupInfoRequestToServer(groupId)
            try {
                Handler().postDelayed(ShowFeedGroupDetailSheet, 500)
            } catch (e: Exception) {
            }
        }
        // refNo holds only the query text here. The sub-branches are tested in order and the first
        // match wins. Because "marker_name" contains "name", a marker link reaches a marker branch
        // only when "lat" or "lon" does not appear anywhere in its query.
        if (type == "IOS") {
            if (refNo.contains("feed_id", ignoreCase = true)) {
                val dpuri = uri.toString()
                // The feed id is everything after "feed_id=" in the full link.
                val feedId = dpuri.split("feed_id=")[1]
                
                // The deep-link flag and the detail-view flag bracket the request, so the feed
                // screens know that this fetch came from a link.
                feedViewModel.setInitGroupFeedDeepLinkFlag(true)
                feedViewModel.sendGetFeedInfoRequestToServer(feedId, Util.UPDATE_FOR_ALL_FEED_SCREENS)
                feedViewModel.setInitFeedDetailViewFlag(true)
            } else if (refNo.contains("uid", ignoreCase = true) && refNo.contains("card_type", ignoreCase = true)) {
                if (!Util.offlineModeFlag) {
                    // getParameterFromString returns the text between "uid=" and the next "&"; for
                    // example, a query of uid=42&card_type=x gives 42.
                    val uid = getParameterFromString(refNo, "uid=")
                    areaCardViewModel.setInitSourcefromexploreDeepLinkFlag(uid)
                } else {
                    showOfflineMapEnabled()
                    Handler().postDelayed({
                    }, 200)
                }
                mapViewModel.setMapViewVisibility(true)
            } else if ((refNo.contains("name", ignoreCase = true) && refNo.contains("lat", ignoreCase = true) &&
                refNo.contains("lon", ignoreCase = true) && refNo.contains("create_time", ignoreCase = true) &&
                refNo.contains("card_type", ignoreCase = true))) {
                // Only the name is URL-decoded. The other values stay as they appear in the query,
                // apart from the replacements below.
                val cardName = URLDecoder.decode(getParameterFromString(refNo, "name="), "UTF-8")
                val lat = getParameterFromString(refNo, "lat=")
                val lon = getParameterFromString(refNo, "lon=")
                // Both "+" and "%20" become spaces, so an encoded time reads as plain text.
                val cTime = getParameterFromString(refNo, "create_time=").replace("+", " ").replace("%20", " ")
                val waypointIconBitmap = getBitmap(this, R.drawable.y_pin)
                val waypointName = cardName
                if (waypointIconBitmap != null && isValidLatLang(lat.toDouble(),lon.toDouble())) {
                    mapViewModel.setSharedWayPointInfo(
                        waypointName,
                        lat,
                        lon,
                        cTime,
                        waypointIconBitmap
                    )
                }
                // "%2C" is turned back into a comma only for the JSON value; the waypoint info
                // above keeps the earlier text.
                val createTime = cTime.replace("%2C",",")
                var pinData ="{\"create_time\":${JSONObject.quote(createTime)},\"notes_json\":\"\",\"lat\":\"${lat.toDouble()}\",\"pin_type\":\"default_#F0C330\",\"name\":${JSONObject.quote(waypointName)},\"lon\":\"${lon.toDouble()}\",\"pin_seq\":\"\",\"collection_seq\":\"0\"}"
                mapViewModel.setClickedPinData(pinData)
                mapViewModel.setMapViewVisibility(true)
            } else if (refNo.contains("marker_name", ignoreCase = true) && refNo.contains("marker_type", ignoreCase = true) &&
                refNo.contains("points", ignoreCase = true) && refNo.contains("create_time", ignoreCase = true) && refNo.contains("card_type", ignoreCase = true)) {
                val markerName = URLDecoder.decode(getParameterFromString(refNo, "marker_name="), "UTF-8")
                val markerType = getParameterFromString(refNo, "marker_type=")
                val createTime = getParameterFromString(refNo, "create_time=").replace("%20"," ")
                val points = getParameterFromString(refNo, "points=")
                val cardType =  getParameterFromString(refNo, "card_type=")
                // The nav flag receives the points still URL-encoded, while the second flag below
                // receives them decoded.
                searchResultViewModel.setInitLineDeepLinkFlagInNav(DeepLinkCustomAreaData(markerName,points,createTime,cardType,markerType))
                searchResultViewModel.refreshCollectionDataFlag = true
                val decodedPoints  = URLDecoder.decode(points, "UTF-8")
                searchResultViewModel.setInitLineDeepLinkFlag(DeepLinkCustomAreaData(markerName,decodedPoints,createTime,cardType,markerType))
                mapViewModel.setMapViewVisibility(true)
            }else if (refNo.contains("marker_name", ignoreCase = true) && refNo.contains("marker_type", ignoreCase = true) &&
                refNo.contains("points", ignoreCase = true) && refNo.contains("create_time", ignoreCase = true)) {
                val markerName = URLDecoder.decode(getParameterFromString(refNo, "marker_name="), "UTF-8")
                val markerType = getParameterFromString(refNo, "marker_type=")
                // Unlike the branch above, this create_time is passed on without turning "%20"
                // into spaces.
                val createTime = getParameterFromString(refNo, "create_time=")
                val points = getParameterFromString(refNo, "points=")
                val cardType =  getParameterFromString(refNo, "card_type=")
                searchResultViewModel.setInitLineDeepLinkFlag(DeepLinkCustomAreaData(markerName,points,createTime,cardType,markerType))
                mapViewModel.setMapViewVisibility(true)
            }
        } else if (refNo.contains("areadetails", ignoreCase = true) ) {
            // The uid is the text between "areadetails/" and the next "/". For example,
            // "areadetails/abc/x" gives "abc", and with no slash after it, the rest of the string
            // is used.
            val uid = refNo.split("areadetails/")[1].substringBefore("/")
            // The flag is set three seconds later, giving the map and area card time to be ready
            // before they receive the uid.
            Handler().postDelayed(Runnable {
                areaCardViewModel.setInitSourcefromexploreDeepLinkFlag(uid)
            }, 3000)
        }
    }

    /**
     * Eases the map to the box around a search's pins (the same camera move as an event's area).
     * The camera needs neither index nor isLoadingSearch.
     */
    fun focusMapPins(boundBox: FarwideMapView.MarginBoundBox, index: Int, isLoadingSearch: Boolean) {
        // Mapbox's LatLngBounds.from takes north latitude, east longitude, south latitude and west
        // longitude, in that order.
        mapViewModel.setEventDetailsCustomEvent(LatLngBounds.from(boundBox.neLat, boundBox.neLon, boundBox.swLat, boundBox.swLon))
    }

    fun isValidLatLang(lat:Double?,lon:Double?):Boolean{
        // Latitude must lie in -90..90 and longitude in -180..180, both inclusive. A null argument
        // fails the check.
        return lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0
    }
    /**
     * The dialog cannot be cancelled, so only its Dismiss text closes it.
     */
    private fun showOfflineMapEnabled() {
        var adb = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.custom_offline_mode_on, null)
        adb.setView(view)
        val ad = adb.create()
        // A transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        ad.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        ad.setCancelable(false)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = resources.getString(R.string.str_offline_map_modE_enabled)
        val tvDetail = view.findViewById<TextView>(R.id.tvDetail)
        tvDetail.text = resources.getString(R.string.str_offline_map_modE_warning)
        val tvDismiss = view.findViewById<TextView>(R.id.tvDismiss)
        tvDismiss.setOnClickListener {
            ad.dismiss()
        }
        ad.show()

    }
    /**
     * Returns the text after the first occurrence of field, cut at the next "&". For example,
     * "a=1&b=2" with "b=" gives "2", and with "a=" gives "1". The field must be present; otherwise
     * param[1] throws IndexOutOfBoundsException.
     */
    private fun getParameterFromString(queryParams: String,field: String): String {
        var param = queryParams.split(field)
        var value = param[1]
        if (value.contains("&")) {
            var index = value.indexOf("&")
            value = value.substring(0,index)
        }
        return value
    }

    /**
     * Bitmap resources are decoded directly and vectors are rendered onto a canvas; any other
     * drawable type throws IllegalArgumentException.
     */
    private fun getBitmap(context: Context, @DrawableRes drawableId: Int): Bitmap? {
        return when (val drawable = ContextCompat.getDrawable(context, drawableId)) {
            is BitmapDrawable -> BitmapFactory.decodeResource(context.resources, drawableId)
            is VectorDrawable -> getBitmap(drawable)
            else -> throw IllegalArgumentException("unsupported drawable type")
        }
    }

    /**
     * The vector is drawn at its intrinsic size. createBitmap throws if that width or height is
     * zero or less.
     */
    private fun getBitmap(vectorDrawable: VectorDrawable?): Bitmap? {
        if (vectorDrawable == null) {
            return null
        }
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.intrinsicWidth,
            vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // The bounds must match the canvas, or the vector draws at whatever bounds it had before.
        vectorDrawable.setBounds(0, 0, canvas.width, canvas.height)
        vectorDrawable.draw(canvas)
        return bitmap
    }

    /**
     * Back first unwinds the tool screens hosted in R.id.container. Otherwise the map tab is
     * selected and the default handling runs if any back callback is enabled; if none is, the task
     * is moved to the background instead of the activity finishing.
     */
    override fun onBackPressed() {
        val navHost = supportFragmentManager
        val backStackEntryCount = navHost.backStackEntryCount
        val fragment = navHost.findFragmentById(R.id.container)

        // The pop happens only when the top fragment is one of these six types and something is on
        // the back stack, so other fragments in the container fall through to the checks below.
        if (backStackEntryCount > 0 && fragment != null && (fragment is CatchLogFragment || fragment is CatchAddFragment || fragment is SolunarMenuFragment ||
                    (fragment is WeatherFragment) || fragment is SolunarSettingsFragment || fragment is SolunarCalendarFragment)) {
            navHost.popBackStack()
            return
        }
        if (onBackPressedDispatcher.hasEnabledCallbacks())
        {
            navView.setSelectedItemId(R.id.navigation_map)
            super.onBackPressed()
        }
        else
            moveTaskToBack(false)
    }

    /**
     * Writing 0 under the same key that showInAppReview reads starts the count over.
     */
    private fun resetUserAppVisitInfo() {
        val sp = this.getSharedPreferences("app-visit-count", Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putLong("app-visit-count", 0)
        editor.apply()
    }

    /**
     * Counts one visit per call. The review is requested when the previous launch was at least
     * four days ago and this is more than the tenth counted visit. For example, a stored count of
     * 10 becomes 11, and if the last launch was 5 days earlier, the count resets to 0 and the
     * review flow starts.
     */
    private fun showInAppReview(){
        val sp = this.getSharedPreferences("app-visit-count", Context.MODE_PRIVATE)
        val appVisitCount = sp.getLong("app-visit-count", 0)
        val editor = sp.edit()
        editor.putLong("app-visit-count", appVisitCount + 1)
        editor.apply()

        val localDateTime = Instant.now()
        // lastVisitTs is 0 on a first launch, which fails the first test, so no review is
        // requested then.
        if ((lastVisitTs > 0) && (Instant.ofEpochSecond(lastVisitTs).until(localDateTime, ChronoUnit.DAYS) >= 4) && (appVisitCount + 1) > 10) {
            editor.putLong("app-visit-count", 0)
            editor.apply()
            inAppReview()
        }
    }
    /**
     * Starts an immediate Play update when an update with priority 4 or higher is available and
     * immediate updates are allowed, or resumes one that is already in progress.
     */
    private fun checkForUpdates() {
        val appUpdateManager = AppUpdateManagerFactory.create(this)
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.updatePriority() >= 4 && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.IMMEDIATE,this,Util.APP_UPDATE_REQUEST_CODE)
            } else if (appUpdateInfo.updateAvailability() ==  UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo,AppUpdateType.IMMEDIATE,this,Util.APP_UPDATE_REQUEST_CODE)
            }
        }
    }
    /**
     * Only passes the result to the superclass; no request code is handled here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shows the update prompt unless the activity is finishing or destroyed, so the dialog is
     * never attached to a window that is going away.
     */
    private fun showAlert(strTitle: String, strMessage: String, isMust: Boolean) {
        if (!isFinishing && !isDestroyed) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(strTitle)
            builder.setMessage(strMessage)
            // A required update gets only an OK button that opens the store. Since the dialog
            // cannot be cancelled, the user cannot close it any other way.
            if (isMust) {
                builder.setNegativeButton(getString(R.string.str_ok)) { dialogInterface, i ->
                    redirectToPlayStore()
                }
            } else {
                builder.setPositiveButton(getString(R.string.str_ok)) { dialogInterface, i ->
                    redirectToPlayStore()
                }
                builder.setNegativeButton(getString(R.string.str_cancel)) { dialogInterface, i ->
                    dialogInterface?.dismiss()
                }
            }
            val dialog: AlertDialog = builder.create()
            dialog.setCancelable(false)
            // The button colors can be set only once the dialog is shown and its buttons exist.
            dialog.setOnShowListener { arg0 ->
                val shownDialog = arg0 as AlertDialog
                shownDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(shownDialog.context.getColor(R.color.farwide_green_900))
                shownDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(shownDialog.context.getColor(R.color.farwide_green_900))
            }
            dialog.show()
        }
    }
    private fun parseData() {
        val intent = intent
        val deepLink: Uri? = intent.data
        try {
            if (!deepLink?.getQueryParameter("feed_id").isNullOrEmpty() && deepLink != null) {
                deepLink.getQueryParameter("feed_id")
            }
        } catch (ex: Exception) {
            Timber.e("%s", ex.message)
        }
    }

    /**
     * Reads the stored app-conf JSON. When the installed versionName is lower than latestVersion,
     * the user gets the update prompt. Because this runs on every resume, the prompt returns each
     * time until the app is updated. Any parsing or lookup error is only logged.
     */
    private fun checkForAppUpdates() {
        try {
            val sp = this.getSharedPreferences("app-conf", Context.MODE_PRIVATE)
            val appConf = sp.getString("app-conf", "")
            if (!appConf.isNullOrEmpty()) {
                val jsonObject = JSONObject(appConf)
                val latestVersion =
                    if (jsonObject.has("latestVersion")) jsonObject.getString("latestVersion") else ""
                val updateType =
                    if (jsonObject.has("updateType")) jsonObject.getString("updateType") else ""
                val updateTitle =
                    if (jsonObject.has("updateTitle")) jsonObject.getString("updateTitle") else ""
                val updateMessage =
                    if (jsonObject.has("updateMsg")) jsonObject.getString("updateMsg") else ""
                val packageManager = packageManager
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val version = packageInfo.versionName
                // Versions are compared numerically, one dot-separated part at a time. A missing
                // latestVersion defaults to "" and never triggers, since it compares as 0.
                if (compareVersionNames(version, latestVersion) < 0) {
                    // Only the exact value "must" makes the update required; any other or missing
                    // updateType gives the optional prompt with Cancel.
                    if (updateType.isNotEmpty() && updateType == "must") {
                        showAlert(updateTitle, updateMessage, true)
                    } else {
                        showAlert(updateTitle, updateMessage, false)
                    }
                }
            }
        } catch (ex: Exception) {
            Timber.e("%s", ex.message)
        }
    }
    /**
     * Returns negative, zero or positive. For example, "1.2.10" against "1.2.9" compares 1=1, 2=2,
     * then 10>9 and returns positive. "1.2" against "1.2.0" returns 0, since missing parts count
     * as 0.
     */
    private fun compareVersionNames(a: String, b: String): Int {
        val pa = a.split(".")
        val pb = b.split(".")
        for (i in 0 until maxOf(pa.size, pb.size)) {
            // A part that is not a plain integer, such as "3-beta", also counts as 0.
            val x = pa.getOrNull(i)?.toIntOrNull() ?: 0
            val y = pb.getOrNull(i)?.toIntOrNull() ?: 0
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    /**
     * Every event is logged as SELECT_CONTENT, with the tab name as the single parameter key and
     * "1" as its value.
     */
    private fun logFirebaseEvent(keyName: String, value: String) {
        val analyticsParams = Bundle()
        analyticsParams.putString(keyName, value)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsParams)
    }

    /**
     * Fetches the instance token asynchronously. On failure the exception is logged and nothing is
     * sent; on success a non-empty token is passed on for registration.
     */
    private fun initFCM() {
        val firebaseInstance = FirebaseInstanceId.getInstance()
        firebaseInstance.instanceId.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Timber.e(task.exception)
                return@addOnCompleteListener
            }
            val result = task.result
            val token = result?.token
            if (!token.isNullOrEmpty()) {
                sendFcmTokenToServer(token)
            }
            Timber.e(task.exception)
        }
    }

    /**
     * The token is posted only when it differs from the last one the server accepted, which avoids
     * a request on every launch.
     */
    private fun sendFcmTokenToServer(fcmToken: String) {
        val sp = this.getSharedPreferences("fcm-token", Context.MODE_PRIVATE)
        val fcmTokenPref = sp.getString("fcm-token", "")
        if ((!fcmTokenPref.isNullOrEmpty()) && (fcmTokenPref == fcmToken))
            return

        val params = mutableMapOf<String, String>("cmd" to "addPNToken")
        params["fcm_token"] = fcmToken
        params["device"] = Build.MODEL
        params["os"] = "android"

        // Sends cmd addPNToken with the token, the device model and the os value to the api_v2
        // endpoint.
        apiController.post(
            "api_v2",
            params,
            "addPNToken"
        ) {
            if (!it.isNullOrEmpty()) {
                val jsonObject = Util.convertStringToJson(it)
                val errorCode = Util.getIntFromJsData(jsonObject, "errorCode", -1)
                // The token is stored only when errorCode is 0. Any other response leaves the old
                // value, so the next launch tries again.
                if (errorCode == 0) {
                    val editor = sp.edit()
                    editor.putString("fcm-token", fcmToken)
                    editor.apply()
                }
            }
        }
    }
    /**
     * Replaces the action bar's title with the custom title bar layout.
     */
    private fun setTitleBarLayout(){
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(R.layout.farwide_title_bar_layout)
    }
    /**
     * Moves the stored launch time into lastVisitTs and then writes the current time, so each
     * launch compares against the one before it.
     */
    private fun updateUserAppVisitDate(){

        val sp = this.getSharedPreferences("last-app-visit-date", Context.MODE_PRIVATE)
        if (sp.contains("last-app-visit-date")) {
            lastVisitTs = sp.getLong("last-app-visit-date", 0)
            Log.e("LastVisiTs", "" + lastVisitTs)
        } else {
            lastVisitTs = 0
        }

        val localDateTime = Instant.now()

        val editor = sp.edit()
        editor.putLong("last-app-visit-date", localDateTime.epochSecond)
        editor.apply()

    }

    /**
     * The version check, the promo popup and the profile prompt run on every resume, not only at
     * launch, and each decides from its stored state whether to show anything.
     */
    override fun onResume() {
        super.onResume()
        //Check for app update
        checkForAppUpdates()
        showPopUpScreen()
        showProfilePicPopupIfNotSet()
    }



    /**
     * The popup shows on the first resume ever. After that, it shows again once at least 40 hours
     * have passed since the last showing, while the stored count is 4 or less. That comes to at
     * most five showings: count 0 becomes 1, and counts 1 through 4 each become one higher.
     */
    private fun showPopUpScreen() {
        val sp = this.getSharedPreferences("pop-up-show-count", Context.MODE_PRIVATE)
        val popUpShowCount = sp.getLong("pop-up-show-count", 0)
        val lastPopUpShowTimeInSec = sp.getLong("last-pop-up-show-timestamp", 0)

        val localDateTime = Instant.now()

        if (lastPopUpShowTimeInSec > 0) {
            val hrsDiff =
                Instant.ofEpochSecond(lastPopUpShowTimeInSec).until(localDateTime, ChronoUnit.HOURS)
            // && binds tighter than ||, so this reads as (40 hours passed and count at most 4) or
            // count equal to 0. For example, a count of 3 after 41 hours shows the popup and
            // stores 4, while a count of 5 never shows it again.
            if (hrsDiff >= 40 && popUpShowCount <= 4 || popUpShowCount == 0L) {
                expandPopupScreen(popUpShowCount)
                val editor = sp.edit()
                editor.putLong("pop-up-show-count", popUpShowCount + 1)
                editor.putLong("last-pop-up-show-timestamp", localDateTime.epochSecond)
                editor.apply()
            }
        } else {
            // With no stored timestamp, the popup is treated as never shown.
            expandPopupScreen(popUpShowCount)
            val editor = sp.edit()
            editor.putLong("pop-up-show-count", popUpShowCount + 1)
            editor.putLong("last-pop-up-show-timestamp", localDateTime.epochSecond)
            editor.apply()
        }
    }

    /**
     * The first showing (count 0) uses the overlay frame; later showings use the feed popup
     * layout. Swiping is turned off, so the popup is closed only by its own controls. Any
     * exception, including a failed cast, is caught, so onResume carries on.
     */
    private fun expandPopupScreen(popUpShowCount: Long) {
        try {
            // The cast succeeds only if the sheet's behavior in the layout is a CustomBottomSheet.
            val popupFrame = popUpBottomSheet as CustomBottomSheet?
            val feedPopUpLayout =  Util.getVal("feedPopupLayout")
            val overlayPopupFrame =  Util.getVal("overlayPopupFrame")
            // Both views come from Util's registry, where other code must have placed them; if
            // either is missing, visibility is left unchanged.
            if (popUpShowCount > 0 && feedPopUpLayout != null && overlayPopupFrame != null) {
                (feedPopUpLayout as ConstraintLayout).visibility = View.VISIBLE
                (overlayPopupFrame as FrameLayout).visibility = View.GONE
            } else if (feedPopUpLayout != null && overlayPopupFrame != null) {
                (feedPopUpLayout as ConstraintLayout).visibility = View.GONE
                (overlayPopupFrame as FrameLayout).visibility = View.VISIBLE
            }

            if (popupFrame != null) {
                //Setting swipe gesture disable
                popupFrame.setSwipeEnabled(false)
            }
            if (popupFrame != null) {
                popupFrame.state = BottomSheetBehavior.STATE_EXPANDED
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Shows popup_screen_layout in a wrap-content PopupWindow centered on the root layout. It
     * slides in from the top and slides out toward the end edge when its close icon is tapped.
     */
    private fun showPopUp() {
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView = inflater.inflate(R.layout.popup_screen_layout, null)

        // create the popup window
        val width = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        val popupWindow = PopupWindow(popupView, width, height)
        popupWindow.elevation = 10.0f
        val slideIn = Slide()
        slideIn.slideEdge = Gravity.TOP
        popupWindow.enterTransition = slideIn

        // slide the popup window out to the end when dismissed
        val slideOut = Slide()
        slideOut.slideEdge = Gravity.END
        popupWindow.exitTransition = slideOut

        // dismiss the popup window when the close button is clicked
        val closePopUp = popupView.findViewById<ImageView>(R.id.ivClosePopup)
        closePopUp.setOnClickListener {
            popupWindow.dismiss()
        }

        //Listener on popup dismiss
        popupWindow.setOnDismissListener {
        }

        // This animates the root layout's next change alongside the popup appearing.
        TransitionManager.beginDelayedTransition(rootLayout);
        popupWindow.showAtLocation(rootLayout, Gravity.CENTER, 0, 0)
    }

    /**
     * Tries the Play Store app's market scheme first, and falls back to the web store page when no
     * activity can handle it.
     */
    private fun redirectToPlayStore() {
        val packageName = packageName
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=$packageName")
                )
            )
        } catch (anfe: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
            )
        }
    }

    /**
     * The Play review library decides whether the review sheet actually appears. A failed request
     * is dropped without any message.
     */
    private fun inAppReview(){
        val manager = ReviewManagerFactory.create(this)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                manager.launchReviewFlow(this, reviewInfo)
            }
        }
    }

    //show profile picture popup

    private fun showProfilePicPopupIfNotSet() {
        // getUpdateStatus sets statusPic as a side effect, so the later check sees the same value.
        statusPic = getUpdateStatus()
        if (statusPic) {
            return
        }

        lastCount = getLastPopupCount()
        indexCount = getTimeArrayIndex()
        // When the show count reaches the limit, the count is cleared and array_index moves to the
        // next wait time. lastCount still holds the limit, so nothing shows on this pass, and the
        // next pass starts again from count 0.
        if (lastCount == Util.MX_POPUP_UPDATE_PROFILE_SHOW_COUNT) {
            setPopupCountRefresh()
            setIndexCountUpdate()
        }
        val lastPopUpTime = getLastProfilePicPopupTime()
        val localUtcTime: Instant = Instant.now()
        Timber.e("POPShowTime%s",lastPopUpTime)
        if (!statusPic) {
            if (lastPopUpTime > 0) {
                // indexCount selects the wait in hours from Util.ARRAY_POPUP_TIME, counting from
                // 1. Once it passes the array size, the prompt stops for good.
                if (indexCount > 0 && indexCount <= Util.ARRAY_POPUP_TIME.size) {
                    val hrsDiff =
                        Instant.ofEpochSecond(lastPopUpTime).until(localUtcTime, ChronoUnit.HOURS)
                    Timber.e("hrsDiff%s",hrsDiff)
                    // For example, with array_index 2, the prompt waits ARRAY_POPUP_TIME[1] hours
                    // after the last showing. It then shows once for each resume that meets the
                    // wait, until the count reaches the limit.
                    if (hrsDiff >= Util.ARRAY_POPUP_TIME[indexCount - 1].toInt() && lastCount < Util.MX_POPUP_UPDATE_PROFILE_SHOW_COUNT) {
                        showUpdateProfilePicPopup()
                        // update count
                        setValueCountTime()
                    }
                } else if (indexCount > Util.ARRAY_POPUP_TIME.size) {
                    Timber.e("RETURNRETURN")
                    return
                }
            } else {
                // The first showing ever needs both no stored time and a zero count.
                // setValueCountTime then stores the time, the first array index and a count of 1.
                if (lastCount == 0) {
                    showUpdateProfilePicPopup()
                    setValueCountTime()
                }
            }
        }

    }

    /**
     * Returns true when the stored user-info JSON has a non-empty profile_pic. An empty or missing
     * record leaves statusPic unchanged.
     */
    private fun getUpdateStatus(): Boolean {
        val sp = this.getSharedPreferences("user-info", Context.MODE_PRIVATE)
        val userInfo = sp.getString("user-info", "")
        if (!userInfo.isNullOrEmpty()) {
            val jsonObject = Util.convertStringToJson(userInfo)
            if (jsonObject.isNotEmpty()) {
                val profilePicUrl = Util.getStringFromJsonObject(jsonObject, "profile_pic")
                if (profilePicUrl.isNotEmpty() && profilePicUrl.length > 0 ) {
                    statusPic = true
                    Timber.e("MainstatusPic%s",profilePicUrl)
                }
            }
        }

        return statusPic
    }

    /**
     * Builds the prompt dialog and ties its progress overlay to profilePictureUploadingFlag. A
     * value of 1 shows the overlay, while 0 (success) and -1 (failure) hide it and close the
     * dialog.
     */
    private fun showUpdateProfilePicPopup() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this,R.style.UpdateProfileDialog)
        val viewGroup = findViewById<ViewGroup>(android.R.id.content)
        val dialogView =
            LayoutInflater.from(this).inflate(R.layout.update_profile_pic_popup, viewGroup, false)
        val ivCloseButton = dialogView.findViewById<ImageView>(R.id.ivClosePopup)
        val ivBackground = dialogView.findViewById<ImageView>(R.id.image_profile_pic)
        val ivupdateButton = dialogView.findViewById<MaterialButton>(R.id.ivBtnUpdateNow)
        val ad = builder.create()
        profileUpdatePopup = ad
        popupProgressBar = dialogView.findViewById(R.id.popupProgressBar)
        Glide.with(this)
            .load(R.drawable.loader)
            .into(ivLoader)
        // The observer is bound to the activity lifecycle and is removed again when the dialog is
        // dismissed.
        searchResultViewModel.profilePictureUploadingFlag.observe(
            this@MainActivity,
            Observer { fileUploading ->
                if (fileUploading != null && fileUploading == 1) {
                    popupProgressBar?.visibility = View.VISIBLE
                } else if (fileUploading != null && fileUploading == 0) {
                    popupProgressBar?.visibility = View.GONE
                    ad.dismiss()
                }else if (fileUploading != null && fileUploading == -1){
                    popupProgressBar?.visibility = View.GONE
                    ad.dismiss()
                }
            })
        ad.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        ad.setView(dialogView)
        // A neutral button with an empty label and a no-op handler.
        ad.setButton(AlertDialog.BUTTON_NEUTRAL, "") { _, _ -> }
        ad.setOnDismissListener {
            searchResultViewModel.profilePictureUploadingFlag.removeObservers(this@MainActivity)
        }
        ad.show()

        ivCloseButton.setOnClickListener {
            ad.dismiss()
        }

        // With camera permission the user chooses a photo source; without it, only the permission
        // request is made, and the user must tap again once it is granted.
        ivupdateButton.setOnClickListener {
            it?.let {
                if (permissionsManager.hasCameraPermission()) {
                    showPhotoSourceSelectionBottomSheetDialog()
                } else {
                    permissionsManager.requestCameraPermission()
                }
            }

        }

    }

    /**
     * Advances the stored array_index by one, which moves the next prompt to the next wait time.
     * The array must not be empty, otherwise the index is left unchanged.
     */
    private fun setIndexCountUpdate(){
        var index = getTimeArrayIndex()
        Timber.e("getINDEXINDEX111%s",index)
        var sharedIPref: SharedPreferences = getSharedPreferences("profilePicPopupPref", Context.MODE_PRIVATE)
        val editor1 = sharedIPref.edit()
        if (Util.ARRAY_POPUP_TIME.isNotEmpty()) {
            index++
            editor1.putInt("array_index", index)
            editor1.apply()
            Timber.e("INDEXArray%s",index + 1)

        }
    }
    /**
     * Removing the key makes getLastPopupCount read 0 on the next pass.
     */
    private fun setPopupCountRefresh(){
        Timber.e("refresh")
        var sharedPre: SharedPreferences = getSharedPreferences("profilePicPopupPref", Context.MODE_PRIVATE)
        val editor = sharedPre.edit()
        editor.remove("PopShowCount")
        editor.apply()
    }
    /**
     * Records one showing of the profile prompt. It stores the current time, writes the first
     * array index if none is stored, and stores the show count plus one. For example, a lastCount
     * of 2 becomes 3, and a lastCount of 0 becomes 1.
     */
    private fun setValueCountTime(){
        var localDateTime = Instant.now()
        var seconds = localDateTime.epochSecond
        var sharedPre: SharedPreferences = getSharedPreferences("profilePicPopupPref", Context.MODE_PRIVATE)
        var sharedP: SharedPreferences = getSharedPreferences("profilePicPopupPref", Context.MODE_PRIVATE)
        var sharedIPref: SharedPreferences = getSharedPreferences("profilePicPopupPref", Context.MODE_PRIVATE)
        val editor = sharedPre.edit()
        val editor1 = sharedP.edit()
        editor1.putLong("lastPopTime", seconds)
        editor1.apply()
        // This happens only on the first showing, so the stored index is never reset back to the
        // starting value later.
        if (getTimeArrayIndex() == 0) {

            editor.putInt("array_index", index)
            editor.apply()
        }
        // At or above the limit, count_popup keeps its previous value, but callers reach this
        // method only when lastCount is below the limit.
        if (lastCount > 0 && lastCount < Util.MX_POPUP_UPDATE_PROFILE_SHOW_COUNT) {
            count_popup = lastCount
        } else if (lastCount == 0) {
            count_popup = 0

        }
        Timber.e("pop%s",count_popup)
        val editor2 = sharedIPref.edit()
        editor2.putInt("PopShowCount", ++count_popup)
        editor2.apply()
    }

    /**
     * Offers camera, gallery or cancel. Both capture paths deliver their image to launchers
     * registered at construction, which upload it. The sheet cannot be dismissed by back or an
     * outside touch.
     */
    private fun showPhotoSourceSelectionBottomSheetDialog() {
        val bottomSheetView = layoutInflater.inflate(R.layout.select_photo_options, null)
        val bottomSheetDialog = BottomSheetDialog(this, R.style.BottomSheetDialog)
        bottomSheetDialog.setContentView(bottomSheetView)
        val tvTakePhoto = bottomSheetView.findViewById<TextView>(R.id.tvTakePhoto)
        val tvGallery = bottomSheetView.findViewById<TextView>(R.id.tvGallery)
        val tvCancel = bottomSheetView.findViewById<TextView>(R.id.tvCancel)

        tvTakePhoto.setOnClickListener {
            bottomSheetDialog.dismiss()
            // The back camera id is passed as input to the TakePicture contract.
            takePictureContract.launch(Camera.CameraInfo.CAMERA_FACING_BACK)
        }

        tvGallery.setOnClickListener {
            Toast.makeText(this, "Open Gallery", Toast.LENGTH_SHORT).show()
            bottomSheetDialog.dismiss()
            pickImages.launch("image/*")
        }

        tvCancel.setOnClickListener {
            Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show()
            bottomSheetDialog.dismiss()
        }

        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()
    }

    /**
     * A non-cancellable message dialog with a single OK button that closes it.
     */
    private fun showAlertDialog(strTitle: String, strMessage: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        builder.setPositiveButton(R.string.str_ok) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        val dialog: AlertDialog = builder.create()
        dialog.setCancelable(false)
        dialog.setOnShowListener { arg0 ->
            val adWindow = (arg0 as AlertDialog).window
            val btn = arg0.getButton(AlertDialog.BUTTON_POSITIVE)
            // Wrap-content params with side margins replace the button's default layout params,
            // giving it space on both sides.
            val paramsNew = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            paramsNew.setMargins(20,0,20,0)
            btn.setLayoutParams(paramsNew)
        }
        dialog.show()
    }

    //upload picture api
    private fun uploadProfilePicToServer(profilePictureByteArray:ByteArray) {
        // Setting the flag to 1 first shows the progress overlay in the prompt dialog while the
        // upload runs.
        searchResultViewModel.setProfilePictureUploadingFlag(1)
        val params = mutableMapOf<String, String>("cmd" to "uploadImage")
        // The upload parameters are passed to the server exactly as written.
        params["params"] = "{\"0\":[\"main\",\"400\",\"400\",\"90\"]}"

        apiController.uploadImage(
            "api",
            params,
            profilePictureByteArray,
            "profilePicUpload"
        ) {
            // Only a non-null response changes the flag. A zero errorCode with an empty image path
            // still counts as a failure.
            if (it != null) {
                val responseObj = Util.convertStringToJson(it)
                val errorCode = Util.getIntFromJsData(responseObj, "errorCode", -1)
                if (errorCode == 0) {
                    val imageUrl =
                        Util.getStringFromJsData(responseObj, arrayListOf("data", "main"), "")
                    if (imageUrl.isNotEmpty() && imageUrl.length > 0) {
                        // The returned path is stored with "https:" placed in front of it.
                        val dicUrl = "https:" + imageUrl
                        updateUserProfilePicInSharedPref(dicUrl)
                        searchResultViewModel.setUpdateProfileDataChangedFlag(true)
                        // The data-changed flag is set before the uploading flag, so observers of
                        // profile data see the change by the time the dialog closes.
                        searchResultViewModel.setProfilePictureUploadingFlag(0)
                        Toast.makeText(this, "Profile picture updated successfully.",Toast.LENGTH_SHORT).show()
                    } else {
                        searchResultViewModel.setProfilePictureUploadingFlag(-1)
                    }

                }else{
                    searchResultViewModel.setProfilePictureUploadingFlag(-1)
                    Toast.makeText(this, "Failed to update Profile picture.",Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    /**
     * Rewrites only the profile_pic field of the stored user-info JSON and keeps every other
     * field. Nothing is written when no user info is stored.
     */
    private fun updateUserProfilePicInSharedPref(profileImageUrl: String){
        val sp : SharedPreferences = this.getSharedPreferences("user-info", Context.MODE_PRIVATE)
        val userInfo = sp.getString("user-info","")
        if (!userInfo.isNullOrEmpty()) {
            val jsonObject = JSONObject(userInfo)
            jsonObject.put("profile_pic",profileImageUrl)
            val userInfoStr = jsonObject.toString()
            Util.addStringToSharedPref(this, "user-info", userInfoStr)
        }

    }

    /**
     * Returns the full contents behind the uri, or null when the resolver gives no stream. The
     * stream is closed after reading, and an unreadable uri throws FileNotFoundException.
     */
    private fun createImageData(uri: Uri): ByteArray? {

        val inputStream = contentResolver.openInputStream(uri)
        return inputStream?.let {
            return inputStream.buffered().use {
                it.readBytes()
            }
        }
    }

    /**
     * Starts two asynchronous listings of the offline regions stored on the device. The first
     * listing copies any regions it gets into a local list, and an error from it is ignored.
     */
    private fun downloadedRegionList(){
        var offlineList = arrayOf<OfflineRegion>();
        var downloadedList = arrayListOf<OfflineRegion>();

        OfflineManager.getInstance(this).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineregions: Array<OfflineRegion>?) {
                if (offlineregions != null && offlineregions.isNotEmpty()) {
                    offlineList = offlineregions;
                    offlineList.forEach { region ->
                        downloadedList.add(region)
                    }
                }
                return
            }

            override fun onError(error: String?) {

            }

        })
        // The names and sizes feed the MyFarwide offline-maps carousel.
        OfflineManager.getInstance(this).listOfflineRegions(DownloadedRegionListCallback(this, Ref.ObjectRef<Array<OfflineRegion>>().apply { element = offlineList }, arrayListOf()))
    }

    /**
     * Shows CustomBottomSheetFragment under the tag "Dialog".
     */
    private fun selectPhotoToUpdate() {
        val bottomSheet = CustomBottomSheetFragment()
        bottomSheet.show(supportFragmentManager, "Dialog")
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts. A cancelled
     * capture returns a null bitmap, and nothing is uploaded.
     */
    private val takePictureContract = registerForActivityResult(TakePicture()) { bitmap ->
        // Check bitmap and convert to byteArray
        if (bitmap == null)
            return@registerForActivityResult
        val byteStream = ByteArrayOutputStream()
        // JPEG at quality 80 keeps the upload smaller than the raw bitmap.
        bitmap?.compress(Bitmap.CompressFormat.JPEG,80,byteStream)
        val imageData = byteStream.toByteArray()
        uploadProfilePicToServer(imageData)
    }

    /**
     * A null uri means the user backed out of the picker; nothing is uploaded in that case.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetContent()) {uri ->
        if (uri != null) {
            // Read the image bytes and upload them
            val imageData = createImageData(uri)
            if (imageData != null){
                uploadProfilePicToServer(imageData) }
        }
    }
    //get the last Count from Refrence

    private fun getLastPopupCount(): Int {
        // Both branches return the stored show count, or 0 when none is stored; a count at or
        // above the limit is only logged.
        val sharedPreferences: SharedPreferences = this.getSharedPreferences("profilePicPopupPref", Context.MODE_PRIVATE)
        var popupShowCount: Int
        if (sharedPreferences.contains("PopShowCount")) {
            popupShowCount = sharedPreferences.getInt("PopShowCount", 0)


        } else {
            popupShowCount = 0

        }
        if (popupShowCount < Util.MX_POPUP_UPDATE_PROFILE_SHOW_COUNT) {


            return popupShowCount
        } else {
            Timber.e("lastCount%s",popupShowCount)

            return popupShowCount
        }

    }

    /**
     * A value of 0 means the profile prompt has never been shown, or its time was never stored.
     */
    private fun getLastProfilePicPopupTime(): Long {
        var sharedPreferences: SharedPreferences = this.getSharedPreferences("profilePicPopupPref", Context.MODE_PRIVATE);
        val lastPopUpTime = sharedPreferences.getLong("lastPopTime", 0)
        Timber.e("lastsoPref%s",lastPopUpTime)
        return  lastPopUpTime
    }

    //##### get array index
    private fun getTimeArrayIndex(): Int{
        // This also writes indexCount as a side effect, so any call refreshes the cached field.
        val sPref: SharedPreferences = this@MainActivity.getSharedPreferences("profilePicPopupPref", Context.MODE_PRIVATE);
        indexCount = sPref.getInt("array_index", 0);
        Timber.e("indexval%s",indexCount)
        return indexCount
    }

    //#### request runtime permissions

    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The result maps each requested permission to whether it was granted. Each denied one
            // shows its own toast with the full permission name.
            for (item in it) {
                if (item.value == false) {
                    Toast.makeText(this, item.key + " permission not granted.", Toast.LENGTH_SHORT).show()
                }
            }
        }

}
