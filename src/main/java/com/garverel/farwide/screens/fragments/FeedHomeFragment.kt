/*
 * Shows the user's home timeline in a paged RecyclerView and handles each post's actions: like,
 * comment, share, report, delete, opening media or an event, and video autoplay. The fragment
 * calls the activity-scoped FeedViewModel's send...ToServer methods and reacts to the LiveData
 * flags they set. It copies the results into feedsList and the parallel typeList, which the
 * adapter reads by index. Recent results replace the list, while older pages are appended after a
 * null loading placeholder added by fetchOlderFeeds. One SimpleExoPlayer plays the top visible
 * post's video; the scroll listener rebuilds it whenever the top post changes, and onDestroyView
 * releases it.
 */
package com.garverel.farwide.screens.fragments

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
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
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
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.adapters.FeedsListRecyclerAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * Every lateinit view and the player below are assigned in onViewCreated, so none of them may be
 * touched before that method has run for the current view.
 */
class FeedHomeFragment : Fragment() {
    internal lateinit var feedViewModel: FeedViewModel

    /**
     * Holds the like button tapped last. The like callback disables it, and the feed-details
     * observer re-enables it on its next emission, so the button can't start another like or
     * unlike until that flag reports back.
     */
    internal var ivlikeBtnView: ImageView? = null
    /**
     * Guards paging. fetchOlderFeeds sets it to true, and it goes back to false only when the
     * older-timeline flag emits true, so the scroll listener does not add a second placeholder or
     * request the same page twice.
     */
    internal var isFetchingOlderFeeds = false
    /**
     * Mirrors getFeedClickedFlag. loadVideo reads it to decide whether a video at list position 0
     * starts playing immediately.
     */
    var firstVisit: Boolean = false

    private lateinit var feedsContainer: SwipeRefreshLayout
    internal lateinit var feedsRecycler: RecyclerView
    private lateinit var btnTapToRetry: MaterialButton
    lateinit var progressBar: FrameLayout
    lateinit var ivLoader: ImageView
    lateinit var exoplayer: SimpleExoPlayer
    private lateinit var feedsRecyclerLayoutManager: LinearLayoutManager
    private lateinit var noInternetErrorLayout: ConstraintLayout
    var videoPosition: Int = 0
    /**
     * Holds the feed JSON objects in display order; a null entry is the loading row added by
     * fetchOlderFeeds. The observers keep typeList at the same length, because the adapter pairs
     * the two lists by index.
     */
    internal val feedsList = ArrayList<JsonObject?>()
    private val service = BackendApiHandler()
    /**
     * Used only by addFeeds, which posts to the backend directly instead of going through the view
     * model.
     */
    private val apiController = BackendAPIController(service)

    /**
     * Id of the newest post from the last non-empty recent-feeds load. It is passed to the
     * recent-feeds request after an event has been shared as a feed.
     */
    private var recentFeedId: String = ""
    /**
     * Paging cursor: the id of the last post loaded, sent with the older-timeline request. Both
     * the recent and the older observers move it.
     */
    internal var oldestFeedId = ""
    private var clickedFeedPos: Int = -1

    private lateinit var searchResultViewModel: SearchResultViewModel

    private var clickedFeedId = ""


    companion object {
        fun newInstance(): FeedHomeFragment {
            return FeedHomeFragment()
        }
    }

    /**
     * Set by the share popups before a share request. The share-result observers treat code 0
     * together with a non-empty value as a successful re-share, then clear it.
     */
    private var sharedFeedId = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.feed_home_fragment, container, false)
    }

    /**
     * Releases whichever player instance is current. The scroll listener swaps exoplayer for a new
     * instance each time the top post changes, so this is the only release for the last one built.
     */
    override fun onDestroyView() {
        exoplayer.release()
        super.onDestroyView()
    }

    /**
     * Position of the post whose video is loaded. Starting at 10 rather than 0 means the first
     * scroll event whose top item is not 10, position 0 included, loads that item's video.
     */
    var scrolledPosition = 10
    /**
     * View type for each feedsList entry: 2 when the post's JSON text contains event_rec,
     * otherwise 1. The loading placeholder also gets 1.
     */
    internal val typeList = ArrayList<groupFeedItemType>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both view models come from the activity's provider, so they outlive this view and their
        // LiveData may already hold values when the observers below attach.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)

        feedsRecycler = view.findViewById(R.id.homeFeedsRecycler)
        feedsContainer = view.findViewById(R.id.feedsContainer)
        ivLoader = view.findViewById(R.id.ivLoader)
        noInternetErrorLayout = view.findViewById(R.id.noInternetErrorLayout)
        btnTapToRetry = view.findViewById(R.id.btnTapToRetry)
        progressBar = view.findViewById(R.id.progressBar)
        // A player is built for each view, but it is bound to a PlayerView only when loadVideo
        // runs from the scroll listener.
        exoplayer = SimpleExoPlayer.Builder(requireContext()).build()
        val imgLoader = Glide.with(requireContext()).load(R.drawable.loader)
        imgLoader.into(ivLoader)

        // Retry asks for the newest timeline with an empty cursor and shows the progress overlay.
        // The recent-feeds observer hides the error layout once posts arrive.
        btnTapToRetry.setOnClickListener {
            feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
            progressBar.visibility = View.VISIBLE
        }

        feedsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        feedsRecyclerLayoutManager.orientation = RecyclerView.VERTICAL
        feedsRecycler.layoutManager = feedsRecyclerLayoutManager

        // The flag both records firstVisit for later loadVideo calls and immediately starts or
        // pauses the current player.
        feedViewModel.getFeedClickedFlag.observe(viewLifecycleOwner,{
            firstVisit = it
            exoplayer.playWhenReady = it
        })

        feedViewModel.BackToHomeFromLikesList.observe(viewLifecycleOwner, { })
        // Runs when the comments screen hands control back to home. It hides the keyboard,
        // restores the explore bottom navigation, then resets the flag to false through the view
        // model so the true value is not acted on again. Without the reset, a new view's observer
        // could receive the stored true value again.
        feedViewModel.getSourecBackCommentToHome().observe(viewLifecycleOwner,{
            if(it){
                Util.hideSoftKeyboard(requireContext(),feedsRecycler)
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
                feedViewModel.setBackCommentToHomeFlag(false)
            }
        })

        // The adapter receives feedsList and typeList themselves rather than copies, so the
        // observers mutate them in place and then notify it. The lambdas that follow are its
        // callbacks, in the order named by their leading comments.
        feedsRecycler.adapter = FeedsListRecyclerAdapter(
            requireContext(), feedViewModel.getUserId(), feedsList, typeList, feedViewModel.userEventDataList,
            { userFeedJson ->
                //onUserPicClick
                feedViewModel.setClickedUserFeedJsonForUserFeedsPage(userFeedJson)
                // Callbacks that hand control to another screen or sheet stop the current video
                // first, so it does not keep playing behind it.
                exoplayer.stop()
            },
            { feedId, ivLikeBtn, likePos, llLikes, tvLike ->
                //onFeedLiked
                ivlikeBtnView = ivLikeBtn
                // The like count changes before the server answers. Unliking "5" shows 4 and keeps
                // the likes row visible, while unliking "1" shows 0 and hides the row. The button
                // stays disabled until the feed-details observer fires.
                ivlikeBtnView!!.isEnabled = false
                clickedFeedPos = likePos
                clickedFeedId = feedId
                if (Util.isFeedLiked(feedId)) {
                    ivLikeBtn.setImageResource(R.drawable.like)
                    val tempCount: Int = tvLike.text.toString().toInt() - 1
                    tvLike.text = (tempCount).toString()
                    if (tempCount > 0)
                        llLikes.visibility = View.VISIBLE
                    else
                        llLikes.visibility = View.GONE
                    feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, false)
                } else {
                    // A like treats an empty or 0 count as none and shows 1; otherwise it adds
                    // one, so "5" becomes 6. The likes row is always shown after a like.
                    ivLikeBtn.setImageResource(R.drawable.like_color)
                    if (tvLike.text.toString().isNotEmpty() && tvLike.text.toString().toInt() != 0)
                        tvLike.text =
                            (tvLike.text.toString().toInt() + 1).toString()
                    else
                        tvLike.text = (1).toString()
                    llLikes.visibility = View.VISIBLE
                    feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, true)
                }
            },
            { feedData ->
                //onMoreOptionsClick
                val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
                val feedId = Util.getStringFromJsonObject(feedData, "_id")
                // The owner check compares user_info.user_id with the view model's user id. The
                // poster gets the delete popup, and everyone else gets the report popup.
                if (userId.contentEquals(feedViewModel.getUserId()))
                    showDeletePostPopup(feedId, feedData)
                else
                    showReportPostPopup(feedId)
            },
            {
                exoplayer.stop()
                //onAreaInfoClick
                val areaId = Util.getStringFromJsonObject(it, "area_card_uid")
                // The area card JSON is stored before its feeds are requested by area_card_uid, so
                // the area screen has the card when the results arrive.
                feedViewModel.setClickedAreaJson(it)
                feedViewModel.sendGetAreaFeedsRequestToServer(areaId)
            },{feedId ->
                //openLikesList while feedhome going on
                feedViewModel.setsourceHomeToLikesList(true)
                // Marks the likes list as opened from home and hands it the post id; the view
                // model drives the navigation from there.
                feedViewModel.setFeedIdForLikesList(feedId)
            },
            { feedData ->
                //onShareClick
                exoplayer.stop()
                // Posts whose JSON text contains event_rec anywhere, including inside a shared
                // feed, get the event share popup; all others get the regular one.
                if(feedData.toString().contains("event_rec"))
                    showSharePostEventPopup(feedData)
                else
                    showSharePostPopup(feedData)
            },
            { imagesList, imagePosition ->
                //onFeedClicked
                exoplayer.stop()
                // A single media item that has a video_id or is of type V opens
                // VideoPlayerActivity. It passes video_id when present and the item's url
                // otherwise. Any other selection goes to the view model as a media list and a
                // start index. Exceptions here, such as a null item reached through !!, are
                // swallowed, so the tap then does nothing.
                if (imagesList.isNotEmpty()) {
                    try {
                        val videoId = Util.getStringFromJsonObject(imagesList[imagePosition]!!, "video_id")
                        val videoType = Util.getStringFromJsonObject(imagesList[imagePosition]!!, "type")
                        if (imagesList.size == 1 && (videoId.isNotEmpty() || videoType.contentEquals("V"))) {
                            val videoPlayerIntent = Intent(context, VideoPlayerActivity::class.java)
                            if (videoId.isEmpty())
                                videoPlayerIntent.putExtra(
                                    "video_url",
                                    Util.getStringFromJsonObject(imagesList[imagePosition]!!, "url")
                                )
                            else
                                videoPlayerIntent.putExtra("video_id", videoId)
                            startActivity(videoPlayerIntent)
                        } else {
                            feedViewModel.setSelectedImagePos(imagePosition)
                            feedViewModel.setFeedMediaList(imagesList)
                        }
                    } catch (ex: Exception) {
                    }
                }
            },
            { clickedFeed, position ->

                var eventId = Util.getStringFromJsData(
                    clickedFeed,
                    arrayListOf("event_rec", "_id"),
                    ""
                )
                // The event id and name come from event_rec. When that id is empty, both are read
                // from shared_feed.event_rec instead, and the name is then used without fromHtml.
                // The search view model receives source Home, the id and the name before the
                // events sheet is expanded.
                var eventName = Util.fromHtml(
                    Util.getStringFromJsData(
                        clickedFeed,
                        arrayListOf("event_rec", "name"),
                        ""
                    )
                )

                if (eventId.isNullOrEmpty()) {
                    eventId = Util.getStringFromJsData(
                        clickedFeed,
                        arrayListOf("shared_feed", "event_rec", "_id"),
                        ""
                    )
                    eventName = Util.getStringFromJsData(
                        clickedFeed,
                        arrayListOf("shared_feed", "event_rec", "name"),
                        ""
                    )
                }

                searchResultViewModel.seteventDetailsScreenSource("Home")
                searchResultViewModel.setInitFromEvents(eventId)
                searchResultViewModel.setInitFromEventName(eventName)

                Util.showBottomSheet(
                    Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName,
                    800, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE
                )
            },
            { feedData, position, ivMute ->
                //Mute videoAudio
                if(exoplayer.volume == 1f) {
                    // Only an exact volume of 1 counts as unmuted. Any other value, including the
                    // 0 that loadVideo sets, switches to full volume and the volume icon.
                    ivMute.setImageDrawable(resources.getDrawable(R.drawable.mute))
                    exoplayer.volume = 0f
                }
                else {

                    ivMute.setImageDrawable(resources.getDrawable(R.drawable.volume))
                    exoplayer.volume = 1f
                }

            },
            {userID,position ->
                // on comment User ID click
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)
                exoplayer.stop()
            },
            { feedJson, position ->
                //onCommentClick
                exoplayer.stop()
                // The position goes along with the post so that the comments flow knows which row
                // was tapped.
                openCommentsScreen(feedJson, position)
            })

        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner, {
            if (it) {
                // The overlay is only ever hidden here; a false value leaves it as it is.
                val overlayView: View = requireView().findViewById(R.id.overlayView)
                overlayView.visibility = View.GONE
            }
        })

        feedsContainer.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.farwideBorderColor
            )
        )
        // Pull-to-refresh reloads the newest page with an empty cursor. The spinner stops in the
        // recent-feeds observer.
        feedsContainer.setOnRefreshListener {
            feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
        }

        // Any emission re-enables the last like button. On true, this refreshes the profile and
        // discover data and swaps the returned post into feedsList, matching by _id. If that id
        // appears more than once, the last match is replaced; a post that is not in the list is
        // ignored. Placeholder nulls are skipped while matching.
        feedViewModel.getGetFeedDetailsRequestCompletedFlag().observe(viewLifecycleOwner, {
            ivlikeBtnView?.isEnabled = true
            if (it) {
                feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
                feedViewModel.sendGetDiscoverFeedsRequestToServer(
                    "discoverAllFeedsRequest",
                    ""
                )
                noInternetErrorLayout.visibility = View.GONE
                val feedDetailsData = feedViewModel.getFeedDetailsData()
                if (!feedDetailsData.isNullOrEmpty()) {
                    val feedId = Util.getStringFromJsonObject(feedDetailsData, "_id")
                    var pos = -1
                    feedsList.forEachIndexed { index, it ->
                        if (it != null && it.isNotEmpty()) {
                            val oldFeedId = Util.getStringFromJsonObject(it, "_id")
                            if (oldFeedId.contentEquals(feedId))
                                pos = index
                        }
                    }
                    if (pos >= 0) {
                        Timber.e("updated old json %s", feedsList[pos])
                        feedsList[pos] = feedDetailsData
                        Timber.e("updated json %s", feedsList[pos])
                        feedsRecycler.adapter?.notifyDataSetChanged()
                        Timber.e("updated notifydatasetchanged called")
                    }
                }
            }
        })

        // On true, the placeholder is removed from both lists and each older post is appended with
        // type 2 or 1. oldestFeedId moves to the last post of the page, and an empty page leaves
        // it unchanged. isFetchingOlderFeeds is cleared even when the block throws, so the next
        // scroll can try again.
        feedViewModel.getOlderTimelineFeedRequestCompletedFlag().observe(viewLifecycleOwner, {
            if (it) {
                try {
                    // drop the loading placeholder added by fetchOlderFeeds
                    if (feedsList.isNotEmpty() && feedsList.last() == null) {
                        feedsList.removeAt(feedsList.size - 1)
                        typeList.removeAt(typeList.size - 1)
                    }
                    val olderFeedList = feedViewModel.olderTimeLineFeedsList
                    if (olderFeedList.isNotEmpty()) {
                        oldestFeedId = Util.getStringFromJsonObject(olderFeedList.last(), "_id")
                        for (feed in olderFeedList) {
                            feedsList.add(feed)
                            if (feed.toString().contains("event_rec"))
                                typeList.add(groupFeedItemType(2))
                            else
                                typeList.add(groupFeedItemType(1))
                        }
                    }
                    feedsRecycler.adapter?.notifyDataSetChanged()
                } catch (ex: Exception) {

                }
                isFetchingOlderFeeds = false
            }
        })
        feedViewModel.stopExoPlayer.observe(viewLifecycleOwner,{
            // Lets other screens stop the home video through the shared view model, whatever value
            // is emitted.
            exoplayer.stop()
        })

        // On true, a non-empty page replaces both lists; recentFeedId becomes the first post's id
        // and oldestFeedId the last one's. An empty page shows the no-internet layout and hides
        // the progress overlay and the FAB only when nothing is on screen, so posts already shown
        // stay. The FAB is fetched from Util's registry by its key.
        feedViewModel.getRecentTimeFeedRequestCompletedFlag().observe(viewLifecycleOwner, {
            if (it) {
                try {
                    val recentFeedList = feedViewModel.recentTimeLineFeedsList
                    val tempList = ArrayList<JsonObject>()
                    val fab = Util.getVal("feedFabButtonId") as ExtendedFloatingActionButton
                    if (recentFeedList.isNotEmpty()) {
                        noInternetErrorLayout.visibility = View.GONE
                        recentFeedId =
                            Util.getStringFromJsonObject(recentFeedList[0], "_id")
                        // The cursor is reset on every load, because the visible list is replaced
                        // with this page.
                        oldestFeedId = Util.getStringFromJsonObject(
                                recentFeedList.last(),
                                "_id"
                            )
                        tempList.addAll(recentFeedList)
                        feedsList.clear()
                        typeList.clear()
                        // For example, a page of a plain post followed by an event post gives
                        // typeList [1, 2].
                        for (i in 0 until tempList.size) {
                            feedsList.add(tempList[i])
                            if(tempList[i].toString().contains("event_rec"))
                                typeList.add(groupFeedItemType(2))

                            else
                                typeList.add(groupFeedItemType(1))
                        }
                        feedsRecycler.adapter?.notifyDataSetChanged()
                        Timber.e("updated notifydatasetchanged called1")
                    } else {
                        if (feedsList.isEmpty()) {
                            noInternetErrorLayout.visibility = View.VISIBLE
                            progressBar.visibility = View.GONE
                            fab.visibility = View.GONE
                        }
                    }
                    feedsContainer.isRefreshing = false
                } catch (ex: Exception) {

                }
            }

        })

        // The emitted object is matched against each entry by its JSON text. The first match is
        // removed from both lists, the adapter is refreshed, and the observer returns. When no
        // entry matches, the progress overlay is hidden on reaching the last index.
        feedViewModel.getFeedToDelete().observe(viewLifecycleOwner, Observer {
            if (it.isNotEmpty()) {
                progressBar.visibility = View.VISIBLE
                try {
                    for (i in feedsList.indices) {
                        if (feedsList[i].toString() == it.toString()) {
                            feedsList.removeAt(i)
                            typeList.removeAt(i)
                            feedsRecycler.adapter?.notifyDataSetChanged()
                            progressBar.visibility = View.GONE
                            return@Observer
                        }
                        if (i == feedsList.size - 1)
                            progressBar.visibility = View.GONE
                    }
                } catch (ex: Exception) {

                }
            }
        })

        // Null codes are ignored. Code 0 with a pending sharedFeedId counts as success: it reloads
        // the timeline, discover and profile data, then clears the id. Any other result only
        // reloads the timeline.
        feedViewModel.getShareFeedSuccessCode().observe(viewLifecycleOwner, {
            if (it != null) {
                progressBar.visibility = View.GONE
                if (it == 0 && sharedFeedId.isNotEmpty()) {
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                    feedViewModel.sendGetDiscoverFeedsRequestToServer(
                        "discoverAllFeedsRequest", ""
                    )
                    feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
                    sharedFeedId = ""
                } else {
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                }
            }
        })

        // On success only the timeline is reloaded, passing recentFeedId as its argument.
        // sharedFeedId is cleared for every non-null code.
        feedViewModel.getShareEventAsFeedSuccessCode().observe(viewLifecycleOwner,{
            if (it != null) {
                progressBar.visibility = View.GONE
                if (it == 0 && sharedFeedId.isNotEmpty()) {
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer(recentFeedId)
                }
                sharedFeedId = ""
            }
        })

        // Registered last, after the layout manager and adapter that the listener reads are in
        // place.
        initFeedScrollDownListener()
    }

    /**
     * Bottom sheet for sharing an event post. sharedFeedId takes only the shared_feed id, so it
     * stays empty for an original event post, while clickedFeedId falls back to the post's own
     * _id. The event fields come from the shared feed's event_rec whenever a shared_feed object
     * exists.
     */
    private fun showSharePostEventPopup(feedData: JsonObject){

        var clickedFeedId = Util.getStringFromJsData(
            feedData, arrayListOf("shared_feed",
                "_id"
            ), ""
        )
        sharedFeedId = clickedFeedId

        if (clickedFeedId.isEmpty())
            clickedFeedId = Util.getStringFromJsonObject(feedData, "_id")
        var eventData = Util.getJsonObjectFromJsData(
            feedData, "event_rec")
        val sharedData =Util.getJsonObjectFromJsData(
            feedData, "shared_feed")
        if(sharedData.isNotEmpty()){
            eventData = Util.getJsonObjectFromJsData(
                sharedData, "event_rec")
        }

        val eventName = Util.fromHtml(
            Util.getStringFromJsData(
                eventData, arrayListOf("name"), ""
            )
        )

        val eventStartTime = Util.getStringFromJsData(
            eventData, arrayListOf("start_time"), ""
        )

        val eventEndTime = Util.getStringFromJsData(
            eventData, arrayListOf("end_time"), ""
        )



        val popupView = layoutInflater.inflate(R.layout.share_event_popup_layout, null)
        val popupDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        popupDialog.setContentView(popupView)

        val tvEventName:TextView = popupView.findViewById(R.id.tvEName)
        tvEventName.text = eventName

        val sharePostOnFeedButton = popupView.findViewById<MaterialButton>(R.id.btnSharePost)
        // Re-sharing an event on the timeline sends no caption. The progress overlay shown here is
        // hidden by the share-result observers when a code arrives.
        sharePostOnFeedButton.setOnClickListener {
            feedViewModel.sendShareFeedRequestToServer(clickedFeedId, "")
            popupDialog.dismiss()
            progressBar.visibility = View.VISIBLE
        }

        val shareOnFacebookBtn = popupView.findViewById<MaterialButton>(R.id.btnShareOnFb)
        // Both external options go through the confirm popup with editable text. FB leads to the
        // Facebook dialog, and F leads to the system chooser.
        shareOnFacebookBtn.setOnClickListener {
            popupDialog.dismiss()
            showShareFBConfirmPopup(clickedFeedId,eventName,eventStartTime,eventEndTime,feedData,"FB")
        }
        val shareWithFriendsBtn = popupView.findViewById<MaterialButton>(R.id.btnShareWithFriends)
        shareWithFriendsBtn.setOnClickListener {
            popupDialog.dismiss()
            showShareFBConfirmPopup(clickedFeedId,eventName,eventStartTime,eventEndTime,feedData,"F")
        }

        val cancelBtn = popupView.findViewById<ImageView>(R.id.ivCloseBtn)
        cancelBtn.setOnClickListener {
            popupDialog.dismiss()
        }
        // Back presses and outside taps do not close the sheet; only its buttons do. The other
        // popups in this file use the same setting.
        popupDialog.setCancelable(false)
        popupDialog.show()

    }

    /**
     * Sends plain text through the system chooser. With an empty caption, the text is a default
     * invitation naming the event, its time and the post link. Otherwise the caption replaces the
     * invitation and the link is appended. Any failure, such as no matching app, is swallowed.
     */
    private fun shareEventUrl(clickedFeedId: String,eventName: String,eventTime: String,userCaption: String){
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT, "Join me for $eventName")
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                (if(userCaption.isEmpty()) "\nHi,\n\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - " +
                        "$eventName\nTime - $eventTime\nURL - https://search.sampleapp.example/user/feeds?feed_id=$clickedFeedId\n"
                else "$userCaption\nURL - https://search.sampleapp.example/user/feeds?feed_id=$clickedFeedId\n"))
            startActivity(
                Intent.createChooser(
                    shareIntent,
                    "choose one"
                )
            )
        } catch (ex: Exception) {
        }
    }

    /**
     * Lets the user edit an invitation before sharing. The text starts as a default message with
     * the name and the start–end time. Platform FB sends the edited text to showFBShareDialog. Any
     * other value swaps the icon and sends the text to shareEventUrl with only the start time.
     */
    internal fun showShareFBConfirmPopup(clickedFeedId: String,eventName: String,eventStartTime: String,eventEndTime: String,
     shareingFeed: JsonObject,platform: String){
        val popupView = layoutInflater.inflate(R.layout.share_fb_confirm_popup_layout, null)
        val popupDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        popupDialog.setContentView(popupView)
        val defMsg = "Hi,\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - " +
                "$eventName\nTime - $eventStartTime - $eventEndTime"
        if(platform != "FB"){
            val ivFB = popupView.findViewById<ImageView>(R.id.ivFB)
            ivFB.setImageDrawable(resources.getDrawable(R.drawable.share_with_friends))
        }

        val tvUserMsg = popupView.findViewById<EditText>(R.id.tvMsg)
        tvUserMsg.setText(defMsg)

        val tvEventName:TextView = popupView.findViewById(R.id.tvEName)
        tvEventName.text = eventName

        val btnShare = popupView.findViewById<MaterialButton>(R.id.btnShare)
        btnShare.setOnClickListener {
            popupDialog.dismiss()
            if(platform == "FB") {
                // The text is read when the button is tapped, so the user's edits are included.
                val usrMsg = popupView.findViewById<EditText>(R.id.tvMsg)
                showFBShareDialog(shareingFeed,usrMsg.text.toString())
            }
            else {
                val usrMsg = popupView.findViewById<EditText>(R.id.tvMsg)
                shareEventUrl(clickedFeedId,eventName,eventStartTime,usrMsg.text.toString())
            }

        }


        val cancelBtn = popupView.findViewById<ImageView>(R.id.ivCloseBtn)
        cancelBtn.setOnClickListener {
            popupDialog.dismiss()
        }
        popupDialog.setCancelable(false)
        popupDialog.show()

    }

    /**
     * Stores the post for the comments sheet and requests its recent comments. The sheet is
     * expanded with swipe disabled only if Util has registered it under the comments sheet name;
     * otherwise only the view-model calls are made.
     */
    private fun openCommentsScreen(clickedFeed: JsonObject, pistion: Int) {
        val clickedFeedId = Util.getStringFromJsonObject(clickedFeed, "_id")
        this.clickedFeedId = clickedFeedId
        clickedFeedPos = pistion
        feedViewModel.feedJsonForViewComments = clickedFeed
        feedViewModel.getRecentCommentsForFeed(clickedFeedId)
        val feedCommentsBottomSheet = Util.getVal(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        if (feedCommentsBottomSheet != null) {
            feedViewModel.setInitViewAllComments(true)
            val feedCommentsBottomSheet1 = feedCommentsBottomSheet as CustomBottomSheet
            feedCommentsBottomSheet1.setSwipeEnabled(false)
            feedCommentsBottomSheet1.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Each scroll event does three things: it swaps the autoplay video when the top visible post
     * changes, shrinks or extends the FAB by scroll direction, and starts the next older page near
     * the end. One try block covers all three, so a failure in the video step skips the FAB and
     * paging steps for that event.
     */
    private fun initFeedScrollDownListener() {
        feedsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    // A new top post gets a fresh player. The old one is stopped and released
                    // first, so at most one player instance is held. The first media item of the
                    // post, or of its shared_feed when that is non-empty, decides what plays.
                    if (scrolledPosition != feedsRecyclerLayoutManager.findFirstVisibleItemPosition()) {
                        exoplayer.stop()
                        exoplayer.release()
                        exoplayer = SimpleExoPlayer.Builder(requireContext()).build()
                        scrolledPosition = feedsRecyclerLayoutManager.findFirstVisibleItemPosition()
                        // The loading placeholder is null, so reaching it skips the video step.
                        val feedData = feedsList[scrolledPosition]
                        if (feedData != null && feedData.isNotEmpty()) {
                            val sharedFeed =
                                Util.getJsonObjectFromJsData(feedData, "shared_feed")
                            val feedMediaArr =
                                Util.getJsonArrayFromJsData(feedData, "feed_media")
                            val mediaArray: JsonArray = if (sharedFeed.isEmpty())
                                Util.getJsonArrayFromJsData(feedData, "feed_media")
                            else
                                Util.getJsonArrayFromJsData(sharedFeed, "feed_media")
                            // An empty media array makes this index throw, which ends the handler
                            // for this event through the catch below.
                            val mediaType = Util.getStringFromJsonObject(mediaArray[0].jsonObject, "type")
                            val mediaUrl = Util.getStringFromJsonObject(mediaArray[0].jsonObject, "url")
                            // findViewByPosition returns the attached row for the top position; if
                            // it returns null, the !! throws and also ends in the catch.
                            val ivFeedVideoView: PlayerView =
                                feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)!!
                                    .findViewById(R.id.ivFeedVideo)
                            val muteImgView: ImageView =
                                feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)!!
                                    .findViewById(
                                        R.id.mute
                                    )
                            val progress_staric: ImageView =
                                feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)!!.findViewById(R.id.progress_staric)
                            if (!mediaUrl.isNullOrEmpty()) {
                                if (mediaType == "V") {
                                    ivFeedVideoView.visibility = View.VISIBLE
                                    progress_staric.visibility = View.GONE
                                    // A url that does not start with https: (in any case) gets
                                    // that prefix, so one that begins with // becomes a full https
                                    // url.
                                    val videoUrl:String =
                                        if(!mediaUrl.startsWith("https:",true))
                                            "https:$mediaUrl"
                                        else
                                            mediaUrl
                                    loadVideo(ivFeedVideoView, videoUrl,muteImgView)
                                } else {
                                    ivFeedVideoView.visibility = View.GONE
                                }
                            } else {
                                ivFeedVideoView.visibility = View.GONE
                            }
                        }
                    }
                    val fab = Util.getVal("feedFabButtonId") as ExtendedFloatingActionButton
                    // Scrolling down (dy > 0) shrinks the FAB to its icon, and scrolling up
                    // extends it with its label. A dy of 0 leaves it as it is.
                    if (dy > 0) {
                        fab.shrink()
                        fab.setIconGravity(MaterialButton.ICON_GRAVITY_START)
                    } else if (dy < 0) {
                        fab.extend()
                        fab.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START)
                    }
                    super.onScrolled(recyclerView, dx, dy)

                    // Paging starts when the last visible index reaches size - 2. With 20 entries,
                    // showing index 18 triggers fetchOlderFeeds. The flag stops the placeholder
                    // from being added again while a request is pending.
                    if (feedsRecyclerLayoutManager.findLastVisibleItemPosition() >= feedsList.size - 2 && !isFetchingOlderFeeds)
                        fetchOlderFeeds()
                } catch (ex: Exception) {

                }
            }
        })
    }

    /**
     * Binds the current player to the row's PlayerView, shows the mute icon, and prepares the url
     * muted from its default position. Playback starts at once unless the video is at position 0
     * and firstVisit is false; the top post then waits until the clicked flag turns true.
     */
    private fun loadVideo(ivFeedVideoView: PlayerView, videoUrl: String, muteImgView: ImageView) {
        try {
            ivFeedVideoView.player = exoplayer
            muteImgView.setImageDrawable(resources.getDrawable(R.drawable.mute))
            val buildSource = buildMediaSource(videoUrl)
            if(buildSource != null) {
                exoplayer.prepare(buildSource)
                exoplayer.seekToDefaultPosition()
                exoplayer.volume = 0f
            }
            exoplayer.playWhenReady = firstVisit || scrolledPosition != 0
        } catch (ex: Exception) {

        }
    }

    private fun buildMediaSource(videoUrl: String): MediaSource? {
        // A progressive single-file source over DefaultDataSourceFactory, which reads network and
        // local uris. The second argument is the user-agent string.
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(requireContext(), "sample")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(videoUrl))
    }

    /**
     * Shares a regular post through the chooser. getFeedShareableUrl must return at least two
     * entries: index 0 is the default text and index 1 the link. An empty caption sends the
     * default text followed by the link; otherwise the caption replaces the default text. Failures
     * show the exception message in a toast.
     */
    private fun shareFeedUrl(feedData: JsonObject, userCaption: String){
        val shareDetails = feedViewModel.getFeedShareableUrl(feedData)
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(
                Intent.EXTRA_SUBJECT, "SampleApp"
            )
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                if(userCaption.isEmpty()) "\n${shareDetails[0]}\n\n${shareDetails[1]}"
                                else "\n$userCaption\n\n${shareDetails[1]}"
                )
            startActivity(
                Intent.createChooser(
                shareIntent,
                "choose one"
            )
            )
        } catch (ex: Exception) {
            Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Appends the null loading row and its type to both lists, then requests the page after
     * oldestFeedId. The insert notification is posted to the next frame because this runs inside a
     * scroll callback, where RecyclerView rejects adapter changes.
     */
    private fun fetchOlderFeeds() {
        try {
            feedsList.add(null)
            typeList.add(groupFeedItemType(1))
            feedsRecycler.post {
                feedsRecycler.adapter?.notifyItemInserted(feedsList.size - 1)
            }

            isFetchingOlderFeeds = true
            feedViewModel.sendGetOlderTimeLineFeedsRequestToServer(oldestFeedId)
        } catch (ex: Exception) {
            Timber.e("%s", ex.message)
        }
    }

    /**
     * The report option opens the reason sheet before this one is dismissed; cancel just closes
     * it.
     */
    private fun showReportPostPopup(feedId : String){
        val reportPostPopUpView = layoutInflater.inflate(R.layout.report_feed_popup_layout, null)
        val reportPostPopUpDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        reportPostPopUpDialog.setContentView(reportPostPopUpView)
        val reportFeedBtn = reportPostPopUpView.findViewById<TextView>(R.id.tvReportFeed)
        reportFeedBtn.setOnClickListener {
            //report feed
            showReportPostReasonPopup(feedId)
            reportPostPopUpDialog.dismiss()
        }
        val cancelBtn = reportPostPopUpView.findViewById<TextView>(R.id.tvCancel)
        cancelBtn.setOnClickListener {
            reportPostPopUpDialog.dismiss()
        }
        reportPostPopUpDialog.setCancelable(false)
        reportPostPopUpDialog.show()
    }

    private fun showReportPostReasonPopup(feedId: String){
        val reportPostReasonPopUpView = layoutInflater.inflate(R.layout.report_feed_reason_popup_layout, null)
        val reportPostReasonPopUpDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        reportPostReasonPopUpDialog.setContentView(reportPostReasonPopUpView)
        // Each of the seven reason rows gets its own listener object, built with this fragment,
        // the post id and the popup view. The helper below is then given the same view, after all
        // the rows are wired.
        val layout1 = reportPostReasonPopUpView.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout1)
        //report feed nudity or pornography
        layout1.setOnClickListener(ReportReasonClickListener1(this, feedId, reportPostReasonPopUpView))
        val layout2 = reportPostReasonPopUpView.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout2)
        //report feed violent act
        layout2.setOnClickListener(ReportReasonClickListener2(this, feedId, reportPostReasonPopUpView))
        val layout3 = reportPostReasonPopUpView.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout3)
        //report feed false news
        layout3.setOnClickListener(ReportReasonClickListener3(this, feedId, reportPostReasonPopUpView))
        val layout4 = reportPostReasonPopUpView.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout4)
        //report feed bullying
        layout4.setOnClickListener(ReportReasonClickListener4(this, feedId, reportPostReasonPopUpView))
        val layout5 = reportPostReasonPopUpView.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout5)
        //report feed false info
        layout5.setOnClickListener(ReportReasonClickListener5(this, feedId, reportPostReasonPopUpView))
        val layout6 = reportPostReasonPopUpView.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout6)
        //report feed politics
        layout6.setOnClickListener(ReportReasonClickListener6(this, feedId, reportPostReasonPopUpView))
        val layout7 = reportPostReasonPopUpView.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout7)
        //report feed religion
        layout7.setOnClickListener(ReportReasonClickListener7(this, feedId, reportPostReasonPopUpView))
        Util.passReportRadioTapsToRows(reportPostReasonPopUpView)
        val cancelButton = reportPostReasonPopUpView.findViewById<ImageView>(R.id.ivCloseBtn)
        cancelButton.setOnClickListener {
            reportPostReasonPopUpDialog.dismiss()
        }
        reportPostReasonPopUpDialog.setCancelable(false)
        reportPostReasonPopUpDialog.show()
    }

    /**
     * The disable-comments row is hidden in this popup. Delete sends the post id and its JSON to
     * the view model. The getFeedToDelete observer removes the entry whose JSON text matches the
     * object it emits.
     */
    private fun showDeletePostPopup(feedId: String, feedData: JsonObject){
        val deletePostPopUpView = layoutInflater.inflate(R.layout.delete_feed_popup_layout, null)
        val deletePostPopUpDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        deletePostPopUpDialog.setContentView(deletePostPopUpView)
        val disableComments_Layout = deletePostPopUpView!!.findViewById<LinearLayout>(R.id.llDisableComments)
        disableComments_Layout.visibility = View.GONE
        val deleteFeedBtn = deletePostPopUpView.findViewById<TextView>(R.id.tvDeleteFeed)
        deleteFeedBtn.setOnClickListener {
            //delete feed
            feedViewModel.sendDeleteFeedRequestToServer(feedId, feedData)
            deletePostPopUpDialog.dismiss()
        }
        val cancelBtn = deletePostPopUpView.findViewById<TextView>(R.id.tvCancel)
        cancelBtn.setOnClickListener {
            deletePostPopUpDialog.dismiss()
        }
        deletePostPopUpDialog.setCancelable(false)
        deletePostPopUpDialog.show()
    }

    /**
     * Bottom sheet for sharing a regular post, showing the poster's decoded name and initials.
     * Tapping the avatar closes the sheet and opens that user through the view model.
     */
    private fun showSharePostPopup(feedData: JsonObject) {
        val sharePostPopUpView = layoutInflater.inflate(R.layout.share_post_popup_layout, null)
        val sharePostPopUpDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        sharePostPopUpDialog.setContentView(sharePostPopUpView)
        var userName = Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), "")
        val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
        userName = Util.fromHtml(userName)

        val userNameTextView: TextView = sharePostPopUpView.findViewById(R.id.tvUserName)
        userNameTextView.text = Util.fromHtml(userName)
        val userPicTextView: TextView = sharePostPopUpView.findViewById(R.id.tvUserInitials)
        userPicTextView.text = Util.getUserShortNameForProfilePicView(userName)
        // The caption field is looked up on the dialog after setContentView, since the dialog
        // contains it only once the content is set; !! throws if it is absent.
        val etPostCaption = sharePostPopUpDialog.findViewById<EditText>(R.id.etPostDescription)!!

        val userPicLayout = sharePostPopUpView.findViewById<CardView>(R.id.userPicContainer)
        userPicLayout.setOnClickListener {
            sharePostPopUpDialog.dismiss()
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(userId)
        }


        val sharePostOnFeedButton = sharePostPopUpView.findViewById<MaterialButton>(R.id.btnSharePost)
        sharePostOnFeedButton.setOnClickListener {
            // sharedFeedId ends up as the id that is actually sent: the shared_feed id for a
            // reshare, otherwise the post's own _id. The success observer therefore sees a
            // non-empty value whenever that id exists.
            var clickedFeedId = Util.getStringFromJsData(
                feedData, arrayListOf("shared_feed",
                    "_id"
                ), ""
            )
            sharedFeedId = clickedFeedId

            if (clickedFeedId.isEmpty())
                clickedFeedId = Util.getStringFromJsonObject(feedData, "_id")
            val caption = etPostCaption.text.toString()
            sharedFeedId = clickedFeedId
            feedViewModel.sendShareFeedRequestToServer(clickedFeedId, caption)
            sharePostPopUpDialog.dismiss()
            progressBar.visibility = View.VISIBLE
        }

        // Facebook sharing gets an empty message, while the friends option passes the typed
        // caption to shareFeedUrl.
        val shareOnFacebookBtn = sharePostPopUpView.findViewById<MaterialButton>(R.id.btnShareOnFb)
        shareOnFacebookBtn.setOnClickListener {
            sharePostPopUpDialog.dismiss()
            showFBShareDialog(feedData, "")
        }
        val shareWithFriendsBtn = sharePostPopUpView.findViewById<MaterialButton>(R.id.btnShareWithFriends)
        shareWithFriendsBtn.setOnClickListener {
            sharePostPopUpDialog.dismiss()
            shareFeedUrl(feedData,etPostCaption.text.toString())
        }

        val cancelBtn = sharePostPopUpView.findViewById<ImageView>(R.id.ivCloseBtn)
        cancelBtn.setOnClickListener {
            sharePostPopUpDialog.dismiss()
        }
        sharePostPopUpDialog.setCancelable(false)
        sharePostPopUpDialog.show()
    }

    /**
     * Shares through the Facebook ShareDialog only when it can show link content; otherwise
     * nothing happens. For a reshare, the link points at the original post. With no message, the
     * text is a default invitation built from the event_rec name and the formatted start time,
     * followed by the link; otherwise it is the message followed by the link.
     */
    private fun showFBShareDialog(feedData: JsonObject, msg: String) {
        var clickedFeedId = Util.getStringFromJsData(
            feedData, arrayListOf("shared_feed", "_id"), "")
        sharedFeedId = clickedFeedId

        if (clickedFeedId.isEmpty()) clickedFeedId = Util.getStringFromJsonObject(feedData, "_id")
        var eventData = Util.getJsonObjectFromJsData(feedData,"event_rec")
        val sharedData = Util.getJsonObjectFromJsData(feedData,"shared_feed")
        if(sharedData.isNotEmpty()) eventData =
            Util.getJsonObjectFromJsData(sharedData,"event_rec")
        val eventName = Util.getStringFromJsData(eventData, arrayListOf("name"),"")
        val eventTime = Util.getStringFromJsData(eventData, arrayListOf("start_time"),"")

        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val shareDetails = feedViewModel.getFeedShareableUrl(feedData)
            val shareDialog = ShareDialog(this)
            val sharableUrl = "https://search.sampleapp.example/user/feeds?feed_id=$clickedFeedId"
            val shareMsg =
                    if (msg.isEmpty())
                        "Hi,\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - " +
                                "$eventName\nTime - ${Util.getEventSlotDateCaption(eventTime)}\n$sharableUrl"
                    else "$msg\n$sharableUrl\n"
            val sharableContent: ShareLinkContent =
                    ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse(shareDetails[1]))
                        .setShareHashtag(
                            ShareHashtag.Builder()
                                .setHashtag(shareMsg).build())
                        .build()
            // Event posts, meaning those whose JSON text contains event_rec, carry the message as
            // a quote. Other posts send only the link and the hashtag.
            val shareContent: ShareLinkContent =
                when (feedData.toString().contains("event_rec")) {
                    true -> {
                        ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(sharableUrl))
                            .setQuote(shareMsg)
                            .setShareHashtag(ShareHashtag.Builder().setHashtag("#sampleappoutdoors").build())
                            .build()
                    }
                    else -> {
                        ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(sharableUrl))
                            .setShareHashtag(ShareHashtag.Builder().setHashtag("#sampleappoutdoors").build())
                            .build()
                    }
                }
            shareDialog.show(shareContent)

            // The callback is attached to this fragment's callbackManager, which receives results
            // only through onActivityResult below. Success and error show toasts, and cancel does
            // nothing.
            shareDialog.registerCallback(
                callbackManager,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result) {
                        Toast.makeText(requireContext(), "Shared on Facebook successfully!!", Toast.LENGTH_SHORT).show()
                    }

                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                        Toast.makeText(requireContext(), "Error", Toast.LENGTH_SHORT).show()
                    }
                }
            )
        }
    }

    /**
     * Created together with the fragment instance, so it exists before any share dialog registers
     * a callback on it.
     */
    private val callbackManager = CallbackManager.Factory.create()
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarding every activity result lets the share dialog's callback run; results meant for
        // other requests pass through it as well.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Clears both lists and asks the view model for the newest page. It also posts a
     * getTimelineFeedDetails request of type S directly, then appends each object in the
     * response's data array to feedsList and refreshes the adapter. An empty or unparsable
     * response leaves the list cleared.
     */
    private fun addFeeds(){
        feedsList.clear()
        typeList.clear()
        feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
        apiController.postFeedRequest("",
            mutableMapOf("cmd" to "getTimelineFeedDetails", "type" to "S"), "getFeeds", {
                val response = Util.convertStringToJson(it)
                if (response != null && response.isNotEmpty()) {
                    val dataArr = Util.getJsonArrayFromJsData(response, "data")
                    if (dataArr.isNotEmpty()) {
                        for (i in dataArr)
                            feedsList.add(i.jsonObject)
                        feedsRecycler.adapter?.notifyDataSetChanged()
                        feedsContainer.isRefreshing = false
                    }
                }
            })
    }
}
