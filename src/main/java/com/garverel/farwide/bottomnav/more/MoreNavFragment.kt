/*
 * Runs the More tab of the bottom navigation. It shows the signed-in user's name and either a
 * picture or initials, read from the stored user-info preference, and wires each menu row to an
 * action: web pages, offline maps, terms, password change, email drafts, the saved-cards bottom
 * sheet, profile editing or sign-out. All three view models come from the activity scope, so
 * anything cleared or flagged here is shared with other screens. A profile edit goes from a server
 * fetch into the edit activity and comes back through onActivityResult, which refreshes the header
 * and raises a shared flag that the observer in onCreateView watches to reread the stored profile.
 */
package com.garverel.farwide.bottomnav.more

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.facebook.login.LoginManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.firebase.analytics.FirebaseAnalytics
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.squareup.picasso.Picasso
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.ChangePasswordActivity
import com.garverel.farwide.screens.activities.EditProfileActivity
import com.garverel.farwide.screens.activities.ImageSliderActivity
import com.garverel.farwide.screens.activities.OfflineMapsActivity
import com.garverel.farwide.screens.activities.TermsOfServiceActivity
import com.garverel.farwide.screens.activities.WebViewActivity
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * Holds no constructor arguments; all state is built in onCreateView and the lifecycle callbacks
 * below.
 */
class MoreNavFragment : Fragment() {


    /**
     * Scoped to the hosting activity, so resetting notifications or requesting profile data here
     * affects the same instance other screens observe.
     */
    private lateinit var feedViewModel: FeedViewModel

    /**
     * Activity-scoped as well; it carries the profile-changed flag this fragment both raises and
     * observes, and it is cleared on sign-out.
     */
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * Assigned in onCreateView through the injected factory and read again in onResume and
     * deleteDownloadedMaps.
     */
    private lateinit var mapViewModel: MapViewModel

    /**
     * Looked up from the Util registry in each onResume rather than inflated here, so it refers to
     * a layout owned outside this fragment.
     */
    private lateinit var slidingFragmentLayout: CoordinatorLayout
    private val service = BackendApiHandler()
    /**
     * Shared by the sign-out call and the profile fetch; the profile request tag lets
     * calllGetProfileAPI cancel an earlier pending fetch.
     */
    private val apiController = BackendAPIController(service)
    /**
     * Stays empty until fetchUserProfileDataFromSharedPref finds a stored profile, in which case
     * the sign-out prompt shows no address.
     */
    private var userEmail = ""

    /**
     * The loader image and overlayView are shown while network work runs and hidden again in each
     * callback.
     */
    lateinit var ivLoader: ImageView
    lateinit var overlayView: View
    lateinit var progressBar: FrameLayout
    private val _EDITPROFILEREQUESTCODE = 1
    /**
     * Assigned only when the stored user-info string is non-empty; the fallback paths in
     * calllGetProfileAPI read it, and as a lateinit it must have been assigned before that read.
     */
    private lateinit var profData: JsonObject
    private lateinit var tvUserInitials: TextView
    private lateinit var tvUserName: TextView
    private lateinit var ivUserPic: ImageView
    private var userSeq = ""
    /**
     * Set inside the sign-out callback just before the activities are finished, so onDestroy can
     * tell a sign-out teardown apart from normal navigation.
     */
    private var logoutClicked = false
    /**
     * Filled from the Util registry in onResume so its swipe gesture can be switched off while
     * this tab is visible.
     */
    private var currentBottomSheet: CustomBottomSheet? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    companion object {
        /**
         * Takes no arguments and puts nothing in a Bundle, so every instance starts from the same
         * empty state.
         */
        fun newInstance(
        ): MoreNavFragment {
            return MoreNavFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // requireActivity() throws if the fragment is not attached; view models are fetched before
        // inflation because the click handlers below capture them.
        searchResultViewModel = ViewModelProvider(
            requireActivity()
        ).get(SearchResultViewModel::class.java)

        feedViewModel = ViewModelProvider(
            requireActivity()
        ).get(FeedViewModel::class.java)


        // MapViewModel needs dependencies from Injection, so it uses a factory, unlike the two
        // default-constructed view models above.
        val viewModelFactory = Injection.provideViewModelFactory(requireActivity())

        mapViewModel = ViewModelProvider(
            requireActivity(),
            viewModelFactory
        ).get(MapViewModel::class.java)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_nav_more, container, false)
        val tvLogout: TextView = rootView.findViewById(R.id.tvLogout)
        val tvChangePassword: TextView = rootView.findViewById(R.id.tvChangePassword)
        val tvTerms = rootView.findViewById<TextView>(R.id.tvTerms)
        val tvFeedback = rootView.findViewById<TextView>(R.id.tvFeedback)
        val tvContact = rootView.findViewById<TextView>(R.id.tvContact)
        val tvOfflineMaps = rootView.findViewById<TextView>(R.id.tvOfflineMaps)
        val ivFbLogo = rootView.findViewById<ImageView>(R.id.ivFbLogo)
        val ivInstaLogo = rootView.findViewById<ImageView>(R.id.ivInstaLogo)
        val ivTwitterLogo = rootView.findViewById<ImageView>(R.id.ivTwitterLogo)
        val tvSavedItems: TextView = rootView.findViewById(R.id.tvSavedItems)
        ivLoader = rootView.findViewById(R.id.ivLoader)
        overlayView = rootView.findViewById(R.id.overlayView)
        progressBar = rootView.findViewById(R.id.progressBar)
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())

        val profileHeaderLayout = rootView.findViewById<ConstraintLayout>(R.id.profileHeaderLayout)
        tvUserInitials = rootView.findViewById(R.id.tvUserInitials)
        tvUserName = rootView.findViewById(R.id.tvUserName)
        ivUserPic = rootView.findViewById(R.id.ivUserPic)
        // Loads the loader drawable through Glide so it can play while overlayView blocks the
        // screen.
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        // Fills the header once before the observer is registered, so the tab shows stored data
        // even if the flag never changes.
        fetchUserProfileDataFromSharedPref()

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed; only a
        // true value triggers a reread, and null or false are ignored.
        searchResultViewModel.updateProfileDataChangedFlag.observe(
            viewLifecycleOwner,
            object : Observer<Boolean> {
                override fun onChanged(updateProfileDataChangedFlag: Boolean?) {
                    if (updateProfileDataChangedFlag == true) {
                        fetchUserProfileDataFromSharedPref()
                    }
                }
            })


        tvSavedItems.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Logs a select-content event keyed by the row name, then opens the saved-cards
                // sheet with an empty category.
                logFirebaseEvent("MORE_SAVED", "1")
                searchResultViewModel.setSavedCardsCategory("")
                // Falls back to 1 when the registry has no value or holds a non-Int; a null or
                // wrong-typed value makes the cast throw, and the empty catch keeps the default.
                var peekHeight = 1
                try {
                    peekHeight = Util.getVal("BottomSheetPeekHeight") as Int
                } catch (e: Exception) {

                }
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.ALL_SAVED_CARDS_BOTTOMSHEET.sheetName,
                    peekHeight,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
            }
        })

        // Each social icon opens the same WebViewActivity with a title, a page URL and sourceFrom
        // "More"; only the extras differ between the three handlers.
        ivInstaLogo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Instagram")
                intent.putExtra("URL", "https://www.instagram.com/example_account/")
                intent.putExtra("sourceFrom", "More")
                startActivity(intent)
            }
        })

        ivTwitterLogo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Twitter")
                intent.putExtra("URL", "https://twitter.com/example_account")
                intent.putExtra("sourceFrom", "More")
                startActivity(intent)
            }
        })

        ivFbLogo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Facebook")
                intent.putExtra("URL", "https://www.facebook.com/example_account/")
                intent.putExtra("sourceFrom", "More")
                startActivity(intent)
            }
        })

        // Logs the MORE_OFFLINEMAPS event before launching, so the count includes taps even if the
        // activity fails to open.
        tvOfflineMaps.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                logFirebaseEvent("MORE_OFFLINEMAPS", "1")
                val intent = Intent(context, OfflineMapsActivity::class.java)
                startActivity(intent)
            }
        })

        tvTerms.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, TermsOfServiceActivity::class.java)
                startActivity(intent)
            }
        })

        tvChangePassword.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(context, ChangePasswordActivity::class.java)
                startActivity(intent)
            }
        })

        // Contact and feedback both build an email draft through Util with the same subject; only
        // the recipient differs.
        tvContact.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Util.startEmailIntent(
                    requireContext(),
                    "hello@company.example",
                    "Feedback about ExampleApp on Android"
                )
            }
        })

        tvFeedback.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Util.startEmailIntent(
                    requireContext(),
                    "service@company.example",
                    "Feedback about ExampleApp on Android"
                )
            }
        })

        tvLogout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A detached fragment has no context for the dialog builder, so taps that arrive
                // after detachment are dropped.
                if (!isAdded) {
                    return
                }
                val mutableAlertDialogBuilder = AlertDialog.Builder(context)
                mutableAlertDialogBuilder.setTitle("Sign out?")
                mutableAlertDialogBuilder.setMessage("Are you sure you want to sign out as ${userEmail}?")
                mutableAlertDialogBuilder.setPositiveButton("Sign out",
                    DialogInterface.OnClickListener { dialog, id ->
                        overlayView.visibility = View.VISIBLE
                        // Each of the four preference files has the key matching its file name
                        // removed; apply() writes asynchronously, and all of it happens before the
                        // logout request is sent.
                        var sharedPreferences =
                            requireContext().getSharedPreferences("login-status", Context.MODE_PRIVATE)
                        sharedPreferences.edit().apply {
                            this.remove("login-status")
                            this.apply()
                        }

                        sharedPreferences =
                            requireContext().getSharedPreferences("user-info", Context.MODE_PRIVATE)
                        sharedPreferences.edit().apply {
                            this.remove("user-info")
                            this.apply()
                        }
                        sharedPreferences =
                            requireContext().getSharedPreferences("feed-notifications", Context.MODE_PRIVATE)
                        sharedPreferences.edit().apply {
                            this.remove("feed-notifications")
                            this.apply()
                        }
                        // Clears the in-memory notification list right after its stored copy, so
                        // the view model does not keep the old list.
                        feedViewModel.resetNotificationsList()
                        sharedPreferences =
                            requireContext().getSharedPreferences("fcm-token", Context.MODE_PRIVATE)
                        sharedPreferences.edit().apply {
                            this.remove("fcm-token")
                            this.apply()
                        }
                        // The response body is ignored; the callback tears down the session no
                        // matter what the server returned.
                        apiController.post("openapi_v2", mutableMapOf<String, String>("cmd" to "logoutUser"), "logout") { _ ->
                            overlayView.visibility = View.GONE
                            // Set before finishAffinity so that onDestroy, which runs as the
                            // activities close, returns early.
                            logoutClicked = true
                            apiController.clearCookies()
                            searchResultViewModel.clearOldData()
                            mapViewModel.clearStoredData()
                            LoginManager.getInstance().logOut()
                            // finishAffinity closes this activity and the ones below it with the
                            // same affinity, then ImageSliderActivity is started as the new entry
                            // point.
                            requireActivity().finishAffinity()
                            val intent = Intent(context, ImageSliderActivity::class.java)
                            startActivity(intent)
                        }
                    })
                // The cancel button only dismisses; no stored data is touched.
                mutableAlertDialogBuilder.setNegativeButton("Cancel",
                    DialogInterface.OnClickListener { dialog, id ->

                    })

                val mutableAlertDialog = mutableAlertDialogBuilder.create()
                // With cancel disabled, back and outside taps do nothing, so the user must pick
                // one of the two buttons.
                mutableAlertDialog.setCancelable(false)
                // Runs once the dialog is shown, which is when its buttons exist; it gives the
                // negative button 20-pixel side margins, and requireContext() throws if the
                // fragment was detached by then.
                mutableAlertDialog.setOnShowListener { dialogInterface ->
                    requireContext()
                    val dialog = dialogInterface as AlertDialog
                    val dialogWindow = dialog.window
                    val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT ,  LinearLayout.LayoutParams.WRAP_CONTENT )
                    params.setMargins(20, 0, 20, 0)
                    negativeButton.layoutParams = params
                }
                mutableAlertDialog.show()
                // getButton is called after show() because the dialog builds its buttons only when
                // first shown; setAllCaps(false) keeps the labels as written.
                val positiveButton: Button = mutableAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton?.let {
                    it.setAllCaps(false)
                }

                val negativeButton: Button = mutableAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                negativeButton?.let {
                    it.setAllCaps(false)
                }

            }
        })
        profileHeaderLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The loader stays up until calllGetProfileAPI's callback hides it in whichever
                // branch runs.
                progressBar.visibility = View.VISIBLE
                overlayView.visibility = View.VISIBLE
                calllGetProfileAPI()
            }
        })


        return rootView
    }

    /**
     * Loads the regions from the map view model and deletes each one asynchronously; when a
     * deletion succeeds, the callback removes the stored pack name by that region's index in the
     * list. With three regions the callbacks use indices 0, 1 and 2 in whatever order they finish.
     * Errors from that removal are logged, and deletion errors are ignored.
     */
    private fun deleteDownloadedMaps() {
        //Remove offline maps, if any
        var offlineMapsList: Array<OfflineRegion> = mapViewModel.getOfflineMapsList()
        for (i in offlineMapsList.indices) {
            val index = i
            var offlineRegion: OfflineRegion = offlineMapsList.get(index)
            offlineRegion.delete(object : OfflineRegion.OfflineRegionDeleteCallback {
                override fun onDelete() {
                    try {
                        mapViewModel.removeOfflinePackName(index)
                    } catch (ex: Exception) {
                        Timber.e("Exception occurred while deleting offline pack. Exception Message = %s", ex.message)
                    }

                }

                override fun onError(error: String) {}

            })
        }
    }

    private fun calllGetProfileAPI() {

        // Cancels any pending request with the same tag, so repeated taps on the header leave at
        // most one profile fetch running.
        apiController.cancelRequest("getMyProfileData")
        apiController.postFeedRequest(
            "",
            mutableMapOf(
                "cmd" to "getMyProfileData",
                "type" to "S",
            ),
            "getMyProfileData"
        ) { cbData ->

            val data = Util.convertStringToJson(cbData)
            // A missing errorCode reads as -1 and so takes the failure branch.
            val errorCode = Util.getIntFromJsData(data, "errorCode", -1)
            if (errorCode == 0) {
                // Reads the object at data.user_info; an empty result falls back to the stored
                // profile.
                var profileData =
                    Util.getJsonObjectFromJsData(data, arrayListOf("data", "user_info"))
                // All three branches hide the loader and open EditProfileActivity; they differ
                // only in whether the server's user_info or the stored profData is passed.
                if (!profileData.isEmpty()) {
                    progressBar.visibility = View.GONE
                    overlayView.visibility = View.GONE
                    val intent = Intent(context, EditProfileActivity::class.java)
                    intent.putExtra("profileData", profileData.toString())
                    // Uses Util's request code, the same constant onActivityResult checks.
                    startActivityForResult(intent, Util._EDITPROFILEREQUESTCODE)

                } else {

                    progressBar.visibility = View.GONE
                    overlayView.visibility = View.GONE
                    val intent = Intent(context, EditProfileActivity::class.java)
                    intent.putExtra("profileData", profData.toString())
                    startActivityForResult(intent, Util._EDITPROFILEREQUESTCODE)
                }
            } else {


                progressBar.visibility = View.GONE
                overlayView.visibility = View.GONE
                val intent = Intent(context, EditProfileActivity::class.java)
                intent.putExtra("profileData", profData.toString())
                startActivityForResult(intent, Util._EDITPROFILEREQUESTCODE)
            }
        }
    }

    /**
     * Logs a SELECT_CONTENT event whose only parameter is the given key, for example MORE_SAVED
     * with value "1".
     */
    private fun logFirebaseEvent(keyName: String, value: String) {
        val bundle = Bundle()
        bundle.putString(keyName, value)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    private fun fetchUserProfileDataFromSharedPref() {
        // A missing or empty string leaves the header as it was; a non-empty string is parsed with
        // kotlinx Json, and a parse failure is not caught here.
        var dataFromSharedPref = Util.getStringFromSharedPreferences(requireActivity(), "user-info")
        if (!dataFromSharedPref.isNullOrEmpty()) {
            var data = Json(JsonConfiguration.Stable).parseJson(dataFromSharedPref).jsonObject
            // profData is assigned even when the parsed object is empty, so the edit-profile
            // fallback still has a value.
            profData = data
            if (!data.isEmpty()) {
                var fName = Util.getStringFromJsonObject(data, "fname")
                // fromHtml decodes markup and entities stored in the names before they are shown.
                fName = Util.fromHtml(fName).toString()

                var lName = Util.getStringFromJsonObject(data, "lname")
                lName = Util.fromHtml(lName).toString()

                userSeq = Util.getStringFromJsonObject(data, "user_seq")
                userEmail = Util.getStringFromJsonObject(data, "email")

                // Joined with one space, so an empty last name leaves a trailing space.
                tvUserName.text = "${fName} ${lName}"
                var profilePic = Util.getStringFromJsonObject(data, "profile_pic")
                // A protocol-relative value gets the https: prefix; a value already starting with
                // https:, in any letter case, is kept as is.
                if (profilePic.isNotEmpty() && !profilePic.startsWith("https:", true)) {
                    profilePic = "https:${profilePic}"
                }
                if (profilePic.isEmpty()) {
                    // Uses the first letter of each name, upper-cased, joined by a space: "anna"
                    // and "berg" give "A B", and an empty first name gives " B".
                    tvUserInitials.text = "${fName.firstOrNull()?.uppercaseChar() ?: ""} ${lName.firstOrNull()?.uppercaseChar() ?: ""}"
                    tvUserInitials.visibility = View.VISIBLE
                } else {
                    Picasso.get().load(profilePic).into(ivUserPic)
                    tvUserInitials.visibility = View.GONE
                }
            }
        }
    }

    override fun onResume() {
        // Raised on every resume so the offline maps list is reloaded whenever this tab becomes
        // visible.
        mapViewModel.setRefreshOfflineMapsListFlag(true)
        // Both registry lookups use non-nullable casts, so each key must already hold a value of
        // that type when this runs, or the cast throws.
        currentBottomSheet =
            Util.getVal(Util.FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName) as  CustomBottomSheet
        currentBottomSheet?.setSwipeEnabled(false)
        slidingFragmentLayout = Util.getVal("slidingFragmentLayout") as CoordinatorLayout
        var params: ConstraintLayout.LayoutParams =
            slidingFragmentLayout.layoutParams as ConstraintLayout.LayoutParams
        // Resets the top margin of the shared sliding layout each time the tab resumes.
        params.topMargin = 0
        slidingFragmentLayout.layoutParams = params
        // Logs the MORE event on every resume, not just the first display.
        logFirebaseEvent("MORE", "1")
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

    }

    /**
     * Reacts only to a successful return from the edit screen opened by calllGetProfileAPI; a
     * cancelled edit changes nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Util._EDITPROFILEREQUESTCODE && resultCode == Activity.RESULT_OK) {
            // Asks the feed view model to refetch profile data so other screens pick up the edit.
            feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
            var profilePic = data?.getStringExtra("profilePic")
            val fName = data?.getStringExtra("fname")
            val lName = data?.getStringExtra("lname")
            val fullName = "${fName} ${lName}"
            // Trimmed before decoding, so a name whose parts are both blank leaves the current
            // header text unchanged.
            val userName: CharSequence = Util.fromHtml(fullName.trim())
            if (userName.isNotEmpty()) {
                tvUserName.text = userName
            }
            // Unlike the stored-profile path, the returned picture string is loaded as given, with
            // no https: prefix added.
            if (profilePic.isNullOrEmpty()) {
                tvUserInitials.text = "${fName?.firstOrNull()?.uppercaseChar() ?: ""} ${lName?.firstOrNull()?.uppercaseChar() ?: ""}"
                tvUserInitials.visibility = View.VISIBLE
            } else {
                Picasso.get().load(profilePic).into(ivUserPic)
                tvUserInitials.visibility = View.GONE
            }
            // Raising this flag makes the observer in onCreateView reread the stored profile,
            // which also refreshes userEmail and profData.
            searchResultViewModel.setUpdateProfileDataChangedFlag(true)
        }
    }

    /**
     * Returns early after a sign-out or when the last clicked menu item is MY_FARWIDE_NAV_MENU;
     * otherwise it only writes a debug log line.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (logoutClicked) {
            return
        }
        if (Util.clickedMenuItemId == Util.BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU) {
            return
        }
        Log.d("ExampleApp MORE FRAGMENT", "Callback removed")
    }

    override fun onPause() {
        super.onPause()

    }

}
