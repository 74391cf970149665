/*
 * Shows a vertical, paged list of feed posts and handles the row actions the adapter reports back:
 * likes, mute, media, comments, events, deletion, reporting and sharing. Observers on the
 * activity-scoped FeedViewModel fill the list by copying either another user's posts or the
 * discover posts into feedsList and the index-aligned typeList that FeedDetailsPostsAdapter reads.
 * A scroll listener autoplays the first visible post's video through one shared ExoPlayer and,
 * near the end of the list, asks for older posts using a null placeholder row and the oldestFeedId
 * and userId cursor. The player is built in onViewCreated and released in onDestroyView.
 * closeCurrentScreen resets the paging state, removes the back-press callback and hides the
 * screen's bottom sheet through Util.
 */
package com.garverel.farwide.screens.fragments

import android.animation.AnimatorInflater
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
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.Util.BottomSheetFlags
import com.garverel.farwide.Util.FarwideBottomSheets
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.adapters.FeedDetailsPostsAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import timber.log.Timber


/**
 * Same keys as the literal strings that onCreate reads and newInstance writes.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MyFeedPostsListFragment : Fragment() {

    private lateinit var ivBackButton: ImageView
    /**
     * Root layout whose stateListAnimator is replaced from animator resources by several row
     * handlers, by closeCurrentScreen and by the sourceFromUserScreen observer.
     */
    lateinit var rlParentF: RelativeLayout
    /**
     * Full-area spinner shown while a delete or an in-app event share is pending; the feedToDelete
     * and shareFeedSuccessCode observers hide it again.
     */
    lateinit var progressBar: FrameLayout

    /**
     * Like button of the last tapped row. It is disabled on tap so repeated taps wait for the
     * server, and it is re-enabled whenever getFeedDetailsRequestCompletedFlag emits, whether the
     * status is true or false.
     */
    internal var ivlikeBtnView: ImageView? = null

    private var param1: String? = null
    private var param2: String? = null
    /**
     * Rows handed to the adapter, so a change here must be followed by a notify call. A null entry
     * is the loading placeholder that fetchOlderFeeds appends at the end while a page is
     * requested.
     */
    internal var feedsList = ArrayList<JsonObject?>()
    /**
     * Row view types, index-aligned with feedsList: 2 when a post's JSON text contains "event_rec"
     * anywhere, including inside a shared post, otherwise 1. The loading placeholder also gets 1.
     * The observers add and remove in both lists at the same index.
     */
    internal val typeList = ArrayList<groupFeedItemType>()

    /**
     * Set once the server answers an older-page request with code 2 or with an empty page. It
     * stops the scroll listener from asking again until closeCurrentScreen resets it.
     */
    internal var isEndOfFeedsReached: Boolean = false
    /**
     * True from the moment fetchOlderFeeds sends a request until the older-feeds observer receives
     * any status, so the scroll listener does not send a second page request while one is pending.
     */
    internal var isFetchingOlderFeeds: Boolean = false
    /**
     * Read by addFeeds, whose loop runs from this value down to 0 inclusive.
     */
    private var feedsCount = 20

    /**
     * Set when the discover observer filled the list; each older page is then mirrored back into
     * the view model's discover list.
     */
    private var sourceFromDiscoverFlag: Boolean = false
    /**
     * Id of the post last sent through the in-app or Facebook share paths. The share-success
     * observer refreshes the timeline, profile and discover lists only while it is non-empty.
     */
    private var sharedFeedId: String = ""

    /**
     * When true, closing this screen requests fresh profile data and clears the flag.
     */
    internal var myFeedsListFlag: Boolean = false

    /**
     * Created by handleBackPressed and removed by closeCurrentScreen. It can still be
     * uninitialized at close time if no list observer has fired.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    /**
     * Covers the list while a delete is in progress; it is shown and hidden together with
     * progressBar.
     */
    lateinit var overlayView: View

    internal lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel

    internal lateinit var myFeedsRecycler: RecyclerView
    lateinit var feedsRecyclerLayoutManager: LinearLayoutManager

    /**
     * Position and id of the last row whose like or comments button was tapped, set by
     * onLikeClicked and openCommentsScreen.
     */
    private var clickedFeedPos: Int = -1
    /**
     * First visible position that last drove autoplay. The scroll listener does video work only
     * when the current first visible position differs from it. Because it starts at 10, the first
     * callback with any other first visible position triggers that work.
     */
    var scrolledPosition = 10
    /**
     * One player shared by all rows. loadVideo attaches it to the row now on top, and the handlers
     * that open another screen or a share dialog stop it first.
     */
    lateinit var exoplayer: SimpleExoPlayer
    private var clickedFeedId: String = ""

    /**
     * Paging cursor: the _id and creator user_id of the last real post in the list.
     * fetchOlderFeeds sends nothing while either is empty.
     */
    var oldestFeedId: String = ""
    var userId: String = ""

    /**
     * Receives the activity results that onActivityResult forwards. This is what delivers the
     * Facebook share outcome to the callback registered in showFBShareDialog.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the two string arguments that newInstance stores; either one stays null when no
        // arguments bundle was set.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_feed_posts_list, container, false)
    }

    /**
     * Releases the player built in onViewCreated before the view goes away. A recreated view gets
     * a new player, because onViewCreated assigns exoplayer again.
     */
    override fun onDestroyView() {
        exoplayer.release()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both view models are scoped to the activity, so other screens that post clicked
        // positions, lists and flags into them drive the observers below.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)

        myFeedsRecycler = view.findViewById(R.id.myFeedsRecycler)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        overlayView = view.findViewById(R.id.overlayView)
        progressBar = view.findViewById(R.id.progressBar)
        rlParentF = view.findViewById(R.id.rlParentF)

        // Built before the adapter and the scroll listener are set up, because their callbacks
        // call stop and loadVideo on it.
        exoplayer = SimpleExoPlayer.Builder(requireContext()).build()

        // Vertical linear layout. The getMyFeedsClickedFeedPos observer can replace this field,
        // and the scroll listener reads the current field on each callback.
        feedsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        feedsRecyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        myFeedsRecycler.layoutManager = feedsRecyclerLayoutManager

        // Row tap: stops playback, hides this sheet and passes the post JSON to
        // setClickedUserFeedJsonForUserFeedsPage.
        val onFeedClicked: (feedJson:JsonObject) -> Unit = { feedJson ->
            exoplayer.stop()//stop video playing in the background

            Util.hideBottomSheet(FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)
            feedViewModel.setClickedUserFeedJsonForUserFeedsPage(feedJson)
        }

        // Like toggle with an optimistic update. Util.isFeedLiked picks the direction, the icon
        // and count change at once, and then the request goes out. The button stays disabled until
        // getFeedDetailsRequestCompletedFlag re-enables it.
        val onLikeClicked: (feedId:String, btnView:ImageView, pos: Int,llLikeDetails: LinearLayout, tvLikeCount:TextView) -> Unit = { feedId,btnView, pos,llLikeDetails,tvLikeCount ->
            ivlikeBtnView = btnView
            ivlikeBtnView?.setEnabled(false)
            clickedFeedPos = pos
            clickedFeedId = feedId
            Timber.e("Like button clicked for feed id %s", feedId)

            //2.Check if feed liked by user, if so make a api call to unlike feed else like feed
            if (Util.isFeedLiked(feedId)) {
                ////if feed was liked by user before we need to unlike the feed

                btnView.setImageResource(R.drawable.like) //set feed as unliked in UI

                // The count is parsed from the label itself. For example, "3" becomes "2" and the
                // details row stays visible, while "1" becomes "0" and the row is hidden.
                val likeCount = tvLikeCount.text.toString().toInt() - 1
                tvLikeCount.text = likeCount.toString()
                if (likeCount <= 0) {
                    llLikeDetails.visibility = View.GONE
                }
                else{
                    llLikeDetails.visibility = View.VISIBLE
                }
                feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, false)
            }
            else{
                btnView.setImageResource(R.drawable.like_color) //set feed as liked in UI
                // An empty or "0" label becomes "1" and reveals the details row; otherwise the
                // label is incremented, for example from "4" to "5".
                if(tvLikeCount.text.toString().isEmpty() || tvLikeCount.text.toString().toInt()==0){
                    tvLikeCount.text = "1"
                    llLikeDetails.visibility = View.VISIBLE
                }else{
                    llLikeDetails.visibility = View.VISIBLE
                    tvLikeCount.text = (tvLikeCount.text.toString().toInt()+1).toString()
                }

                feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, true)
            }
        }

        // Toggles the shared player's volume between exactly 1 and 0. Any volume other than 1,
        // including the 0 that loadVideo sets on each new video, is raised to 1.
        val onMuteClicked: (feedJson:JsonObject, pos: Int,btnView:ImageView) -> Unit = { feedJson,  pos,btnView ->
            if (exoplayer.volume == 1F) {
                btnView.setImageDrawable(resources.getDrawable(R.drawable.mute))
                exoplayer.volume = 0F
            } else {
                btnView.setImageDrawable(resources.getDrawable(R.drawable.volume))
                exoplayer.volume = 1F
            }
        }

        // The creator id is read from user_info.user_id. The owner of the post gets the delete
        // popup, and anyone else gets the report popup.
        val onMoreClicked: (feedJson:JsonObject) -> Unit = { feedJson ->
            val userIdOfCardCreator =
                Util.getStringFromJsData(feedJson, arrayListOf("user_info", "user_id"), "")

            val cardId = Util.getStringFromJsonObject(feedJson, "_id")

            //if the card belongs to user, show option to delete it
            if (userIdOfCardCreator == feedViewModel.getUserId()) {
                showDeletePostPopup(cardId, feedJson)
            } else {
                //else present option to report the card
                showReportPostPopup(cardId)
            }
        }

        // Profile taps from the adapter are ignored.
        val onProfileClicked: (feedJson:JsonObject) -> Unit = { }

        // Swaps the root's animator resource, then passes the post id to the view model for the
        // likes list.
        val onLikesListOpened: (feedId:String) -> Unit = { feedId ->
            rlParentF.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                requireContext(), R.animator.set_elevation_programatically_10f
            )
            feedViewModel.setFeedIdForLikesList(feedId)
        }

        // Stops playback, then opens the event share popup when the post's JSON text contains
        // "event_rec" anywhere, which also matches a reshared event post. Other posts get the
        // plain share popup.
        val onShareClicked: (feedJson:JsonObject) -> Unit = { feedJson ->
            exoplayer.stop()

            if(feedJson.toString().contains("event_rec")){
                showSharePostEventPopup(feedJson)
            }else{
                showSharePostPopup(feedJson)
            }
        }

        // Opens a post's media; an empty list does nothing. Only a list of exactly one entry with
        // a non-empty video_id starts VideoPlayerActivity. A single image, or any list of two or
        // more entries (videos included), goes to the view model as the media list and selected
        // position.
        val onMediaClicked: (feedMediaList: ArrayList<JsonObject>,pos: Int) -> Unit = { feedMediaList,pos ->
            rlParentF.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                requireContext(), R.animator.set_elevation_programatically_10f
            )
            exoplayer.stop()

            if (feedMediaList.isNotEmpty()) {
                // A position outside the list throws here and is swallowed, so nothing opens.
                try {
                    val media = feedMediaList[pos]
                    val videoId = Util.getStringFromJsonObject(media, "video_id")
                    //checking condtion to ensure it is only an image or single video and guarding from muliple videos
                    if (feedMediaList.size == 1 && videoId.isNotEmpty()) {
                        val intent = Intent(context, VideoPlayerActivity::class.java)
                        intent.putExtra("video_id", videoId)
                        startActivity(intent)
                    } else {
                        feedViewModel.setSelectedImagePos(pos)
                        feedViewModel.setFeedMediaList(feedMediaList)

                    }
                } catch (e: Exception) {
                }
            }
        }

        // Stops playback, tells the view model that the comments screen was opened from here, then
        // opens it for this row.
        val onCommentsClicked: (clickedFeed:JsonObject, pos:Int) -> Unit = { clickedFeed,pos ->
            rlParentF.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                requireContext(), R.animator.set_elevation_programatically_10f
            )
            exoplayer.stop()//stop video playing in the background

            feedViewModel.sendSetSourceFromDetailsToCommentsScreen(true)
            openCommentsScreen(clickedFeed,pos)
        }

        // Reads the event id and the name (passed through Util.fromHtml) from event_rec. When the
        // id is empty, as for a reshared post, both values come from shared_feed.event_rec
        // instead. They go to the search view model before the events sheet is shown expanded.
        val onEventClicked: (feedJson:JsonObject,pos:Int) -> Unit = { feedJson,pos ->
            var eventId =
                Util.getStringFromJsData(feedJson, arrayListOf("event_rec", "_id"), "")
            var eventName =
                Util.fromHtml(Util.getStringFromJsData(feedJson, arrayListOf("event_rec", "name"), ""))

            if (eventId.isNullOrEmpty()) {
                eventId = Util.getStringFromJsData(
                    feedJson,
                    arrayListOf("shared_feed", "event_rec", "_id"),
                    ""
                )
                eventName =
                    Util.fromHtml(
                        Util.getStringFromJsData(
                            feedJson,
                            arrayListOf("shared_feed", "event_rec", "name"),
                            ""
                        )
                    )
            }

            searchResultViewModel.seteventDetailsScreenSource("MyFeedPost")
            searchResultViewModel.setInitFromEvents(eventId)
            searchResultViewModel.setInitFromEventName(eventName)

            Util.showBottomSheet(FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName,800,BottomSheetBehavior.STATE_EXPANDED,BottomSheetFlags.UNCHANGED,BottomSheetFlags.FALSE)
        }

        // Forwards the tapped user id; the position is ignored.
        val onUserClicked: (userId: String, pos: Int) -> Unit = { userId,pos ->
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(userId)
        }

        // The adapter receives these list objects; the observers below mutate them in place and
        // then notify it.
        val adapter =  FeedDetailsPostsAdapter(requireContext(), feedsList, typeList,onFeedClicked, onLikeClicked,onMoreClicked,
            onProfileClicked,onLikesListOpened,onShareClicked,onEventClicked,onUserClicked, onMuteClicked,onMediaClicked,onCommentsClicked)
        myFeedsRecycler.adapter = adapter

        // When the flag is true, loads a different animator resource onto the root; false leaves
        // the root unchanged.
        feedViewModel.sourceFromUserScreen.observe(viewLifecycleOwner, Observer { sourceFromCardListFlag ->
            if (sourceFromCardListFlag) {
                rlParentF.stateListAnimator = AnimatorInflater.loadStateListAnimator(
                    requireContext(), R.animator.set_elevation_programatically_21f
                )
            }
        })

        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }
        // Two observers share this LiveData: UserFeedsObserver, and the lambda below. On any
        // non-null position, the lambda installs a fresh layout manager, scrolls to that position
        // and registers back-press handling.
        feedViewModel.getMyFeedsClickedFeedPos().observe(viewLifecycleOwner, UserFeedsObserver(this))
        feedViewModel.getMyFeedsClickedFeedPos().observe(
            viewLifecycleOwner,
            Observer { clickedFeedPos ->
                if (clickedFeedPos != null) {
                    // The scroll listener reads feedsRecyclerLayoutManager, so it names the new one.
                    feedsRecyclerLayoutManager = LinearLayoutManager(requireContext())
                    myFeedsRecycler.layoutManager = feedsRecyclerLayoutManager
                    myFeedsRecycler.scrollToPosition(clickedFeedPos)
                    handleBackPressed()
                }

            })

        // Fills the list from another user's posts for any non-negative position. Back handling is
        // registered, both lists are rebuilt from getOtherUserFeedsList, and the cursor ends on
        // the last post; with three posts, oldestFeedId and userId come from index 2. Any
        // exception from the scroll is swallowed.
        feedViewModel.getUserClickedFeedPos().observe(
            viewLifecycleOwner,
            Observer { clickedFeedPos ->
                if (clickedFeedPos != null && clickedFeedPos >= 0) {
                    handleBackPressed()
                    feedsList.clear()
                    typeList.clear()
                    for (i in feedViewModel.getOtherUserFeedsList().indices) {
                        feedsList.add(feedViewModel.getOtherUserFeedsList()[i])


                        // Parsed from the element's string form so the cursor fields can be read;
                        // feedsList keeps the original element.
                        val feedJsonData = Util.convertStringToJson(feedViewModel.getOtherUserFeedsList()[i].toString())

                        //for getting oldest feed id and user id for fetching older feeds
                        oldestFeedId = Util.getStringFromJsonObject(feedJsonData, "_id")
                        userId = Util.getStringFromJsData(feedJsonData, arrayListOf("user_info", "user_id"),""
                        )
                        // A substring test on the whole JSON text, so an event record nested in a
                        // shared post also yields type 2.
                        if (feedViewModel.getOtherUserFeedsList()[i].toString().contains("event_rec")) {
                            typeList.add(groupFeedItemType(2))
                        } else {
                            typeList.add(groupFeedItemType(1))
                        }
                    }
                    myFeedsRecycler.adapter?.notifyDataSetChanged()
                    try {
                        myFeedsRecycler.layoutManager?.scrollToPosition(clickedFeedPos)
                    } catch (e: Exception) {
                    }
                }

            })

        // Same rebuild as the user observer, but from the discover list. It also sets
        // sourceFromDiscoverFlag so that older pages are copied back into that discover list.
        feedViewModel.getDiscoverClickedFeedPos().observe(
            viewLifecycleOwner,
            Observer { clickedFeedPos ->
                if (clickedFeedPos != null && clickedFeedPos >= 0) {
                    sourceFromDiscoverFlag = true
                    handleBackPressed()
                    feedsList.clear()
                    typeList.clear()
                    for (i in feedViewModel.getDiscoverFeedsListForFeedDetailsPage().indices) {
                        val feedJsonData = Util.convertStringToJson(
                            feedViewModel.getDiscoverFeedsListForFeedDetailsPage()[i].toString()
                        )
                        //for getting oldest feed id and user id for fetching older feeds
                        oldestFeedId = Util.getStringFromJsonObject(feedJsonData, "_id")
                        userId = Util.getStringFromJsData(
                            feedJsonData,
                            arrayListOf("user_info", "user_id"),
                            ""
                        )
                        feedsList.add(feedViewModel.getDiscoverFeedsListForFeedDetailsPage()[i])

                        if (feedViewModel.getDiscoverFeedsListForFeedDetailsPage()[i].toString()
                                .contains("event_rec")
                        ) {
                            typeList.add(groupFeedItemType(2))
                        } else {
                            typeList.add(groupFeedItemType(1))
                        }
                    }

                    myFeedsRecycler.adapter?.notifyDataSetChanged()
                    try {
                        myFeedsRecycler.scrollToPosition(clickedFeedPos)
                    } catch (e: Exception) {
                    }
                }

            })

        // Hides the soft keyboard when the comments screen reports a return.
        feedViewModel.sourecBackCommentToHome.observe(viewLifecycleOwner, Observer {
            sourceBackFromComments ->

            if (sourceBackFromComments) {
                Util.hideSoftKeyboard(requireContext(), myFeedsRecycler)
            }
        })

        // Any non-null code hides the spinner shown by the event share button. Code 0 refreshes
        // the timeline, profile and discover lists, but only when sharedFeedId was set by a share
        // path on this screen.
        feedViewModel.shareFeedSuccessCode.observe(viewLifecycleOwner, Observer { successCode->

            if(successCode!=null){
                progressBar.visibility = View.GONE
                Toast.makeText(requireContext(), "Feed shared successfully!!",Toast.LENGTH_SHORT)
                if(successCode==0 && sharedFeedId.isNotEmpty()){
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                    feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
                    feedViewModel.sendGetDiscoverFeedsRequestToServer("discoverAllFeedsRequest", "")
                }
            }
        })

        // Finds the row whose JSON text exactly equals the deleted post's, removes it from both
        // lists at the same index and refreshes the list. The spinner and overlay are hidden on a
        // match, or when the loop reaches the last index without one.
        feedViewModel.feedToDelete.observe(viewLifecycleOwner, Observer { eventJsonResp ->
            if (!eventJsonResp.isNullOrEmpty()) {
                progressBar.visibility = View.VISIBLE
                overlayView.visibility = View.VISIBLE
                for (i in feedsList.indices) {
                    if (feedsList[i].toString() == eventJsonResp.toString()) {
                        feedsList.removeAt(i)
                        typeList.removeAt(i)
                        myFeedsRecycler?.adapter?.notifyDataSetChanged()
                        progressBar.visibility = View.GONE
                        overlayView.visibility = View.GONE
                        // The break is required: the list has just shrunk, so continuing over the
                        // original index range would reach past its new end.
                        break
                    }else if(i==feedsList.size - 1){
                        progressBar.visibility = View.GONE
                        overlayView.visibility = View.GONE
                    }
                }
            }
        })

        // The like button is re-enabled for any status. On success, discover and profile data are
        // fetched again, and the fetched post replaces the row with the same _id in feedsList.
        feedViewModel.getFeedDetailsRequestCompletedFlag.observe(viewLifecycleOwner, Observer { status ->
            ivlikeBtnView?.setEnabled(true)
            if (status) {
                feedViewModel.sendGetDiscoverFeedsRequestToServer("discoverAllFeedsRequest", "")
                feedViewModel.sendGetMyFeedProfileDataRequestToServer("")


                val feedDetailsData = feedViewModel.getFeedDetailsData()

                if (!feedDetailsData.isNullOrEmpty()) {
                    val feedId = Util.getStringFromJsonObject(feedDetailsData, "_id")

                    // -1 means no match. With duplicate ids the last matching index wins, because
                    // the scan does not stop early.
                    var index = -1
                    feedsList?.forEachIndexed { idx, feedData ->
                        if (feedData != null && feedData.isNotEmpty()) {
                            val feedIdFromArray = Util.getStringFromJsonObject(feedData, "_id")
                            if (feedIdFromArray == feedId) {
                                index = idx
                            }
                        }
                    }

                    if (index >= 0) {
                        feedsList[index] = feedDetailsData
                        myFeedsRecycler?.adapter?.notifyDataSetChanged()
                    }

                }
            }
        })

        // Handles a page of older posts. The fetch flag is cleared on every result, even a failed
        // one, so a later scroll can retry. The null loading entry that fetchOlderFeeds appended is
        // removed, then response code 0 appends the page. Code 2, or code 0 with an empty page,
        // marks the end so no further requests are made.
        feedViewModel.otherUserOlderFeedsRequestCompletedFlag.observe(
            viewLifecycleOwner,
            Observer { status ->
                isFetchingOlderFeeds = false
                if (status) {
                    // drop the loading placeholder added by fetchOlderFeeds
                    if (feedsList.isNotEmpty() && feedsList.last() == null) {
                        feedsList.removeAt(feedsList.lastIndex)
                        typeList.removeAt(typeList.lastIndex)
                        // Notified at the new size, which equals the removed index: 21 rows with
                        // the placeholder at 20 leave 20 rows, and position 20 is notified.
                        myFeedsRecycler?.adapter?.notifyItemRemoved(feedsList.size)
                    }
                    // The position where the appended page will start, taken after the placeholder
                    // is gone.
                    val positionStart = feedsList.size

                    val responseCode = feedViewModel.olderFeedResponseCode

                    val olderFeedsList = feedViewModel.otherUserOlderFeedsList
                    if (responseCode == 0) {

                        if (!olderFeedsList.isNullOrEmpty()) {
                            val olderFeedsSize = olderFeedsList.size
                            for (i in 0 until olderFeedsSize) {
                                feedsList.add(olderFeedsList[i])
                                if(olderFeedsList[i].toString().contains("event_rec")){
                                    typeList.add(groupFeedItemType(2))
                                }else{
                                    typeList.add(groupFeedItemType(1))
                                }
                            }
                            // Example: with 20 entries and 5 older posts, positionStart is 20, the
                            // posts land at 20 to 24, and the range is (20, 5).
                            myFeedsRecycler?.adapter?.notifyItemRangeInserted(positionStart,olderFeedsSize)
                            // The next page is fetched from the last post of this one.
                            oldestFeedId = Util.getStringFromJsonObject(olderFeedsList[olderFeedsSize - 1], "_id")
                            userId = Util.getStringFromJsData(olderFeedsList[olderFeedsSize - 1], arrayListOf("user_info", "user_id"), "")

                            if(sourceFromDiscoverFlag){
                                // Copies the posts, without loading entries, into the view model's
                                // discover list, so the discover page sees the appended posts.
                                feedViewModel.getDiscoverFeedsListForFeedDetailsPage().apply { clear(); addAll(feedsList.filterNotNull()) }
                            }
                        } else {
                            isEndOfFeedsReached = true
                        }

                    } else if (responseCode == 2) {
                        isEndOfFeedsReached = true
                    }
                }
            })

        initFeedScrollDownListener()
    }

    /**
     * Attaches the one scroll listener that drives autoplay and paging. Whenever the first visible
     * row changes, playback stops. For a post whose first media entry has type "V" and a URL, the
     * shared player moves to that row's PlayerView; otherwise the row's player view is hidden.
     * Then, when the last visible row is within two rows of the end, an older page is requested.
     */
    private fun initFeedScrollDownListener() {
        myFeedsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any exception ends this callback early, including the paging check below;
                // examples are a post with an empty feed_media array or a row not yet laid out.
                try {
                    if (scrolledPosition != feedsRecyclerLayoutManager.findFirstVisibleItemPosition()) {


                        exoplayer?.stop()
                        scrolledPosition = feedsRecyclerLayoutManager.findFirstVisibleItemPosition()
                        val eventJson = feedsList[scrolledPosition]
                        // Skips the null placeholder and empty objects.
                        if (eventJson != null && eventJson.isNotEmpty()) {
                            val sharedFeed = Util.getJsonObjectFromJsData(eventJson, "shared_feed")
                            val feedMediaList =
                                Util.getJsonArrayFromJsData(eventJson, "feed_media")

                            val feedMedia: JsonArray
                            // A reshared post plays the inner shared_feed's media rather than the
                            // wrapper's.
                            if (sharedFeed.isEmpty()) {
                                feedMedia = Util.getJsonArrayFromJsData(eventJson, "feed_media")
                            } else {
                                feedMedia = Util.getJsonArrayFromJsData(sharedFeed, "feed_media")
                            }
                            // Only the first media entry is considered.
                            val mediaType = Util.getStringFromJsonObject(
                                feedMedia[0].jsonObject,
                                "type"
                            )
                            val media = Util.getStringFromJsonObject(feedMedia[0].jsonObject, "url")
                            // The three row views are looked up in the laid-out row at that
                            // position. The !! throws when any of them is missing, and the outer
                            // catch absorbs it.
                            val exoplayerView : PlayerView = feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)?.
                            findViewById(R.id.exoplayer_feed_post)!!
                            val btnView : ImageView = feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)?.
                            findViewById(R.id.ivMutePosts)!!
                            val ivFeedVideo: ImageView = feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)?.
                            findViewById(R.id.ivFeedVideo)!!
                            if (media.isNotEmpty()) {
                                if (mediaType == "V") {
                                    exoplayerView.visibility = View.VISIBLE
                                    ivFeedVideo.visibility = View.GONE

                                    // A URL that does not start with "https:" (compared ignoring
                                    // case) gets that scheme prepended, which turns a
                                    // scheme-relative value beginning with "//" into a full HTTPS
                                    // URL.
                                    val videoFullUrl =
                                        if (!media.startsWith("https:", true)) "https:$media" else media
                                    loadVideo(exoplayerView,videoFullUrl, btnView)
                                } else {
                                    exoplayerView.visibility = View.GONE
                                }
                            } else {
                                exoplayerView.visibility = View.GONE
                            }

                        }
                    }
                    super.onScrolled(recyclerView, dx, dy);
                    // Paging threshold: with 20 rows, a last visible index of 18 or 19 triggers
                    // fetchOlderFeeds, provided no request is pending and the end has not been
                    // reached.
                    if(feedsRecyclerLayoutManager.findLastVisibleItemPosition() >= feedsList.size -2 &&
                        !isFetchingOlderFeeds && !isEndOfFeedsReached){
                        fetchOlderFeeds()
                    }
                } catch (e: Exception) {
                }
            }
        })
    }


    // Function to fetch older feeds/events
    private fun fetchOlderFeeds() {
        // The cursor comes from the last post loaded by the user or discover observers, then from
        // the last post of each older page. Until one of them has run, or after
        // closeCurrentScreen clears it, no request is made.
        if (oldestFeedId.isNotEmpty() && userId.isNotEmpty()) {
            // The placeholder is appended to both lists before the request so the adapter can show
            // a loading row; the older-feeds observer removes it when a status arrives.
            try {
                //adding loading placeholder
                feedsList.add(null)
                typeList.add(groupFeedItemType(1))
                val placeholderPos = feedsList.size - 1

                // Posted so the notification runs after the current onScrolled callback rather
                // than inside it. The position is captured beforehand so the notify names the
                // placeholder's index.
                myFeedsRecycler.post {
                    myFeedsRecycler?.adapter?.notifyItemInserted(placeholderPos)
                }
                // Set before the request so the next scroll callback cannot start a second one.
                isFetchingOlderFeeds = true
                feedViewModel.sendGetOlderFeedsOfUserRequestToServer(
                    oldestFeedId,
                    userId,
                    false
                )

            } catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }
    }


    /**
     * This method initiates the video player and plays the video
     * @param videoUrl the url to play the video from
     * @param playerView the view on which the video will be loaded
     * @param btnView the mute button, reset to the muted state
     */
    private fun loadVideo(playerView: PlayerView, videoUrl: String,btnView:ImageView) {
        try {
            playerView.setPlayer(exoplayer)
            btnView.setImageDrawable(resources.getDrawable(R.drawable.mute))

            val mediaSource = buildMediaSource(videoUrl)
            // Each new video starts from position 0 and muted, matching the mute icon set above;
            // playWhenReady then starts playback once the player is ready.
            mediaSource?.let {
                exoplayer.prepare(it)
                exoplayer.seekTo(0)
                exoplayer.volume = 0F
            }
            exoplayer.playWhenReady = true
        } catch (e: Exception) {
        }
    }

    /**
     * This method creates media source for the particular video url
     * @param videoUrl the url to play the video from
     * @returns MediaSource which defines how the media files must be played
     */
    private fun buildMediaSource(videoUrl: String): MediaSource? {

        // ProgressiveMediaSource handles single-file media such as MP4, not adaptive streams.
        val dataSourceFactory =
            DefaultDataSourceFactory(requireContext(), "sample")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(videoUrl))


    }

    /**
     * Records the row, gives the post JSON to the view model and requests its recent comments. The
     * comments sheet is looked up by name through Util.getVal. When it exists, it is expanded with
     * swiping disabled; when it does not, only the requests above happen.
     */
    private fun openCommentsScreen(clickedFeed: JsonObject, pos:Int) {
        val eventIdFromApi = Util.getStringFromJsonObject(clickedFeed, "_id")
        clickedFeedPos = pos
        clickedFeedId = eventIdFromApi

        feedViewModel.feedJsonForViewComments = clickedFeed
        feedViewModel.getRecentCommentsForFeed(clickedFeedId)
        val commentsBottomSheet =
            Util.getVal(FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        if (commentsBottomSheet != null) {
            feedViewModel.setInitViewAllComments(true)
            ((commentsBottomSheet) as CustomBottomSheet).setSwipeEnabled(false)
            ((commentsBottomSheet) as CustomBottomSheet).state =
                BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        }
    }


    /**
     * Leaves this screen. It refreshes profile data if myFeedsListFlag is set and clears the
     * paging cursor, flags and sharedFeedId so the next list starts fresh. It then drops the
     * back-press callback, stops playback, hides this sheet and sets the feeds navigation sheet's
     * visibility through Util.
     */
    private fun closeCurrentScreen() {
        if(myFeedsListFlag) {
            feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
            myFeedsListFlag = false
        }
        rlParentF.stateListAnimator = AnimatorInflater.loadStateListAnimator(
            requireContext(), R.animator.set_elevation_programatically_10f
        )
        oldestFeedId = ""
        userId = ""
        isFetchingOlderFeeds = false
        isEndOfFeedsReached = false
        sharedFeedId = ""

        // backPressedCallback is lateinit, so removal can throw when no observer has registered
        // one; that case is ignored.
        try {
            backPressedCallback.remove()
        }catch(e: Exception){

        }
        exoplayer.stop()//stop video playing in the background
        Util.hideBottomSheet(FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)
        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
    }

    /**
     * Owner menu, with the disable-comments row hidden. Delete sends the id and the full JSON; the
     * row itself is removed later, when feedToDelete emits that JSON. Back presses and outside
     * taps do not close the popup.
     */
    private fun showDeletePostPopup(feedId: String,feedJson:JsonObject) {
        val view = layoutInflater.inflate(R.layout.delete_feed_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)

        val llDisableComments = view.findViewById<LinearLayout>(R.id.llDisableComments)
        llDisableComments.visibility = View.GONE

        val tvDeleteFeed = view.findViewById<TextView>(R.id.tvDeleteFeed)
        tvDeleteFeed.setOnClickListener({

            feedViewModel.sendDeleteFeedRequestToServer(feedId,feedJson)
            dialog.dismiss()
        })

        val tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Replaces any earlier callback with a fresh one, so this fragment holds one at a time. The
     * callback is tied to the view lifecycle, so the dispatcher also drops it when the view is
     * destroyed.
     */
    internal fun handleBackPressed(){
        if (::backPressedCallback.isInitialized) backPressedCallback.remove()
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner , backPressedCallback)
    }

    /**
     * Report menu for someone else's post; choosing report dismisses it and opens the reason list.
     */
    private fun showReportPostPopup(feedId: String) {
        val view = layoutInflater.inflate(R.layout.report_feed_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)

        val tvReportFeed = view.findViewById<TextView>(R.id.tvReportFeed)
        tvReportFeed.setOnClickListener({
            showReportPostReasonPopup(feedId)
            dialog.dismiss()
        })

        val tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Seven reason rows, each mapped to report_reasons_array by position: row 1 sends index 0 and
     * row 7 sends index 6. A tap sends the report only if that row's radio button is already
     * checked at the moment of the click. The popup closes only through the close icon.
     */
    private fun showReportPostReasonPopup(feedId: String) {
        val view = layoutInflater.inflate(R.layout.report_feed_reason_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)

        val reportContainer1 =
            view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout1)
        reportContainer1.setOnClickListener(View.OnClickListener {

            val rbtn = view.findViewById<RadioButton>(R.id.rbtnReportReason1)
            if (rbtn.isChecked) {
                feedViewModel.sendReportFeedRequestToServer(
                    feedId,
                    resources.getStringArray(R.array.report_reasons_array)[0]
                )
            }
        })
        val reportContainer2 =
            view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout2)
        reportContainer2.setOnClickListener(View.OnClickListener {

            val rbtn = view.findViewById<RadioButton>(R.id.rbtnReportReason2)
            if (rbtn.isChecked) {
                feedViewModel.sendReportFeedRequestToServer(
                    feedId,
                    resources.getStringArray(R.array.report_reasons_array)[1]
                )
            }
        })
        val reportContainer3 =
            view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout3)
        reportContainer3.setOnClickListener(View.OnClickListener {

            val rbtn = view.findViewById<RadioButton>(R.id.rbtnReportReason3)
            if (rbtn.isChecked) {
                feedViewModel.sendReportFeedRequestToServer(
                    feedId,
                    resources.getStringArray(R.array.report_reasons_array)[2]
                )
            }
        })
        val reportContainer4 =
            view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout4)
        reportContainer4.setOnClickListener(View.OnClickListener {

            val rbtn = view.findViewById<RadioButton>(R.id.rbtnReportReason4)
            if (rbtn.isChecked) {
                feedViewModel.sendReportFeedRequestToServer(
                    feedId,
                    resources.getStringArray(R.array.report_reasons_array)[3]
                )
            }
        })
        val reportContainer5 =
            view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout5)
        reportContainer5.setOnClickListener(View.OnClickListener {

            val rbtn = view.findViewById<RadioButton>(R.id.rbtnReportReason5)
            if (rbtn.isChecked) {
                feedViewModel.sendReportFeedRequestToServer(
                    feedId,
                    resources.getStringArray(R.array.report_reasons_array)[4]
                )
            }
        })
        val reportContainer6 =
            view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout6)
        reportContainer6.setOnClickListener(View.OnClickListener {

            val rbtn = view.findViewById<RadioButton>(R.id.rbtnReportReason6)
            if (rbtn.isChecked) {
                feedViewModel.sendReportFeedRequestToServer(
                    feedId,
                    resources.getStringArray(R.array.report_reasons_array)[5]
                )
            }
        })
        val reportContainer7 =
            view.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout7)
        reportContainer7.setOnClickListener(View.OnClickListener {

            val rbtn = view.findViewById<RadioButton>(R.id.rbtnReportReason7)
            if (rbtn.isChecked) {
                feedViewModel.sendReportFeedRequestToServer(
                    feedId,
                    resources.getStringArray(R.array.report_reasons_array)[6]
                )
            }
        })
        val cancelBtn = view.findViewById<ImageView>(R.id.ivCloseBtn)
        cancelBtn.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })

        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Share menu for a non-event post. In-app sharing posts the reshared original's id when the
     * post is a reshare, and otherwise the post's own id, together with the typed caption.
     * Facebook and the system chooser are the other two options.
     */
    private fun showSharePostPopup(feedData: JsonObject) {
        val view = layoutInflater.inflate(R.layout.share_post_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)

        val userName = Util.fromHtml(
            Util.getStringFromJsData(
                feedData,
                arrayListOf("user_info", "name"),
                ""
            )
        )
        val tvUserName = view.findViewById<TextView>(R.id.tvUserName)
        tvUserName.text = Util.fromHtml(userName)

        val tvUserInitials = view.findViewById<TextView>(R.id.tvUserInitials)
        tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)

        // Looked up through the dialog after setContentView, so it resolves inside the same
        // inflated view.
        val etPostCaption = dialog.findViewById<EditText>(R.id.etPostDescription)

        val btnSharePost = view.findViewById<MaterialButton>(R.id.btnSharePost)
        btnSharePost.setOnClickListener {
            var postId = Util.getStringFromJsData(feedData, arrayListOf("shared_feed", "_id"), "")
            if (postId.isEmpty()) {
                postId = Util.getStringFromJsonObject(feedData, "_id")
            }

            val userCaption = etPostCaption?.text.toString()
            // Remembered so the share-success observer refreshes the lists for this share.
            sharedFeedId = postId
            feedViewModel.sendShareFeedRequestToServer(postId, userCaption)

            Toast.makeText(requireContext(), "Feed shared successfully!!",Toast.LENGTH_SHORT).show()

            dialog.dismiss()
        }

        val btnShareOnFb = view.findViewById<MaterialButton>(R.id.btnShareOnFb)
        btnShareOnFb.setOnClickListener {
            dialog.dismiss()
            // An empty message makes showFBShareDialog use its default invitation text.
            showFBShareDialog(feedData,"" )
        }

        val btnShareWithFriends = view.findViewById<MaterialButton>(R.id.btnShareWithFriends)
        btnShareWithFriends.setOnClickListener {
            val userCaption = etPostCaption?.text.toString()
            dialog.dismiss()
            // The caption comes from the same field; shareFeedUrl falls back to the first
            // shareable URL when it is empty.
            shareFeedUrl(feedData, userCaption)
        }

        val cancelBtn = view.findViewById<ImageView>(R.id.ivCloseBtn)
        cancelBtn.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Builds a Facebook link share for a post. Event data comes from event_rec, or from
     * shared_feed.event_rec on a reshare, and the link carries feedId, which prefers the reshared
     * original's id. An empty msg is replaced by an invitation naming the event and its formatted
     * start; otherwise msg and the link are joined. Nothing happens when ShareDialog cannot show
     * link content.
     */
    private fun showFBShareDialog(feedJson: JsonObject,msg:String) {
        var feedId = Util.getStringFromJsData(feedJson, arrayListOf("shared_feed", "_id"), "")
        sharedFeedId = feedId
        if (feedId.isEmpty()) {
            feedId = Util.getStringFromJsonObject(feedJson, "_id")
        }

        var eventJson = Util.getJsonObjectFromJsData(feedJson, "event_rec")

        val sharedFeed = Util.getJsonObjectFromJsData(feedJson, "shared_feed")
        if (sharedFeed.isNotEmpty()) {
            eventJson = Util.getJsonObjectFromJsData(sharedFeed, "event_rec")
        }

        val eventName = Util.getStringFromJsData(eventJson, arrayListOf("name"), "")

        val eventStartTime = Util.getStringFromJsData(eventJson, arrayListOf("start_time"), "")

        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val urls = feedViewModel.getFeedShareableUrl(feedJson)
            val shareDialog = ShareDialog(this)
            val url = "https://search.example/user/feeds?feed_id=${feedId}"
            val msg = if(msg.isEmpty()){
                "Hi,\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - $eventName\nTime - ${Util.getEventSlotDateCaption(eventStartTime)}\n$url"
            }else{
                "$msg\n$url\n"
            }

            ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(urls[1]))
                .setShareHashtag(
                    ShareHashtag.Builder()
                        .setHashtag(msg)
                        .build())
                .build()
            // Event posts carry the message as the quote; other posts share only the link and the
            // hashtag.
            var builder : ShareLinkContent.Builder
            builder = if(feedJson.toString().contains("event_rec")){
                ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url)).setQuote(msg)
                    .setShareHashtag(
                        ShareHashtag.Builder()
                            .setHashtag("#farwideoutdoors")
                            .build())
            }else {
                ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url))
                    .setShareHashtag(
                        ShareHashtag.Builder()
                            .setHashtag("#farwideoutdoors")
                            .build())
            }

            shareDialog.show(builder.build())
            // The callback fires from the result that onActivityResult forwards to
            // callbackManager.
            shareDialog.registerCallback(
                callbackManager,
                object : FacebookCallback<Sharer.Result?> {
                    override fun onSuccess(result: Sharer.Result?) {
                        Toast.makeText(requireContext(), "Shared on Facebook successfully!!",Toast.LENGTH_SHORT).show()
                    }

                    override fun onCancel() {}
                    override fun onError(error: FacebookException) {
                        Toast.makeText(requireContext(), "Error",Toast.LENGTH_SHORT).show()
                    }
                })
        }
    }

    /**
     * Share menu for an event post. The id prefers shared_feed._id, and event fields come from the
     * nested record on a reshare. The in-app share shows the spinner that the share-success
     * observer hides. The Facebook and friends options both go through the confirm popup, with
     * type "FB" or "OTHER".
     */
    private fun showSharePostEventPopup(feedJson: JsonObject) {
        var feedId = Util.getStringFromJsData(feedJson, arrayListOf("shared_feed", "_id"), "")
        if (feedId.isEmpty()) {
            feedId = Util.getStringFromJsonObject(feedJson, "_id")
        }
        // Set after the fallback, so it holds whichever id is actually shared.
        sharedFeedId = feedId

        var eventJson = Util.getJsonObjectFromJsData(feedJson, "event_rec")

        val sharedFeed = Util.getJsonObjectFromJsData(feedJson, "shared_feed")
        if (sharedFeed.isNotEmpty()) {
            eventJson = Util.getJsonObjectFromJsData(sharedFeed, "event_rec")
        }
        val eventName = Util.getStringFromJsData(eventJson, arrayListOf("name"), "")

        val eventStartTime = Util.getStringFromJsData(eventJson, arrayListOf("start_time"), "")
        val eventEndTime = Util.getStringFromJsData(eventJson, arrayListOf("end_time"), "")

        val view = layoutInflater.inflate(R.layout.share_event_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)

        val tvEName = view.findViewById<TextView>(R.id.tvEName)
        tvEName.text = eventName

        val btnSharePost = view.findViewById<MaterialButton>(R.id.btnSharePost)
        btnSharePost.setOnClickListener {
            feedViewModel.sendShareFeedRequestToServer(feedId, "")
            dialog.dismiss()
            progressBar.visibility = View.VISIBLE
        }

        val btnShareOnFb = view.findViewById<MaterialButton>(R.id.btnShareOnFb)
        btnShareOnFb.setOnClickListener {
            showShareFBConfirmPopup(feedId, eventName, eventStartTime, eventEndTime,feedJson, "FB")

            dialog.dismiss()
        }

        val btnShareWithFriends = view.findViewById<MaterialButton>(R.id.btnShareWithFriends)
        btnShareWithFriends.setOnClickListener {
            showShareFBConfirmPopup(feedId, eventName, eventStartTime, eventEndTime,feedJson, "OTHER")
            dialog.dismiss()
        }

        val cancelBtn = view.findViewById<ImageView>(R.id.ivCloseBtn)
        cancelBtn.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Opens the system chooser with a plain-text invitation. An empty msg builds the default text
     * from the name and date, and a custom msg replaces that text; both end with the feed link for
     * eventFirestoreID. Failures are swallowed.
     */
    private fun shareEventUrl(
        eventFirestoreID: String,
        eventName: String,
        dateStr: String,
        msg: String
    ) {
        try {

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Join me for $eventName")
            val shareMessage = if(msg.isEmpty()){
                "\nHi,\n\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - $eventName\nTime - $dateStr\nURL - https://search.example/user/feeds?feed_id=$eventFirestoreID\n"
            }else{
                "$msg\nURL - https://search.example/user/feeds?feed_id=$eventFirestoreID\n"
            }

            intent.putExtra(
                Intent.EXTRA_TEXT, shareMessage
            )
            startActivity(Intent.createChooser(intent, "choose one"))
        } catch (e: Exception) {
        }
    }

    /**
     * Confirmation step with an editable message prefilled from the event name and the raw start
     * and end values. Any type other than "FB" swaps the header icon. On share, "FB" goes to
     * showFBShareDialog with the edited text, and every other type goes to shareEventUrl, which
     * receives eventStartTime as its date.
     */
    internal fun showShareFBConfirmPopup(
        eventId: String,
        eventName: String,
        eventStartTime: String,
        eventEndTime: String,
        feedData: JsonObject,
        type: String
    ) {
        val view = layoutInflater.inflate(R.layout.share_fb_confirm_popup_layout, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)

        val msg = "Hi,\nI am going to this event and thought it would be fun for us to go together.\n\nEvent Name - $eventName\nTime - $eventStartTime - $eventEndTime"
        if (type != "FB"){
            val image = view.findViewById<ImageView>(R.id.ivFB)
            image.setImageDrawable(resources.getDrawable(R.drawable.share_with_friends))
        }

        val editTextMsg = view.findViewById<EditText>(R.id.tvMsg)
        editTextMsg.setText(msg)

        val tvEName = view.findViewById<TextView>(R.id.tvEName)
        tvEName.text = eventName

        val btnSharePost = view.findViewById<MaterialButton>(R.id.btnShare)
        btnSharePost.setOnClickListener {
            dialog.dismiss()
            if(type == "FB"){
                val etMsg = view.findViewById<EditText>(R.id.tvMsg)
                showFBShareDialog(feedData, etMsg.text.toString())
            }else{
                val etMsg = view.findViewById<EditText>(R.id.tvMsg)
                shareEventUrl(eventId,eventName,eventStartTime,etMsg.text.toString())
            }


        }

        val cancelBtn = view.findViewById<ImageView>(R.id.ivCloseBtn)
        cancelBtn.setOnClickListener(View.OnClickListener {
            dialog.dismiss()
        })
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Forwards every activity result to callbackManager so the Facebook share callback can fire.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Shares through the system chooser using two URLs from getFeedShareableUrl. An empty caption
     * sends the first URL and then the second; a caption replaces the first. Failures show the
     * exception message as a toast.
     */
    private fun shareFeedUrl(feedData: JsonObject, userCaption: String) {

        val urls = feedViewModel.getFeedShareableUrl(feedData)
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Farwide")
            val shareMessage =
                if (userCaption.isEmpty()) "\n" + urls[0] + "\n\n" + urls[1] else "\n" + userCaption + "\n\n" + urls[1]
            intent.putExtra(
                Intent.EXTRA_TEXT,
                shareMessage
            )
            startActivity(Intent.createChooser(intent, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Fills feedsList with generated objects that hold only a name. With feedsCount at 20, the
     * loop runs from 20 down to 0, giving 21 entries named user20 to user0.
     */
    private fun addFeeds() {
        feedsList.clear()
        for (i in feedsCount downTo 0) {
            val feedData = JSONObject()
            feedData.put("name", "user$i")
            val feedJsonObject = Util.convertStringToJson(feedData.toString())
            feedsList.add(feedJsonObject)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MyFeedPostsListFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MyFeedPostsListFragment().apply {
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
