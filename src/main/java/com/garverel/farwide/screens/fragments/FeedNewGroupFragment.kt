/*
 * Drives a scrolling group feed that puts recent and older group posts, group suggestions and
 * pending invitations into one RecyclerView, and autoplays a muted video for the topmost post.
 * Data arrives through LiveData flags on an activity-scoped FeedViewModel. Observers copy the view
 * model's lists into this fragment's lists, which the adapter holds by reference, and then notify
 * the adapter. Paging keeps an oldest-post cursor and a trailing loading row, guarded by a
 * fetch-in-progress flag and an end-of-feed flag. Row callbacks stop playback, forward requests to
 * the view model, and open bottom sheets or dialogs for comments, sharing, deleting and reporting.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.adapters.NewGroupFragAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * Keeps all feed state in fields so the observers, the scroll listener and the adapter callbacks
 * can share it. Both view models come from requireActivity(), so this fragment sees the same
 * FeedViewModel and SearchResultViewModel instances as other fragments of that activity.
 */
class FeedNewGroupFragment: Fragment() {
    companion object {
        fun newInstance(): FeedNewGroupFragment {
            return FeedNewGroupFragment()
        }
    }

    /**
     * Mirrors the last getFeedClickedFlag value. loadVideo autoplays the row at position 0 only
     * when this is true.
     */
    var firstVisit: Boolean = false
    /**
     * Built anew in each onCreateView and released in onDestroyView. One player serves every video
     * row and is moved to whichever row is on top.
     */
    lateinit var exoplayer: SimpleExoPlayer
    /**
     * Set in configureAndAttachRecyclerView and refreshed after each recent-feeds load. The scroll
     * listener reads it, and any access before the adapter is attached throws inside that
     * listener's catch.
     */
    private lateinit var feedsRecyclerLayoutManager: LinearLayoutManager
    /**
     * First visible adapter position the scroll listener last handled. When it changes, playback
     * stops and the new top row's video is loaded.
     */
    var scrolledPosition: Int = 0
    internal lateinit var feedsRecycler: RecyclerView
    lateinit var overlayView: View
    lateinit var srlContainer: SwipeRefreshLayout
    internal lateinit var noInternetErrorLayout: ConstraintLayout
    internal lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * isFetchingOlderFeeds and isEndOfFeedsReached gate paging: the scroll listener starts a fetch
     * only when neither is set.
     */
    var isFetchingOlderFeeds: Boolean = false
    private var isFetchingOlderSugg: Boolean = false
    var isEndOfFeedsReached: Boolean = false
    /**
     * This fragment's own API controller, used for approve requests and for cancelling a tagged
     * request when opening my groups.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    /**
     * Id of the last post in the list, sent as the cursor for the next older page. It stays empty
     * until the first non-empty recent page.
     */
    var oldestFeedId: String = ""
    /**
     * Id of the newest post from the latest non-empty recent page.
     */
    var recentFeedId: String = ""
    private var clickedFeedPos: Int = -1
    private var clickedFeedId: String = ""
    private var sharedFeedId: String = ""
    /**
     * Receives Facebook share results that onActivityResult forwards. The share dialog registers
     * its callback on it.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()
    /**
     * Parallel to typeList, index for index: type 1 is a post, and a null entry with type 2 is the
     * loading row. Both lists are handed to the adapter itself, so every change here needs a
     * following notify call.
     */
    val feedsList: ArrayList<JsonObject?> = ArrayList()
    private val suggestionsList: ArrayList<JsonObject> = ArrayList()
    val typeList: ArrayList<groupFeedItemType> = ArrayList()
    var inserted: Boolean = false
    /**
     * Replaced by each invitations result and shortened by the remove-invite callback.
     */
    private val invitationsList: ArrayList<JsonObject> = ArrayList()
    private var ownedGroupsList: ArrayList<JsonObject> = ArrayList()
    /**
     * Ids of groups the user owns. Owning a post's group grants the delete popup and the comments
     * toggle, even for posts by others.
     */
    private var ownedGroupsIDList: ArrayList<String> = ArrayList()
    private var joinedGroupsList: ArrayList<JsonObject> = ArrayList()
    /**
     * Like button of the last tapped like. It is disabled on tap and re-enabled when a
     * feed-details result arrives.
     */
    internal var ivlikeBtnView: ImageView? = null
    lateinit var progressBarGrp : FrameLayout
    lateinit var ivLoader : ImageView
    /**
     * View lifecycle owner the paging observers were registered for. It lets getActivityFeeds
     * register only once per view, even when the comment toggles call it again.
     */
    private var feedObserversOwner: LifecycleOwner? = null
    /**
     * joinObserverOwner plays the same role for the join-result observer. awaitingJoinResult marks
     * that a join sent from here still waits for its answer.
     */
    private var joinObserverOwner: LifecycleOwner? = null
    private var awaitingJoinResult: Boolean = false

    /**
     * Releases the player before the view goes away. A recreated view builds a new player in
     * onCreateView.
     */
    override fun onDestroyView() {
        exoplayer.release()
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Views are bound first, because getUserGroupInfo and the other registration calls below
        // touch overlayView and progressBarGrp. The player and view models must also exist before
        // the observers that use them are attached.
        val root = inflater.inflate(R.layout.fragment_feed_new_group, container, false)
        feedsRecycler = root.findViewById(R.id.groupsFeedsRecyclerNew)
        overlayView = root.findViewById(R.id.overlayViewGrpNew)
        progressBarGrp = root.findViewById(R.id.progressBarGrpNew)
        srlContainer = root.findViewById(R.id.srlContainerrNew)
        noInternetErrorLayout = root.findViewById(R.id.noInternetErrorLayoutGrpNew)

        exoplayer = SimpleExoPlayer.Builder(requireContext()).build()
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        ivLoader = root.findViewById(R.id.ivLoader)
        srlContainer.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.farwideBorderColor
            )
        )
        // Pull to refresh reloads the newest page. onRecentGroupFeedsCompleted stops the spinner
        // and hides the overlay again.
        srlContainer.setOnRefreshListener {
            inserted = false
            overlayView.visibility = View.VISIBLE
            feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
        }
        Glide.with(requireContext())
            .load(R.drawable.loader)
            .into(ivLoader)

        // Each call registers observers on the view model. The adapter is attached only once group
        // info arrives, so data landing earlier is just stored in the lists the adapter will later
        // be built with.
        getUserGroupInfo()
        getSuggestions()
        getActivityFeeds()
        getPendingInvitationsAndAttachToUI()

        initFeedScrollDownListener()

        feedViewModel.userGroupsInfoReceivedFlag.observe(viewLifecycleOwner) {}

        // True lets the top post autoplay and also resumes the current player. False pauses it.
        feedViewModel.getFeedClickedFlag.observe(viewLifecycleOwner) {
            firstVisit = it
            exoplayer.playWhenReady = it
        }

        // Only a true value hides the overlay. False leaves it as it is.
        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner) {
            if (it) {
                overlayView.visibility = View.GONE
            }
        }

        feedViewModel.BackToHomeFromLikesList.observe(viewLifecycleOwner) {}

        feedViewModel.initViewAllInviattions.observe(viewLifecycleOwner) {}

        feedViewModel.shareFeedSuccessCode.observe(viewLifecycleOwner) { value ->
            if (value != null) {
                progressBarGrp.visibility = View.GONE
                // Error code 0 means success. A refresh happens only when sharedFeedId is
                // non-empty, which showSharePostPopup sets from the id of the post shared. The id
                // is cleared on every non-null code so a repeated emission doesn't refresh again.
                if (value == 0 && sharedFeedId.isNotEmpty()) {
                    // The newest page is reloaded, because the recent handler replaces the whole list.
                    feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
                }
                sharedFeedId = ""
            }
        }

        feedViewModel.sourecBackCommentToHome.observe(viewLifecycleOwner) {
            if (it) {
                Util.hideSoftKeyboard(requireContext(), feedsRecycler)
            }
        }

        // A non-empty id reloads the newest page, and that load's handler hides the progress bar.
        // So only the empty and failure cases hide it here.
        feedViewModel.feedToDelete.observe(viewLifecycleOwner) { feedDel ->
            if (feedDel.isNotEmpty()) {
                try {
                    feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
                } catch (e: Exception) {
                    progressBarGrp.visibility = View.GONE
                }
            } else {
                progressBarGrp.visibility = View.GONE
            }
        }

        // Reloads the newest page after comments were disabled. getActivityFeeds returns at once
        // when observers already exist for this view, so no duplicates are added.
        feedViewModel.feedToDisableComments.observe(viewLifecycleOwner) { feedId ->
            if (feedId.isNotEmpty()) {
                try {
                    feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
                    getActivityFeeds()
                    feedsRecycler.adapter?.notifyDataSetChanged()
                    progressBarGrp.visibility = View.GONE
                } catch (e: Exception) {
                    progressBarGrp.visibility = View.GONE
                }
            } else {
                progressBarGrp.visibility = View.GONE
            }
        }

        // Same handling as the disable case above, for re-enabled comments.
        feedViewModel.feedToEnableComments.observe(viewLifecycleOwner) { feedId ->
            if (feedId.isNotEmpty()) {
                try {
                    feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
                    getActivityFeeds()
                    feedsRecycler.adapter?.notifyDataSetChanged()
                    progressBarGrp.visibility = View.GONE
                } catch (e: Exception) {
                    progressBarGrp.visibility = View.GONE
                }
            } else {
                progressBarGrp.visibility = View.GONE
            }
        }

        // Swaps the refreshed post into place by _id. Each match overwrites updatePos, so with
        // duplicate ids the last one wins: ids [a, b, a] and details for a give updatePos 2. An
        // unknown id changes nothing. The like button is re-enabled whatever the flag value.
        feedViewModel.getFeedDetailsRequestCompletedFlag.observe(viewLifecycleOwner) { value ->
            ivlikeBtnView?.isEnabled = true
            if (value) {
                noInternetErrorLayout.visibility = View.GONE
                val feedData: JsonObject = feedViewModel.getFeedDetailsData() ?: JsonObject(mapOf())
                if (feedData.isNotEmpty()) {
                    val feedId = Util.getStringFromJsonObject(feedData, "_id")
                    var updatePos = -1
                    for ((pos, existingFeedJson) in feedsList.withIndex()) {
                        if (existingFeedJson != null && !existingFeedJson.isEmpty()) {
                            val existingFeedId = Util.getStringFromJsonObject(existingFeedJson, "_id")
                            if (existingFeedId.contentEquals(feedId)) {
                                updatePos = pos
                            }
                        }
                    }
                    if (updatePos >= 0) {
                        Timber.e("updated old json %s", feedsList[updatePos])
                        feedsList[updatePos] = feedData
                        Timber.e("updated json %s", feedsList[updatePos])
                        feedsRecycler.adapter?.notifyItemChanged(updatePos)
                        Timber.e("updated notifydatasetchanged called")
                    }
                }
            }
        }

        // On a first app launch, getUserGroupInfo runs again. It shows the overlay and progress
        // bar and adds one more observer of the group-info flag.
        searchResultViewModel.getAppFirstLaunchFlag().observe(viewLifecycleOwner) {
            if (it) {
                getUserGroupInfo()
            }
        }
        return root
    }
    /**
     * Shows the overlay and progress bar, then waits for group info. On arrival, the joined and
     * owned lists and the owned ids are rebuilt from scratch. The adapter is created and attached
     * whether copying succeeded or threw, and configureAndAttachRecyclerView then hides both
     * views.
     */
    private fun getUserGroupInfo() {
        overlayView.visibility = View.VISIBLE
        progressBarGrp.visibility = View.VISIBLE
        feedViewModel.userGroupsInfoReceivedFlag.observe(viewLifecycleOwner) { value ->
            if (value) {
                joinedGroupsList.clear()
                ownedGroupsList.clear()
                ownedGroupsIDList.clear()
                try {
                    val joinedGroups: ArrayList<JsonObject> = feedViewModel.userJoinedGroupInfoList
                    val ownedGroups: ArrayList<JsonObject> = feedViewModel.userOwnedGroupInfoList
                    for (obj in joinedGroups) {
                        joinedGroupsList.add(obj)
                    }
                    for (obj in ownedGroups) {
                        ownedGroupsList.add(obj)
                    }
                    if (ownedGroups.isNotEmpty() || joinedGroups.isNotEmpty()) {
                        // An owned group without an _id adds an empty string to the id list.
                        for (i in 0 until  ownedGroups.size) {
                            val groupId = Util.getStringFromJsData(ownedGroups[i], arrayListOf("_id"), "")
                            ownedGroupsIDList.add(groupId)
                        }
                    }
                    configureAndAttachRecyclerView()
                } catch (e: Exception) {
                    configureAndAttachRecyclerView()
                }
            }
        }
    }

    /**
     * Replaces the invitations with the view model's latest list, or empties them, and hides the
     * loaders in both cases. The full notify at the end redraws every row, whatever the ranged
     * insert above reported.
     */
    private fun getPendingInvitationsAndAttachToUI() {
        feedViewModel.recentpendingInviteRequestCompletedFlag.observe(viewLifecycleOwner) { value ->
            if (value) {
                try {
                    val inviteList = feedViewModel.recentInviteList
                    if (!inviteList.isEmpty()) {
                        invitationsList.clear()
                        noInternetErrorLayout.visibility = View.GONE
                        invitationsList.addAll(inviteList)
                        feedsRecycler.adapter?.notifyItemRangeInserted(0, inviteList.size)
                        progressBarGrp.visibility = View.GONE
                        overlayView.visibility = View.GONE
                    } else if (inviteList.isEmpty()) {
                        invitationsList.clear()
                        noInternetErrorLayout.visibility = View.GONE
                        progressBarGrp.visibility = View.GONE
                        overlayView.visibility = View.GONE
                        feedsRecycler.adapter?.notifyDataSetChanged()
                    }
                    feedsRecycler.adapter?.notifyDataSetChanged()
                } catch (e: Exception) {
                    progressBarGrp.visibility = View.GONE
                    overlayView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Puts new suggestions in front of those already held: existing [A, B] and new [C] give [C, A,
     * B]. The old rows are reported removed, then every row is re-added with its own insert
     * notice, and a full refresh follows. An empty result keeps the list and only hides the
     * loaders.
     */
    private fun getSuggestions() {
        feedViewModel.recentSuggessionsFeedRequestCompletedFlag.observe(viewLifecycleOwner) { value ->
            if (value) {
                try {
                    val suggList = feedViewModel.recentSuggessionsList
                    val list = ArrayList<JsonObject>()
                    if (!suggList.isEmpty()) {
                        list.addAll(suggList)
                        list.addAll(suggestionsList)
                        val removedCount = suggestionsList.size
                        suggestionsList.clear()
                        feedsRecycler.adapter?.notifyItemRangeRemoved(0, removedCount)
                        for (i in list.indices) {
                            suggestionsList.add(list[i])
                            feedsRecycler.adapter?.notifyItemInserted(i)
                        }
                        progressBarGrp.visibility = View.GONE
                    } else if (suggList.isEmpty()) {
                        progressBarGrp.visibility = View.GONE
                        overlayView.visibility = View.GONE
                    }
                    feedsRecycler.adapter?.notifyDataSetChanged()
                } catch (e: Exception) {
                    progressBarGrp.visibility = View.GONE
                    overlayView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Appends the loading row, then asks for posts older than oldestFeedId. isFetchingOlderFeeds
     * stays true until onOlderGroupFeedsCompleted, so the scroll listener cannot start a second
     * request meanwhile.
     */
    private fun fetchOlderFeeds() {
        try {
            // null entry with item type 2 is the loading row at the list end
            feedsList.add(null)
            typeList.add(groupFeedItemType(2))
            if (typeList.size > 0) {
                // This runs from a scroll callback. Posting defers the insert notice to the main
                // queue, after that callback has returned.
                feedsRecycler.post {
                    feedsRecycler.adapter?.notifyItemInserted(typeList.size - 1)
                }
            }
            if (typeList.size == 0) {
                feedsRecycler.post {
                    feedsRecycler.adapter?.notifyItemInserted(0)
                }
            }
            isFetchingOlderFeeds = true
            feedViewModel.sendGetOlderGroupActivityFeedsRequestToServer(oldestFeedId)
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    /**
     * Registers the recent-page and older-page observers at most once per view lifecycle owner,
     * each built around this fragment. A recreated view has a new owner, so they are attached
     * again. Repeated calls on the same view return at once.
     */
    private fun getActivityFeeds() {
        if (feedObserversOwner === viewLifecycleOwner) return
        feedObserversOwner = viewLifecycleOwner
        feedViewModel.recenGroupActFeedRequestCompletedFlag.observe(viewLifecycleOwner, RecentFeedsObserver(this))
        feedViewModel.olderGroupActFeedRequestCompletedFlag.observe(viewLifecycleOwner, OlderFeedsObserver(this))
    }

    /**
     * Replaces the whole list with the newest page, every row as type 1, which also drops any
     * loading row. Clearing isEndOfFeedsReached re-enables paging. The loaders are hidden even if
     * copying threw.
     */
    private fun onRecentGroupFeedsCompleted(value: Boolean) {
        if (value) {
            try {
                srlContainer.isRefreshing = false
                val recentFeeds: ArrayList<JsonObject> = feedViewModel.recentGroupActFeedsList
                feedsList.clear()
                typeList.clear()
                for (feed in recentFeeds) {
                    feedsList.add(feed)
                    typeList.add(groupFeedItemType(1))
                }
                // The first feed is the newest and the last is the oldest. recentFeedId keeps the
                // newest id, and oldestFeedId is the cursor for the next older page. On
                // an empty result both keep their earlier values.
                if (recentFeeds.isNotEmpty()) {
                    recentFeedId = Util.getStringFromJsonObject(recentFeeds[0], "_id")
                    oldestFeedId = Util.getStringFromJsonObject(recentFeeds[recentFeeds.size - 1], "_id")
                }
                isEndOfFeedsReached = false
                (feedsRecycler.layoutManager as? LinearLayoutManager)?.let { feedsRecyclerLayoutManager = it }
                noInternetErrorLayout.visibility = View.GONE
                feedsRecycler.adapter?.notifyDataSetChanged()
            } catch (e: Exception) {
                Timber.e("%s", e.message)
            }
            progressBarGrp.visibility = View.GONE
            overlayView.visibility = View.GONE
        }
    }

    /**
     * Removes the loading row only when the last entry is null, then appends the page. For
     * example, [p1..p10, null] with cursor p10 and older [p11, p12] becomes [p1..p12] with cursor
     * p12. An empty page sets the end flag, which stops paging until a recent reload clears it.
     * The fetch flag is reset even when copying throws, so the next scroll can try again.
     */
    private fun onOlderGroupFeedsCompleted(value: Boolean) {
        if (value) {
            try {
                // drop the loading row added by fetchOlderFeeds
                if (feedsList.isNotEmpty() && feedsList[feedsList.size - 1] == null) {
                    feedsList.removeAt(feedsList.size - 1)
                    if (typeList.isNotEmpty()) {
                        typeList.removeAt(typeList.size - 1)
                    }
                }
                val olderFeeds: ArrayList<JsonObject> = feedViewModel.olderGroupActFeedsList
                if (olderFeeds.isEmpty()) {
                    isEndOfFeedsReached = true
                } else {
                    for (feed in olderFeeds) {
                        feedsList.add(feed)
                        typeList.add(groupFeedItemType(1))
                    }
                    oldestFeedId = Util.getStringFromJsonObject(olderFeeds[olderFeeds.size - 1], "_id")
                }
                feedsRecycler.adapter?.notifyDataSetChanged()
            } catch (e: Exception) {
                Timber.e("%s", e.message)
            }
            isFetchingOlderFeeds = false
        }
    }

    /**
     * On each scroll, if the first visible row changed, playback stops and that row's video, if
     * any, is loaded. Then paging starts once the last visible row is near the end. Every
     * exception is swallowed here. For example, a row without the player views makes findViewById
     * return null and the cast throw, which just leaves the player stopped.
     */
    private fun initFeedScrollDownListener() {
        feedsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    super.onScrolled(recyclerView, dx, dy)

                    if (scrolledPosition != feedsRecyclerLayoutManager.findFirstVisibleItemPosition()) {
                        exoplayer.stop()
                        scrolledPosition = feedsRecyclerLayoutManager.findFirstVisibleItemPosition()
                        val feedJson = feedsList[scrolledPosition]
                        if ((feedJson != null) && !feedJson.isEmpty()) {
                            val sharedFeedJson = Util.getJsonObjectFromJsData(feedJson, "shared_feed")
                            var feedMediaArray: JsonArray = Util.getJsonArrayFromJsData(feedJson, "feed_media")
                            // A reshared post plays the media of its shared_feed, while its own
                            // post plays its own feed_media. Only the first media item is looked
                            // at, and an empty media array throws into the catch.
                            feedMediaArray = if (sharedFeedJson.isEmpty()) {
                                Util.getJsonArrayFromJsData(feedJson, "feed_media")
                            } else {
                                Util.getJsonArrayFromJsData(sharedFeedJson, "feed_media")
                            }
                            val type = Util.getStringFromJsonObject(feedMediaArray[0].jsonObject, "type")
                            val videoUrl = Util.getStringFromJsonObject(feedMediaArray[0].jsonObject, "url")
                            val ivFeedVideo = feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)?.findViewById<PlayerView>(R.id.ivFeedVideo) as PlayerView
                            val ivMute = feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)?.findViewById<ImageView>(R.id.ivMute) as ImageView
                            val ivPlayPause = feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)?.findViewById<ImageView>(R.id.ivPlayPause) as ImageView
                            if (!videoUrl.isNullOrEmpty() && videoUrl.isNotEmpty()) {
                                if (type.contentEquals("V")) {
                                    ivFeedVideo.visibility = View.VISIBLE
                                    ivPlayPause.visibility = View.GONE
                                    var mURl = videoUrl
                                    // A URL without a scheme gets https: prepended, so a value
                                    // starting with // becomes an https URL. Values starting with
                                    // http: or https:, in any letter case, stay as they are.
                                    if (!mURl.startsWith("https:", true) && !mURl.startsWith("http:", true)) {
                                        mURl = "https:$videoUrl"
                                    }
                                    loadVideo(ivFeedVideo, mURl, ivMute)
                                } else {
                                    ivFeedVideo.visibility = View.GONE
                                }
                            } else {
                                ivFeedVideo.visibility = View.GONE
                            }
                        }
                    }
                    // Paging threshold example: with 20 entries, a last visible position of 18 or
                    // 19 starts a fetch. With an empty list the threshold is -2, so even the
                    // no-position value -1 meets it.
                    if ((feedsRecyclerLayoutManager.findLastVisibleItemPosition() >= feedsList.size - 2)) {
                        if (!isFetchingOlderFeeds) {
                            if (!isEndOfFeedsReached) {
                                fetchOlderFeeds()
                            }
                        }
                    }
                } catch (_: Exception) {
                }
            }
        })
    }

    /**
     * Points the shared player at this row's view, prepares the source from the start and mutes
     * it, which matches the mute icon set here. The top row plays only when firstVisit is true,
     * and any other row plays at once. For example, scrolledPosition 0 with firstVisit false
     * prepares the video but waits.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun loadVideo(ivFeedVideo: PlayerView, videoUrl: String, ivMute: ImageView) {
        try {
            ivFeedVideo.player = exoplayer
            ivMute.setImageDrawable(resources.getDrawable(R.drawable.mute))
            val mediaSource: MediaSource? = buildMediaSource(videoUrl)
            if (mediaSource != null) {
                exoplayer.prepare(mediaSource)
                exoplayer.seekTo(0)
                exoplayer.volume = 0F
            }
            if (firstVisit || scrolledPosition != 0) {
                exoplayer.playWhenReady = true
            } else {
                exoplayer.playWhenReady = false
            }
        } catch (_: Exception) {

        }
    }

    /**
     * Builds a progressive source, which streams a single media file from its URL, over the
     * default data source factory with the user agent "sample".
     */
    private fun buildMediaSource(videoUrl: String): MediaSource? {
        val dataSourceFactory = DefaultDataSourceFactory(requireContext(), "sample")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(videoUrl))
    }

    /**
     * Creates a fresh layout manager and adapter each time group info arrives. The adapter
     * receives the fragment's lists themselves, so later edits here appear after a notify. The
     * callbacks below route row actions back to this fragment. The method ends by hiding the
     * overlay and progress bar shown by getUserGroupInfo.
     */
    private fun configureAndAttachRecyclerView() {
        feedsRecyclerLayoutManager = WrapContentGridLayoutManager(context)
        feedsRecycler.layoutManager = feedsRecyclerLayoutManager
        feedsRecycler.adapter = NewGroupFragAdapter(
            context = requireContext(),
            feedsList = feedsList,
            viewTypeList = typeList,
            suggestionsList = suggestionsList,
            invitationList = invitationsList,
            joinedGroupsList = joinedGroupsList,
            ownedGroupsList = ownedGroupsList,
            feedUserNameClickCallback = {
                overlayView.visibility = View.VISIBLE
               feedViewModel.setClickedUserFeedJsonForUserFeedsPage(it)
               exoplayer.stop()
            },
            likeButtonClickCallback = { feedId, likeBtnView, pos, llLikes, tvLike ->
                ivlikeBtnView = likeBtnView
                ivlikeBtnView?.isEnabled = false
                clickedFeedPos = pos
                clickedFeedId = feedId
                Timber.e("Like button clicked for feed id %s", feedId)
                if (Util.isFeedLiked(feedId)) {
                    // Unlike, shown optimistically before the request is sent: a displayed count
                    // of 5 becomes 4 and the likes row stays, while 1 becomes 0 and the row hides.
                    likeBtnView.setImageResource(R.drawable.like)
                    var likesCount = tvLike.text.toString().toInt()
                    likesCount -= 1
                    tvLike.text = likesCount.toString()
                    if (likesCount > 0) {
                        llLikes.visibility = View.VISIBLE
                    } else {
                        llLikes.visibility = View.GONE
                    }
                    feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, false)
                } else {
                    // Like: an empty or zero count shows 1, otherwise the count grows by one, so 7
                    // becomes 8. The likes row is shown either way.
                    likeBtnView.setImageResource(R.drawable.like_color)
                    if (tvLike.text.toString().isNotEmpty() && tvLike.text.toString().toInt() != 0) {
                        llLikes.visibility = View.VISIBLE
                        var likesCount = tvLike.text.toString().toInt()
                        likesCount += 1
                        tvLike.text = likesCount.toString()
                    } else {
                        tvLike.text = 1.toString()
                        llLikes.visibility = View.VISIBLE
                    }
                    feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, true)
                }
            },
            reportButtonClickCallback = { feedData, ivComments ->
                exoplayer.stop()
                val creatorId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
                val feedId = Util.getStringFromJsonObject(feedData, "_id")
                val feedGrpId = Util.getStringFromJsData(feedData, arrayListOf("group_rec", "group_id"), "")
                val userId: String = feedViewModel.getUserId() ?: ""
                if (creatorId.contentEquals(userId)) {
                    // The post's author, or the owner of the post's group, gets the delete popup.
                    // Anyone else gets the report popup.
                    showDeletePostPopup(feedId, feedData, ivComments)
                } else {
                    if (ownedGroupsIDList.contains(feedGrpId)) {
                        showDeletePostPopup(feedId, feedData, ivComments)
                    } else {
                        showReportPostPopup(feedId)
                    }
                }
            },
            areaCardClickCallback = {
                exoplayer.stop()
                val areaId = Util.getStringFromJsonObject(it, "area_card_uid")
                feedViewModel.setClickedAreaJson(it)
                feedViewModel.sendGetAreaFeedsRequestToServer(areaId)
            },
            likeCountCallback = {
                feedViewModel.setsourceHomeToLikesList(true)
                feedViewModel.setFeedIdForLikesList(it)
            },
            feedShareCallback = {
                exoplayer.stop()
                showSharePostPopup(it)
            },
            photoClickCallback = { imagesList, postion ->
                exoplayer.stop()
                if (imagesList.isNotEmpty()) {
                    try {
                        val videoId = Util.getStringFromJsonObject(imagesList[postion], "video_id")
                        val itemType = Util.getStringFromJsonObject(imagesList[postion], "type")
                        // A lone video item opens the player screen, passing video_id when present
                        // and the url otherwise. Anything else, including several items, goes to
                        // the view model as a media list with the tapped index. A bad index throws
                        // into the empty catch.
                        if (imagesList.size == 1 && (videoId.isNotEmpty() || itemType.contentEquals("V"))) {
                            val intent = Intent(context, VideoPlayerActivity::class.java)
                            if (videoId.isEmpty()) {
                                intent.putExtra("video_url", Util.getStringFromJsonObject(imagesList[postion], "url"))
                            } else {
                                intent.putExtra("video_id", videoId)
                            }
                            startActivity(intent)
                        } else {
                            feedViewModel.setSelectedImagePos(postion)
                            feedViewModel.setFeedMediaList(imagesList)
                        }
                    } catch (_: Exception) {}
                }
            },
            viewAllCommentClickCallback = { clicked, pos ->
                exoplayer.stop()
                openCommentsScreen(clicked, pos)
            },
            feedGroupNameClickCallback = {
                val groupId = Util.getStringFromJsData(it, arrayListOf("group_rec", "group_id"), "")
                feedViewModel.sendGetGroupInfoRequestToServer(groupId)
                feedViewModel.setInitInvitationGroupClick(false)
                val locationValues = searchResultViewModel.getLastLocationValues()
                feedViewModel.sendGetUserGroupsInfoRequestToServer(
                    locationValues.curCenter.latitude.toFloat(),
                    locationValues.curCenter.longitude.toFloat()
                )
                feedViewModel.sendGetUserGroupMappingRequestToServer()
                feedViewModel.setInitNavigatedFromSuggGroupFeed(true)
                feedViewModel.setInitUserGroupMapping(true)
                feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupId)
                openGroupDetailScreen(it.toString() ,"")
                exoplayer.stop()
            },
            groupJoinBtnOnClickCallback = {
                val groupId = Util.getStringFromJsData(it, arrayListOf("_id"), "")
                feedViewModel.sendJoinGroupRequestToServer(groupId)
            },
            viewAllSuggestions = {
                exoplayer.stop()
                openDiscoverGroupsScreen()
            },
            btnRemoveInviteClickCallback = {
                invitationsList.removeAt(it)
                feedsRecycler.adapter?.notifyItemRemoved(it)
            },
            tvSuggGroupNameClickCallback = {
                exoplayer.stop()
                val groupId = Util.getStringFromJsData(it, arrayListOf("_id"), "")
                feedViewModel.sendGetGroupInfoRequestToServer(groupId)
                feedViewModel.sendGetUserGroupMappingRequestToServer()
                feedViewModel.setInitUserGroupMapping(true)
                feedViewModel.setInitNavigatedFromSuggGroupFeed(true)
                feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupId)
                openGroupDetailScreen(it.toString() ,"")
            },
            tvInviteGroupNameClickCallback = {
                val groupId = Util.getStringFromJsData(it, arrayListOf("group_rec", "id"), "")
                feedViewModel.sendGetGroupInfoRequestToServer(groupId)
                feedViewModel.setInitInvitationGroupClick(true)
                feedViewModel.setInitNavigatedFromSuggGroupFeed(true)
                openGroupDetailScreen(it.toString(), "invite")
            },
            tvInviteUserNameClickCallback = {
                exoplayer.stop()
                overlayView.visibility = View.VISIBLE
                feedViewModel.setClickedUserFeedJsonForInvitesPage(it)
            },
            btnJoinSuggClickCallback = {
                val groupId = Util.getStringFromJsData(it, arrayListOf("_id"), "")
                feedViewModel.sendJoinGroupRequestToServer(groupId)
                getJoinedGroupResponse()
            },
            btnAcceptInviteClickCallback = {
                val groupId = Util.getStringFromJsData(it, arrayListOf("group_rec", "id"), "")
                val requestId = Util.getStringFromJsData(it, arrayListOf("_id"), "")
                progressBarGrp.visibility = View.VISIBLE
                sendApproveRequestRequestToServer(requestId, groupId)
            },
            createGroupClickCallback = {
                exoplayer.stop()
                openCreateGroupScreen()
            },
            addNewPostClickCallback = {
                exoplayer.stop()
                showCreateClickPopup()
            },
            viewAllSuggClickCallback = {
                exoplayer.stop()
                openDiscoverGroupsScreen()
            },
            viewAllInviteClickCallback = {
                exoplayer.stop()
                openViewAllInvitesScreen()
            },
            btnAddNewPostClickCallback = {
                exoplayer.stop()
                navigateToChooseAGroupSheet()
            },
            discoverGroupsClickCallback = {
                exoplayer.stop()
                openDiscoverGroupsScreen()
            },
            myGroupClickCallback = {
                exoplayer.stop()
                feedViewModel.sendGetRecentPendingReqRequestToServer("")
                openMyGroupsScreen()
            }
        )

        overlayView.visibility = View.GONE
        progressBarGrp.visibility = View.GONE
    }

    /**
     * Flags the group detail sheet for setup and expands it with swipe disabled. invite carries
     * the tapped item as JSON text, and it is passed on only when from is "invite"; otherwise the
     * stored value is cleared. Nothing opens when Util.getVal returns null.
     */
    private fun openGroupDetailScreen(invite: String, from: String) {
        feedViewModel.setInitSelectedGroupFeed(true)
        feedViewModel.setInitGroupsInfo(true)
        if (from.contentEquals("invite")) {
            feedViewModel.setInitInvitationDetailsClick(invite)
        } else {
            feedViewModel.setInitInvitationDetailsClick("")
        }
        val bottomSheetInfo = Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        if (bottomSheetInfo != null) {
            (bottomSheetInfo as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheetInfo.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        }
    }
    /**
     * Shows the loaders and arms awaitingJoinResult for the join just sent. If the observer
     * already exists for this view, that observer handles the answer. Otherwise the flag is
     * cleared while observing, because LiveData hands a newly added observer its last value once
     * the owner is active. That older value must not count as this join's answer, so the flag is
     * armed again afterwards.
     */
    private fun getJoinedGroupResponse() {
        progressBarGrp.visibility = View.VISIBLE
        overlayView.visibility = View.VISIBLE
        awaitingJoinResult = true
        if (joinObserverOwner === viewLifecycleOwner) return
        joinObserverOwner = viewLifecycleOwner
        awaitingJoinResult = false
        feedViewModel.joinGroupRequestCompletedFlag.observe(viewLifecycleOwner) { value ->
            if (value && awaitingJoinResult) {
                awaitingJoinResult = false
                try {
                    // On success, group info, suggestions, invitations and pending requests are
                    // all reloaded. The loaders stay until those observers hide them.
                    if (feedViewModel.joinGroupStatus) {
                        inserted = false
                        val locationValues = searchResultViewModel.getLastLocationValues()
                        feedViewModel.sendGetUserGroupsInfoRequestToServer(
                            locationValues.curCenter.latitude.toFloat(),
                            locationValues.curCenter.longitude.toFloat()
                        )
                        feedViewModel.sendGetRecentSuggessionsFeedsRequestToServer("false")
                        feedViewModel.sendGetRecentPendingInviteRequestToServer()
                        feedViewModel.sendGetRecentPendingReqRequestToServer("")
                    } else {
                        Toast.makeText(requireContext(), resources.getString(R.string.share_something_went_wrong), Toast.LENGTH_LONG).show()
                        progressBarGrp.visibility = View.GONE
                        overlayView.visibility = View.GONE
                    }
                } catch (e: Exception) {
                    progressBarGrp.visibility = View.GONE
                    overlayView.visibility = View.GONE
                }
            }
        }
        awaitingJoinResult = true
    }
    /**
     * Posts an approveRequest command through this fragment's own API controller. A missing
     * errorCode reads as -1 and counts as failure. On success the same four reloads as after a
     * join follow. On failure a toast shows, if the fragment still has a context, and the progress
     * bar hides.
     */
    fun sendApproveRequestRequestToServer(requestId: String, groupId: String) {
        val params: MutableMap<String, String> = mutableMapOf()
        params["cmd"] = "approveRequest"
        params["group_id"] = groupId
        params["request_id"] = requestId
        apiController.postFeedRequest("", params, "approveRequest")
        { response ->
            val responseJson = Util.convertStringToJson(response)
            val errorCode: Int = Util.getIntFromJsData(responseJson, "errorCode", -1)
            if (errorCode == 0) {
                Util.getBooleanFromJsonObject(responseJson, "data")
                val locationValues = searchResultViewModel.getLastLocationValues()
                feedViewModel.sendGetUserGroupsInfoRequestToServer(
                    locationValues.curCenter.latitude.toFloat(),
                    locationValues.curCenter.longitude.toFloat()
                )
                feedViewModel.sendGetRecentSuggessionsFeedsRequestToServer("false")
                feedViewModel.sendGetRecentPendingInviteRequestToServer()
                feedViewModel.sendGetRecentPendingReqRequestToServer("")
            } else {
                context?.let { Toast.makeText(it, it.getString(R.string.share_something_went_wrong), Toast.LENGTH_LONG).show() }
                progressBarGrp.visibility = View.GONE
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(responseJson, "errorMsg"))
            }
        }
    }

    /**
     * Stores the post for the comments sheet and requests its recent comments, then expands the
     * sheet with swipe disabled.
     */
    private fun openCommentsScreen(clickedFeed: JsonObject, pos: Int) {
        val feedId = Util.getStringFromJsonObject(clickedFeed, "_id")
        clickedFeedId = feedId
        clickedFeedPos = pos
        clickedFeedId = feedId
        feedViewModel.feedJsonForViewComments = clickedFeed
        feedViewModel.getRecentCommentsForFeed(feedId)

        val bottomSheetInfo = Util.getVal(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        if (bottomSheetInfo != null) {
            feedViewModel.setInitViewAllComments(true)
            (bottomSheetInfo as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheetInfo.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        }
    }
    private fun openViewAllInvitesScreen() {
        val bottomSheetInfo =
            Util.getVal(Util.FarwideBottomSheets.VIEW_ALL_INVITATIONS_BOTTOMSHEET.sheetName)
        if (bottomSheetInfo != null) {
            feedViewModel.setInitViewAllInviattions(true)
            (bottomSheetInfo as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheetInfo.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.VIEW_ALL_INVITATIONS_BOTTOMSHEET.sheetName)
        }
    }
    /**
     * Refreshes group info and pending group activities before expanding the discover sheet.
     */
    private fun openDiscoverGroupsScreen() {
        val locationValues = searchResultViewModel.getLastLocationValues()
        feedViewModel.sendGetUserGroupsInfoRequestToServer(
            locationValues.curCenter.latitude.toFloat(),
            locationValues.curCenter.longitude.toFloat()
        )
        feedViewModel.sendGetUserPendingGroupActivitiesRequestToServer()
        val bottomSheetInfo =
            Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DISCOVER_GROUPS_BOTTOMSHEET.sheetName)
        if (bottomSheetInfo != null) {
            feedViewModel.setInitDiscoverGroups(true)
            (bottomSheetInfo as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheetInfo.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DISCOVER_GROUPS_BOTTOMSHEET.sheetName)
        }
    }
    /**
     * A non-cancelable sheet offering to create a group or a post. Each choice opens the next
     * screen and then dismisses the sheet, and otherwise only the close icon dismisses it.
     */
    private fun showCreateClickPopup() {
        val view = layoutInflater.inflate(R.layout.custom_select_create_group_post, null)
        val mBottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        mBottomSheetDialog.setContentView(view)
        view.findViewById<RelativeLayout>(R.id.rlCreateGroup)
            .setOnClickListener {
                openCreateGroupScreen()
                mBottomSheetDialog.dismiss()
            }
        view.findViewById<RelativeLayout>(R.id.rlCreatePost)
            .setOnClickListener {
                navigateToChooseAGroupSheet()
                mBottomSheetDialog.dismiss()
            }
        view.findViewById<ImageView>(R.id.ivClose)
            .setOnClickListener {
                mBottomSheetDialog.dismiss()
            }
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()
    }
    /**
     * Of the sheets opened in this fragment, only the choose-a-group sheet has swipe enabled.
     */
    private fun navigateToChooseAGroupSheet() {
        val bottomSheetInfo =
            Util.getVal(Util.FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName)
        if (bottomSheetInfo != null) {
            feedViewModel.setInitUserGroupsInfo(true)
            (bottomSheetInfo as CustomBottomSheet).setSwipeEnabled(true)
            bottomSheetInfo.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.CHOOSE_A_GROUP_BOTTOMSHEET.sheetName)
        }
    }
    private fun openCreateGroupScreen() {
        feedViewModel.setInitEditGroupScreen(false)
        val bottomSheetInfo =
            Util.getVal(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
        if (bottomSheetInfo != null) {
            feedViewModel.setInitCreateGroup(true)
            (bottomSheetInfo as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheetInfo.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
        }
    }
    /**
     * Cancels the request tagged getAllRecentFeeds on this fragment's controller, refreshes group
     * info, and then opens the my-groups sheet.
     */
    private fun openMyGroupsScreen() {
        apiController.cancelRequest("getAllRecentFeeds")
        val locationValues = searchResultViewModel.getLastLocationValues()
        feedViewModel.sendGetUserGroupsInfoRequestToServer(
            locationValues.curCenter.latitude.toFloat(),
            locationValues.curCenter.longitude.toFloat()
        )
        feedViewModel.setInitMyGroupsView(true)
        val bottomSheetInfo =
            Util.getVal(Util.FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET.sheetName)
        if (bottomSheetInfo != null) {
            (bottomSheetInfo as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheetInfo.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET.sheetName)
        }
    }
    /**
     * The comments row label follows the post's disable_comments flag, and the row shows only for
     * groups the user owns. A tap decides between enable and disable by reading that label back.
     * It tints the comment icon at once and sends the request, and the comment observers then
     * reload the feed and hide the progress bar.
     */
    private fun showDeletePostPopup(feedId: String, feedJson: JsonObject, ivComments: ImageView) {
        val view = layoutInflater.inflate(R.layout.delete_feed_popup_layout, null)
        val mBottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)

        mBottomSheetDialog.setContentView(view)
        val groupID = Util.getStringFromJsData(feedJson, arrayListOf("group_rec", "group_id"), "")

        val disableComments = Util.getStringFromJsData(feedJson, arrayListOf("feed_config", "disable_comments"), "")
        if (disableComments.contentEquals("true")) {
            view.findViewById<TextView>(R.id.tvDisableComments).text = resources.getString(R.string.str_enable_comments)
        } else {
            view.findViewById<TextView>(R.id.tvDisableComments).text = resources.getString(R.string.str_disable_comments)
        }

        if (ownedGroupsIDList.contains(groupID)) {
            view.findViewById<LinearLayout>(R.id.llDisableComments).visibility = View.VISIBLE
        } else {
            view.findViewById<LinearLayout>(R.id.llDisableComments).visibility = View.GONE
        }
        view.findViewById<TextView>(R.id.tvDeleteFeed)
            .setOnClickListener {
                showDeleteConfirmPostPopup(feedId, feedJson)
                mBottomSheetDialog.dismiss()
            }
        view.findViewById<TextView>(R.id.tvDisableComments)
            .setOnClickListener {
                if (view.findViewById<TextView>(R.id.tvDisableComments).text.toString().contentEquals(
                        resources.getString(R.string.str_enable_comments)
                    )) {
                    progressBarGrp.visibility = View.VISIBLE
                    ivComments.setColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.black),
                        android.graphics.PorterDuff.Mode.MULTIPLY
                    );
                    feedViewModel.sendEnableCommentsRequestToServer(feedId, feedJson)
                    mBottomSheetDialog.dismiss()
                } else {
                    progressBarGrp.visibility = View.VISIBLE
                    ivComments.setColorFilter(
                        ContextCompat.getColor(requireContext(), R.color.farwideSeparatorColor),
                        android.graphics.PorterDuff.Mode.MULTIPLY
                    );
                    feedViewModel.sendDisableCommentsRequestToServer(feedId, feedJson)
                    mBottomSheetDialog.dismiss()
                }
            }
        view.findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener {
                mBottomSheetDialog.dismiss()
            }
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()
    }
    /**
     * Deletion happens only after this second confirmation. The feedToDelete observer then reloads
     * the feed.
     */
    private fun showDeleteConfirmPostPopup(feedId: String, feedJson: JsonObject) {
        val view = layoutInflater.inflate(R.layout.delete_feed_confirmation, null)
        val mBottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        mBottomSheetDialog.setContentView(view)
        view.findViewById<TextView>(R.id.tvDelete)
            .setOnClickListener {
                progressBarGrp.visibility = View.VISIBLE
               feedViewModel.sendDeleteFeedRequestToServer(feedId, feedJson)
                mBottomSheetDialog.dismiss()
            }
        view.findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener {
                mBottomSheetDialog.dismiss()
            }
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()
    }
    /**
     * For a reshared post, both sharedFeedId and the share request use the original post's id from
     * shared_feed, falling back to the post's own _id. The caption field is looked up on the
     * dialog after setContentView, so it resolves within the inflated layout.
     */
    private fun showSharePostPopup(feedData: JsonObject) {
        val view = layoutInflater.inflate(R.layout.share_post_popup_layout, null)
        val mBottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        mBottomSheetDialog.setContentView(view)
        val feedUserName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
        view.findViewById<TextView>(R.id.tvUserName).text = Util.fromHtml(feedUserName)
        view.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(feedUserName)
        val etPostCaption = mBottomSheetDialog.findViewById<EditText>(R.id.etPostDescription)
        view.findViewById<MaterialButton>(R.id.btnSharePost)
            .setOnClickListener {
                val feedId: String = Util.getStringFromJsData(feedData, arrayListOf("shared_feed", "_id"), "")
                sharedFeedId = feedId.ifEmpty { Util.getStringFromJsonObject(feedData, "_id") }
                feedViewModel.sendShareFeedRequestToServer(
                    feedId.ifEmpty { Util.getStringFromJsonObject(feedData, "_id") },
                    etPostCaption!!.text.toString()
                )
                mBottomSheetDialog.dismiss()
                progressBarGrp.visibility = View.VISIBLE
            }
        view.findViewById<MaterialButton>(R.id.btnShareOnFb)
            .setOnClickListener {
                mBottomSheetDialog.dismiss()
                showFBShareDialog(feedData)
            }
        view.findViewById<MaterialButton>(R.id.btnShareWithFriends)
            .setOnClickListener {
                val userCaption = etPostCaption!!.text.toString()
                mBottomSheetDialog.dismiss()
                shareFeedUrl(feedData, userCaption)
            }
        view.findViewById<ImageView>(R.id.ivCloseBtn)
            .setOnClickListener {
                mBottomSheetDialog.dismiss()
            }
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()
    }
    /**
     * Entry 0 of the shareable params is fallback text and entry 1 is the URL. With an empty
     * caption, the message is a newline, entry 0, two newlines and then the URL; a caption
     * replaces entry 0. Any failure, such as fewer than two entries, shows the exception message
     * in a toast.
     */
    private fun shareFeedUrl(feedJson: JsonObject, userCaption: String) {
        val shareParams: ArrayList<String> = feedViewModel.getFeedShareableUrl(feedJson)
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT,
                "Farwide"
            )
            var shareMessage = if (userCaption.isEmpty()) {
                "\n${shareParams[0]}\n\n"
            } else {
                "\n$userCaption\n\n"
            }

            shareMessage += shareParams[1]
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Shows the Facebook link dialog for entry 1 of the shareable params, with a fixed hashtag.
     * Nothing happens if the dialog cannot show link content. The result reaches the callback
     * through callbackManager, which onActivityResult feeds.
     */
    private fun showFBShareDialog(feedData: JsonObject) {
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val shareParams: ArrayList<String> = feedViewModel.getFeedShareableUrl(feedData)
            val shareDialog = ShareDialog(this)
            val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(shareParams[1]))
                .setShareHashtag(
                    ShareHashtag.Builder()
                        .setHashtag("#farwideoutdoors")
                        .build()
                )
                .build()
            shareDialog.show(content)
            shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result?> {
                override fun onSuccess(result: Sharer.Result?) {
                    Toast.makeText(requireContext(), "Shared on Facebook successfully!!", Toast.LENGTH_SHORT).show()
                }
                override fun onCancel() {}
                override fun onError(error: FacebookException) {
                    Toast.makeText(requireContext(), "Error", Toast.LENGTH_SHORT).show()
                }
            })
        }
    }
    /**
     * Each of the seven reason rows gets its own listener, built from this fragment, the post id
     * and the sheet view.
     */
    private fun showReportPostReasonPopup(feedId: String) {
        val view = layoutInflater.inflate(R.layout.report_feed_reason_popup_layout, null)
        val mBottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        mBottomSheetDialog.setContentView(view)
        view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout1)
            .setOnClickListener(ReportPostReasonSubmitListener(this, feedId, view))
        view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout2)
            .setOnClickListener(ReportPostReasonClickListener2(this, feedId, view))
        view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout3)
            .setOnClickListener(ReportPostReasonClickListener3(this, feedId, view))
        view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout4)
            .setOnClickListener(ReportPostReasonClickListener4(this, feedId, view))
        view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout5)
            .setOnClickListener(ReportPostReasonClickListener5(this, feedId, view))
        view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout6)
            .setOnClickListener(ReportPostReasonClickListener6(this, feedId, view))
        view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout7)
            .setOnClickListener(ReportPostReasonClickListener7(this, feedId, view))
        Util.passReportRadioTapsToRows(view)
        view.findViewById<ImageView>(R.id.ivCloseBtn)
            .setOnClickListener {
                mBottomSheetDialog.dismiss()
            }
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()
    }
    /**
     * First step of reporting: choosing report dismisses this sheet and opens the reason sheet.
     */
    private fun showReportPostPopup(feedId: String) {
        val view = layoutInflater.inflate(R.layout.report_feed_popup_layout, null)
        val mBottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        mBottomSheetDialog.setContentView(view)
        view.findViewById<TextView>(R.id.tvReportFeed)
            .setOnClickListener {
                showReportPostReasonPopup(feedId)
                mBottomSheetDialog.dismiss()
            }
        view.findViewById<TextView>(R.id.tvCancel)
            .setOnClickListener {
                mBottomSheetDialog.dismiss()
            }
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()
    }
    /**
     * A LinearLayoutManager whose layout pass logs and skips an IndexOutOfBoundsException instead
     * of crashing. That exception can arise when the shared lists change without a matching
     * notify.
     */
    class WrapContentGridLayoutManager(context: Context?) : LinearLayoutManager(context) {
        override fun onLayoutChildren(
            recycler: RecyclerView.Recycler,
            state: RecyclerView.State
        ) {
            try {
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                Timber.e("Error")
            }
        }
    }
    /**
     * Forwards activity results to the Facebook callback manager, so share results reach the
     * callback registered in showFBShareDialog.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }
}
