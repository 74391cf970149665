/*
 * Shows one user's profile, either another user's or the signed-in user's own, in a bottom sheet:
 * header, counts, description, tags, follow button and a three-column grid of posts that loads
 * older posts page by page. Several FeedViewModel LiveData sources each deliver a picked user.
 * Each handler sets userId, blanks the header, requests that user's profile and expands the sheet.
 * When otherUserProfileData arrives, populateProfileData fills the views and feedsList, sets the
 * paging cursor, and isScreenOpen is set so that scrolling to the bottom can call fetchOlderFeeds.
 * closeScreen resets all of this shared state for the next pick. The edit-profile activity result
 * and the follow/unfollow responses update the header in place.
 */
package com.garverel.farwide.screens.fragments

import android.animation.AnimatorInflater
import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.squareup.picasso.Picasso
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.customviews.CustomSpannable
import com.garverel.farwide.screens.activities.EditProfileActivity
import com.garverel.farwide.screens.activities.WebViewActivity
import com.garverel.farwide.screens.adapters.MyFeedPreviewRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * Views are bound in onViewCreated. The state fields below hold a single profile session from the
 * moment a user is picked until closeScreen, so each new pick overwrites userId, userName and the
 * header views rather than stacking profiles.
 */
class UserFeedsFragment : Fragment() {
    /**
     * Obtained from the activity's ViewModelProvider, so it is activity-scoped and shared with any
     * other fragment that asks the same activity for FeedViewModel; the clicked-user sources and
     * server responses observed below all come through it.
     */
    internal lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var rlParent: RelativeLayout
    private lateinit var tvUserName: TextView
    lateinit var ivLoader: ImageView
    private lateinit var ivCloseBtn: ImageView
    private lateinit var clPosts: ConstraintLayout
    private lateinit var ivUserPic: ImageView
    private lateinit var tvFollowersCount: TextView
    private lateinit var ivBackButton: ImageView
    private lateinit var tvFollowingCount: TextView
    private lateinit var tvPostsCount: TextView
    lateinit var overlayView: View
    private lateinit var tvTitle: TextView
    private lateinit var ivEditProf: ImageView
    lateinit var progressBar: FrameLayout
    private lateinit var ivAddImage: ImageView
    private lateinit var nsvParent: NestedScrollView
    private lateinit var userFeedsLayoutManager: GridLayoutManager
    private lateinit var tvUserInitials: TextView
    private lateinit var clFollowers: ConstraintLayout
    private lateinit var clFollowing: ConstraintLayout
    internal lateinit var userFeedsRecycler: RecyclerView
    private lateinit var bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback
    private lateinit var btnFollowUnfollow: MaterialButton
    private lateinit var backPressedCallback: OnBackPressedCallback
    private lateinit var llTitle: LinearLayout
    private lateinit var tvDesc: TextView
    private lateinit var llTags: LinearLayout
    private lateinit var tagsFlexBoxLayout: FlexboxLayout
    private lateinit var llWebsite: LinearLayout
    private lateinit var tvWebsite: TextView
    private lateinit var tvStatus: TextView
    private lateinit var llLocation: LinearLayout
    private lateinit var tvLocation: TextView

    /**
     * Backing list of the post grid. The adapter receives this same list object in onViewCreated,
     * and the list variable is never reassigned, so every change is made in place and followed by
     * an adapter notification. A null entry is the loading placeholder that fetchOlderFeeds
     * appends at the end.
     */
    internal var feedsList = ArrayList<JsonObject?>()
    /**
     * Used only by calllGetProfileAPI, which posts the own-profile request directly instead of
     * going through feedViewModel.
     */
    private val service = BackendApiHandler()
    private val apiController =
        BackendAPIController(service)
    /**
     * Paging flags read by the scroll listener; a fetch starts only while both are false. Both are
     * cleared when profile data arrives and in closeScreen, and isFetchingOlderFeeds is also
     * cleared when the older-feeds request reports completion.
     */
    internal var isEndOfFeedsReached = false
    internal var isFetchingOlderFeeds = false
    /**
     * True only between the arrival of profile data and closeScreen. While it is false the scroll
     * listener does nothing, so no older page is requested for a profile that is still loading or
     * already closed.
     */
    private var isScreenOpen = false
    /**
     * These three flags mark where the screen was opened from: group details, comments or
     * followings. While any of them is true, closeScreen does not bring back the feeds navigation
     * sheet. closeScreen clears all three.
     */
    var sourceFromGroupDetails = false
    var sourceFromComments = false
    var sourceFromFollowings = false
    private var userSeq = ""
    private var userId = ""
    /**
     * Paging cursor: the "_id" of the last post of the first page, sent with each older-feeds
     * request. An empty value means there is no cursor, and fetchOlderFeeds then does nothing.
     */
    internal var oldestFeedId = ""
    /**
     * Refreshed from feedViewModel.getUserId on each pick. It is compared with userId to hide the
     * follow button on one's own profile, and with each follower's "user_id" to choose between
     * Follow and Following.
     */
    private var loggedInUserId = ""
    private var userName = ""
    private var userNameShortForm = ""
    /**
     * Filled in onResume and null until then; the safe calls in the followers, following and
     * follow-button listeners simply skip the re-expand while it is null.
     */
    private var currentBottomSheet: BottomSheetBehavior<View>? = null
    /**
     * JSON of the picked user as delivered by some clicked-user sources. It is sent with the
     * unfollow request and is the key looked up in unfollowUserResponse. closeScreen resets it to
     * an empty object.
     */
    private var userFeedJson = JsonObject(mapOf())
    /**
     * Last non-empty payload from otherUserProfileData; sent along with the follow request.
     */
    private var userProfileJson = JsonObject(mapOf())
    /**
     * The "user_info" object of the last populated profile, as text; passed to EditProfileActivity
     * in the "profileData" extra.
     */
    private var userProfileJsonString = ""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_feeds, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        super.onViewCreated(view, savedInstanceState)

        // Every lateinit view field is bound before the first listener or observer is registered,
        // since any of those may touch the views as soon as they run.
        tvUserName = view.findViewById(R.id.tvUserName)
        ivLoader = view.findViewById(R.id.ivLoader)
        ivCloseBtn = view.findViewById(R.id.ivCloseBtn)
        clPosts = view.findViewById(R.id.clPosts)
        rlParent = view.findViewById(R.id.rlParent)
        ivUserPic = view.findViewById(R.id.ivUserPic)
        tvFollowersCount = view.findViewById(R.id.tvFollowersCount)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        tvFollowingCount = view.findViewById(R.id.tvFollowingCount)
        tvPostsCount = view.findViewById(R.id.tvPostsCount)
        overlayView = view.findViewById(R.id.overlayView)
        tvTitle = view.findViewById(R.id.tvTitle)
        ivEditProf = view.findViewById(R.id.ivEditProf)
        progressBar = view.findViewById(R.id.progressBar)
        ivAddImage = view.findViewById(R.id.ivAddImage)
        nsvParent = view.findViewById(R.id.nsvParent)
        tvUserInitials = view.findViewById(R.id.tvUserInitials)
        userFeedsRecycler = view.findViewById(R.id.userFeedsRecycler)
        btnFollowUnfollow = view.findViewById(R.id.btnFollowUnfollow)
        clFollowers = view.findViewById(R.id.clFollowers)
        clFollowing = view.findViewById(R.id.clFollowing)
        tvDesc = view.findViewById(R.id.tvDesc)
        tagsFlexBoxLayout = view.findViewById(R.id.tagsFlexBoxLayout)
        tvLocation = view.findViewById(R.id.tvLocation)
        tvWebsite = view.findViewById(R.id.tvWebsite)
        tvStatus = view.findViewById(R.id.tvStatus)
        llTitle = view.findViewById(R.id.llTitle)
        llTags = view.findViewById(R.id.llTags)
        llWebsite = view.findViewById(R.id.llWebsite)
        llLocation = view.findViewById(R.id.llLocation)

        // Loads the loader drawable resource into ivLoader through Glide, which can play animated
        // images that a plain setImageResource would show as a still frame.
        with(
            Glide.with(requireContext())
                .load(R.drawable.loader)
        ) {
            into(ivLoader)
        }

        // The grid sits inside nsvParent, so its own nested scrolling is switched off and the
        // outer scroll view moves the whole page. For the same reason, paging is driven by
        // nsvParent's scroll position in initFeedScrollDownListener, not by the recycler.
        userFeedsRecycler.isNestedScrollingEnabled = false

        searchResultViewModel =
            ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]

        // Three columns; with 12 posts the grid shows four rows, and a loading placeholder takes
        // the next cell.
        userFeedsLayoutManager = GridLayoutManager(requireContext(), 3)
        userFeedsRecycler.layoutManager = userFeedsLayoutManager
        // The click callback passes the tapped adapter index straight to the post-list sheet.
        // Indices of real posts stay valid because the placeholder is only ever appended at the
        // end.
        userFeedsRecycler.adapter =
            MyFeedPreviewRecyclerAdapter(
                requireContext(),
                feedsList
            ) { feedIndex -> showUserFeedsListBottomSheet(feedIndex) }
        // Tapping the posts counter opens the post list at the first post.
        clPosts.setOnClickListener {
            showUserFeedsListBottomSheet(0)
        }

        // Only a true value is copied, so a later false from the view model leaves the flag set.
        // The flags are cleared in closeScreen; the same holds for the followings and
        // group-details flags below.
        feedViewModel.sourceFromCommentsToUserScreen.observe(
            viewLifecycleOwner, { fromComments ->
                if (fromComments) {
                    sourceFromComments = fromComments
                }

            })
        feedViewModel.sourceFromFollowingsToUserScreen.observe(
            viewLifecycleOwner, { sourceFrom ->
                if (sourceFrom) {
                    sourceFromFollowings = sourceFrom
                }

            })

        // The edit screen receives the user_info text from the last populateProfileData call. Its
        // result comes back to onActivityResult under Util._EDITPROFILEREQUESTCODE.
        ivEditProf.setOnClickListener {
            val editProfIntent = Intent(context, EditProfileActivity::class.java)
            editProfIntent.putExtra("profileData", userProfileJsonString)
            startActivityForResult(editProfIntent, Util._EDITPROFILEREQUESTCODE)
        }

        // Opens the in-app web view with the displayed website text as the address. That text
        // comes from the profile's "website" field or from an edit result.
        llWebsite.setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("TITLE", resources.getString(R.string.app_name))
            intent.putExtra("URL", tvWebsite.text.toString())
            intent.putExtra("sourceFrom", "MyFeed")
            startActivity(intent)
        }

        // onActivityResult raises this flag after a successful edit, so the header is also
        // refreshed from the user data stored in shared preferences.
        searchResultViewModel.updateProfileDataChangedFlag.observe(viewLifecycleOwner, { flag ->
            if (flag) {
                fetchUserProfileDataFromSharedPref()

            }
        })


        feedViewModel.clickedFromGroupDetailsToUserProf.observe(
            viewLifecycleOwner, {
                if (it) sourceFromGroupDetails = true
            })

        // Each clicked-user source below follows the same steps: read the name and id from its own
        // JSON shape, blank the counters, description, location, tags, website and status so the
        // previous profile is not shown while loading, request the profile, then expand the user
        // sheet. Most sources are then set back to an empty object. LiveData delivers its latest
        // value to each new observer, and the empty check turns that redelivery into a no-op.
        feedViewModel.clickedUserForUserFeedsPage.observe(
            viewLifecycleOwner, { userData ->
                if (!userData.isNullOrEmpty()) {
                    userFeedJson = userData
                    // The grid stays invisible until populateProfileData chooses between the posts
                    // and the no-posts layout.
                    userFeedsRecycler.visibility = View.INVISIBLE
                    val bottomSheet =
                        Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                    // Read from the path "user_info" then "name". A missing path yields the empty
                    // default, and with it empty initials.
                    userName = Util.fromHtml(
                        Util.getStringFromJsData(
                            userData,
                            arrayListOf("user_info", "name"), ""
                        )
                    )

                    tvUserName.text =
                        Util.fromHtml(userName)
                    tvTitle.text =
                        Util.fromHtml(userName)
                    userNameShortForm = Util.getUserShortNameForProfilePicView(userName)

                    tvUserInitials.text = userNameShortForm

                    // This id is what the profile request, the follow button and later paging all
                    // use until populateProfileData replaces it with the server's "_id".
                    userId = Util.getStringFromJsData(
                        userData,
                        arrayListOf("user_info", "user_id"), ""
                    )
                    // The answer arrives through otherUserProfileData, whose observer fills the
                    // rest of the screen.
                    feedViewModel.sendGetUserFeedProfileDataRequestToServer(userId)
                    loggedInUserId = feedViewModel.getUserId()
                    // A user looking at their own profile gets no follow button.
                    if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility =
                        View.GONE
                    else btnFollowUnfollow.visibility = View.VISIBLE
                    // A dash stands in for each count until the profile answer replaces it with a
                    // number.
                    tvFollowersCount.text = "-"
                    tvFollowingCount.text = "-"
                    tvDesc.text = ""
                    tvLocation.text = ""
                    ivEditProf.visibility = View.GONE
                    // Clearing the chips here matters because populateProfileData only adds tag
                    // chips while the flexbox is empty.
                    tagsFlexBoxLayout.removeAllViewsInLayout()
                    tvWebsite.text = ""
                    tvStatus.text = ""
                    tvPostsCount.text = "-"

                    // The progress bar and overlay stay up until otherUserProfileData arrives.
                    // When the sheet lookup returns null, nothing is expanded and the loading
                    // state is not shown.
                    if (bottomSheet != null) {
                        progressBar.visibility = View.VISIBLE
                        overlayView.visibility = View.VISIBLE

                        (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                    }
                    // Resetting the source makes a redelivered value empty, so a recreated view
                    // does not reopen the sheet for the same user.
                    feedViewModel.setClickedUserFeedJsonForUserFeedsPage(JsonObject(mapOf()))
                }
            })

        feedViewModel.myProfileData.observe(viewLifecycleOwner, { })


        // Invite entries keep the inviter under "inviter_rec". This handler does not raise the
        // progress bar or overlay before expanding the sheet.
        feedViewModel.clickedUserForInvitesPage.observe(
            viewLifecycleOwner, { userData ->
                if (!userData.isNullOrEmpty()) {
                    userFeedJson = userData
                    userFeedsRecycler.visibility = View.INVISIBLE
                    val bottomSheet =
                        Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                    // The payload must carry at least one entry in "inviter_rec"; the name and id
                    // are read from the first one, and reading index 0 of an empty array throws.
                    val rec = Util.getJsonArrayFromJsData(
                        userData, "inviter_rec"
                    )
                    userName = Util.fromHtml(
                        Util.getStringFromJsData(
                            rec[0].jsonObject, arrayListOf(
                                "name"
                            ), ""
                        )
                    )
                    tvUserName.text =
                        Util.fromHtml(userName)
                    tvTitle.text = userName
                    userNameShortForm = Util.getUserShortNameForProfilePicView(userName)
                    tvUserInitials.text = userNameShortForm

                    userId =
                        Util.getStringFromJsData(
                            rec[0].jsonObject, arrayListOf(
                                "user_id"
                            ), ""
                        )
                    feedViewModel.sendGetUserFeedProfileDataRequestToServer(userId)
                    loggedInUserId = feedViewModel.getUserId()
                    if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility =
                        View.GONE
                    else btnFollowUnfollow.visibility = View.VISIBLE
                    tvFollowersCount.text = "-"
                    tvFollowingCount.text = "-"
                    tvPostsCount.text = "-"
                    tvDesc.text = ""
                    tvLocation.text = ""
                    ivEditProf.visibility = View.GONE
                    tagsFlexBoxLayout.removeAllViewsInLayout()
                    tvWebsite.text = ""
                    tvStatus.text = ""
                    if (bottomSheet != null) {

                        (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                    }
                    feedViewModel.setClickedUserFeedJsonForInvitesPage(JsonObject(mapOf()))
                }
            })

        // Group-request entries nest the user under "user_rec".
        feedViewModel.clickedUserForMyGrpReqPage.observe(
            viewLifecycleOwner, { userData ->
                if (!userData.isNullOrEmpty()) {
                    userFeedJson = userData
                    userFeedsRecycler.visibility = View.INVISIBLE
                    val bottomSheet =
                        Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                    userName = Util.fromHtml(
                        Util.getStringFromJsData(
                            userData, arrayListOf(
                                "user_rec", "name"
                            ), ""
                        )
                    )
                    tvUserName.text =
                        Util.fromHtml(userName)
                    tvTitle.text = userName
                    userNameShortForm = Util.getUserShortNameForProfilePicView(userName)
                    tvUserInitials.text = userNameShortForm

                    userId =
                        Util.getStringFromJsData(
                            userData, arrayListOf(
                                "user_rec", "user_id"
                            ), ""
                        )
                    feedViewModel.sendGetUserFeedProfileDataRequestToServer(userId)
                    loggedInUserId = feedViewModel.getUserId()
                    if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility =
                        View.GONE
                    else btnFollowUnfollow.visibility = View.VISIBLE
                    tvFollowersCount.text = "-"
                    tvFollowingCount.text = "-"
                    tvPostsCount.text = "-"
                    tvDesc.text = ""
                    tvLocation.text = ""
                    ivEditProf.visibility = View.GONE
                    tagsFlexBoxLayout.removeAllViewsInLayout()
                    tvWebsite.text = ""
                    tvStatus.text = ""
                    if (bottomSheet != null) {
                        progressBar.visibility = View.VISIBLE
                        overlayView.visibility = View.VISIBLE

                        (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                    }
                    feedViewModel.setClickedUserFeedJsonForMyGroupReq(JsonObject(mapOf()))
                }
            })

        // Group-member entries carry "name" and "user_id" at the top level.
        feedViewModel.clickedUserForGroupMemPage.observe(
            viewLifecycleOwner, { userData ->
                if (!userData.isNullOrEmpty()) {
                    userFeedJson = userData
                    userFeedsRecycler.visibility = View.INVISIBLE
                    val bottomSheet =
                        Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                    userName = Util.fromHtml(
                        Util.getStringFromJsData(
                            userData, arrayListOf(
                                "name"
                            ), ""
                        )
                    )
                    tvUserName.text =
                        Util.fromHtml(userName)
                    tvTitle.text = userName
                    userNameShortForm = Util.getUserShortNameForProfilePicView(userName)
                    tvUserInitials.text = userNameShortForm

                    userId =
                        Util.getStringFromJsData(
                            userData, arrayListOf(
                                "user_id"
                            ), ""
                        )


                    feedViewModel.sendGetUserFeedProfileDataRequestToServer(userId)
                    loggedInUserId = feedViewModel.getUserId()
                    if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility =
                        View.GONE
                    else btnFollowUnfollow.visibility = View.VISIBLE

                    tvFollowersCount.text = "-"
                    tvFollowingCount.text = "-"
                    tvPostsCount.text = "-"
                    tvDesc.text = ""
                    tvLocation.text = ""
                    ivEditProf.visibility = View.GONE
                    tagsFlexBoxLayout.removeAllViewsInLayout()
                    tvWebsite.text = ""
                    tvStatus.text = ""
                    if (bottomSheet != null) {
                        progressBar.visibility = View.VISIBLE
                        overlayView.visibility = View.VISIBLE

                        (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                    }
                    feedViewModel.setClickedUserFeedJsonForGroupMem(JsonObject(mapOf()))
                }
            })

        // Event-member entries nest the user under "user_rec". userFeedJson is left as it was for
        // this source.
        feedViewModel.clickedUserForEventMem.observe(
            viewLifecycleOwner, { userData ->
                if (!userData.isNullOrEmpty()) {
                    userFeedsRecycler.visibility = View.INVISIBLE
                    val bottomSheet =
                        Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                    // The id is read before the name here; the order has no effect, because both
                    // are set before the profile request is sent.
                    userId =
                        Util.getStringFromJsData(
                            userData, arrayListOf(
                                "user_rec", "user_id"
                            ), ""
                        )
                    userName = Util.fromHtml(
                        Util.getStringFromJsData(
                            userData, arrayListOf(
                                "user_rec", "name"
                            ), ""
                        )
                    )
                    tvUserName.text =
                        Util.fromHtml(userName)
                    tvTitle.text = userName
                    userNameShortForm = Util.getUserShortNameForProfilePicView(userName)
                    tvUserInitials.text = userNameShortForm

                    feedViewModel.sendGetUserFeedProfileDataRequestToServer(userId)
                    loggedInUserId = feedViewModel.getUserId()
                    if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility =
                        View.GONE
                    else btnFollowUnfollow.visibility = View.VISIBLE

                    tvFollowersCount.text = "-"
                    tvFollowingCount.text = "-"
                    tvPostsCount.text = "-"
                    tvDesc.text = ""
                    tvLocation.text = ""
                    ivEditProf.visibility = View.GONE
                    tagsFlexBoxLayout.removeAllViewsInLayout()
                    tvWebsite.text = ""
                    tvStatus.text = ""
                    if (bottomSheet != null) {
                        progressBar.visibility = View.VISIBLE
                        overlayView.visibility = View.VISIBLE

                        (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                    }
                    feedViewModel.setClickedUserFeedJsonForEventMembers(JsonObject(mapOf()))
                }
            })

        // Only an id is known for this source, so the name stays blank until populateProfileData
        // writes it. The elevation animator is set to the 21f variant, the same one closeScreen
        // restores.
        feedViewModel.clickedUserFromeventDetailsWithUserID.observe(
            viewLifecycleOwner, { user_id ->
                if (!user_id.isNullOrEmpty()) {

                    rlParent.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                        requireContext(), R.animator.set_elevation_programatically_21f
                    )
                    userFeedsRecycler.visibility = View.INVISIBLE
                    val bottomSheet =
                        Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                    // An empty name gives empty initials from
                    // Util.getUserShortNameForProfilePicView, so the header shows no letters while
                    // loading.
                    userName = ""
                    tvUserName.text = Util.fromHtml(userName)
                    tvTitle.text = userName
                    userNameShortForm = Util.getUserShortNameForProfilePicView(userName)
                    tvUserInitials.text = userNameShortForm

                    feedViewModel.sendGetUserFeedProfileDataRequestToServer(user_id)
                    loggedInUserId = feedViewModel.getUserId()
                    userId = user_id
                    if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility =
                        View.GONE
                    else btnFollowUnfollow.visibility = View.VISIBLE

                    tvFollowersCount.text = "-"
                    tvFollowingCount.text = "-"
                    tvPostsCount.text = "-"
                    tvDesc.text = ""
                    tvLocation.text = ""
                    ivEditProf.visibility = View.GONE
                    tagsFlexBoxLayout.removeAllViewsInLayout()
                    tvWebsite.text = ""
                    tvStatus.text = ""
                    if (bottomSheet != null) {
                        progressBar.visibility = View.VISIBLE
                        overlayView.visibility = View.VISIBLE

                        (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                    }
                }
            })

        // Same flow as the event-details source: an id only, a blank name until the profile
        // arrives, and the 21f elevation animator.
        feedViewModel.clickedUserFromFollowingWithUserID.observe(
            viewLifecycleOwner, { user_id ->
                if (!user_id.isNullOrEmpty()) {
                    userId = user_id
                    rlParent.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                        requireContext(), R.animator.set_elevation_programatically_21f
                    )
                    userFeedsRecycler.visibility = View.INVISIBLE
                    val bottomSheet =
                        Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                    userName = ""
                    tvUserName.text = userName
                    tvTitle.text = userName
                    userNameShortForm = Util.getUserShortNameForProfilePicView(userName)
                    tvUserInitials.text = userNameShortForm

                    feedViewModel.sendGetUserFeedProfileDataRequestToServer(user_id)
                    loggedInUserId = feedViewModel.getUserId()
                    if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility =
                        View.GONE
                    else btnFollowUnfollow.visibility = View.VISIBLE

                    tvFollowersCount.text = "-"
                    tvFollowingCount.text = "-"
                    tvPostsCount.text = "-"
                    tvDesc.text = ""
                    tvLocation.text = ""
                    ivEditProf.visibility = View.GONE
                    tagsFlexBoxLayout.removeAllViewsInLayout()
                    tvWebsite.text = ""
                    tvStatus.text = ""
                    if (bottomSheet != null) {
                        progressBar.visibility = View.VISIBLE
                        overlayView.visibility = View.VISIBLE

                        (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                    }
                }
            })

        // This source wraps a JSON element, and the name and id are read from its object form with
        // top-level "name" and "user_id" keys.
        feedViewModel.clickedUserForGrpInviteMem.observe(
            viewLifecycleOwner, { userData ->
                if (!userData.jsonObject.isNullOrEmpty()) {
                    userFeedsRecycler.visibility = View.INVISIBLE
                    val bottomSheet =
                        Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                    userName = Util.fromHtml(
                        Util.getStringFromJsonObject(
                            userData.jsonObject, "name"
                        )
                    )
                    userId = Util.getStringFromJsonObject(
                        userData.jsonObject, "user_id"
                    )
                    tvUserName.text = userName
                    tvTitle.text = userName
                    userNameShortForm = Util.getUserShortNameForProfilePicView(userName)
                    tvUserInitials.text = userNameShortForm

                    feedViewModel.sendGetUserFeedProfileDataRequestToServer(userId)
                    loggedInUserId = feedViewModel.getUserId()
                    if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility =
                        View.GONE
                    else btnFollowUnfollow.visibility = View.VISIBLE

                    tvFollowersCount.text = "-"
                    tvFollowingCount.text = "-"
                    tvPostsCount.text = "-"
                    tvDesc.text = ""
                    tvLocation.text = ""
                    ivEditProf.visibility = View.GONE
                    tagsFlexBoxLayout.removeAllViewsInLayout()
                    tvWebsite.text = ""
                    tvStatus.text = ""
                    if (bottomSheet != null) {
                        progressBar.visibility = View.VISIBLE
                        overlayView.visibility = View.VISIBLE

                        (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                    }
                    feedViewModel.setClickedUserFeedJsonForEventMembers(JsonObject(mapOf()))
                }
            })


        // Group-request entries nest the user under "user_rec". The name is passed through
        // Util.fromHtml once and set as plain text.
        feedViewModel.clickedUserForGroupReqPage.observe(viewLifecycleOwner, { userData ->
            if (!userData.isNullOrEmpty()) {
                userFeedJson = userData
                userFeedsRecycler.visibility = View.INVISIBLE
                val bottomSheet =
                    Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)

                userName = Util.fromHtml(
                    Util.getStringFromJsData(
                        userData,
                        arrayListOf(
                            "user_rec", "name"
                        ), ""
                    )
                )
                tvUserName.text = userName
                tvTitle.text = userName
                userNameShortForm = Util.getUserShortNameForProfilePicView(userName)
                tvUserInitials.text = userNameShortForm

                userId =
                    Util.getStringFromJsData(
                        userData, arrayListOf(
                            "user_rec", "user_id"
                        ), ""
                    )
                feedViewModel.sendGetUserFeedProfileDataRequestToServer(userId)
                loggedInUserId = feedViewModel.getUserId()
                if (userId.contentEquals(loggedInUserId)) btnFollowUnfollow.visibility = View.GONE
                else btnFollowUnfollow.visibility = View.VISIBLE
                tvFollowersCount.text = "-"
                tvFollowingCount.text = "-"
                tvPostsCount.text = "-"
                tvDesc.text = ""
                tagsFlexBoxLayout.removeAllViewsInLayout()
                tvWebsite.text = ""
                tvStatus.text = ""
                tvLocation.text = ""
                ivEditProf.visibility = View.GONE
                if (bottomSheet != null) {
                    progressBar.visibility = View.VISIBLE
                    overlayView.visibility = View.VISIBLE

                    (bottomSheet as CustomBottomSheet).setSwipeEnabled(false)
                    bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED

                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                }
                feedViewModel.setClickedUserFeedJsonForGroupMem(JsonObject(mapOf()))
            }
        })

        // The response maps user ids to a Boolean. Only an entry for the shown userId changes the
        // button: true shows Following, and false or null shows Follow. After that, the signed-in
        // user's own profile data is requested again with an empty argument.
        feedViewModel.followUserResponse.observe(viewLifecycleOwner, {
            if (!it.isNullOrEmpty() && it.containsKey(userId)) {
                if (it[userId] != null && it[userId]!!) {
                    setFollowingButtonView()
                } else {
                    setFollowButtonView()
                }
                feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
            }
        })

        // This response is keyed by the JSON object sent with the unfollow request, so it matches
        // only while userFeedJson still equals that object. true shows Follow, and anything else
        // shows Following.
        feedViewModel.unfollowUserResponse.observe(viewLifecycleOwner, {
            if (!it.isNullOrEmpty() && it.containsKey(userFeedJson)) {
                if (it[userFeedJson] != null && it[userFeedJson]!!) {
                    setFollowButtonView()
                } else {
                    setFollowingButtonView()
                }
                feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
            }
        })

        // A non-empty answer runs these steps in order: register back handling, store the payload,
        // fill the views and first page, then open the paging flags and remove the loading state.
        feedViewModel.otherUserProfileData.observe(viewLifecycleOwner, { userData ->
            if (!userData.isNullOrEmpty()) {
                // The previous callback is removed and a new one is registered on every arrival.
                // The callback is tied to viewLifecycleOwner, so it is also dropped when the view
                // is destroyed.
                handleBackPressed()
                userProfileJson = userData
                populateProfileData(userData)
                // isScreenOpen is set only after populateProfileData has filled the first page and
                // cursor, so the scroll trigger cannot fire against an empty list.
                isScreenOpen = true
                isEndOfFeedsReached = false
                isFetchingOlderFeeds = false
                progressBar.visibility = View.GONE
                overlayView.visibility = View.GONE
            }
        })

        // The followers counter raises the sheet elevation with the 16f animator, keeps the user
        // sheet expanded, and requests the list for the shown user. It passes the source flag, id
        // and name on, selects tab 0, then expands the follower/following container sheet.
        clFollowers.setOnClickListener {
            rlParent.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                requireContext(), R.animator.set_elevation_programatically_16f
            )
            currentBottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED
            feedViewModel.sendGetFollowersListRequestToServer(userId)
            feedViewModel.setInitFollowerViewFlag(true)
            feedViewModel.sendSetSourceFromCommentsToFollowScreen(sourceFromComments)
            feedViewModel.setUserIdForFollowerFollowing(userId, userName)
            feedViewModel.setSelectedTabPos(0)
            showFollowerFollowingBottomSheet()
        }

        // The following counter follows the same sequence as the followers counter, but requests
        // the following list and selects tab 1.
        clFollowing.setOnClickListener {
            rlParent.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                requireContext(), R.animator.set_elevation_programatically_16f
            )
            currentBottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED
            feedViewModel.sendGetFollowingListRequestToServer(userId)
            feedViewModel.sendSetSourceFromCommentsToFollowScreen(sourceFromComments)
            feedViewModel.setUserIdForFollowerFollowing(userId, userName)
            feedViewModel.setInitFollowerViewFlag(true)
            feedViewModel.setSelectedTabPos(1)
            showFollowerFollowingBottomSheet()
        }

        bottomSheetCallback = (object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                when (newState) {

                    BottomSheetBehavior.STATE_HIDDEN -> {
                        closeScreen()
                    }

                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })

        ivBackButton.setOnClickListener {
            closeScreen()
        }

        ivCloseBtn.setOnClickListener {
            closeScreen()
        }

        // The button's own text is the follow state. Text equal to str_follow sends a follow
        // request with the profile JSON. Any other text, which is the Following label, opens the
        // unfollow confirmation first.
        btnFollowUnfollow.setOnClickListener {
            currentBottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED
            if (btnFollowUnfollow.text.toString()
                    .contentEquals(getString(R.string.str_follow))
            ) feedViewModel.sendFollowUserRequestToServer(userId, userProfileJson)
            else showUnfollowUserPopup(userId)
        }

        // Runs when the view model reports that an older-feeds request has finished. Clearing
        // isFetchingOlderFeeds here lets the scroll trigger fire again.
        feedViewModel.otherUserOlderFeedsRequestCompletedFlag.observe(
            viewLifecycleOwner, { completed ->
                if (completed) {
                    // drop the loading placeholder added by fetchOlderFeeds
                    val lastIndex = feedsList.size - 1
                    // The null check makes this a no-op when the last entry is a real post, for
                    // example when completion arrives after closeScreen has emptied the list. With
                    // 13 entries, index 12 is removed.
                    if (lastIndex >= 0 && feedsList[lastIndex] == null) {
                        feedsList.removeAt(lastIndex)
                        // Adapter notifications in this class are posted so they run outside any
                        // layout or scroll callback in progress, where RecyclerView rejects
                        // adapter changes. The removed index is captured before posting.
                        userFeedsRecycler.post {
                            userFeedsRecycler.adapter?.notifyItemRemoved(lastIndex)
                        }
                    }
                    isFetchingOlderFeeds = false
                }
            })

        // Registered last, after every observer and field it reads has been set up.
        initFeedScrollDownListener()
    }

    /**
     * Removing the previous callback first keeps exactly one back handler from this fragment
     * registered. Because the dispatcher calls the most recently added enabled callback, this one
     * takes the back press while the profile is open.
     */
    private fun handleBackPressed() {
        if (::backPressedCallback.isInitialized) backPressedCallback.remove()
        // Constructed enabled, so it handles back presses as soon as it is added.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeScreen()
            }
        }
        // Tying the callback to viewLifecycleOwner removes it automatically when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    /**
     * Handles only a RESULT_OK from the edit-profile screen. Each returned text replaces what is
     * shown only when it is non-blank, so a missing extra keeps the current value. Afterwards the
     * header is reloaded twice: from shared preferences through the changed flag, and from the
     * server through calllGetProfileAPI.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Util._EDITPROFILEREQUESTCODE) {
            if (resultCode == Activity.RESULT_OK) {
                feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
                val userProfile = data?.getStringExtra("profilePic")
                val fName = data?.getStringExtra("fname")
                val lName = data?.getStringExtra("lname")
                val state = data?.getStringExtra("state")
                val title = data?.getStringExtra("title")
                val city = data?.getStringExtra("city")
                val country = data?.getStringExtra("country")
                val address = data?.getStringExtra("location")
                val zip = data?.getStringExtra("zip")
                val profileDesc = data?.getStringExtra("desc")
                val profileTags = data?.getStringExtra("tags")
                val website = data?.getStringExtra("website")




                // Example: fname "Ann" and an empty lname give "Ann ", which trims to "Ann"; if
                // both names are empty, the header is left unchanged.
                val userN: String = "$fName $lName".trim()

                if (userN.isNotEmpty()) {
                    tvUserName.text = userN
                    tvTitle.text = userN
                }
                // A null or blank website leaves the displayed website untouched.
                val websiteChanged: String = website?.trim() ?: ""

                if (websiteChanged.isNotEmpty()) {
                    tvWebsite.text = website
                }


                val statusChanged: String = title?.trim() ?: ""

                if (statusChanged.isNotEmpty()) {
                    tvStatus.text = title
                }

                val descChanged: String = profileDesc?.trim() ?: ""

                if (descChanged.isNotEmpty()) {
                    tvDesc.text = profileDesc
                }


                // Example: city "Pune" with empty state and country gives "Pune, , ". Trimming
                // gives "Pune, ,", and removeSuffix gives "Pune, ". The second pass when the text
                // is set then yields "Pune".
                val location: String = (city + ", " + state + ", " + country).trim()
                    .removePrefix(",")
                    .removeSuffix(",")

                // Example: "hiking,,null,art" splits into four parts. The empty part and the
                // literal "null" are skipped, so two chips are added and tagsAvailable ends at 2.
                val tags = profileTags?.trim()?.split(",")?.toTypedArray()
                tagsFlexBoxLayout.removeAllViewsInLayout()
                var tagsAvailable = 0
                if (tagsFlexBoxLayout.childCount == 0) {
                    tags?.forEach { tag ->
                        if (!tag.contentEquals("null") && tag.isNotEmpty()) {
                            ++tagsAvailable
                            addChipToFlexboxGroup(tag, tagsFlexBoxLayout)
                        }
                    }
                }

                // The tag row is shown only when at least one real chip was added, not merely when
                // the string was non-empty.
                if (tagsAvailable > 0) {
                    llTags.visibility = View.VISIBLE
                } else {
                    llTags.visibility = View.GONE
                }


                // With no returned picture, the add-image hint is shown.
                if (userProfile.isNullOrEmpty()) {
                    ivAddImage.visibility = View.VISIBLE
                } else {
                    ivAddImage.visibility = View.GONE
                }

                // A second trim pass, needed because the first removeSuffix can leave a trailing
                // ", " behind.
                tvLocation.text = location.trim()
                    .removePrefix(",")
                    .removeSuffix(",")
                // An empty or null returned picture shows initials and the add-image hint in place
                // of the picture.
                if (userProfile.isNullOrEmpty()) {
                    // An empty or missing first or last name contributes no initial.
                    tvUserInitials.text = "${fName?.firstOrNull()?.toUpperCase() ?: ""}" +
                        "${lName?.firstOrNull()?.toUpperCase() ?: ""}"
                    tvUserInitials.visibility = View.VISIBLE
                    ivAddImage.visibility = View.VISIBLE
                } else {
                    Picasso.get().load(userProfile).into(ivUserPic)
                    tvUserInitials.visibility = View.GONE
                    ivAddImage.visibility = View.GONE
                }

                // Raising this flag triggers the updateProfileDataChangedFlag observer registered
                // in onViewCreated, which reloads the header from shared preferences.
                searchResultViewModel.setUpdateProfileDataChangedFlag(true)
                // Fetches the server copy of the edited profile so counts, tags and posts match
                // what was saved.
                calllGetProfileAPI()
            }
        }
    }

    /**
     * Requests the signed-in user's own profile under the request category "getMyProfileData" and
     * repopulates the screen from the answer.
     */
    private fun calllGetProfileAPI() {
        val requestCategory = "getMyProfileData"
        // Any earlier request of the same category is cancelled first, so only the newest answer
        // can reach populateProfileData.
        apiController.cancelRequest(requestCategory)
        apiController.postFeedRequest(
            "", mutableMapOf(
                "cmd" to requestCategory,
                "type" to "S"
            ), requestCategory
        ) { profileData: String ->
            val profileDataJson = Util.convertStringToJson(profileData)
            // A missing errorCode reads as -1 and counts as a failure. Only 0 repopulates, and any
            // other answer is dropped without a message.
            val error = Util.getIntFromJsData(profileDataJson, "errorCode", -1)
            if (error == 0)
                populateProfileData(profileDataJson)
        }
    }

    /**
     * Refreshes the header from the "user-info" text kept in shared preferences. Text that fails
     * to parse, or is not a JSON object, falls back to an empty object, and then nothing is
     * changed.
     */
    private fun fetchUserProfileDataFromSharedPref() {
        val dataFromSharedPref: String = Util.getStringFromSharedPreferences(
            requireActivity(),
            "user-info"
        )

        // Any exception from parsing or from the object cast is caught just below.
        val jsonHandler = Json(JsonConfiguration.Stable)
        val jsonUserData: JsonObject = try {
            jsonHandler.parseJson(dataFromSharedPref).jsonObject
        } catch (ex: Exception) {
            JsonObject(mapOf())
        }

        // Only the name, description, location and picture are refreshed here; counts, tags and
        // posts stay as they are.
        if (jsonUserData.isNotEmpty()) {

            val fName = Util.fromHtml(Util.getStringFromJsonObject(jsonUserData, "fname"))
            val lName = Util.fromHtml(Util.getStringFromJsonObject(jsonUserData, "lname"))
            userSeq = Util.getStringFromJsonObject(jsonUserData, "user_seq")
            val desc = Util.getStringFromJsonObject(jsonUserData, "short_desc")
            tvDesc.text = desc
            tvUserName.text = "$fName $lName"
            tvTitle.text = "$fName $lName"
            val jsLocation = Util.getJsonObjectFromJsData(jsonUserData, "location")
            val city = Util.getStringFromJsonObject(jsLocation, "city")
            val state = Util.getStringFromJsonObject(jsLocation, "state")
            val country = Util.getStringFromJsonObject(jsLocation, "country")
            val zip = Util.getStringFromJsonObject(jsLocation, "zipcode")
            // Example: city "Pune" and state "MH" give "Pune, MH ", which trims to "Pune, MH".
            // With both empty, ", " trims to "," and then to an empty string, and the top-level
            // fallback below is used.
            val address = "$city, $state "
            val addressTrimmed = address.trim()
                .removePrefix(",")
                .removeSuffix(",")
            tvLocation.text = addressTrimmed
            // When the nested "location" object has no city and no state, the top-level "city" and
            // "state" keys are tried with the same trimming.
            if (city.isEmpty() && state.isEmpty()) {
                val jsonCityState = "${Util.getStringFromJsonObject(jsonUserData, "city")}, " +
                        "${Util.getStringFromJsonObject(jsonUserData, "state")} "
                val jsonCityStateTrimmed = jsonCityState.trim()
                    .removePrefix(",")
                    .removeSuffix(",")
                tvLocation.text = jsonCityStateTrimmed
            }

            // A value without the https: prefix, such as a protocol-relative one starting with //,
            // gets it prepended; an empty value stays empty and selects initials.
            var userPic = Util.getStringFromJsonObject(jsonUserData, "profile_pic")
            if (userPic.isNotEmpty() && !userPic.startsWith("https:", ignoreCase = true)) {
                userPic = "https:$userPic"
            }
            // With no stored picture, initials are shown in place of the picture.
            if (userPic.isEmpty()) {
                // An empty fname or lname contributes no initial.
                tvUserInitials.text =
                    "${fName.firstOrNull()?.toUpperCase() ?: ""}${lName.firstOrNull()?.toUpperCase() ?: ""}"
                tvUserInitials.visibility = View.VISIBLE
            } else {
                loadUserProfilePic(userPic, ivUserPic, tvUserInitials)
                tvUserInitials.visibility = View.GONE
            }
        }
    }

    /**
     * Undoes every open step: restores elevation and navigation, hides the sheet, empties the grid
     * and clears the ids, cursor, flags and back handler. Once everything is reset, a repeated
     * call finds the list and fields already cleared.
     */
    private fun closeScreen() {
        rlParent.stateListAnimator = AnimatorInflater.loadStateListAnimator(
            requireContext(), R.animator.set_elevation_programatically_21f
        )
        feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
        feedViewModel.setBacktoGroupDetailsFlag(true)
        Util.hideBottomSheet(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
        // The feeds navigation sheet comes back only when the screen was opened from none of the
        // three flagged places.
        if (!sourceFromGroupDetails && !sourceFromComments && !sourceFromFollowings)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
        // The shared list is emptied in place, and the posted notification redraws the grid as
        // empty.
        feedsList.clear()
        userFeedsRecycler.post {
            userFeedsRecycler.adapter?.notifyDataSetChanged()
        }
        // Clearing the picture keeps the previous user's image from showing while the next profile
        // loads.
        ivUserPic.setImageDrawable(null)
        userFeedJson = JsonObject(mapOf())
        feedViewModel.setHideOverlayFlag(true)
        isEndOfFeedsReached = false
        isFetchingOlderFeeds = false
        sourceFromGroupDetails = false
        sourceFromComments = false
        sourceFromFollowings = false
        isScreenOpen = false
        // With the cursor and id both empty, fetchOlderFeeds refuses to run, so a late scroll
        // event cannot request posts for the closed profile.
        oldestFeedId = ""
        userId = ""
        // Reading a lateinit property that was never assigned throws
        // UninitializedPropertyAccessException, and that exception is caught here.
        try {
            backPressedCallback.remove()
        } catch (ex: Exception) {
            // back callback may not have been registered yet
        }
    }

    /**
     * Adds a scroll listener to nsvParent's view tree observer. It fires on each scroll change and
     * asks for older posts once the bottom of the content is in view.
     */
    private fun initFeedScrollDownListener() {
        nsvParent.viewTreeObserver
            .addOnScrollChangedListener {
                // Example: with a content bottom of 2400, a height of 1800 and scrollY of 600, the
                // sum is 2400, so the condition holds. The remaining checks block a second fetch
                // while one is running, after the end is reached, and while no profile is open.
                if (nsvParent.getChildAt(0).bottom <= (nsvParent.height + nsvParent.scrollY) &&
                    !isFetchingOlderFeeds && !isEndOfFeedsReached && isScreenOpen
                ) {
                    fetchOlderFeeds()
                }
            }
    }

    /**
     * Starts one page of older posts, but only when a cursor and a user id are both known.
     * Otherwise the call does nothing.
     */
    private fun fetchOlderFeeds() {
        if (oldestFeedId.isNotEmpty() && userId.isNotEmpty()) {
            try {
                // Example: with 12 posts, the placeholder goes in at index 12 and the list grows
                // to 13. The position is captured before posting so the posted notify uses the
                // right index.
                feedsList.add(null)
                val placeholderPos = feedsList.size - 1
                userFeedsRecycler.post {
                    userFeedsRecycler.adapter?.notifyItemInserted(placeholderPos)
                }
                // Set before the request so that further scroll events are ignored until the
                // completion flag clears it.
                isFetchingOlderFeeds = true
                feedViewModel.sendGetOlderFeedsOfUserRequestToServer(
                    oldestFeedId,
                    userId,
                    false
                )
            } catch (ex: Exception) {
                Timber.e("%s", ex.message)
            }
        }
    }

    /**
     * Opens the post-list sheet at the tapped post and hides the user sheet. When the post-list
     * sheet lookup returns null, nothing happens.
     */
    private fun showUserFeedsListBottomSheet(pos: Int) {
        val userFeedsBottomSheet =
            Util.getVal(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)
        if (userFeedsBottomSheet != null) {
            feedViewModel.sendSetSourceFromUserScreen(true)
            rlParent.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                requireContext(), R.animator.set_elevation_programatically_16f
            )
            (userFeedsBottomSheet as CustomBottomSheet).setSwipeEnabled(false)
            userFeedsBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)
            Util.hideBottomSheet(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
            // The post-list sheet receives a copy without the null placeholder. Tapped positions
            // still line up, because the placeholder only ever sits after the last real post.
            feedViewModel.setOtherUserFeedsList(ArrayList(feedsList.filterNotNull()))
            feedViewModel.setUserClickedFeedPos(pos)
        }
    }

    /**
     * Expands the follower/following container sheet when it is found; the counters have already
     * set the tab, user and lists in the view model.
     */
    private fun showFollowerFollowingBottomSheet() {
        val followerFollowingBottomSheet =
            Util.getVal(Util.FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName)
        if (followerFollowingBottomSheet != null) {
            (followerFollowingBottomSheet as CustomBottomSheet).setSwipeEnabled(false)
            followerFollowingBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Shows the Following state: white background, grey text and a down-arrow icon. Because the
     * click handler reads the button text, this also makes the next tap open the unfollow
     * confirmation.
     */
    private fun setFollowingButtonView() {
        btnFollowUnfollow.text = getString(R.string.str_following)
        btnFollowUnfollow.backgroundTintList =
            ColorStateList.valueOf(requireContext().getColor(R.color.white))
        btnFollowUnfollow.icon =
            ContextCompat.getDrawable(requireContext(), R.drawable.arrow_down)
        btnFollowUnfollow.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.farwideTextColorGrey
            )
        )
        // The icon goes after the text.
        btnFollowUnfollow.iconGravity =
            MaterialButton.ICON_GRAVITY_END
    }

    /**
     * Shows the Follow state: green background, white text and no icon. The next tap then sends a
     * follow request.
     */
    private fun setFollowButtonView() {
        btnFollowUnfollow.text = getString(R.string.str_follow)
        btnFollowUnfollow.backgroundTintList =
            ColorStateList.valueOf(requireContext().getColor(R.color.fw_green_color))
        btnFollowUnfollow.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.white
            )
        )
        // Removing the icon undoes the arrow set by setFollowingButtonView.
        btnFollowUnfollow.icon = null
    }

    /**
     * Asks for confirmation before unfollowing profileUserId. The dialog shows the user's name and
     * initials, plus a picture built from that id.
     */
    private fun showUnfollowUserPopup(profileUserId: String) {

        val view =
            layoutInflater.inflate(
                R.layout.unfollow_user_popup_layout,
                null
            )
        // The dialog uses the custom bottom-sheet style.
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)

        bottomSheetDialog.setContentView(view)
        val tvUserName = bottomSheetDialog.findViewById<TextView>(R.id.tvUserName)
        // The layout must contain tvUserName, tvUserInitials and ivUserPic; otherwise these
        // non-null assertions throw.
        tvUserName!!.text = Util.fromHtml(userName)
        val tvUserInitials = bottomSheetDialog.findViewById<TextView>(R.id.tvUserInitials)
        // The initials are copied from the header rather than recomputed.
        tvUserInitials!!.text = (this.tvUserInitials.text.toString())
        val userProfile = "https://search.social.example/profilePic?mseq=$profileUserId"
        loadUserProfilePic(
            userProfile,
            bottomSheetDialog.findViewById<ImageView>(R.id.ivUserPic)!!,
            bottomSheetDialog.findViewById<TextView>(R.id.tvUserInitials)!!
        )

        view.findViewById<TextView>(R.id.tvUnfollow).setOnClickListener {

            // Sends userFeedJson along with the id; that object is the key later matched in
            // unfollowUserResponse.
            feedViewModel.sendUnfollowUserRequestToServer(profileUserId, userFeedJson)
            bottomSheetDialog.dismiss()
        }

        view.findViewById<TextView>(R.id.tvCancelUnfollow).setOnClickListener {
            bottomSheetDialog.dismiss()
        }

        // Not cancelable, so only Unfollow or Cancel closes the dialog.
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()

    }

    /**
     * Loads profileUrl into _ivUserPic and falls back to _tvUserInitials when the load fails.
     */
    private fun loadUserProfilePic(
        profileUrl: String,
        _ivUserPic: ImageView,
        _tvUserInitials: TextView
    ) {
        // Before the load, the picture is shown and the initials are hidden; only a failure swaps
        // them back.
        _ivUserPic.visibility = View.VISIBLE
        _tvUserInitials.visibility = View.GONE
        GlideApp.with(requireContext())
            .load(profileUrl)
            .listener(
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // fall back to the initials when no picture is available
                        _ivUserPic.visibility = View.GONE
                        _tvUserInitials.visibility = View.VISIBLE
                        // Returning false leaves Glide's normal handling in place, so the target
                        // still receives the error placeholder, if any.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide set the loaded drawable on the target.
                        return false
                    }
                }
            )
            .into(_ivUserPic)
    }

    /**
     * Fills the header from "data" then "user_info", and the grid from "data" then "feed_info".
     * The list and cursor are reset first so a new profile never mixes with the old one. When
     * "user_info" is empty, only the posts part runs.
     */
    private fun populateProfileData(profileDataJson: JsonObject) {
        // The posted notify lets the grid drop the old posts before the new ones are added below.
        feedsList.clear()
        oldestFeedId = ""
        userFeedsRecycler.post {
            userFeedsRecycler.adapter?.notifyDataSetChanged()
        }
        val userInfo = Util.getJsonObjectFromJsData(
            profileDataJson, arrayListOf(
                "data", "user_info"
            )
        )
        if (userInfo.isNotEmpty()) {
            userProfileJsonString = userInfo.toString()
            // A missing count reads as 0 and is shown as "0".
            val postCount = Util.getIntFromJsData(userInfo, "total_posts", 0)
            val followerCount = Util.getIntFromJsData(userInfo, "total_followers", 0)
            val followingCount = Util.getIntFromJsData(userInfo, "total_following", 0)
            // userId is replaced by the server's "_id", so follow, paging and edit checks use the
            // server's id from here on.
            userId = Util.getStringFromJsonObject(userInfo, "_id")
            val userProfile = "https://search.social.example/profilePic?mseq=$userId"
            val fName = Util.fromHtml(Util.getStringFromJsonObject(userInfo, "fname"))
            val lName = Util.fromHtml(Util.getStringFromJsonObject(userInfo, "lname"))
            userName = "$fName $lName"
            val desc = Util.getStringFromJsonObject(userInfo, "short_desc")
            val website = Util.getStringFromJsonObject(userInfo, "website")
            val tags = Util.getStringFromJsonObject(userInfo, "tags")
            val location = Util.getJsonObjectFromJsData(userInfo, "location")
            val city = Util.getStringFromJsonObject(location, "city")
            val profTitle = Util.getStringFromJsonObject(userInfo, "profile_title")
            // The initials are computed but hidden; loadUserProfilePic shows them again only if
            // the picture fails to load.
            tvUserInitials.text = Util.getUserShortNameForProfilePicView(fName, lName)
            tvUserInitials.visibility = View.GONE
            // The edit button appears only when this profile's "_id" equals the "mongo_id" stored
            // in shared preferences.
            val userDataFromSharedPreference = getUserDataFromSharedPref()
            if (userId.contentEquals(userDataFromSharedPreference)) ivEditProf.visibility =
                View.VISIBLE
            else ivEditProf.visibility = View.GONE


            if (desc.isNullOrEmpty()) tvDesc.visibility = View.GONE
            else tvDesc.visibility = View.VISIBLE

            if (profTitle.isNullOrEmpty()) llTitle.visibility = View.GONE
            else llTitle.visibility = View.VISIBLE

            if (website.isNullOrEmpty()) llWebsite.visibility = View.GONE
            else llWebsite.visibility = View.VISIBLE

            val state = Util.getStringFromJsonObject(location, "state")
            val country = Util.getStringFromJsonObject(location, "country")

            val address = "$city, $state "

            tvFollowingCount.text = followingCount.toString()
            tvFollowersCount.text = followerCount.toString()
            tvUserName.text = "$fName $lName"
            tvTitle.text = "$fName $lName"
            tvPostsCount.text = postCount.toString()
            if (desc.isEmpty()) tvDesc.visibility = View.GONE
            else {
                // Clearing the tag makes makeTextViewResizable store this user's full description,
                // which its More and Less links restore. Without the reset, the previous user's
                // text would come back on a tap.
                tvDesc.tag = null
                tvDesc.text = desc
                // The description is collapsed to four lines with a "More" link once the text view
                // has been laid out.
                makeTextViewResizable(tvDesc, 4, "More", true)
                tvDesc.visibility = View.VISIBLE
            }
            tvWebsite.text = website
            tvStatus.text = profTitle
            // Example: an empty city and state "MH" give ", MH ". This trims to ", MH", then to "
            // MH", then to "MH".
            tvLocation.text = address.trim().trim(',').trim().trim(',')
            // With no nested city or state, the top-level "city" and "state" keys are tried. The
            // location row is hidden when those are empty too.
            if (city.isEmpty() && state.isEmpty()) {
                llLocation.visibility = View.GONE
                val jsonCity = Util.getStringFromJsonObject(userInfo, "city")
                val jsonState = Util.getStringFromJsonObject(userInfo, "state")
                val jsonCityState = "${jsonCity}, " +
                        "${jsonState} "
                val jsCityStateReplaced = jsonCityState.trim()
                    .removePrefix(",")
                    .removeSuffix(",")
                tvLocation.text = jsCityStateReplaced
                if (jsonCity.isNullOrEmpty() && jsonState.isNullOrEmpty()) llLocation.visibility = View.GONE
                else llLocation.visibility = View.VISIBLE
            } else llLocation.visibility = View.VISIBLE
            // Example: "hiking,art" gives two chips. An empty string splits to a single empty
            // part, which is skipped.
            val tagsArray = tags.split(",").toTypedArray()
            // Chips are added only while the flexbox is empty. Every pick clears it first, so one
            // profile's tags are not added twice.
            if (tagsFlexBoxLayout.childCount == 0) {
                tagsArray.forEach { tag ->
                    if (!tag.contentEquals("null") && tag.isNotEmpty()) {
                        addChipToFlexboxGroup(tag, tagsFlexBoxLayout)
                    }
                }
            }

            // The tag row's visibility follows the raw tags string, not the number of chips added.
            if (tags.isNotEmpty()) {
                llTags.visibility = View.VISIBLE
            } else {
                llTags.visibility = View.GONE
            }

            // Scans the "followers" array for the signed-in user's id to choose between Following
            // and Follow.
            val jArr = Util.getJsonArrayFromJsData(userInfo, "followers")
            var doesUserFollows = false
            jArr.forEach { follower ->
                val followerId = Util.getStringFromJsonObject(follower.jsonObject, "user_id")
                if (followerId.contentEquals(loggedInUserId)) doesUserFollows = true
            }
            if (doesUserFollows) setFollowingButtonView()
            else setFollowButtonView()

            // Tries to load the picture built from userId; on failure loadUserProfilePic reveals
            // the initials computed above.
            loadUserProfilePic(
                profileUrl = userProfile,
                _ivUserPic = ivUserPic,
                _tvUserInitials = tvUserInitials
            )
        }
        // Posts are added even when "user_info" is empty.
        val jsonArrFeeds = Util.getJsonArrayFromJsData(
            profileDataJson, arrayListOf(
                "data", "feed_info"
            )
        )
        jsonArrFeeds.forEach {
            feedsList.add(it.jsonObject)
        }
        // The grid is redrawn and returned to its first item.
        userFeedsRecycler.post {
            userFeedsRecycler.adapter?.notifyDataSetChanged()
            userFeedsRecycler.scrollToPosition(0)
        }

        progressBar.visibility = View.GONE
        overlayView.visibility = View.GONE
        // With no posts, the grid is removed and the no-posts layout is shown in its place.
        if (feedsList.size == 0) {
            userFeedsRecycler.visibility = View.GONE
            val noPostsLayout = requireView().findViewById<LinearLayout>(R.id.noPostsLayout)
            noPostsLayout.visibility = View.VISIBLE

        } else {
            val lastFeed: JsonObject? = feedsList.last()
            // The cursor is taken only while it is empty, so it comes from the first page after
            // each open. populateProfileData and closeScreen clear it for the next user.
            if (lastFeed != null && lastFeed.isNotEmpty() && oldestFeedId.isEmpty()) {
                oldestFeedId = Util.getStringFromJsonObject(lastFeed, "_id")
            }
            userFeedsRecycler.visibility = View.VISIBLE
            val noPostsLayout = requireView().findViewById<LinearLayout>(R.id.noPostsLayout)
            noPostsLayout.visibility = View.GONE

        }
    }

    fun makeTextViewResizable(
        tv: TextView, maxLine: Int, expandText: String,
        viewMore: Boolean
    ) {
        // The full text is stored in the tag only once, so later collapse and expand rounds
        // restore the original rather than the truncated text.
        if (tv.tag == null) {
            tv.tag = tv.text
        }
        // tv.layout and lineCount are valid only after layout, so the work waits for the next
        // global layout pass.
        tv.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // The listener removes itself first so it runs once for each call of this method.
                tv.viewTreeObserver.removeOnGlobalLayoutListener(this)
                try {
                    // Keeps the first line minus room for the label, and adds four spaces before
                    // the label.
                    if (maxLine == 0) {
                        val lineEndIndex: Int = tv.layout.getLineEnd(0)
                        val text = tv.text.subSequence(
                            0,
                            lineEndIndex - expandText.length - 4
                        )
                            .toString() + "    " + expandText
                        tv.text = text
                        tv.movementMethod = LinkMovementMethod.getInstance()
                        val spanStr = Html.fromHtml(
                            tv.text.toString(), Html.FROM_HTML_MODE_LEGACY
                        )
                        tv.setText(
                            addClickablePartTextViewResizable(
                                spanStr, tv, maxLine,
                                expandText, viewMore
                            ),
                            TextView.BufferType.SPANNABLE
                        )
                    } else if (maxLine > 0 && tv.lineCount >= maxLine) {
                        // The 4 subtracted along with the label's length leaves room for the "...
                        // " added before the label.
                        val lineEndIndex: Int = tv.layout.getLineEnd(maxLine - 1)
                        val text = tv.text.subSequence(
                            0,
                            lineEndIndex - expandText.length - 4
                        )
                            .toString() + "... " + expandText
                        tv.text = text

                        tv.movementMethod = LinkMovementMethod.getInstance()
                        // The plain string becomes a Spanned, which
                        // addClickablePartTextViewResizable copies before attaching the click
                        // span.
                        val spanStr = Html.fromHtml(
                            tv.text.toString(), Html.FROM_HTML_MODE_LEGACY
                        )
                        tv.setText(
                            addClickablePartTextViewResizable(
                                spanStr, tv, maxLine,
                                expandText, viewMore
                            ),
                            TextView.BufferType.SPANNABLE
                        )
                    } else {
                        // Reached when maxLine is negative or the text has fewer lines than
                        // maxLine; the last line's end index is passed on in the maxLine slot.
                        val lineEndIndex: Int = tv.layout.getLineEnd(tv.layout.lineCount - 1)
                        val text = tv.text.subSequence(0, lineEndIndex)
                            .toString()
                        tv.text = text
                        tv.movementMethod = LinkMovementMethod.getInstance()
                        val spanStr = Html.fromHtml(
                            tv.text.toString(), Html.FROM_HTML_MODE_LEGACY
                        )
                        tv.setText(
                            addClickablePartTextViewResizable(
                                spanStr, tv, lineEndIndex,
                                expandText, viewMore
                            ),
                            TextView.BufferType.SPANNABLE
                        )
                    }
                } catch (ex: Exception) {
                    // An end index below zero, which happens when the cut line ends before label
                    // length plus 4, makes subSequence throw. The exception is logged here, and
                    // the text keeps its value from before.
                    Timber.e("%s", ex.message)
                }
            }
        })
    }

    /**
     * Makes the first occurrence of spanableText clickable. A "More" click restores the full
     * stored text and adds "Less"; a "Less" click collapses the text back to three lines with
     * "More".
     */
    private fun addClickablePartTextViewResizable(
        strSpanned: Spanned, tv: TextView,
        maxLine: Int, spanableText: String,
        viewMore: Boolean
    ): SpannableStringBuilder {
        val str = strSpanned.toString()
        val ssb = SpannableStringBuilder(strSpanned)
        // With no occurrence of the label, the text is returned without a span.
        if (str.contains(spanableText)) {
            ssb.setSpan(
                object : CustomSpannable(false) {
                    override fun onClick(widget: View) {
                        if (viewMore) {
                            // Assigning the same layout params requests a new layout, so the next
                            // global-layout pass sees the restored text.
                            tv.layoutParams = tv.layoutParams
                            tv.setText(
                                tv.tag.toString(),
                                TextView.BufferType.SPANNABLE
                            )
                            tv.invalidate()
                            // A maxLine of -1 takes the whole-text branch of
                            // makeTextViewResizable.
                            makeTextViewResizable(tv, -1, "Less", false)
                        } else {
                            tv.layoutParams = tv.layoutParams
                            tv.setText(
                                tv.tag.toString(),
                                TextView.BufferType.SPANNABLE
                            )
                            tv.invalidate()
                            // The collapse after a Less click uses three lines, while the first
                            // display used four.
                            makeTextViewResizable(tv, 3, "More", true)
                        }
                    }
                }, str.indexOf(spanableText), str.indexOf(spanableText) +
                        spanableText.length, 0
            )
        }
        return ssb
    }

    /**
     * Returns the "mongo_id" of the user data stored under "user-info", or an empty string when
     * that object is empty.
     */
    private fun getUserDataFromSharedPref(): String {
        val dataFromSharedPref = Util.getStringFromSharedPreferences(
            requireActivity(),
            "user-info"
        )
        val userDataJson = Json(JsonConfiguration.Stable).parseJson(dataFromSharedPref).jsonObject
        if (userDataJson.isNotEmpty()) {
            // populateProfileData compares this value with the profile's "_id" to decide whether
            // to show the edit button.
            return Util.getStringFromJsonObject(userDataJson, "mongo_id")
        }
        return ""
    }

    /**
     * Adds a display-only chip for one tag at the end of chipGroup.
     */
    private fun addChipToFlexboxGroup(title: String, chipGroup: FlexboxLayout) {
        val chip = Chip(requireContext())
        chip.text = title
        chip.setTextColor(
            ContextCompat.getColorStateList
                (requireContext(), R.color.farwideTextColorDark)
        )
        // No close icon, and not clickable or checkable, so the chip only shows its text.
        chip.isCloseIconVisible = false
        chip.isClickable = false
        chip.isCheckable = false
        chip.textSize = 12F
        chip.height = 12
        chip.chipBackgroundColor = ContextCompat.getColorStateList(
            requireContext(),
            R.color.chipsBackgroundColor
        )
        chip.chipCornerRadius = 14F
        chipGroup.addView(chip, chipGroup.childCount)
        chip.setOnCloseIconClickListener {
            chipGroup.removeView(chip)
        }
    }

    /**
     * Stores the user sheet's behavior so the followers, following and follow-button listeners can
     * keep it expanded; if the lookup returns null, the previous value stays.
     */
    override fun onResume() {
        super.onResume()
        val sheet = Util.getVal(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
        if (sheet != null) {
            currentBottomSheet = sheet as BottomSheetBehavior<View>
        }
    }

    override fun onPause() {
        super.onPause()

    }

}
