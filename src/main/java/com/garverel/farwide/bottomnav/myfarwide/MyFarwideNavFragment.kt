/*
 * Drives the profile tab of the app's bottom navigation: a header filled from the cached
 * "user-info" JSON, two tab strips whose content fragments load only after saved data arrives from
 * the server, a horizontal list of downloaded offline map packs, and a tap-to-edit flow that opens
 * EditProfileActivity. onCreateView binds every view before it starts the preference read and the
 * two loaders, because those calls write straight into the views. The offline map list is one
 * mutable list shared with its adapter. It is refilled in place and then the adapter is notified.
 * Refreshes are driven by boolean flags on shared activity-scoped view models, and onResume raises
 * the offline-maps flag each time the screen returns.
 */
package com.garverel.farwide.bottomnav.myfarwide

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.squareup.picasso.Picasso
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.EditProfileActivity
import com.garverel.farwide.screens.activities.WebViewActivity
import com.garverel.farwide.screens.adapters.OfflineMapsRecyclerAdapter
import com.garverel.farwide.screens.fragments.SavedItemsHolderFragment
import com.garverel.farwide.screens.fragments.UserPhotosFragment
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.mapview.OfflineMapPackInfo
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * Fragment whose header, saved-item tabs, media tabs and offline map list are built once in
 * onCreateView and then kept current by view model observers and the edit-profile activity result.
 */
class MyFarwideNavFragment : Fragment() {
    private lateinit var tvUserInitials: TextView
    private lateinit var tvHeading: TextView
    private lateinit var tvSubHeading1: TextView

    private lateinit var tvSubHeading2: TextView
    lateinit var ivLoader: ImageView
    private lateinit var ivProfilePic: ImageView
    lateinit var savedItemsTabLayout: TabLayout
    lateinit var mediaTabLayout: TabLayout
    private lateinit var userInfoCardView: CardView
    lateinit var progressBar: FrameLayout
    lateinit var overlayViewEdit: View
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var mapViewModel: MapViewModel
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    /**
     * Taken from the "user_seq" key of the cached profile and appended to the ad link opened from
     * adFrame. It stays empty until a parsed profile supplies it.
     */
    private var userSeq: String = ""
    /**
     * The handler and controller are created with the fragment. Requests are tagged ("myFarwide",
     * "getMyProfileData") so that they can be cancelled by tag later.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private lateinit var offlineMapsRecycler: RecyclerView
    /**
     * Last profile parsed from shared preferences. It is sent to EditProfileActivity whenever the
     * live profile request fails or returns no user_info.
     */
    private var profileDataJson: JsonObject = JsonObject(mapOf())
    /**
     * Backing list for the offline maps adapter. The view model's pack names come first, followed
     * by one entry with an empty name that acts as the add/download tile.
     */
    private val offlineMapsList = arrayListOf<OfflineMapPackInfo>()
    private lateinit var adFrame: FrameLayout
    private val _EDITPROFILEREQUESTCODE = 1
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // All four view models are scoped to the activity, so flags set here are seen by other
        // screens of the same activity and the other way round. Only MapViewModel needs the
        // injected factory.
        searchResultViewModel =
            ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        feedViewModel =
            ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        areaCardViewModel =
            ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        val viewModelFactory: ViewModelProvider.Factory =
            Injection.provideViewModelFactory(requireActivity())
        mapViewModel =
            ViewModelProvider(requireActivity(), viewModelFactory).get(MapViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_nav_myfarwide, container, false)
        savedItemsTabLayout = view.findViewById(R.id.savedItemsTabLayout)
        mediaTabLayout = view.findViewById(R.id.mediaTabLayout)
        userInfoCardView = view.findViewById(R.id.userInfoCardView)
        progressBar = view.findViewById(R.id.progressBar)
        tvHeading = view.findViewById(R.id.tvHeading)
        tvSubHeading1 = view.findViewById(R.id.tvSubHeading1)
        ivLoader = view.findViewById(R.id.ivLoader)
        tvSubHeading2 = view.findViewById(R.id.tvSubHeading2)
        ivProfilePic = view.findViewById(R.id.ivProfilePic)
        tvUserInitials = view.findViewById(R.id.tvUserInitials)
        overlayViewEdit = view.findViewById(R.id.overlayViewEdit)
        offlineMapsRecycler = view.findViewById(R.id.offlineMapsRecycler)
        adFrame = view.findViewById(R.id.adFrame)
        // Glide plays the loader drawable in ivLoader. ivLoader is shown together with progressBar
        // while the profile request runs.
        val loadSpinner: RequestBuilder<Drawable> =
            Glide.with(requireContext()).load(R.drawable.loader)
        loadSpinner.into(ivLoader)
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // Tabs are added with setSelected = false, so no tab is selected and no content fragment
        // loads until fetchMyFarwideSavedDataFromServer attaches the listener and selects tab 0.
        savedItemsTabLayout.addTab(savedItemsTabLayout.newTab().setText(R.string.tab_hunting), false)
        savedItemsTabLayout.addTab(savedItemsTabLayout.newTab().setText(R.string.tab_fishing), false)
        savedItemsTabLayout.addTab(savedItemsTabLayout.newTab().setText(R.string.tab_poi), false)
        savedItemsTabLayout.addTab(savedItemsTabLayout.newTab().setText(R.string.tab_waypoints), false)
        savedItemsTabLayout.addTab(savedItemsTabLayout.newTab().setText(R.string.tab_custom_shapes), false)
        mediaTabLayout.addTab(mediaTabLayout.newTab().setText(R.string.tab_recents), false)
        mediaTabLayout.addTab(mediaTabLayout.newTab().setText(R.string.tab_albums), false)
        // The header is filled from the local cache first. The server calls below then update only
        // the tab content and the offline list.
        fetchUserProfileDataFromSharedPref()
        fetchMyFarwideSavedDataFromServer()
        populateOfflineMaps()
        //Set observer
        searchResultViewModel.getUpdateProfileDataChangedFlag()
            .observe(viewLifecycleOwner,
                androidx.lifecycle.Observer<Boolean> { b ->
                    if (b) {
                        fetchUserProfileDataFromSharedPref()
                    }
                })
        // Rebuilds the offline list whenever the flag is true. onResume raises it on every resume,
        // and deleteRegion raises it after a deletion.
        mapViewModel.getRefreshOfflineMapsListFlag()
            .observe(viewLifecycleOwner, Observer<Boolean> { b ->
                if (b) {
                    // The adapter is null only if populateOfflineMaps has not yet run. Otherwise
                    // the same list instance given to the adapter is cleared, refilled with the
                    // view model's names plus the empty-name tile, and re-rendered.
                    if (offlineMapsRecycler.adapter == null) {
                        populateOfflineMaps()
                    } else {
                        offlineMapsList.clear()
                        offlineMapsList.addAll(mapViewModel.getOfflineMapNamesList())
                        offlineMapsList.add(OfflineMapPackInfo(""))
                        offlineMapsRecycler.adapter?.notifyDataSetChanged()
                    }
                }
            })
        // Opens the ad link in WebViewActivity. The extras give the title, the URL with userSeq
        // appended, and "MyFarwide" as the source screen.
        adFrame.setOnClickListener {
            val moveToWebView = Intent(context, WebViewActivity::class.java)
            moveToWebView.putExtra(
                "TITLE",
                "FarWide"
            )
            moveToWebView.putExtra(
                "URL",
                "https://search.example/rd?aid=AD_PARTNER_ID&uid=" + userSeq
            )
            moveToWebView.putExtra("sourceFrom", "MyFarwide")
            startActivity(moveToWebView)
        }
        // Shows the loader and the overlay, raises the profile-changed flag and fetches the live
        // profile. calllGetProfileAPI hides both views again in every response branch.
        userInfoCardView.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            overlayViewEdit.visibility = View.VISIBLE
            searchResultViewModel.setUpdateProfileDataChangedFlag(true)
            calllGetProfileAPI()
        }
        return view
    }

    /**
     * Fetches the current profile and then always opens EditProfileActivity for a result. It
     * passes data.user_info when errorCode is 0 and that object is non-empty, and the cached
     * profileDataJson in every other case. A missing errorCode reads as -1 and counts as a
     * failure.
     */
    private fun calllGetProfileAPI() {
        // Cancelling any earlier request with the same tag keeps a repeated tap on the card from
        // producing two responses and two edit screens.
        apiController.cancelRequest("getMyProfileData")
        val data2Post = mutableMapOf("cmd" to "getMyProfileData", "type" to "S")
        apiController.postFeedRequest("", data2Post, "getMyProfileData") { result ->
            val responseData = Util.convertStringToJson(result)
            val responseCode = Util.getIntFromJsData(responseData, "errorCode", -1)
            if (responseCode == 0) {
                val profileData =
                    Util.getJsonObjectFromJsData(responseData, arrayListOf("data", "user_info"))
                if (!profileData.isEmpty()) {
                    progressBar.visibility = View.GONE
                    overlayViewEdit.visibility = View.GONE
                    val moveToEditProfile = Intent(context, EditProfileActivity::class.java)
                    moveToEditProfile.putExtra(
                        "profileData",
                        profileData.toString()
                    )
                    // The result comes back in onActivityResult under
                    // Util._EDITPROFILEREQUESTCODE, which is the code checked there.
                    startActivityForResult(moveToEditProfile, Util._EDITPROFILEREQUESTCODE)
                }else{
                    progressBar.visibility = View.GONE
                    overlayViewEdit.visibility = View.GONE
                    val moveToEditProfile = Intent(context, EditProfileActivity::class.java)
                    moveToEditProfile.putExtra(
                        "profileData",
                        profileDataJson.toString()
                    )
                    startActivityForResult(moveToEditProfile, Util._EDITPROFILEREQUESTCODE)
                }
            }else{
                progressBar.visibility = View.GONE
                overlayViewEdit.visibility = View.GONE
                val moveToEditProfile = Intent(context, EditProfileActivity::class.java)
                moveToEditProfile.putExtra(
                    "profileData",
                    profileDataJson.toString()
                )
                startActivityForResult(moveToEditProfile, Util._EDITPROFILEREQUESTCODE)
            }

        }
    }

    /**
     * Loads the user's saved cards, media and points of interest. A null or empty body, or a
     * response without a non-empty "data" object, leaves both tab strips unselected and their
     * containers empty.
     */
    private fun fetchMyFarwideSavedDataFromServer() {

        val data2Post =
            mutableMapOf("cmd" to "getSavedCardMediaAndPoiOfUser")
        apiController.post("api", data2Post, "myFarwide") { result ->
            if (result.isNullOrEmpty()) return@post
            val responseData = Util.convertStringToJson(result)
            val savedData = Util.getJsonObjectFromJsData(responseData, "data")
            if (!savedData.isEmpty()) {
                // The view model must hold the processed data before the tabs are selected,
                // because selecting a tab creates the fragment that displays it.
                searchResultViewModel.processAndStoreUserSavedCardMediaAndPoiData(savedData)
                // The listener is attached before selectTab, so that selecting tab 0 fires
                // onTabSelected and loads the first content fragment of each strip.
                setupTabLayout(savedItemsTabLayout)
                savedItemsTabLayout.selectTab(savedItemsTabLayout.getTabAt(0))
                setupTabLayout(mediaTabLayout)
                mediaTabLayout.selectTab(mediaTabLayout.getTabAt(0))
            }
        }
    }

    /**
     * Logs a SELECT_CONTENT analytics event carrying a single string parameter, for example key
     * "MYFARWIDE" with value "1" from onResume.
     */
    private fun logFirebaseEvent(key: String, value: String) {
        val bundle = Bundle()
        bundle.putString(key, value)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * Fills the header from the "user-info" JSON string in shared preferences. If parsing fails,
     * the object stays empty and nothing is updated: the views keep their current text and
     * profileDataJson keeps its previous value.
     */
    private fun fetchUserProfileDataFromSharedPref() {
        val userData = Util.getStringFromSharedPreferences(requireActivity(), "user-info")
        val json = Json(
            JsonConfiguration.Stable
        )
        var jsonObject = JsonObject(mapOf())
        try {
            jsonObject = json.parseJson(userData).jsonObject
        } catch (e: Exception) {
        }
        if (!jsonObject.isEmpty()) {
            profileDataJson = jsonObject
            val fName = Util.fromHtml(Util.getStringFromJsonObject(jsonObject, "fname"))
            val lName = Util.fromHtml(Util.getStringFromJsonObject(jsonObject, "lname"))
            // userSeq is refreshed only here, so the ad link uses the value from the most recent
            // successful parse.
            userSeq = Util.getStringFromJsonObject(jsonObject, "user_seq")
            tvHeading.text = "$fName $lName"
            tvSubHeading1.text = Util.getStringFromJsonObject(jsonObject, "email")
            val location = Util.getJsonObjectFromJsData(jsonObject, "location")
            val city = Util.getStringFromJsonObject(jsonObject, "city")
            val state = Util.getStringFromJsonObject(jsonObject, "state")
            val country = Util.getStringFromJsonObject(jsonObject, "country")
            val zipCode = Util.getStringFromJsonObject(jsonObject, "zipcode")
            // Top-level city and state take priority. Only when both are empty is the nested
            // "location" object used, which writes tvSubHeading2 a second time.
            setLocation(city, state)
            if (city.isEmpty() && state.isEmpty()) {
                setLocation(
                    Util.getStringFromJsonObject(location, "city"),
                    Util.getStringFromJsonObject(location, "state")
                )
            }

            var profilePic = Util.getStringFromJsonObject(jsonObject, "profile_pic")
            if (profilePic.isNotEmpty() && !profilePic.startsWith("https:", true)) {
                profilePic = "https:" + profilePic
            }
            // Without a picture, the initials view is shown instead. For example, fname "ann" and
            // lname "lee" give "AL", and an empty lname gives just "A".
            if (profilePic.isEmpty()) {
                val initials = "${fName.firstOrNull()?.let { Character.toUpperCase(it) } ?: ""}${lName.firstOrNull()?.let { Character.toUpperCase(it) } ?: ""}"
                tvUserInitials.text = initials
                tvUserInitials.visibility = View.VISIBLE
            } else {
                // Picasso loads the image asynchronously into ivProfilePic, and the initials view
                // is hidden so it does not cover the photo.
                Picasso.get().load(profilePic).into(ivProfilePic)
                tvUserInitials.visibility = View.GONE
            }

        }
    }

    /**
     * Builds the location subheading from whichever parts are present and writes it to
     * tvSubHeading2. When both are empty it writes "", which clears any earlier value.
     */
    private fun setLocation(city: String, state: String) {
        var strLocation = ""
        if (city.isNotEmpty() && state.isNotEmpty()) {
            // Example: city "Boise" and state "ID" give "Boise, ID, ". trim() makes that "Boise,
            // ID," and removeSuffix drops the trailing comma, giving "Boise, ID".
            val str = "$city, $state, "
            strLocation = str.trim().removePrefix(",").removeSuffix(",")
        } else if (city.isNotEmpty() && state.isEmpty()) {
            strLocation = "$city ".trim().removePrefix(",").removeSuffix(",")
        } else if (state.isNotEmpty() && city.isEmpty()) {
            strLocation = "$state ".trim().removePrefix(",").removeSuffix(",")
        }
        tvSubHeading2.text = strLocation
    }

    private fun fetchUserProfileData() {
        val data2Post = mutableMapOf("cmd" to "getUserProfileDetails")
        apiController.post("api_v2", data2Post, "userProfile") { result ->
            val json = Json(JsonConfiguration.Stable)
            val jsonParser = json.parseJson(result!!).jsonObject
            if (jsonParser.contains("data")) {
                val dataJsArray = jsonParser["data"]
                if (dataJsArray is JsonArray) {
                    val userData = dataJsArray.jsonArray
                    if (userData.isNotEmpty()) {
                        val data = userData[0].jsonObject
                        val fName = Util.getStringFromJsonObject(data, "fname")
                        val lName = Util.getStringFromJsonObject(data, "lname")
                        tvHeading.text = "$fName $lName"
                        tvSubHeading1.text = Util.getStringFromJsonObject(data, "email")
                        tvSubHeading2.text = "${Util.getStringFromJsonObject(
                            data,
                            "city"
                        )}, ${Util.getStringFromJsonObject(data, "state")}"
                        val profilePic = "https:${Util.getStringFromJsonObject(data, "profile_pic")}"
                        Picasso.get().load(profilePic).into(ivProfilePic)
                    }
                }
            }
        }
    }

    /**
     * Sets up the horizontal offline maps list and its adapter. Clicks and delete requests come
     * back through the two lambdas, which receive the tapped entry and its position in
     * offlineMapsList.
     */
    private fun populateOfflineMaps() {
        offlineMapsRecycler.layoutManager = LinearLayoutManager(context).also {
            it.orientation = RecyclerView.HORIZONTAL
        }
        offlineMapsList.clear()
        offlineMapsList.addAll(mapViewModel.getOfflineMapNamesList())
        // The trailing entry without a name opens the map for a new download
        offlineMapsList.add(OfflineMapPackInfo(""))
        val onMapClick = { offlineMapPackInfo: OfflineMapPackInfo, index: Int ->
            if (offlineMapPackInfo.offlinePackName.isEmpty()) {
                if (!Util.offlineModeFlag) {
                    Util.hideAllBottomSheets()
                    mapViewModel.setShowOnlyMapFlag(true)
                } else {
                    showCannotDownloadDialog()
                }
            } else {
                // For a named pack, the event is logged and the list index is passed to
                // MapViewModel as the pack to open. This index counts from the start of
                // offlineMapsList, which begins with the view model's own names.
                logFirebaseEvent("MYFARWIDE_OFFLINEMAPS", "1")
                mapViewModel.setOfflinePackToOpenIndex(index)
            }
        }
        // Deleting does not happen directly. The position first goes through a confirmation
        // dialog, and only its Delete button continues to the actual removal.
        val onMapDelete = { position: Int ->
            showDeleteRegionAlertNew(
                "Remove Offline Map",
                "This Offline Map can not be accessed once deleted.",
                position
            )
        }
        offlineMapsRecycler.adapter =
            OfflineMapsRecyclerAdapter(requireContext(), offlineMapsList, onMapClick, onMapDelete)
    }

    /**
     * Informational dialog built from the shared custom layout. It cannot be cancelled by back or
     * outside touch, so its OK text is the only way to close it.
     */
    private fun showCannotDownloadDialog() {
        val alertDialogBuilder = AlertDialog.Builder(requireContext())
        val view = layoutInflater.inflate(R.layout.custom_invalid_url, null)
        alertDialogBuilder.setView(view)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = resources.getString(R.string.str_offline_modE_enabled)
        val tvDesc = view.findViewById<TextView>(R.id.tvDesc)
        tvDesc.text = "You cannot download new offline map."


        val alertDialogCreate = alertDialogBuilder.create()
        val window: Window? = alertDialogCreate.window
        // The window background is made transparent so only the custom layout's own background is
        // visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialogCreate.setCancelable(false)

        val btnOk = view.findViewById<TextView>(R.id.tvOK)
        btnOk.setOnClickListener {
            alertDialogCreate.dismiss()
        }
        alertDialogCreate.show()
    }

    /**
     * Attaches the selection listener that swaps the content fragment under a tab strip. One
     * listener serves both strips and tells them apart by view id.
     */
    private fun setupTabLayout(tabLayout: TabLayout) {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // A tab event can arrive after the fragment's view is gone. In that case the
                // handler returns early and touches no views or fragments.
                if (view == null) return
                // This assumes the TabLayout's first child is the tab strip and that each tab view
                // is a LinearLayout. The strip is scrolled by half of that tab's layout-param
                // width.
                val tabStrip = tabLayout.getChildAt(0) as LinearLayout
                val lLayout = tabStrip.getChildAt(tab.position) as LinearLayout
                val layoutParams = lLayout.layoutParams as LinearLayout.LayoutParams
                val width = layoutParams.width
                tabLayout.scrollX = (width / 2)
                if (tabLayout.id == R.id.savedItemsTabLayout) {
                    // The tab label is used both as the argument to the new fragment and as its
                    // transaction tag. SavedItemsHolderFragment also receives a fixed 3, and the
                    // view model is told which saved category to fetch.
                    replaceFragment(
                        R.id.savedItemsContainer,
                        SavedItemsHolderFragment.newInstance(tab.text.toString(), 3),
                        tab.text.toString()
                    )
                    searchResultViewModel.setFetchMyFarwideSavedCardsFlag(tab.text.toString())
                } else {
                    replaceFragment(
                        R.id.photoAlbumContainer,
                        UserPhotosFragment.newInstance(tab.text.toString(), tab.text.toString()),
                        tab.text.toString()
                    )
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })
    }

    /**
     * Asks for confirmation before deleting the offline pack at position pos. It returns early if
     * the fragment is no longer attached, since requireContext in the show listener would
     * otherwise throw.
     */
    private fun showDeleteRegionAlertNew(strTitle: String, strMessage: String, pos: Int) {
        if (!isAdded) return
        val builder = AlertDialog.Builder(context)
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        // Only the positive button starts the deletion. The negative button's empty handler relies
        // on the dialog dismissing itself on any button press.
        builder.setPositiveButton(R.string.delete) { _: DialogInterface?, _: Int ->
            downloadedRegionListToDelete(
                pos
            )
        }
        builder.setNegativeButton(R.string.str_cancel) { _: DialogInterface?, _: Int -> }
        val dialog = builder.create()
        dialog.setCancelable(false)
        // Button views exist only once the dialog is shown, so the cancel button's 20-pixel side
        // margins are applied in the show listener.
        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            requireContext()
            val alertDialog = dialogInterface as AlertDialog
            alertDialog.window
            val cancelBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(20, 0, 20, 0)
            cancelBtn.layoutParams = layoutParams
        }
        dialog.show()
    }

    private fun showDeleteRegionAlert(strTitle: String, strMessage: String, pos: Int) {
        val builder =
            androidx.appcompat.app.AlertDialog.Builder(requireContext())
        //set title
        val tvTitle = TextView(requireContext())
        tvTitle.text = strTitle
        tvTitle.setPadding(10, 20, 10, 0)
        tvTitle.gravity = Gravity.CENTER
        tvTitle.textSize = 18f
        val typeface: Typeface? =
            ResourcesCompat.getFont(requireContext(), R.font.opensans_semibold)
        tvTitle.typeface = typeface
        builder.setCustomTitle(tvTitle)
        //Creating dialog box
        val text = SpannableString(strMessage)
        text.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0,
            text.length,
            0
        )
        builder.setMessage(text)
        builder.setCancelable(false)
        builder.setNegativeButton(
            android.R.string.cancel
        ) { dialog: DialogInterface, which: Int -> dialog.cancel() }
        builder.setPositiveButton(R.string.delete
        ) { dialog: DialogInterface, which: Int ->
            dialog.cancel()
        }
        val dialog: androidx.appcompat.app.AlertDialog = builder.create()
        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            val colorId = ContextCompat.getColor(requireContext(), R.color.farwideTextColorRed)
            val alertDialog = dialogInterface as androidx.appcompat.app.AlertDialog
            alertDialog.window
            val cancelBtn =
                alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)
            val deleteBtn =
                alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)

            //Set layout for deletion and cancel buttons
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            deleteBtn.setTextColor(colorId)
            deleteBtn.typeface = typeface
            deleteBtn.isAllCaps = false
            cancelBtn.isAllCaps = false
            cancelBtn.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.farwideBlueColor
                )
            )
            cancelBtn.typeface = typeface

            //Set margin for positive and negative buttons
            layoutParams.setMargins(20, 0, 20, 0)
            layoutParams.gravity = Gravity.CENTER
            layoutParams.weight = 10f
            cancelBtn.layoutParams = layoutParams
            deleteBtn.layoutParams = layoutParams
        }
        dialog.show()
    }

    /**
     * Deletes the Mapbox offline region at posVal. An index outside the region array is caught and
     * leaves offlineRegion null, and the user then sees an error toast.
     */
    private fun deleteRegion(posVal: Int, offlineRegionsList: Array<out OfflineRegion>) {
        var pos = posVal
        var offlineRegion: OfflineRegion? = null
        try {
            offlineRegion = offlineRegionsList[pos]
        } catch (e: Exception) {
        }
        if (offlineRegion == null) {
            Toast.makeText(
                requireContext(), "Error occurred while trying to delete offline " +
                        "map", Toast.LENGTH_SHORT
            ).show()
        } else {
            val finalPos: Int = pos
            offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                // After a successful delete, the same position is removed from both the local list
                // and the view model's name list, so the two stay aligned. The list is then
                // re-rendered and the refresh flag raised so the observer rebuilds it.
                override fun onDelete() {
                    try {
                        // The toast reads the pack name before removeAt, because after the removal
                        // that index refers to the next entry.
                        Toast.makeText(
                            requireContext(),
                            "Offline pack ${
                                offlineMapsList[finalPos].offlinePackName
                            } deleted", Toast.LENGTH_LONG
                        ).show()
                        offlineMapsList.removeAt(finalPos)
                        mapViewModel.removeOfflinePackName(finalPos)
                        offlineMapsRecycler.adapter?.notifyDataSetChanged()
                        mapViewModel.setRefreshOfflineMapsListFlag(true)
                    } catch (e: Exception) {
                        Timber.e("%s", e.message)
                    }
                }

                override fun onError(error: String) {}
            })
        }
    }

    /**
     * Fetches the downloaded regions from OfflineManager asynchronously and then deletes the one
     * at pos. The list position is used directly as the index into the array Mapbox returns.
     */
    private fun downloadedRegionListToDelete(pos: Int) {
        val offlineManager: OfflineManager = OfflineManager.getInstance(requireContext())
        offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) {
                deleteRegion(pos, offlineRegions)
            }

            override fun onError(error: String) {}
        })
    }

    /**
     * Swaps the fragment in containerViewId using the activity's fragment manager. The isAdded
     * check keeps requireActivity from throwing when a late tab event arrives after detach.
     * commit() runs the transaction asynchronously.
     */
    private fun replaceFragment(containerViewId: Int, fragment: Fragment, tag: String) {
        if (!isAdded) return
        val transaction = requireActivity().supportFragmentManager.beginTransaction()
        transaction.replace(containerViewId, fragment, tag)

        transaction.commit()
    }

    override fun onResume() {
        // Raising the flag on every resume makes the observer rebuild the offline list, so packs
        // downloaded on other screens appear when the user returns.
        mapViewModel.setRefreshOfflineMapsListFlag(true)
        logFirebaseEvent("MYFARWIDE", "1")
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the saved-data and profile requests by tag, so their callbacks are not delivered
        // to a destroyed fragment.
        apiController.cancelRequest("myFarwide")
        apiController.cancelRequest("getMyProfileData")
        Log.d("My FARWIDE###", "My farwide -> destroying ${this.id}")
    }

    /**
     * Handles only a successful return from EditProfileActivity. It asks the feed view model to
     * reload the profile, updates the header from the returned extras, and raises the
     * profile-changed flag so the header is also reread from shared preferences.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Util._EDITPROFILEREQUESTCODE && resultCode == Activity.RESULT_OK) {
            feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
            val picUrl = data?.getStringExtra("profilePic")
            var fName = data?.getStringExtra("fname")
            var lName = data?.getStringExtra("lname")
            var state = data?.getStringExtra("state")
            var city = data?.getStringExtra("city")
            var zipCode = data?.getStringExtra("zip")
            var fullName = fName + " " + lName
            // The name is replaced only when first and last name together are non-blank after
            // trimming. Otherwise the previous heading stays.
            fullName = fullName.trim()
            if (fullName.isNotEmpty()) tvHeading.text = fullName

            var location: String = "$city, $state "
            location = location.trim().removePrefix(",").removeSuffix(",")
            setLocation(city.toString(), state.toString())
            // With no picture URL, initials are shown. For example, fname "maria" and lname "o"
            // give "MO". With a URL, Picasso loads it and the initials view is hidden.
            if (picUrl.isNullOrEmpty()) {
                val initials =
                    "${fName?.firstOrNull()?.let { Character.toUpperCase(it) } ?: ""}${lName?.firstOrNull()?.let { Character.toUpperCase(it) } ?: ""}"
                tvUserInitials.text = initials
                tvUserInitials.visibility = View.VISIBLE
            } else {
                Picasso.get().load(picUrl).into(ivProfilePic)
                tvUserInitials.visibility = View.GONE
            }
            searchResultViewModel.setUpdateProfileDataChangedFlag(true)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

}
