/*
 * Shows the signed-in user's own profile screen: a header with name, picture or initials,
 * location, title, description, website, tag chips and post, follower and following counts, above
 * a three-column grid of their posts. Profile JSON arrives mostly through LiveData on the
 * activity-scoped FeedViewModel, and populateProfileData clears and refills feedsList and the
 * header, while updateFollowersAndFollowing refreshes only the counts. Scrolling to the bottom
 * appends a null placeholder to feedsList and asks FeedViewModel for older posts. A
 * completion-flag observer then removes the placeholder and clears isFetchingOlderFeeds. Tapping
 * the counts or posts opens bottom sheets found through Util, and returning from
 * EditProfileActivity patches the header before refetching the profile from the server.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.content.Intent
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
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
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
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.MyFeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import timber.log.Timber

/**
 * Every lateinit view below is assigned in onViewCreated, so none of them may be touched before
 * that runs or the property access throws.
 */
class MyFeedFragment : Fragment() {
    private lateinit var viewModel: MyFeedViewModel

    /**
     * Grid of the user's posts, backed directly by feedsList. Nested scrolling is turned off so
     * the outer NestedScrollView does the scrolling and its bottom check triggers paging.
     */
    internal lateinit var myFeedsRecycler: RecyclerView
    private lateinit var followerFrameLayout: ConstraintLayout
    private lateinit var followingFrameLayout: ConstraintLayout
    private lateinit var ivUserPic: ImageView
    private lateinit var tvLocation: TextView
    private lateinit var tvWebsite: TextView
    private lateinit var llTags: LinearLayout
    /**
     * Shows the loader drawable, loaded with Glide in onViewCreated.
     */
    lateinit var ivLoader: ImageView
    private lateinit var llWebsite: LinearLayout
    private lateinit var btnEditProf: MaterialButton
    private lateinit var llTitle: LinearLayout
    private lateinit var cvPic: CardView
    private lateinit var llLocation: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var ivAddImage: ImageView
    private lateinit var ivEditProf: ImageView
    private lateinit var nsvParent: NestedScrollView
    private lateinit var tagsFlexBoxLayout: FlexboxLayout
    private lateinit var tvUserName: TextView
    private lateinit var tvDesc: TextView
    private lateinit var tvFollowersCount: TextView
    private lateinit var tvPostsCount: TextView
    private lateinit var tvFollowingCount: TextView
    private lateinit var postCountFrameLayout: ConstraintLayout
    private lateinit var myFeedsLayoutManager: GridLayoutManager
    private lateinit var tvUserInitials: TextView
    /**
     * Visible from onViewCreated until a profile response has been applied.
     */
    lateinit var progressBar: FrameLayout
    private lateinit var noPostsLayout: LinearLayout

    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    /**
     * Obtained from the activity's ViewModelProvider, so it is the same instance other fragments
     * of that activity get, and its LiveData is the main source of this screen's data.
     */
    internal lateinit var feedViewModel: FeedViewModel

    /**
     * Read only by addFeeds, where 20 yields 21 entries because the downTo range includes both
     * ends.
     */
    private var feedsCount = 20
    /**
     * The same list object is handed to the adapter, so every change here must be followed by an
     * adapter notify call. A null entry marks an older-feeds load in progress: fetchOlderFeeds
     * appends it and the completion observer removes it.
     */
    internal var feedsList = arrayListOf<JsonObject?>()

    private val service = BackendApiHandler()
    /**
     * Sends the getMyProfileData requests. Each request carries a tag, which calllGetProfileAPI
     * uses to cancel the previous one.
     */
    private val apiController = BackendAPIController(service)
    /**
     * Guard against overlapping page loads. fetchOlderFeeds sets it, and the completion observer,
     * both profile observers and showUserFeedsListBottomSheet clear it.
     */
    internal var isFetchingOlderFeeds = false
    /**
     * While true, the scroll listener requests nothing more. The shown code only ever resets it to
     * false, when profile data arrives or the posts sheet opens.
     */
    internal var isEndOfFeeds = false
    /**
     * The _id of the last post in feedsList, sent as the cursor for older posts.
     * populateProfileData fills it only while it is empty. The getUserFeedProfileData observer
     * clears it first, while myProfileData updates keep the earlier value.
     */
    internal var oldestFeedId = ""
    private lateinit var searchResultViewModel: SearchResultViewModel

    /**
     * Filled from the cached user-info JSON in fetchUserProfileDataFromSharedPref.
     */
    private var userSeq = ""
    /**
     * The _id from user_info. It is sent with the follower, following and older-feeds requests,
     * and stays empty until a profile response has been applied.
     */
    private var userId = ""

    /**
     * The latest user_info object. Each edit-profile listener calls toString on it, so it must be
     * assigned by a profile response before any of them runs.
     */
    private lateinit var profData: JsonObject

    companion object {
        fun newInstance() = MyFeedFragment()
    }

    /**
     * Inflates with attachToRoot false because the fragment manager attaches the returned view
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.my_feed_fragment, container, false)
    }

    /**
     * Order matters: view models and views are bound first, then the loading state, the adapter,
     * the click listeners and the observers. The scroll listener comes last, when every field it
     * reads is set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        areaCardViewModel =
            ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        // Scoped to this fragment rather than the activity, so it is not shared.
        viewModel = ViewModelProvider(this).get(MyFeedViewModel::class.java)

        //Initialize views
        myFeedsRecycler = view.findViewById(R.id.myFeedsRecycler)
        followerFrameLayout = view.findViewById(R.id.clFollowers)
        followingFrameLayout = view.findViewById(R.id.clFollowing)
        ivUserPic = view.findViewById(R.id.ivUserPic)
        tvLocation = view.findViewById(R.id.tvLocation)
        tvWebsite = view.findViewById(R.id.tvWebsite)
        llTags = view.findViewById(R.id.llTags)
        ivLoader = view.findViewById(R.id.ivLoader)
        llWebsite = view.findViewById(R.id.llWebsite)
        btnEditProf = view.findViewById(R.id.btnEditProf)
        llTitle = view.findViewById(R.id.llTitle)
        cvPic = view.findViewById(R.id.cvPic)
        llLocation = view.findViewById(R.id.llLocation)
        tvStatus = view.findViewById(R.id.tvStatus)
        ivAddImage = view.findViewById(R.id.ivAddImage)
        ivEditProf = view.findViewById(R.id.ivEditProf)
        nsvParent = view.findViewById(R.id.nsvParent)
        tagsFlexBoxLayout = view.findViewById(R.id.tagsFlexBoxLayout)
        tvUserName = view.findViewById(R.id.tvUserName)
        tvDesc = view.findViewById(R.id.tvDesc)
        tvFollowersCount = view.findViewById(R.id.tvFollowersCount)
        tvPostsCount = view.findViewById(R.id.tvPostsCount)
        tvFollowingCount = view.findViewById(R.id.tvFollowingCount)
        tvFollowingCount = view.findViewById(R.id.tvFollowingCount)
        tvUserInitials = view.findViewById(R.id.tvUserInitials)
        progressBar = view.findViewById(R.id.progressBar)
        postCountFrameLayout = view.findViewById(R.id.clPosts)
        noPostsLayout = view.findViewById(R.id.llNoPostsLayout)

        // Starting state: spinner on, with both the grid and the empty-posts layout hidden until
        // populateProfileData decides which to show.
        progressBar.visibility = View.VISIBLE
        myFeedsRecycler.visibility = View.GONE
        noPostsLayout.visibility = View.GONE

        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        llTags.visibility = View.GONE

        searchResultViewModel =
            ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)

        //RecyclerView Configurations
        myFeedsRecycler.isNestedScrollingEnabled = false
        // Three columns per row.
        myFeedsLayoutManager =
            GridLayoutManager(requireContext(), 3)
        myFeedsRecycler.layoutManager = myFeedsLayoutManager
        // The click callback receives the tapped item's position, which opens the posts sheet at
        // that post.
        myFeedsRecycler.adapter = MyFeedPreviewRecyclerAdapter(requireContext(), feedsList) {
            //onItemClick
            showUserFeedsListBottomSheet(it)
        }

        //open the edit profile screen
        ivEditProf.setOnClickListener {
            // The profile is passed as a JSON string under profileData, and the result is matched
            // in onActivityResult by Util._EDITPROFILEREQUESTCODE.
            val intent = Intent(context, EditProfileActivity::class.java)
            intent.putExtra("profileData", profData.toString())
            startActivityForResult(intent, Util._EDITPROFILEREQUESTCODE)
        }

        llWebsite.setOnClickListener {

            // Opens the website text exactly as displayed, with no scheme added.
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("TITLE", "FarWide")
            intent.putExtra("URL", tvWebsite.text.toString())
            intent.putExtra("sourceFrom", "MyFeed")
            startActivity(intent)
        }

        //open the edit profile screen
        btnEditProf.setOnClickListener {
            // Same launch as the pencil icon; only one of the two is visible at a time, chosen in
            // populateProfileData.
            val intent = Intent(context, EditProfileActivity::class.java)
            intent.putExtra("profileData", profData.toString())
            startActivityForResult(intent, Util._EDITPROFILEREQUESTCODE)
        }

        //open the edit profile screen
        cvPic.setOnClickListener {
            // Tapping the picture also opens the editor, with the same extras and request code.
            val intent = Intent(context, EditProfileActivity::class.java)
            intent.putExtra("profileData", profData.toString())
            startActivityForResult(intent, Util._EDITPROFILEREQUESTCODE)
        }

        //open bottom sheet with post when user clicks on posts count
        postCountFrameLayout.setOnClickListener {
            // Position 0 opens the sheet at the first post.
            showUserFeedsListBottomSheet(0)
        }

        //open the bottom sheet when user clicks on followers count
        followerFrameLayout.setOnClickListener {
            // Requests the follower list for this userId, clears the view model's user id pair and
            // selects tab 0, then clears the search text before the sheet expands.
            feedViewModel.sendGetFollowersListRequestToServer(userId)
            feedViewModel.setUserIdForFollowerFollowing("", "")
            feedViewModel.setSelectedTabPos(0)
            feedViewModel.setClearSearchTextFlag(true)
            showFollowerFollowingBottomSheet()
        }

        //open the bottom sheet when user clicks on following count
        followingFrameLayout.setOnClickListener {
            // Same sequence as for followers, but for the following list and tab 1.
            feedViewModel.sendGetFollowingListRequestToServer(userId)
            feedViewModel.setUserIdForFollowerFollowing("", "")
            feedViewModel.setSelectedTabPos(1)
            feedViewModel.setClearSearchTextFlag(true)
            showFollowerFollowingBottomSheet()
        }

        //list observers
        feedViewModel.getUserFeedProfileData().observe(viewLifecycleOwner, Observer {
            if (it != null) {
                if (it.isNotEmpty()) {
                    isEndOfFeeds = false
                    isFetchingOlderFeeds = false
                    oldestFeedId = ""

                    populateProfileData(it)
                    progressBar.visibility = View.GONE
                }
            }
        })

        // Observer for when FollowingList is updated
        feedViewModel.refreshFollowingCount.observe(viewLifecycleOwner, Observer { profileData ->
            if (profileData != null && profileData.isNotEmpty()) {
                // Only the counts change, so the feed grid and paging state stay as they are.
                updateFollowersAndFollowing(profileData)
            }
        })

        // Unlike the observer above, this one leaves oldestFeedId untouched, so
        // populateProfileData keeps the cursor it already had.
        feedViewModel.myProfileData.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                if (it.isNotEmpty()) {
                    isEndOfFeeds = false
                    isFetchingOlderFeeds = false
                    populateProfileData(it)
                }
            }
        })

        // Set to true by onActivityResult after an edit, which makes the header reload from the
        // cached user-info in SharedPreferences.
        searchResultViewModel.updateProfileDataChangedFlag.observe(
            viewLifecycleOwner, Observer {
                if (it) {
                    fetchUserProfileDataFromSharedPref()
                }
            })

        // When an older-feeds request finishes, the placeholder is removed only if it is still the
        // last entry. For example, with 9 posts plus the null the size is 10: index 9 is removed,
        // the size drops to 9, and notifyItemRemoved(9) names the old slot.
        feedViewModel.myOlderFeedsRequestCompletedFlag.observe(
            viewLifecycleOwner, Observer {
                if (it) {
                    // drop the loading placeholder added by fetchOlderFeeds
                    if (feedsList.isNotEmpty() && feedsList.last() == null) {
                        feedsList.removeAt(feedsList.size - 1)
                        myFeedsRecycler.adapter?.notifyItemRemoved(feedsList.size)
                    }
                    isFetchingOlderFeeds = false
                }
            })

        initFeedScrollDownListener()
    }

    /**
     * Reads data.user_info and does nothing if it is empty. Otherwise it refreshes profData and
     * userId and writes the three counts, leaving the rest of the header and the feed list
     * untouched.
     */
    private fun updateFollowersAndFollowing(profileDataJson: JsonObject) {

        val userInfoData = Util.getJsonObjectFromJsData(profileDataJson, arrayListOf("data", "user_info"))

        if (userInfoData.isNotEmpty()) {

            profData = userInfoData

            // A missing key counts as 0.
            val totalPosts = Util.getIntFromJsData(userInfoData, "total_posts", 0)
            val totalFollowers = Util.getIntFromJsData(userInfoData, "total_followers", 0)
            val totalFollowing = Util.getIntFromJsData(userInfoData, "total_following", 0)

            userId = Util.getStringFromJsonObject(userInfoData, "_id")
            val profilePic = "https://search.example/profilePic?mseq=${userId}"

            val fName = Util.getStringFromJsonObject(userInfoData, "fname")
            val lName = Util.getStringFromJsonObject(userInfoData, "lname")

            //location
            val locationData = Util.getJsonObjectFromJsData(userInfoData, "location")

            val cityLocation = Util.getStringFromJsonObject(locationData, "city")
            val stateLocation = Util.getStringFromJsonObject(locationData, "state")
            val countryLocation = Util.getStringFromJsonObject(locationData, "country")

            val location = "$cityLocation, $stateLocation".trim().removePrefix(",").removeSuffix(",").trim()

            tvFollowingCount.text = "$totalFollowing"
            tvFollowersCount.text = "$totalFollowers"
            tvPostsCount.text = "$totalPosts"
            progressBar.visibility = View.GONE

        }
    }

    /**
     * Reloads the name, location and picture from the user-info string cached in
     * SharedPreferences. Any parse failure yields an empty object, which leaves every view
     * unchanged.
     */
    private fun fetchUserProfileDataFromSharedPref() {
        val activity = requireActivity()

        var resp =
            Util.getStringFromSharedPreferences(activity, "user-info")

        val json = Json(JsonConfiguration.Stable)
        var jsonObj: JsonObject

        try {
            // jsonObject throws if the parsed element is not an object; the catch also covers that
            // case.
            jsonObj = json.parseJson(resp).jsonObject
        } catch (e: Exception) {
            jsonObj = JsonObject(mapOf())
        }

        if (!jsonObj.isEmpty()) {
            val fName = Util.fromHtml(Util.getStringFromJsonObject(jsonObj, "fname"))
            val lName = Util.fromHtml(Util.getStringFromJsonObject(jsonObj, "lname"))
            val sDesc = Util.getStringFromJsonObject(jsonObj, "short_desc")

            userSeq = Util.getStringFromJsonObject(jsonObj, "user_seq")

            tvUserName.text = "$fName $lName"

            val locationData = Util.getJsonObjectFromJsData(jsonObj, "location")

            // Top-level city and state are tried first, and the nested location object only if
            // both are empty. populateProfileData uses the opposite order.
            var cityLocation = Util.getStringFromJsonObject(jsonObj, "city")
            var stateLocation = Util.getStringFromJsonObject(jsonObj, "state")

            if (cityLocation.isNotEmpty() || stateLocation.isNotEmpty()) {
                // Worked example: city "Austin" and state "" give "Austin, ", which trims to
                // "Austin," and then becomes "Austin". City "" and state "Ohio" give " Ohio", with
                // the leading space kept because there is no final trim.
                val location = "$cityLocation, $stateLocation".trim().removePrefix(",").removeSuffix(",")
                tvLocation.text = location
            } else {
                cityLocation = Util.getStringFromJsonObject(locationData, "city")
                stateLocation = Util.getStringFromJsonObject(locationData, "state")

                val location = "$cityLocation, $stateLocation".trim().removePrefix(",").removeSuffix(",")

                // The nested location is written only when both parts are present; otherwise
                // tvLocation keeps its previous text.
                if (cityLocation.isNotEmpty() && stateLocation.isNotEmpty()) {
                    tvLocation.text = location
                }
            }

            var imgUrl = Util.getStringFromJsonObject(jsonObj, "profile_pic")
            if (imgUrl.isNotEmpty() && !imgUrl.startsWith("https:", true)) {
                imgUrl = "https:${imgUrl}"
            }

            if (imgUrl.isEmpty()) {
                // The first character of each name, upper-cased: fname "ada" and lname "lee" give
                // "AL". An empty name contributes nothing.
                tvUserInitials.text = "${fName.firstOrNull()?.toUpperCase() ?: ""}${lName.firstOrNull()?.toUpperCase() ?: ""}"
                tvUserInitials.visibility = View.VISIBLE
            } else {
                // The helper falls back to the initials if the image fails to load.
                loadUserProfilePic(imgUrl, ivUserPic, tvUserInitials)
                tvUserInitials.visibility = View.GONE
            }
        }
    }

    /**
     * Shortens tv to a line budget and appends a tappable expandText. Line positions exist only
     * after layout, so the work waits for a global layout pass. maxLine 0 keeps the first line,
     * and a positive maxLine that the text reaches cuts to that many lines. Any other case,
     * including -1, keeps all the text.
     */
    fun makeTextViewResizable(tv:TextView,maxLine: Int, expandText:String, viewMore:Boolean) {

        // The full original text is stored in the tag so that the link's click can restore it
        // before re-truncating.
        tv.tag=tv.text

        val vto=tv.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                val obs= tv.viewTreeObserver
                // The listener removes itself first, because the setText calls below trigger
                // further layouts that would otherwise run it again.
                obs.removeOnGlobalLayoutListener(this)
                try {
                    when {

                        maxLine==0->{


                            // The layout is read here; a null layout throws and the catch below
                            // logs it.
                            val lineEndIndex= tv.layout.getLineEnd(0)


                            val text=tv.text.subSequence(0, lineEndIndex - expandText.length - 3).toString() +"    "+expandText

                            tv.text=text
                            tv.movementMethod= LinkMovementMethod.getInstance()
                            // The text is re-parsed as HTML so markup in the description renders.
                            // The span is then added, and LinkMovementMethod lets taps reach it.
                            tv.setText(
                                addClickablePartTextViewResizable(
                                    Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY), tv, maxLine, ""+expandText,
                                    viewMore
                                ), TextView.BufferType.SPANNABLE
                            )
                        }
                        // Worked example: with maxLine 3 and the third line ending at 150, 150 - 4
                        // - 3 = 143 characters are kept and "... More" is appended.
                        maxLine>0 && tv.lineCount>=maxLine->{


                            val lineEndIndex= tv.layout.getLineEnd(maxLine - 1)

                            val text=tv.text.subSequence(0, lineEndIndex - expandText.length - 3).toString() +"... "+expandText

                            tv.text=text
                            tv.movementMethod= LinkMovementMethod.getInstance()
                            tv.setText(
                                addClickablePartTextViewResizable(
                                    Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY), tv, maxLine, ""+expandText,
                                    viewMore
                                ), TextView.BufferType.SPANNABLE
                            )
                        }
                        else->{

                            // Keeps the text up to the end of the last line. The link is attached
                            // only if that text already contains expandText.
                            val lineEndIndex= tv.layout.getLineEnd(tv.layout.lineCount - 1)

                            val text=tv.text.subSequence(0, lineEndIndex).toString()
                            tv.text=text
                            tv.movementMethod= LinkMovementMethod.getInstance()
                            tv.setText(
                                addClickablePartTextViewResizable(
                                    Html.fromHtml(tv.text.toString(), Html.FROM_HTML_MODE_LEGACY), tv, lineEndIndex, ""+expandText,
                                    viewMore
                                ), TextView.BufferType.SPANNABLE)
                        }

                    }
                }
                catch (e: Exception){
                    // Any failure is logged, and tv keeps whatever text it had when the exception
                    // happened.
                    Timber.e("%s", e.message)
                }
            }
        })

    }

    /**
     * Makes the first occurrence of spanableText clickable. If the text contains that word
     * earlier, for example a description that already says "More", the span lands on that earlier
     * spot. If the word is absent, the text is returned without a span.
     */
    private fun addClickablePartTextViewResizable(
        strSpanned:Spanned,
        tv: TextView,
        maxLine:Int,
        spanableText:String,
        viewMore:Boolean
    ): SpannableStringBuilder {
        val str=strSpanned.toString()

        val ssb=SpannableStringBuilder(strSpanned)

        if (str.contains(spanableText)){

            ssb.setSpan(
                object : CustomSpannable(false) {
                    override fun onClick(widget:View) {
                        // Toggle: from collapsed, the full text is restored and re-run with -1 and
                        // "Less"; from expanded, it is restored and collapsed again to 3 lines
                        // with "More".
                        if (viewMore){

                            // Reassigning the same layout params makes the view request a new
                            // layout, so the global layout listener added next fires.
                            tv.layoutParams=tv.layoutParams
                            tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                            tv.invalidate()

                            makeTextViewResizable(tv, -1, "Less", false)
                        }else{

                            tv.layoutParams=tv.layoutParams
                            tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                            tv.invalidate()
                            makeTextViewResizable(tv, 3, "More", true)
                        }

                    }
                },str.indexOf(spanableText),str.indexOf(spanableText)+spanableText.length,0
            )

        }
        return ssb
    }

    /**
     * Appends a non-interactive chip at the end of chipGroup. Runs of whitespace collapse to one
     * space and the ends are trimmed, so "  hiking   trails " becomes "hiking trails".
     */
    private fun addChipToFlexboxGroup(s: String, chipGroup: FlexboxLayout) {
        val chip = Chip(requireContext())
        var tag = s.replace("\\s+".toRegex(), " ").trim()
        chip.text = tag
        chip.setTextColor(ContextCompat.getColorStateList(requireContext(), R.color.farwideTextColorDark))
        chip.isCloseIconVisible = false
        chip.isClickable = false
        chip.isCheckable = false
        chip.textSize = 12F
        chip.height = 12
        chip.chipBackgroundColor = ContextCompat.getColorStateList(requireContext(), R.color.chipsBackgroundColor)
        chip.chipCornerRadius = 14F
        chipGroup.addView(chip, chipGroup.childCount)
        chip.setOnCloseIconClickListener {
            chipGroup.removeView(chip)
        }
    }

    /**
     * Does nothing if no sheet is registered under that name. Otherwise it resets paging flags,
     * expands the sheet with swipe disabled, updates the bottom nav for it, and passes the start
     * position to FeedViewModel.
     */
    private fun showUserFeedsListBottomSheet(pos: Int) {
        val v = Util.getVal(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)
        if (v != null) {
            isFetchingOlderFeeds = false
            isEndOfFeeds = false
            val bs = v as CustomBottomSheet
            bs.setSwipeEnabled(false)
            bs.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)

            feedViewModel.setMyFeedsClickedFeedPos(pos)
        }
    }

    /**
     * Expands the follower/following container sheet with swipe disabled and adjusts the bottom
     * nav. The list request and selected tab are set by the caller beforehand.
     */
    private fun showFollowerFollowingBottomSheet() {
        val v = Util.getVal(Util.FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName)
        if (v != null) {
            val bs = v as CustomBottomSheet
            bs.setSwipeEnabled(false)
            bs.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Rebuilds the screen from a full profile response. feedsList is cleared even when user_info
     * is missing. The header is filled only if data.user_info is non-empty, and then
     * data.feed_info is appended, the empty-state is chosen and the cursor is recorded.
     */
    private fun populateProfileData(profileDataJson: JsonObject) {
        val fName: String
        val lName: String

        feedsList.clear()

        val userInfoData = Util.getJsonObjectFromJsData(profileDataJson, arrayListOf("data", "user_info"))

        if (userInfoData.isNotEmpty()) {

            profData = userInfoData

            val totalPosts = Util.getIntFromJsData(userInfoData, "total_posts", 0)
            val totalFollowers = Util.getIntFromJsData(userInfoData, "total_followers", 0)
            val totalFollowing = Util.getIntFromJsData(userInfoData, "total_following", 0)

            userId = Util.getStringFromJsonObject(userInfoData, "_id")
            val profilePic = "https://search.example/profilePic?mseq=${userId}"

            fName = Util.getStringFromJsonObject(userInfoData, "fname")
            lName = Util.getStringFromJsonObject(userInfoData, "lname")

            //location
            val locationData = Util.getJsonObjectFromJsData(userInfoData, "location")

            var cityLocation = Util.getStringFromJsonObject(locationData, "city")
            var stateLocation = Util.getStringFromJsonObject(locationData, "state")
            var countryLocation = Util.getStringFromJsonObject(locationData, "country")

            // The nested location object is preferred. Top-level city and state are the fallback
            // only when both nested parts are empty, and llLocation is hidden if the result is
            // still blank.
            val location = "$cityLocation, $stateLocation".trim().removePrefix(",").removeSuffix(",").trim()

            llTags.visibility = View.GONE

            if (cityLocation.isEmpty() && stateLocation.isEmpty()) {
                cityLocation = Util.getStringFromJsonObject(userInfoData, "city")
                stateLocation = Util.getStringFromJsonObject(userInfoData, "state")

                val l = "$cityLocation, $stateLocation".trim().removePrefix(",").removeSuffix(",")

                val loc = l.trim()

                if (loc.isNotEmpty()) {
                    tvLocation.text = loc
                    llLocation.visibility = View.VISIBLE
                } else {
                    llLocation.visibility = View.GONE
                }
            } else {
                tvLocation.text = location
                llLocation.visibility = View.VISIBLE
            }

            //Set AreaCardViewModel profile data
            areaCardViewModel.setProfileData(userInfoData)

            val profileTitle = Util.getStringFromJsonObject(userInfoData, "profile_title")
            val profileDesc = Util.getStringFromJsonObject(userInfoData, "short_desc")
            val profileWebsite = Util.getStringFromJsonObject(userInfoData, "website")
            val tags = Util.getStringFromJsonObject(userInfoData, "tags")

            profData = userInfoData

            // Tags are one comma-separated string: "hiking, camping" splits into "hiking" and "
            // camping", and the chip helper trims the second.
            val tagsList: Array<String> = if (tags.isNotEmpty()) {
                tags.trim().split(",").toTypedArray()
            } else {
                arrayOf()
            }

            // removeAllViewsInLayout skips requestLayout. Because the child count is then 0, the
            // check below passes.
            tagsFlexBoxLayout.removeAllViewsInLayout()
            if (tagsFlexBoxLayout.childCount == 0) {
                for (tag in tagsList) {
                    // Empty entries and the literal "null" are skipped, so "a,,null,b" yields
                    // chips a and b only.
                    if (tag != "null" && tag.isNotEmpty()) {
                        llTags.visibility = View.VISIBLE
                        addChipToFlexboxGroup(tag, tagsFlexBoxLayout)
                    }
                }
            }

            if (profileDesc.isEmpty()) {
                tvDesc.visibility = View.GONE
            } else {
                tvDesc.text = profileDesc
                // Long descriptions start collapsed to three lines with a More link.
                makeTextViewResizable(tvDesc, 3, "More", true)
                tvDesc.visibility = View.VISIBLE
            }

            if (profileTitle.isEmpty()) {
                llTitle.visibility = View.GONE
            } else {
                tvStatus.text = profileTitle
                llTitle.visibility = View.VISIBLE
            }

            if (profileWebsite.isEmpty()) {
                llWebsite.visibility = View.GONE
            } else {
                tvWebsite.text = profileWebsite
                llWebsite.visibility = View.VISIBLE
            }

            // The large edit button appears only when every profile field is empty; otherwise the
            // small pencil is shown. tagsList counts even if its entries were skipped, so tags
            // "null" gives ["null"], which is not empty, and the pencil is shown.
            if (tagsList.isEmpty() &&
                cityLocation.isEmpty() &&
                countryLocation.isEmpty() &&
                stateLocation.isEmpty() &&
                profileWebsite.isEmpty() &&
                profileTitle.isEmpty() &&
                profileDesc.isEmpty()
            ) {
                btnEditProf.visibility = View.VISIBLE
                ivEditProf.visibility = View.GONE
            } else {
                btnEditProf.visibility = View.GONE
                ivEditProf.visibility = View.VISIBLE
            }
            // The initials are prepared but kept hidden; this method loads no picture.
            val shortStr =
                Util.getUserShortNameForProfilePicView(fName, lName)
            tvUserInitials.text = shortStr
            tvUserInitials.visibility = View.GONE
            tvFollowingCount.text = "$totalFollowing"
            tvFollowersCount.text = "$totalFollowers"
            tvUserName.text = Util.fromHtml("$fName $lName")
            tvPostsCount.text = "$totalPosts"
        }

        // Every element of data.feed_info is expected to be a JSON object, since jsonObject throws
        // otherwise.
        val feedsInfo = Util.getJsonArrayFromJsData(profileDataJson, arrayListOf("data", "feed_info"))
        for (item in feedsInfo) {
            feedsList.add(item.jsonObject)
        }
        (myFeedsRecycler.adapter)?.notifyDataSetChanged()

        if (feedsList.isEmpty()) {
            // Publishes whether the user has any posts, for other observers of FeedViewModel.
            feedViewModel.setNoFeedsFoundFlag(true)
            myFeedsRecycler.visibility = View.GONE
            noPostsLayout.visibility = View.VISIBLE
        } else {
            feedViewModel.setNoFeedsFoundFlag(false)
            myFeedsRecycler.visibility = View.VISIBLE
            noPostsLayout.visibility = View.GONE

            // The last item is treated as the oldest post, and its _id becomes the paging cursor.
            val oldestFeed = feedsList.last()
            if (oldestFeed != null && oldestFeed.isNotEmpty() && oldestFeedId.isEmpty()) {
                oldestFeedId = Util.getStringFromJsonObject(oldestFeed, "_id")
            }
        }
        progressBar.visibility = View.GONE
    }

    /**
     * Handles only a successful return from the edit screen. It patches the header from the result
     * extras at once, then flags the cached-profile reload and refetches from the server, whose
     * response overwrites these values through populateProfileData.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Util._EDITPROFILEREQUESTCODE && resultCode == Activity.RESULT_OK) {
            val profilePic = data?.getStringExtra("profilePic")
            val fname = data?.getStringExtra("fname")
            val lname = data?.getStringExtra("lname")
            val state = data?.getStringExtra("state")
            val status = data?.getStringExtra("title")
            val city = data?.getStringExtra("city")
            val country = data?.getStringExtra("country")
            val location = data?.getStringExtra("location")
            val zip = data?.getStringExtra("zip")
            val bio = data?.getStringExtra("desc")
            val tags = data?.getStringExtra("tags")
            val website = data?.getStringExtra("website")

            val userName = "$fname $lname".trim()
            if (userName.isNotEmpty()) {
                tvUserName.text = userName
            }

            // Blank values leave the current text in place, so an edit cannot clear the website,
            // title or description here.
            if (!website?.trim().isNullOrEmpty()) {
                tvWebsite.text = website
            }
            if (!status?.trim().isNullOrEmpty()) {
                tvStatus.text = status
            }
            if (!bio?.trim().isNullOrEmpty()) {
                tvDesc.text = bio
            }

            var loc: String? = "$city, $state"
            loc = loc?.trim()?.removePrefix(",")?.removeSuffix(",")

            // Splits the same way as in populateProfileData; a null tags extra leaves the list
            // null and adds no chips.
            val tagsList: Array<String>? = tags?.trim()?.split(",")?.toTypedArray()
            var tagAdded = 0

            tagsFlexBoxLayout.removeAllViewsInLayout()
            if (tagsFlexBoxLayout.childCount == 0) {
                if (tagsList != null && tagsList.isNotEmpty()) {
                    for (tag in tagsList) {
                        if (tag != "null" && tag.isNotEmpty()) {
                            tagAdded += 1
                            addChipToFlexboxGroup(tag, tagsFlexBoxLayout)
                        }
                    }
                }
            } else {
                llTags.visibility = View.GONE
            }

            // Tag visibility follows the number of chips actually added, not the split length.
            if (tagAdded > 0) {
                llTags.visibility = View.VISIBLE
            } else {
                llTags.visibility = View.GONE
            }

            if (profilePic.isNullOrEmpty()) {
                ivAddImage.visibility = View.VISIBLE
            } else {
                ivAddImage.visibility = View.GONE
            }

            tvLocation.text = loc?.trim()?.removePrefix(",")?.removeSuffix(",")

            if (profilePic.isNullOrEmpty()) {
                // These initials have a space between the letters and use Locale.ROOT: "ada" and
                // "lee" give "A L".
                tvUserInitials.text = "${fname?.firstOrNull() ?: ""} ${lname?.firstOrNull() ?: ""}".toUpperCase(
                    Locale.ROOT
                )
                tvUserInitials.visibility = View.VISIBLE
                ivAddImage.visibility = View.VISIBLE
            } else {
                // The picture URL is loaded exactly as returned, without the https: prefixing used
                // elsewhere.
                Picasso.get().load(profilePic).into(ivUserPic)
                tvUserInitials.visibility = View.GONE
                ivAddImage.visibility = View.GONE
            }

            // Triggers the updateProfileDataChangedFlag observer in onViewCreated, which reloads
            // from SharedPreferences.
            searchResultViewModel.setUpdateProfileDataChangedFlag(true)

            //Calling getMyProfileData api again to get updated data
            calllGetProfileAPI()
        }
    }

    /**
     * Cancels any pending request tagged getMyProfileData so only the newest response is applied.
     * Only errorCode 0 repopulates; a missing errorCode reads as -1 and is ignored.
     */
    private fun calllGetProfileAPI() {
        apiController.cancelRequest("getMyProfileData")
        apiController.postFeedRequest(
            "",
            mutableMapOf(
                "cmd" to "getMyProfileData", "type" to "S"
            ), "getMyProfileData"
        ) {
            val jsonObj = Util.convertStringToJson(it)
            val errCode = Util.getIntFromJsData(jsonObj, "errorCode", -1)

            if (errCode == 0) {
                populateProfileData(jsonObj)
            }
        }
    }

    /**
     * Shows the picture and hides the initials up front, then swaps back to the initials if Glide
     * fails.
     */
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView) {
        // Make sure ivUserPic is visible and tvUserInitials is hidden
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE

        // Load the image with Glide and set a listener to handle failure
        GlideApp.with(requireContext())
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning false lets Glide go on with its own failure handling for the
                    // target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            })
            .into(ivUserPic)
    }

    /**
     * Fires on every scroll change, so the two flags are what stop duplicate requests. For
     * example, with a content bottom of 2400, a view height of 1800 and scrollY 600, 2400 <= 2400
     * counts as the bottom.
     */
    private fun initFeedScrollDownListener() {
        // Set on the scroll view itself, so it goes away with the view.
        nsvParent.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, _, _, _ ->
                if (nsvParent.getChildAt(0).bottom <= (nsvParent.height + nsvParent.scrollY)) {
                    if (!isFetchingOlderFeeds && !isEndOfFeeds) {
                        //Scrolled to bottom, fetch more feeds
                        fetchOlderFeeds()
                    }
                }
        })
    }

    /**
     * Fetches the profile under the tag getProfileData and appends feed_info to feedsList without
     * clearing it first. Only errorCode -1 is treated as failure.
     */
    private fun loadProfileData() {
        progressBar.visibility = View.VISIBLE

        apiController.postFeedRequest(
            "",
            mutableMapOf(
                "cmd" to "getMyProfileData", "type" to "S"
            ),
            "getProfileData"
        ) {
            var jsonObj = Util.convertStringToJson(it)
            val errCode = Util.getIntFromJsData(jsonObj, "errorCode", -1)
            if (errCode == -1) {
                //some error occurred
            } else {
                val userInfoData =
                    Util.getJsonObjectFromJsData(jsonObj, arrayListOf("data", "user_info"))

                if (userInfoData.isNotEmpty()) {
                    val totalPosts = Util.getIntFromJsData(userInfoData, "total_posts", 0)
                    val totalFollowers = Util.getIntFromJsData(userInfoData, "total_followers", 0)
                    val totalFollowing = Util.getIntFromJsData(userInfoData, "total_following", 0)

                    val profilePic = Util.getStringFromJsonObject(userInfoData, "profile_img")
                    val fName = Util.getStringFromJsonObject(userInfoData, "fname")
                    val lName = Util.getStringFromJsonObject(userInfoData, "lname")

                    if (profilePic.isNotEmpty()) {
                        var imgUrl = profilePic
                        // Protocol-relative paths get the https: prefix, as in
                        // fetchUserProfileDataFromSharedPref.
                        if (!imgUrl.startsWith("https:", true)) {
                            imgUrl = "https:${imgUrl}"
                        }

                        Picasso.get().load(imgUrl).into(ivUserPic)
                        tvUserInitials.visibility = View.GONE
                    }

                    tvFollowingCount.text = "$totalFollowing"
                    tvFollowersCount.text = "$totalFollowers"
                    tvUserName.text = "$fName $lName"
                    tvPostsCount.text = "$totalPosts"
                }

                val feedsInfo =
                    Util.getJsonArrayFromJsData(jsonObj, arrayListOf("data", "feed_info"))

                for (item in feedsInfo) {
                    feedsList.add(item.jsonObject)
                }
                (myFeedsRecycler.adapter)?.notifyDataSetChanged()
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Appends the null placeholder, then marks the load in progress and asks FeedViewModel for
     * posts older than oldestFeedId. The result arrives through the view model, and the completion
     * observer removes the placeholder.
     */
    private fun fetchOlderFeeds() {
        try {
            feedsList.add(null)
            // The index is captured now so the posted notify names the slot where the placeholder
            // was inserted.
            val placeholderPos = feedsList.size - 1
            myFeedsRecycler.post {
                // Posted to the RecyclerView's message queue so the adapter is notified after the
                // current scroll callback returns.
                myFeedsRecycler.adapter?.notifyItemInserted(placeholderPos)
            }

            isFetchingOlderFeeds = true
            feedViewModel.sendGetOlderFeedsOfUserRequestToServer(oldestFeedId, userId, true)

        } catch (ex: Exception) {
            Timber.e("%s", ex.message)
        }
    }


    /**
     * Refills feedsList with feedsCount + 1 dummy objects named user20 down to user0. It does not
     * notify the adapter.
     */
    private fun addFeeds() {
        feedsList.clear()

        for (i in feedsCount downTo 0) {
            val jsonObj = JSONObject()
            jsonObj.put("name", "user${i}")

            feedsList.add(Util.convertStringToJson(jsonObj.toString()))
        }
    }
}
