/*
 * Shows one feed post inside the feed-detail bottom sheet and handles everything a user can do
 * with it: like, delete, share, comment, open an event or area, and view media. The
 * activity-scoped FeedViewModel drives the screen through LiveData. initFeedDetailView expands the
 * sheet and registers back handling, and getFeedDetailsRequestCompletedFlag puts the fetched post
 * into feedsList. feedsList and typeList are parallel lists handed to FeedDetailsPostsAdapter, so
 * every add or remove must touch both at the same index before notifyDataSetChanged. Closing
 * clears both lists, hides the sheet and removes the back callback.
 */
package com.garverel.farwide.screens.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET
import com.garverel.farwide.Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET
import com.garverel.farwide.Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET
import com.garverel.farwide.Util.FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.adapters.FeedDetailsPostsAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * Lives inside the FEED_DETAIL bottom sheet. It never closes itself through fragment navigation;
 * it shows and hides by changing sheet state through Util.
 */
class FeedDetailFragment : Fragment() {

    /**
     * Same instance the adapter reads. Entries change only here, and each change is followed by
     * notifyDataSetChanged.
     */
    private val feedsList: ArrayList<JsonObject> = arrayListOf()
    /**
     * Holds "shared_feed"._id of the post being shared, and stays empty when that post is not a
     * reshare.
     */
    private var sharedFeedId: String = ""
    /**
     * Stays -1 until a like or comment tap records the adapter position.
     */
    private var clickedFeedPos = -1
    /**
     * Entry i describes feedsList[i]: 2 when the post's JSON text contains "event_rec", 1
     * otherwise.
     */
    private val typeList: ArrayList<groupFeedItemType> = arrayListOf()
    private var clickedFeedId: String = ""
    private lateinit var feedsRecycler: RecyclerView
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var ivBackButton: ImageView
    /**
     * Created once per fragment instance and passed to the Facebook ShareDialog callback
     * registration.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    lateinit var progressBar: FrameLayout
    lateinit var tvNotFound: TextView
    lateinit var rlParentF: RelativeLayout
    /**
     * Assigned only in handleBackPressed. Until then, calling remove() on it throws, and the try
     * block in closeCurrentScreen absorbs that.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Mirrors initGroupFeedDeepLinkFlag. When true, closing this screen restores the feeds
     * navigation sheet's bottom-nav state.
     */
    var sourceIsGroupFeed = false
    /**
     * The like button tapped most recently. It stays disabled until the next emission of
     * getFeedDetailsRequestCompletedFlag.
     */
    internal lateinit var ivlikeBtnView: ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed_detail, container, false)
    }

    /**
     * Observers are bound to viewLifecycleOwner, so they are dropped when the view is destroyed.
     * The ViewModels outlive the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both ViewModels are scoped to the activity, so values set here are visible to the other
        // sheets, such as comments and event details, that read the same instances.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        val llm = LinearLayoutManager(requireContext())
        feedsRecycler = view.findViewById(R.id.homeFeedsRecycler)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        tvNotFound = view.findViewById(R.id.tvNotFound)
        rlParentF = view.findViewById(R.id.rlParentF)
        progressBar = view.findViewById(R.id.progressBar)
        llm.orientation = RecyclerView.VERTICAL
        feedsRecycler.layoutManager = llm
        // The lambdas are passed by position, so their order must match FeedDetailsPostsAdapter's
        // constructor parameters exactly.
        feedsRecycler.adapter = FeedDetailsPostsAdapter(requireContext(), feedsList, typeList,
            { feedJsonData ->
                //save clicked feed user json to show on home feeds page
                feedViewModel.setClickedUserFeedJsonForUserFeedsPage(feedJsonData)
            },
            { feedId, likeBtnView, position, llLikesCntLayout, tvLikesCnt ->
                ivlikeBtnView = likeBtnView
                // Blocks repeated taps while the like or unlike request is in flight. The
                // details-completed observer turns the button back on.
                ivlikeBtnView.isEnabled = false
                clickedFeedPos = position
                clickedFeedId = feedId
                Timber.e("Like button clicked for feed id %s", feedId)
                // The update is optimistic: the icon and count change on screen before the server
                // answers. Util.isFeedLiked decides whether this tap is an unlike or a like.
                if (Util.isFeedLiked(feedId)) {
                    likeBtnView.setImageResource(R.drawable.like)
                    // Unlike path. The count text is parsed directly, so "5" becomes "4", and "1"
                    // becomes "0", which hides the count row.
                    val cnt = tvLikesCnt.text.toString().toInt() - 1
                    tvLikesCnt.text = cnt.toString()
                    if (cnt > 0) {
                        llLikesCntLayout.visibility = View.VISIBLE
                    } else {
                        llLikesCntLayout.visibility = View.GONE
                    }
                    feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, false)
                } else {
                    likeBtnView.setImageResource(R.drawable.like_color)
                    // Like path. An empty or "0" count becomes "1"; any other number is
                    // incremented, so "3" becomes "4". The row is visible in both cases.
                    if (tvLikesCnt.text.toString().isNotEmpty() && tvLikesCnt.text.toString().toInt() != 0) {
                        llLikesCntLayout.visibility = View.VISIBLE
                        var cnt = tvLikesCnt.text.toString().toInt()
                        cnt += 1
                        tvLikesCnt.text = cnt.toString()
                    } else {
                        tvLikesCnt.text = "1"
                        llLikesCntLayout.visibility = View.VISIBLE
                    }
                    // The boolean tells the server the direction: true likes the post and false
                    // (above) unlikes it.
                    feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, true)
                }
            }, { feedJsonData ->
                //string from json
                val feedId = Util.getStringFromJsonObject(feedJsonData, "_id")
                //pass feed json data along with feed id
                showDeletePostPopup(feedId, feedJsonData)
            }, { areaCardJson ->
                // String from json
                val areaId = Util.getStringFromJsonObject(areaCardJson, "area_card_uid")
                //save area card json
                feedViewModel.setClickedAreaJson(areaCardJson)
                //api call to get feeds for this area
                feedViewModel.sendGetAreaFeedsRequestToServer(areaId)
            }, { feedId ->
                //save feedID on userClicking userInfo particulars for showing the users who liked this feed
                feedViewModel.setFeedIdForLikesList(feedId)
            }, { data ->
                if (data.toString().contains("event_rec")) {
                    showSharePostEventPopup(data)
                } else {
                    showSharePostPopup(data)
                }
            }, { data, _ ->
                var eventID = Util.getStringFromJsData(data,
                    arrayListOf("event_rec", "_id"), "")
                var eventName = Util.fromHtml(Util.getStringFromJsData(data,
                    arrayListOf("event_rec", "name"), "").toString())
                // An empty id means the event sits under "shared_feed", as in a reshared event
                // post, so both values are read from there instead.
                if (eventID.isEmpty()) {
                    eventID = Util.getStringFromJsData(data,
                        arrayListOf("shared_feed", "event_rec", "_id"), "").toString()
                    eventName = Util.fromHtml(Util.getStringFromJsData(data,
                        arrayListOf("shared_feed", "event_rec", "name"), "").toString())
                }
                // Source, id and name must be set on SearchResultViewModel before the
                // events-details sheet is shown, so that sheet finds them when it opens.
                searchResultViewModel.seteventDetailsScreenSource("FeedDetailFrag")
                searchResultViewModel.setInitFromEvents(eventID)
                searchResultViewModel.setInitFromEventName(eventName)
                Util.showBottomSheet(EVENTS_DETAILS_BOTTOMSHEET.sheetName, 800, BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE)

            }, { userId, _ ->
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userId)
            }, { _, _, _ ->
            }, { feedMediaList, pos ->
                try {
                    // An empty list does nothing. Any exception in this block, such as pos outside
                    // the list, is caught and ignored.
                    if (feedMediaList.isNotEmpty()) {
                        val videoId = Util.getStringFromJsonObject(feedMediaList[pos], "video_id")
                        // Only a one-item list whose item has a "video_id" opens
                        // VideoPlayerActivity. For example, a list of three items stores pos and
                        // the list in the view model instead, even if the item at pos has a video.
                        if (feedMediaList.size == 1 && videoId.isNotEmpty()) {
                            startActivity(Intent(context, VideoPlayerActivity::class.java).also {
                                it.putExtra("video_id", videoId)
                            })
                        } else {
                            feedViewModel.setSelectedImagePos(pos)
                            feedViewModel.setFeedMediaList(feedMediaList)
                        }
                    }
                } catch (e: Exception) {
                }
            }) { clickedFeedJson, pos ->
            feedViewModel.sendSetSourceFromDetailsToCommentsScreen(true)
            openCommentsScreen(clickedFeedJson, pos)
        }

        // Re-enables the last tapped like button on every emission, true or false. Only true hides
        // the progress bar and refreshes discover feeds.
        feedViewModel.getFeedDetailsRequestCompletedFlag.observe(viewLifecycleOwner, Observer { completed ->
            if (this@FeedDetailFragment::ivlikeBtnView.isInitialized) {
                ivlikeBtnView.isEnabled = true
            }
            if (completed) {
                feedViewModel.sendGetDiscoverFeedsRequestToServer("discoverAllFeedsRequest", "")
                progressBar.visibility = GONE
                val feedData = feedViewModel.getFeedDetailsData()
                // Null or empty data shows the not-found text instead of a post.
                if (!feedData.isNullOrEmpty()) {
                    val feedIdFromFeedData = Util.getStringFromJsonObject(feedData, "_id")
                    var feedIndex = -1
                    // Scans the whole list, so if two rows share the "_id", the last one's index
                    // wins.
                    feedsList.forEachIndexed { index, it ->
                        if (!it.isNullOrEmpty()) {
                            val existingFeedId = Util.getStringFromJsonObject(it, "_id")
                            if (existingFeedId == feedIdFromFeedData) {
                                feedIndex = index
                            }
                        }
                    }
                    // An in-place replace leaves the matching typeList entry as it was.
                    if (feedIndex >= 0) {
                        feedsList[feedIndex] = feedData
                        feedsRecycler.adapter?.notifyDataSetChanged()
                    } else if (feedsList.isEmpty()) {
                        feedsList.add(feedData)
                        // typeList gets its entry in the same step, keeping the two lists the same
                        // length.
                        if (feedData.toString().contains("event_rec")) {
                            typeList.add(groupFeedItemType(2))
                        } else {
                            typeList.add(groupFeedItemType(1))
                        }
                        feedsRecycler.adapter?.notifyDataSetChanged()
                        // Reverses the INVISIBLE set by the init observer once there is content to
                        // show.
                        feedsRecycler.visibility = VISIBLE
                    }
                } else {
                    tvNotFound.visibility = VISIBLE
                }
            }
        })

        // LiveData replays its latest value to new observers, so the flag is reset to false at the
        // end to keep this block from running again after the view is recreated.
        feedViewModel.initFeedDetailView.observe(viewLifecycleOwner, Observer { init ->
            if (init) {
                progressBar.visibility = VISIBLE
                // Registers a fresh back callback each time the screen opens. The field then
                // points at the newest callback, which closeCurrentScreen removes.
                handleBackPressed()
                val sheetViewObj = Util.getVal(FEED_DETAIL_BOTTOMSHEET.sheetName)
                if (sheetViewObj != null) {
                    val bottomSheet = sheetViewObj as CustomBottomSheet
                    // Swipe is disabled so the sheet closes only through the back button or a back
                    // press. Both go through closeCurrentScreen and its cleanup.
                    bottomSheet.setSwipeEnabled(false)
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
                    // INVISIBLE keeps the layout's space while hiding any old content until the
                    // details observer makes the list visible.
                    feedsRecycler.visibility = INVISIBLE
                }
                feedViewModel.setInitFeedDetailViewFlag(false)
            }
        })
        // Runs when the user returns from comments: it restores bottom-nav state for the comments
        // sheet, drops the keyboard, then clears the flag so the replayed value does nothing.
        feedViewModel.sourecBackCommentToHome.observe(viewLifecycleOwner, Observer { source ->
            if (source) {
                Util.setBottomNavVisibility(FEED_COMMENTS_BOTTOMSHEET.sheetName)
                //hide keyboard
                Util.hideSoftKeyboard(requireContext(), feedsRecycler)
                feedViewModel.setBackCommentToHomeFlag(false)
            }
        })

        // Taken as-is from the view model and read only in closeCurrentScreen.
        feedViewModel.initGroupFeedDeepLinkFlag.observe(viewLifecycleOwner, Observer { sourceDeepLink ->
            sourceIsGroupFeed = sourceDeepLink
        })

        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }

        //share feed API call successful response
        feedViewModel.shareFeedSuccessCode.observe(viewLifecycleOwner, Observer {
            if (it != null) {
                //refresh discover feeds and own profile data
                progressBar.visibility = GONE
                feedViewModel.sendGetDiscoverFeedsRequestToServer("discoverAllFeedsRequest", "")
                feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
            }
        })

        //this observer is for notifying this fragment for deleting the feed from list
        feedViewModel.feedToDelete.observe(viewLifecycleOwner, Observer { feedData ->
            if (!feedData.isNullOrEmpty()) {
                progressBar.visibility = VISIBLE
                val feedItemsCnt = feedsList.size
                for (pos in 0 until feedItemsCnt) {
                    // The loop stops at the first match. Removing shifts later indices and shrinks
                    // the list below feedItemsCnt, so continuing could read past its end.
                    if (feedsList[pos].toString() == feedData.toString()) {
                        feedsList.removeAt(pos)
                        typeList.removeAt(pos)
                        feedsRecycler.adapter?.notifyDataSetChanged()
                        progressBar.visibility = GONE
                        break
                    } else if (pos == feedItemsCnt - 1) {
                        progressBar.visibility = GONE
                    }
                }
            }
        })
    }

    /**
     * Stores the post on the view model before requesting its recent comments, so the comments
     * screen has the post when results arrive. The sheet is expanded only if Util.getVal returns a
     * registered comments sheet.
     */
    private fun openCommentsScreen(feedJsonData: JsonObject, pos: Int) {
        val feedId = Util.getStringFromJsonObject(feedJsonData, "_id")
        clickedFeedId = feedId
        clickedFeedPos = pos
        clickedFeedId = feedId
        feedViewModel.feedJsonForViewComments = feedJsonData
        feedViewModel.getRecentCommentsForFeed(feedId)
        val sheetViewObj = Util.getVal(FEED_COMMENTS_BOTTOMSHEET.sheetName)
        if (sheetViewObj != null) {
            // Sets the view-all-comments init flag before expanding the sheet, so the comments
            // screen is told to initialize as it opens.
            feedViewModel.setInitViewAllComments(true)
            val bottomSheet = sheetViewObj as CustomBottomSheet
            bottomSheet.setSwipeEnabled(false)
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(FEED_COMMENTS_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Clears both parallel lists together and refreshes the adapter, so an empty screen shows the
     * next time it opens.
     */
    private fun closeCurrentScreen() {
        feedsList.clear()
        typeList.clear()
        tvNotFound.visibility = GONE
        feedsRecycler.adapter?.notifyDataSetChanged()
        // Only a screen opened from a group-feed deep link restores the feeds navigation bottom
        // nav. The flag is cleared so the next open starts from false.
        if (sourceIsGroupFeed) {
            Util.setBottomNavVisibility(FEEDS_NAV_BOTTOMSHEET.sheetName)
            sourceIsGroupFeed = false
        }
        Util.hideBottomSheet(FEED_DETAIL_BOTTOMSHEET.sheetName)
        try {
            // Once removed, back presses go to whatever other handlers the activity has. It is
            // skipped silently if no callback was ever assigned.
            backPressedCallback.remove()
        } catch (e: Exception) {

        }
    }

    private fun handleBackPressed() {
        // Created enabled. Passing viewLifecycleOwner also removes it automatically when the view
        // is destroyed.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    /**
     * Builds the event share sheet. The id prefers "shared_feed"._id and falls back to "_id", and
     * the event data comes from the reshared post when there is one. The in-app share sends an
     * empty caption. The Facebook and friends buttons both go to the confirm popup and differ only
     * in the source string.
     */
    private fun showSharePostEventPopup(data: JsonObject) {
        var feedId = Util.getStringFromJsData(data, arrayListOf("shared_feed", "_id"), "")
        // Recorded before the fallback, so it stays empty when the post is an original rather than
        // a reshare.
        sharedFeedId = feedId
        if (feedId.isEmpty()) {
            feedId = Util.getStringFromJsonObject(data, "_id")
        }
        var eventRecData = Util.getJsonObjectFromJsData(data, "event_rec")
        var sharedFeed = Util.getJsonObjectFromJsData(data, "shared_feed")
        // A non-empty "shared_feed" replaces the top-level "event_rec" with the event nested
        // inside the reshared post.
        if (sharedFeed.isNotEmpty())
            eventRecData = Util.getJsonObjectFromJsData(sharedFeed, "event_rec")
        val eventName = Util.fromHtml(Util.getStringFromJsData(eventRecData, arrayListOf("name"), ""))
        val startTime = Util.getStringFromJsData(eventRecData, arrayListOf("start_time"), "")
        val popupView = layoutInflater.inflate(R.layout.share_event_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(popupView)

        val tvEventName: TextView = popupView.findViewById(R.id.tvEName)
        tvEventName.text = eventName
        val btnSharePost: MaterialButton = popupView.findViewById(R.id.btnSharePost)
        btnSharePost.setOnClickListener {
            feedViewModel.sendShareFeedRequestToServer(feedId, "")
            dialog.dismiss()
            progressBar.visibility = VISIBLE
        }
        val btnShareOnFb: MaterialButton = popupView.findViewById(R.id.btnShareOnFb)
        val btnShareWithFriends: MaterialButton = popupView.findViewById(R.id.btnShareWithFriends)
        btnShareOnFb.setOnClickListener {
            dialog.dismiss()
            showShareFBConfirmPopup(
                feedId,
                eventName,
                Util.getEventSlotDateCaption(startTime),
                data,
                "FB"
            )

        }
        btnShareWithFriends.setOnClickListener {
            dialog.dismiss()
            showShareFBConfirmPopup(
                feedId,
                eventName,
                Util.getEventSlotDateCaption(startTime),
                data,
                "FRIENDS"
            )
        }
        val ivCloseBtn: ImageView = popupView.findViewById(R.id.ivCloseBtn)
        ivCloseBtn.setOnClickListener {
            dialog.dismiss()
        }
        // Not cancelable, so tapping outside or pressing back does not dismiss it. Only the
        // buttons and the close icon do.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Shows an editable invitation prefilled with the event name and time. A source of "FB" keeps
     * the default icon and hands the text to showFBShareDialog. Any other source swaps the icon
     * and sends the text through shareEventUrl, passing feedId as the id in the link.
     */
    internal fun showShareFBConfirmPopup(
        feedId: String,
        evntName: String,
        evntTime: String,
        feedData: JsonObject,
        source: String
    ) {
        val popupView = layoutInflater.inflate(R.layout.share_fb_confirm_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(popupView)
        val tvEventName: TextView = popupView.findViewById(R.id.tvEName)
        var content =
            "Hi,\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - $evntName\nTime - $evntTime"
        // Any source other than "FB", such as "FRIENDS", shows the share-with-friends icon.
        if (source != "FB") {
            popupView.findViewById<ImageView>(R.id.ivFB)
                .setImageDrawable(resources.getDrawable(R.drawable.share_with_friends))
        }
        popupView.findViewById<EditText>(R.id.tvMsg).setText(content)
        tvEventName.text = evntName
        val btnShare: MaterialButton = popupView.findViewById(R.id.btnShare)
        btnShare.setOnClickListener {
            dialog.dismiss()
            if (source == "FB") {
                // The message is read when Share is tapped, so any edits the user made are
                // included.
                showFBShareDialog(feedData, popupView.findViewById<EditText>(R.id.tvMsg).text.toString())
            } else {
                shareEventUrl(feedId, evntName, evntTime, popupView.findViewById<EditText>(R.id.tvMsg).text.toString())
            }
        }
        val ivCloseBtn: ImageView = popupView.findViewById(R.id.ivCloseBtn)
        ivCloseBtn.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Builds plain text ending in an event link whose path is event/<id>/<name>, with spaces
     * turned into %20. For example, id "a1" and name "Lake Walk" give event/a1/Lake%20Walk. Empty
     * content gets a default invitation; otherwise the user's text comes first. Exceptions from
     * building the text or starting the chooser are ignored.
     */
    private fun shareEventUrl(
        eventId: String,
        eventName: String,
        eventTime: String,
        content: String,
    ) {
        try {
            val shareText = if (content.isEmpty()) {
                "\nHi,\n\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - $eventName\nTime - $eventTime\nURL - https://search.wildpath.example/" + "event/" + eventId + "/" + eventName.replace(
                    " ",
                    "%20"
                ) + "\n"
            } else {
                "$content\nURL - https://search.wildpath.example/event/$eventId/${eventName.replace(
                    " ",
                    "%20"
                )}\n"
            }
            // ACTION_SEND with type text/plain, wrapped in a chooser, lets the user pick any app
            // that accepts shared text.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Join me for $eventName")
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (e: Exception) {
        }
    }

    /**
     * Works out the feed id and event the same way as showSharePostEventPopup, then shares through
     * the Facebook ShareDialog. Nothing happens when ShareDialog.canShow reports that link content
     * cannot be shown.
     */
    private fun showFBShareDialog(feedData: JsonObject, comment: String) {
        sharedFeedId = Util.getStringFromJsData(feedData, arrayListOf("shared_feed", "_id"), "")
        var feedId = sharedFeedId
        if (feedId.isEmpty())
            feedId = Util.getStringFromJsonObject(feedData, "_id")
        var eventRecData = Util.getJsonObjectFromJsData(feedData, "event_rec")
        val sharedFeed = Util.getJsonObjectFromJsData(feedData, "shared_feed")
        if (sharedFeed.isNotEmpty())
            eventRecData = Util.getJsonObjectFromJsData(sharedFeed, "event_rec")
        val evntName = Util.fromHtml(Util.getStringFromJsData(eventRecData, arrayListOf("name"), ""))
        val evntTime = Util.getStringFromJsData(eventRecData, arrayListOf("start_time"), "")
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            // Index 1 of this result is used as the link for posts that are not events.
            val feedShareableUrl = feedViewModel.getFeedShareableUrl(feedData)
            val shareDialog = ShareDialog(this@FeedDetailFragment)
            val shareUrl =
                "https://search.wildpath.example/event/" + feedId + '/' + evntName.replace(" ", "%20").trim()
            // An empty comment produces a default invitation with the start time formatted by
            // Util.getEventSlotDateCaption. Otherwise the comment is followed by the event link.
            val hashTagString = if (comment.isEmpty()) {
                "Hi,\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - $evntName\nTime - ${
                    Util.getEventSlotDateCaption(evntTime)
                }\n" + shareUrl
            } else {
                "$comment\n$shareUrl\n"
            }
            ShareLinkContent.Builder().setContentUrl(Uri.parse(feedShareableUrl[1]))
                .setShareHashtag(ShareHashtag.Builder().setHashtag(hashTagString).build())
                .build()
            // Event posts (again detected by substring) share the event link, with the text as the
            // quote. Other posts share the feed's shareable link with only the fixed hashtag.
            val shareLinkContent = if (feedData.toString().contains("event_rec")) {
                ShareLinkContent.Builder().setContentUrl(Uri.parse(shareUrl)).setQuote(hashTagString)
                    .setShareHashtag(ShareHashtag.Builder().setHashtag("#wildpathoutdoors").build())
                    .build()
            } else {
                ShareLinkContent.Builder().setContentUrl(Uri.parse(feedShareableUrl[1]))
                    .setShareHashtag(ShareHashtag.Builder().setHashtag("#wildpathoutdoors").build())
                    .build()
            }

            shareDialog.show(shareLinkContent)
            // Success and error each show a Toast. Cancel does nothing.
            shareDialog.registerCallback(callbackManager, object :
                FacebookCallback<Sharer.Result> {
                override fun onSuccess(result: Sharer.Result) {
                    Toast.makeText(requireContext(), "Shared on Facebook successfully!!", Toast.LENGTH_SHORT)
                        .show()
                }

                override fun onCancel() {
                }

                override fun onError(error: FacebookException) {
                    Toast.makeText(requireContext(), "Error", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

    /**
     * Shows the author's name and initials, then shares either in-app with an optional caption or
     * on Facebook with an empty comment. An empty comment sends showFBShareDialog to its default
     * text when the post has an event.
     */
    private fun showSharePostPopup(feedData: JsonObject) {
        val popupView = layoutInflater.inflate(R.layout.share_post_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(popupView)
        val userName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
        val tvUserName: TextView = popupView.findViewById(R.id.tvUserName)
        tvUserName.text = userName
        val tvUserInitials: TextView = popupView.findViewById(R.id.tvUserInitials)
        tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)
        // Found through the dialog after setContentView. The !! throws if the inflated layout
        // lacks etPostDescription.
        val etPostCaption = dialog.findViewById<EditText>(R.id.etPostDescription)!!
        val btnSharePost: MaterialButton = popupView.findViewById(R.id.btnSharePost)
        btnSharePost.setOnClickListener {
            // The id is resolved on click, preferring the original post's id when this post is a
            // reshare.
            var feedId = Util.getStringFromJsData(feedData, arrayListOf("shared_feed", "_id"), "")
            if (feedId.isEmpty())
                feedId = Util.getStringFromJsonObject(feedData, "_id")
            val userComment = etPostCaption.text.toString()
            feedViewModel.sendShareFeedRequestToServer(feedId, userComment)
            dialog.dismiss()
            // The progress bar stays visible until the shareFeedSuccessCode observer hides it.
            progressBar.visibility = VISIBLE
        }
        val btnShareOnFb: MaterialButton = popupView.findViewById(R.id.btnShareOnFb)
        btnShareOnFb.setOnClickListener {
            dialog.dismiss()
            showFBShareDialog(feedData, "")
        }
        val ivCloseBtn: ImageView = popupView.findViewById(R.id.ivCloseBtn)
        ivCloseBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * An empty comment gives text of entry 0 followed by entry 1 of the shareable-URL result.
     * Otherwise the comment is followed by entry 1. Any failure shows the exception message in a
     * Toast.
     */
    private fun shareFeedUrl(feedData: JsonObject, comment: String) {
        val feedShareableUrl = feedViewModel.getFeedShareableUrl(feedData)
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Wildpath")
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "${if (comment.isEmpty()) "\n" + feedShareableUrl[0] + "\n\n" + feedShareableUrl[1] else "\n" + comment + "\n\n" + feedShareableUrl[1]}"
            )
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Confirming only sends the delete request. The row leaves the list later, when the view model
     * emits the same JSON on feedToDelete.
     */
    private fun showDeletePostPopup(feedId: String, feedData: JsonObject) {
        val popUpView = layoutInflater.inflate(R.layout.delete_feed_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(popUpView)
        val tvDeleteFeed = popUpView.findViewById<TextView>(R.id.tvDeleteFeed)
        tvDeleteFeed.setOnClickListener {
            feedViewModel.sendDeleteFeedRequestToServer(feedId, feedData)
            dialog.dismiss()
        }
        val tvCancel = popUpView.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.setCancelable(false)
        dialog.show()
    }
}
