/*
 * Shows the feed posts for one area inside a bottom sheet, under a header that describes that
 * area. Data arrives through activity-scoped view models: areaInfoJson fills the header and
 * expands the sheet, areaFeedsList refills feedsList, which the adapter reads, and a finished
 * feed-details request replaces one matching entry in place. Adapter callbacks send user actions
 * (like, report or delete, share, media tap, comments, profile) back into FeedViewModel or into
 * bottom-sheet dialogs built here. One SimpleExoPlayer serves every row: the scroll listener moves
 * it to the first visible row when that row's first media item is a video, and the share, media
 * and comment callbacks stop it first. The player lives from onViewCreated to onDestroyView, and
 * leaving goes through closeCurrentScreen, which removes the back callback registered by the first
 * non-empty list update.
 */
package com.garverel.farwide.screens.fragments

import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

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
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.adapters.AreaFeedListFragmentAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel

import kotlinx.serialization.json.JsonObject

class AreaFeedsListFragment : Fragment() {
    /**
     * The adapter holds this same instance. It is only changed in place (clear, addAll, indexed
     * set), and each change is followed by notifyDataSetChanged, so the adapter never points at a
     * stale list.
     */
    private val feedsList = arrayListOf<JsonObject>()
    /**
     * The one player shared by all rows. It is built in onViewCreated and released in
     * onDestroyView, so reading it before the view exists throws
     * UninitializedPropertyAccessException.
     */
    lateinit var exoplayer: SimpleExoPlayer
    lateinit var feedViewModel: FeedViewModel
    lateinit var areaCardViewModel: AreaCardHolderViewModel
    lateinit var mapViewModel:MapViewModel
    private lateinit var feedsRecycler: RecyclerView
    private lateinit var  backPressedCallback: OnBackPressedCallback
    private lateinit var ivBackButton:ImageView
    private lateinit var tvState:TextView
    private lateinit var tvHeading:TextView
    private lateinit var tvSubHeading:TextView
    private lateinit var ivOverlayIcon:ImageView
    private lateinit var associatedAreaCardViewContainer:ConstraintLayout
    /**
     * Starts as an empty object, so a header tap before areaInfoJson has delivered anything passes
     * an empty object to openAreaCardByUid.
     */
    private var associatedAreaCardInfo:JsonObject = JsonObject(mapOf())
    private lateinit var progressBar:FrameLayout
    private lateinit var ivLoader: ImageView
    lateinit var feedsRecyclerLayoutManager: LinearLayoutManager
    /**
     * Handed to ShareDialog.registerCallback in showFBShareDialog.
     */
    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_area_feeds_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoping to requireActivity() shares these view model instances with other fragments of
        // the same activity, and they survive this fragment's view being recreated.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        areaCardViewModel = ViewModelProvider(requireActivity())[AreaCardHolderViewModel::class.java]
        mapViewModel = ViewModelProvider(requireActivity())[MapViewModel::class.java]
        feedsRecycler = view.findViewById(R.id.homeFeedsRecycler)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        tvState = view.findViewById(R.id.tvState)
        tvHeading = view.findViewById(R.id.tvHeading)
        tvSubHeading = view.findViewById(R.id.tvSubHeading)
        ivOverlayIcon = view.findViewById(R.id.ivOverlayIcon)
        ivLoader = view.findViewById(R.id.ivLoader)
        progressBar = view.findViewById(R.id.progressBar)
        associatedAreaCardViewContainer = view.findViewById(R.id.associatedAreaCardViewContainer)

        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)


        // A new player is built for each created view, because onDestroyView releases the previous
        // one.
        exoplayer = SimpleExoPlayer.Builder(requireContext()).build()
        feedsRecyclerLayoutManager = LinearLayoutManager(requireContext())

        feedsRecyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL

        feedsRecycler.layoutManager = feedsRecyclerLayoutManager
        // The adapter gets feedsList by reference plus one lambda per row action. The area card
        // and feed header lambdas are empty, so those taps do nothing here.
        feedsRecycler.adapter = AreaFeedListFragmentAdapter(
            requireContext(),
            feedsList,
            areaCardClickCallback = { feedIdClicked ->
            },
            likeButtonClickCallback = { feedId,likeIcon,position ->
                if(Util.isFeedLiked(feedId)) {
                    feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, false)
                }else{
                    feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, true)
                }
            },
            reportButtonClickCallback = { clickedFeed ->
                val feedId = Util.getStringFromJsonObject(clickedFeed,"_id")
                val userId = Util.getStringFromJsData(clickedFeed, arrayListOf("user_info","user_id"),"")
                if(userId == feedViewModel.getUserId()){
                    showDeletePostPopup(feedId,clickedFeed)
                }   else{
                        showReportPostPopup(feedId)
                }
            },
            feedHeaderClickCallback={ feed ->

            },
            likeCountCallback = { feedId ->
                feedViewModel.setFeedIdForLikesList(feedId)
            },
            feedShareCallback={ clickedFeed ->
                exoplayer.stop()
                showSharePostPopup(clickedFeed)
            },
            photoClickCallback = { feedMediaList,position ->
                exoplayer.stop()
                if(feedMediaList.isNotEmpty()){
                    try {
                        val feedMedia = feedMediaList[position]
                        val videoId = Util.getStringFromJsonObject(feedMedia, "video_id")
                        if(feedMediaList.size == 1 && videoId.isNotEmpty()){
                            val intent = Intent(context, VideoPlayerActivity::class.java)
                            intent.putExtra("video_id", videoId)
                            startActivity(intent)
                        }else{
                            feedViewModel.setSelectedImagePos(position)
                            feedViewModel.setFeedMediaList(feedMediaList)
                        }
                    }catch (_: Exception){}
                }
            },
            viewAllCommentClickCallback = {
                clickedFeed,position ->
                exoplayer.stop()
                val feedId = Util.getStringFromJsonObject(clickedFeed,"_id")
                feedViewModel.feedJsonForViewComments = clickedFeed
                feedViewModel.getRecentCommentsForFeed(feedId)
            },
            muteClickCallback = {feed,position,ivMute ->
                if(exoplayer.volume == 1.0f) {
                    ivMute.setImageDrawable(resources.getDrawable(R.drawable.mute))
                    exoplayer.volume = 0.0f
                }
                else{
                    ivMute.setImageDrawable(resources.getDrawable(R.drawable.volume))
                    exoplayer.volume = 1.0f

                }
            },
            profClickCallback = { feed,position ->
                val userId = Util.getStringFromJsData(feed, arrayListOf("user_info","user_id"),"")
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userId)
            }
        )

        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }

        // Shows the map and opens the area card from the last areaInfoJson value kept in
        // associatedAreaCardInfo.
        associatedAreaCardViewContainer.setOnClickListener {
            mapViewModel.setMapViewVisibility(true)
            openAreaCardByUid(associatedAreaCardInfo)
        }

        // Acts only on a non-null, non-empty value and only when a sheet is registered under the
        // AREA_FEEDS_LIST name. It then keeps the info, fills the header, locks swiping, expands
        // the sheet and shows the progress bar, which stays up until a non-empty areaFeedsList
        // arrives.
        feedViewModel.areaInfoJson.observe(viewLifecycleOwner){
            if(it !=null && it.isNotEmpty()){
                val bottomSheet = Util.getVal(Util.FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET.sheetName)
                if (bottomSheet != null) {
                    associatedAreaCardInfo = it
                    populateAreaCardHeaderView(it)
                    // The cast smart-casts bottomSheet for the next calls and throws
                    // ClassCastException if the registered sheet is another type.
                    bottomSheet as CustomBottomSheet
                    bottomSheet.setSwipeEnabled(false)
                    // expanded state
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET.sheetName)
                    progressBar.visibility = View.VISIBLE

                }

            }

        }

        // Empty or null updates are ignored, so the previous posts stay on screen and the progress
        // bar is not hidden.
        feedViewModel.areaFeedsList.observe(viewLifecycleOwner){
            if(it !=null && it.isNotEmpty()){
                // Each non-empty update replaces the back callback tied to the view
                // lifecycle. The field keeps only the current one, and that is the one
                // closeCurrentScreen removes.
                handleBackPressed()
                feedsList.clear()
                feedsList.addAll(it)
                feedsRecycler.adapter?.notifyDataSetChanged()
                progressBar.visibility = View.GONE
            }
        }

        feedViewModel.shareFeedSuccessCode.observe(viewLifecycleOwner){
            if(it !=null){
                progressBar.visibility = View.GONE
            }
        }

        // Fresh details for one feed replace the entry with the same _id. indexOfLast picks the
        // last match and skips empty objects: with ids [a, b, a] and details for a, only index 2
        // changes.
        feedViewModel.getFeedDetailsRequestCompletedFlag.observe(viewLifecycleOwner){
            if(it){
                val feedDetailsData = feedViewModel.getFeedDetailsData()
                if(feedDetailsData != null && feedDetailsData.isNotEmpty()){
                    val feedId = Util.getStringFromJsonObject(feedDetailsData, "_id")
                    val selectedFeedPosition = feedsList.indexOfLast {
                        if(it.isNotEmpty()){
                            val feedIdFromList = Util.getStringFromJsonObject(it, "_id")
                            feedIdFromList == feedId
                        }
                        else{
                            false
                        }
                    }
                    // indexOfLast gives -1 when no entry matches, and then the list stays as it
                    // was.
                    if(selectedFeedPosition >= 0){
                        feedsList[selectedFeedPosition] = feedDetailsData
                        feedsRecycler.adapter?.notifyDataSetChanged()
                    }
                }
            }
        }

        // Attached after the adapter and layout manager are set, because the listener reads both.
        initFeedScrollDownListener()
    }

    override fun onDestroyView() {
        // The player is released together with the view that showed it, and the next onViewCreated
        // builds a new one.
        exoplayer.release()
        super.onDestroyView()
    }

    /**
     * remove() throws UninitializedPropertyAccessException if no feed list has arrived yet. The
     * catch lets the back button still stop playback, hide this sheet and bring back the feeds
     * navigation.
     */
    private fun closeCurrentScreen(){
        try {
            backPressedCallback.remove()
        }catch (_:Exception){}
        exoplayer.stop()
        Util.hideBottomSheet( Util.FarwideBottomSheets.AREA_FEEDS_LIST_BOTTOMSHEET.sheetName)
        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
    }

    /**
     * The old callback is removed before it is replaced, so the dispatcher holds at most one
     * callback from this fragment. Tying it to viewLifecycleOwner also drops it when the view is
     * destroyed. Because it is created enabled, it takes every back press until it is removed.
     */
    private fun handleBackPressed(){
        if (::backPressedCallback.isInitialized) backPressedCallback.remove()
        backPressedCallback = object : OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    /**
     * Holds the last first-visible index. The player reloads only when that index changes, so
     * scrolling within the same row does not restart the video.
     */
    var scrolledPosition = 10
    private fun initFeedScrollDownListener(){
        feedsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no
                    // row is visible. feedsList[-1] then throws, the catch ends the pass, and the
                    // player stays stopped.
                    if (scrolledPosition != feedsRecyclerLayoutManager.findFirstVisibleItemPosition()) {
                        exoplayer.stop()
                        scrolledPosition =
                            feedsRecyclerLayoutManager.findFirstVisibleItemPosition()
                        val feed = feedsList[scrolledPosition]
                        if (feed.isNotEmpty()) {
                            // A reshared post takes its media from the shared_feed object, and any
                            // other post from its own feed_media. Only the first media item
                            // decides what happens.
                            val sFeed = Util.getJsonObjectFromJsData(feed, "shared_feed")
                            val fMedia = Util.getJsonArrayFromJsData(feed, "feed_media")
                            val feedMediaArray = if (sFeed.isEmpty()) {
                                Util.getJsonArrayFromJsData(feed, "feed_media")
                            } else {
                                Util.getJsonArrayFromJsData(sFeed, "feed_media")
                            }
                            // An empty media array throws here, and the catch leaves the row with
                            // no video loaded.
                            val type = Util.getStringFromJsonObject(feedMediaArray[0].jsonObject, "type")
                            val url = Util.getStringFromJsonObject(
                                feedMediaArray[0].jsonObject,
                                "url"
                            )
                            // findViewByPosition returns null when the row is not laid out, and
                            // casting that null throws, which the catch absorbs.
                            val playerView =
                                feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)
                                    ?.findViewById<PlayerView>(R.id.ivFeedImage) as PlayerView
                            val ivVideoPlay =
                                feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)
                                    ?.findViewById<ImageView>(R.id.ivVideoPlay) as ImageView
                            val placeholderImg =
                                feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)
                                    ?.findViewById<ImageView>(R.id.ivPlaceholderImage) as ImageView
                            // Only type "V" with a non-empty url gets the player. Any other type,
                            // or a missing url, hides the PlayerView.
                            if (!url.isNullOrEmpty()) {
                                if (type == "V") {
                                    playerView.visibility = View.VISIBLE
                                    placeholderImg.visibility = View.GONE
                                    var videoUrl = url
                                    if (!videoUrl.startsWith(
                                            "https:",
                                            true
                                        ) && !videoUrl.startsWith("http:", true)
                                    ) {
                                        videoUrl = "https:$videoUrl"
                                    }
                                    loadVideo(playerView, videoUrl,ivVideoPlay)
                                } else {
                                    playerView.visibility = View.GONE
                                }
                            } else {
                                playerView.visibility = View.GONE
                            }
                        }
                    }
                    // The super call sits inside the try, after the row handling.
                    super.onScrolled(recyclerView, dx, dy)
                }catch (_:Exception){}
            }
        })
    }

    /**
     * Attaches the shared player to this row's PlayerView and restarts from position 0, muted,
     * with the mute icon set, to match the state the mute toggle expects. playWhenReady starts
     * playback as soon as the source is prepared.
     */
    private fun loadVideo(ivFeedVideo: PlayerView, videoUrl: String, ivMute: ImageView) {
        try {
            ivFeedVideo.player = exoplayer
            ivMute.setImageDrawable(resources.getDrawable(
                R.drawable.mute))
            val mediaSource = buildMediaSource(videoUrl)
            if (mediaSource != null) {
                exoplayer.prepare(mediaSource)
                exoplayer.seekTo(0)
                exoplayer.volume = 0.0f
            }
            exoplayer.playWhenReady = true
        }
        catch (_:Exception){}
    }

    /**
     * DefaultDataSourceFactory reads http(s) and local URIs. ProgressiveMediaSource plays
     * single-file media, not adaptive HLS or DASH manifests.
     */
    private fun buildMediaSource(videoUrl: String): MediaSource {
        val dataSourceFactory = DefaultDataSourceFactory(requireContext(), "sample")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(videoUrl))
    }

    /**
     * The poster's name from user_info.name goes through Util.fromHtml twice for the name label
     * and once for the initials. The caption field is read only when a button is tapped.
     */
    private fun showSharePostPopup(feedData: JsonObject) {
        val dialogLayout = layoutInflater.inflate(R.layout.share_post_popup_layout, null)
        val sharePostBottomSheet = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        sharePostBottomSheet.setContentView(dialogLayout)
        val name = Util.getStringFromJsData(feedData, arrayListOf("user_info","name"), "")
        val s = Util.fromHtml(name)
        dialogLayout.findViewById<TextView>(R.id.tvUserName).text = Util.fromHtml(s)
        dialogLayout.findViewById<TextView>(R.id.tvUserInitials).text =
            Util.getUserShortNameForProfilePicView(s)

        val etPostCaption = sharePostBottomSheet.findViewById<EditText>(R.id.etPostDescription)

        dialogLayout.findViewById<MaterialButton>(R.id.btnSharePost).setOnClickListener {
            val sharedFeedId =
                Util.getStringFromJsData(feedData, arrayListOf("shared_feed", "_id"), "")
            // For a reshared post the share request uses the shared_feed _id, so a new share
            // points at the underlying post, not at the reshare.
            val feedId = if (sharedFeedId.isEmpty()) {
                Util.getStringFromJsonObject(feedData, "_id")
            } else {
                sharedFeedId
            }
            // The !! throws NullPointerException if etPostDescription is not in the dialog's
            // content view.
            val text = etPostCaption!!.text.toString()
            feedViewModel.sendShareFeedRequestToServer(feedId, text)
            sharePostBottomSheet.dismiss()
            // The progress bar stays visible until shareFeedSuccessCode emits a non-null value.
            progressBar.visibility = View.VISIBLE

        }

        dialogLayout.findViewById<MaterialButton>(R.id.btnShareOnFb).setOnClickListener {
            sharePostBottomSheet.dismiss()
            showFBShareDialog(feedData)
        }

        dialogLayout.findViewById<MaterialButton>(R.id.btnShareWithFriends).setOnClickListener {
            val text = etPostCaption!!.text.toString()
            sharePostBottomSheet.dismiss()
            shareFeedUrl(feedData, text)
        }

        dialogLayout.findViewById<ImageView>(R.id.ivCloseBtn).setOnClickListener {
            sharePostBottomSheet.dismiss()
        }

        // With setCancelable(false), back presses and outside taps do not close the sheet, so only
        // its buttons dismiss it.
        sharePostBottomSheet.setCancelable(false)
        sharePostBottomSheet.show()
    }

    private fun showFBShareDialog(feedData: JsonObject) {
        // When ShareDialog.canShow is false, nothing is shown and no feedback is given. Otherwise
        // the second element of getFeedShareableUrl becomes the link.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val urlData = feedViewModel.getFeedShareableUrl(feedData)
            val shareDialog = ShareDialog(this)
            val linkContent  = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(urlData[1]))
                .setShareHashtag(ShareHashtag.Builder()
                    .setHashtag("#farwideoutdoors")
                    .build())
                .build()
            shareDialog.show(linkContent)


            // The callback is registered after show(), and its toasts report success or error.
            shareDialog.registerCallback(
                callbackManager,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result?) {
                        Toast.makeText(
                            requireContext(),
                            "Shared on Facebook successfully!!",
                            Toast.LENGTH_SHORT
                        ).show()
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
     * Builds a plain-text share: a newline, then either the caption or, when the caption is empty,
     * urlData[0], then a blank line and urlData[1]. For example, "Great trail" gives "\nGreat
     * trail\n\n" followed by the link. Exceptions such as a failed chooser launch are shown as a
     * toast with their message.
     */
    private fun shareFeedUrl(feedJson:JsonObject, userCaption:String) {
        val urlData = feedViewModel.getFeedShareableUrl(feedJson)
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Farwide")
            var shareMessage =  if(userCaption.isEmpty()){
                "\n${urlData[0]}\n\n${urlData[1]}"
            }else{
                "\n$userCaption\n\n${urlData[1]}"
            }


            intent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(intent, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun showReportPostPopup(feedId:String) {
        val dialogLayout = layoutInflater.inflate(R.layout.report_feed_popup_layout, null)
        val reportPostBottomSheet = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        reportPostBottomSheet.setContentView(dialogLayout)

        // Opens the reason popup and then closes this one, so the two sheets never sit one on top
        // of the other.
        dialogLayout.findViewById<TextView>(R.id.tvReportFeed).setOnClickListener {
            showReportPostReasonPopup(feedId)
            reportPostBottomSheet.dismiss()

        }

        dialogLayout.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            reportPostBottomSheet.dismiss()
        }

        reportPostBottomSheet.setCancelable(false)
        reportPostBottomSheet.show()
    }

    /**
     * Each of the seven rows sends the text of its own label as the reason. Sending does not
     * dismiss the sheet; only ivCloseBtn closes it.
     */
    private fun showReportPostReasonPopup(feedId:String) {
        val dialogLayout = layoutInflater.inflate(R.layout.report_feed_reason_popup_layout, null)
        val reportPostReasonBottomSheet = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        reportPostReasonBottomSheet.setContentView(dialogLayout)


        dialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout1).setOnClickListener {
            val reason = dialogLayout.findViewById<TextView>(R.id.tvReportReason1).text.toString()
            feedViewModel.sendReportFeedRequestToServer(feedId, reason)
        }

        dialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout2).setOnClickListener {
            val reason = dialogLayout.findViewById<TextView>(R.id.tvReportReason2).text.toString()
            feedViewModel.sendReportFeedRequestToServer(feedId, reason)
        }

        dialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout3).setOnClickListener {
            val reason = dialogLayout.findViewById<TextView>(R.id.tvReportReason3).text.toString()
            feedViewModel.sendReportFeedRequestToServer(feedId, reason)
        }

        dialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout4).setOnClickListener {
            val reason = dialogLayout.findViewById<TextView>(R.id.tvReportReason4).text.toString()
            feedViewModel.sendReportFeedRequestToServer(feedId, reason)
        }

        dialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout5).setOnClickListener {
            val reason = dialogLayout.findViewById<TextView>(R.id.tvReportReason5).text.toString()
            feedViewModel.sendReportFeedRequestToServer(feedId, reason)
        }

        dialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout6).setOnClickListener {
            val reason = dialogLayout.findViewById<TextView>(R.id.tvReportReason6).text.toString()
            feedViewModel.sendReportFeedRequestToServer(feedId, reason)
        }

        dialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout7).setOnClickListener {
            val reason = dialogLayout.findViewById<TextView>(R.id.tvReportReason7).text.toString()
            feedViewModel.sendReportFeedRequestToServer(feedId, reason)
        }
        Util.passReportRadioTapsToRows(dialogLayout)

        dialogLayout.findViewById<ImageView>(R.id.ivCloseBtn).setOnClickListener {
            reportPostReasonBottomSheet.dismiss()
        }

        reportPostReasonBottomSheet.setCancelable(false)
        reportPostReasonBottomSheet.show()
    }

    private fun showDeletePostPopup(feedId:String, feedJson:JsonObject) {
        val dialogLayout = layoutInflater.inflate(R.layout.delete_feed_popup_layout, null)
        val deleteFeedBottomSheet = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        deleteFeedBottomSheet.setContentView(dialogLayout)

        // Sends both the id and the full feed JSON, then closes the sheet.
        dialogLayout.findViewById<TextView>(R.id.tvDeleteFeed).setOnClickListener {
            feedViewModel.sendDeleteFeedRequestToServer(feedId, feedJson)
            deleteFeedBottomSheet.dismiss()
        }

        dialogLayout.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            deleteFeedBottomSheet.dismiss()
        }

        deleteFeedBottomSheet.setCancelable(false)
        deleteFeedBottomSheet.show()
    }

    /**
     * Records the feeds navigation sheet with Util.pushScreen before opening the card. sub_type
     * "H" or "F" goes to setClickedAreaCardInfo, and every other value goes to
     * setClickedPOICardJson.
     */
    private fun openAreaCardByUid(areaCardInfo:JsonObject){
        Util.pushScreen(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
        val pointType = Util.getStringFromJsonObject(areaCardInfo,"sub_type")
        val areaCardUid = Util.getStringFromJsonObject(areaCardInfo,"area_card_uid")
        if (pointType == "H" || pointType == "F") {
            areaCardViewModel.setClickedAreaCardInfo(areaCardInfo)
        } else{

            areaCardViewModel.setClickedPOICardJson(areaCardInfo)
            Util.pushScreen(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)

        }
    }

    /**
     * Visibility is reset at the start so a header reused across types shows the right element.
     * "F" and "H" show the state code tinted with their theme color. Every other type hides the
     * state code and shows a layer icon, which falls back to icon_11_circle when layer is empty.
     */
    private fun populateAreaCardHeaderView(areaCardInfo: JsonObject) {
        tvHeading.text = Util.getStringFromJsonObject(areaCardInfo,"title")
        tvSubHeading.text = Util.getStringFromJsonObject(areaCardInfo,"subtitle")
        val type = Util.getStringFromJsonObject(areaCardInfo, "sub_type")
        tvState.visibility = View.VISIBLE
        ivOverlayIcon.visibility = View.GONE
        val stateCode = Util.getStringFromJsonObject(areaCardInfo, "stcd")
        tvState.text = stateCode
       if(type == "F"){
            tvState.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.fishingThemeColor))
        }else if(type == "H"){
            tvState.backgroundTintList = ColorStateList.valueOf(requireContext().getColor(R.color.fw_green_color))
        }else{
            val layerCode = Util.getStringFromJsonObject(areaCardInfo, "layer")
            val icon = if(layerCode.isEmpty()){
                R.drawable.icon_11_circle
            }else {
                Util.getLayerIconFromLayerName(layerCode)
            }
            tvState.visibility = View.GONE
            ivOverlayIcon.visibility = View.VISIBLE
            ivOverlayIcon.setImageResource(icon)
        }
    }

}
