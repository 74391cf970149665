/*
 * Binds a RecyclerView of feed entries, each a kotlinx JsonObject, to one of two card layouts
 * chosen per position from the parallel viewTypeList. Type-1 posts go through ViewHolder1.bind,
 * which sets like and comment state and wires taps. It then hands the item view to
 * loadOriginalFeedLayout or loadSharedFeedLayout, which collect the post's media into a list the
 * click handlers share and pass it to loadFeedMediaView to fill up to three tiles. Other types go
 * through ViewHolder2.bind, which builds an event card from event_rec. Images load through Glide,
 * and user actions are passed to the constructor callbacks.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import org.json.JSONObject
import timber.log.Timber

/**
 * feedsList and viewTypeList are read by the same position, so they must have the same length and
 * order. getItemCount uses feedsList, so a shorter viewTypeList throws IndexOutOfBoundsException
 * in getItemViewType. A null feedsList gives an empty list. Callbacks declared nullable are called
 * with ?.invoke, so passing null makes those taps do nothing. eventClickCallback,
 * userProfClickCallback and muteClickCallback are non-null and are always called.
 */
class FeedDetailsPostsAdapter(
    private val context: Context,
    private val feedsList:
        ArrayList<out JsonObject?>?,
        private val viewTypeList:ArrayList<groupFeedItemType>,
        internal val feedHeaderClickCallback: ((JsonObject) -> Unit)?,
        internal val likeButtonClickCallback: ((String, ImageView, Int, LinearLayout, TextView) -> Unit)?,
        internal val reportButtonClickCallback: ((JsonObject) -> Unit)?,
        internal val areaCardClickCallback: ((JsonObject) -> Unit)?,
        internal val likeCountCallback: ((String) -> Unit)?,
        internal val feedShareCallback:((JsonObject) -> Unit)?,
        internal val eventClickCallback:(JsonObject,Int) -> Unit,
        internal val userProfClickCallback:(String,Int) -> Unit,
        internal val muteClickCallback:(JsonObject,Int,ImageView) -> Unit,
        internal val photoClickCallback:((ArrayList<JsonObject>,Int) -> Unit)?,
        internal val viewAllCommentClickCallback : ((JsonObject,Int) -> Unit)?,
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * onCreateViewHolder only compares against VIEW_TYPE_ONE, so VIEW_TYPE_TWO and any other value
     * returned by viewTypeList all inflate the event layout.
     */
    companion object {
        const val VIEW_TYPE_ONE = 1
        const val VIEW_TYPE_TWO = 2
    }
    /**
     * Looks up every view of the post card once, when the holder is created. bind uses these
     * fields mainly to attach listeners and set like and comment state. The layout helpers it
     * calls find the same views again by id on itemView, so both paths change the same widgets.
     */
    inner class ViewHolder1(view: View) : RecyclerView.ViewHolder(view){
        val adapter = this@FeedDetailsPostsAdapter
        val feedCardLayout:ConstraintLayout =
            view.findViewById(R.id.feedCardLayout)
        val tvUserName: TextView = view.findViewById(R.id.tvUserName)
        val tvSfUserName: TextView = view.findViewById(R.id.tvSfUserName)
        val ivMute: ImageView = view.findViewById(R.id.ivMutePosts)
        val tvSGroupName: TextView = view.findViewById(R.id.tvSGroupName)
        val tvGroupName: TextView = view.findViewById(R.id.tvGroupName)
        val ivArrowNames: ImageView = view.findViewById(R.id.ivArrowNames)
        val ivArrowGrp: ImageView = view.findViewById(R.id.ivArrowGrp)
        /**
         * The three album tiles. loadFeedMediaView decides which are visible from the number of
         * media items, and their click listeners open the media viewer at a fixed index.
         */
        val photo1Frame: FrameLayout = view.findViewById(R.id.photo1Frame)
        val photo2Frame: FrameLayout = view.findViewById(R.id.photo2Frame)
        val photo3Frame: FrameLayout = view.findViewById(R.id.photo3Frame)
        val ivFeedPhoto1: ImageView = view.findViewById(R.id.ivFeedPhoto1)
        val ivFeedPhoto2: ImageView = view.findViewById(R.id.ivFeedPhoto2)
        val ivFeedPhoto3: ImageView = view.findViewById(R.id.ivFeedPhoto3)

        /**
         * Each play button is shown by loadVideoView when its tile holds a video and hidden by
         * loadPhotoView when it holds a photo.
         */
        val ivPlayButton1: ImageView = view.findViewById(R.id.ivPlayButton1)
        val ivPlayButton2: ImageView = view.findViewById(R.id.ivPlayButton2)
        val ivPlayButton3: ImageView = view.findViewById(R.id.ivPlayButton3)

        /**
         * This header strip shows the original author of a shared post. bind makes it visible only
         * when the entry has a non-empty shared_feed object.
         */
        val sharedFeedCardSubHeaderLayout: ConstraintLayout = view.findViewById(
            R.id.sharedFeedCardSubHeaderLayout)
        val albumPhotosPreviewLayout: ConstraintLayout = view.findViewById(
            R.id.albumPhotosPreviewLayout)
        val tvPostText: TextView = view.findViewById(R.id.tvPostText)
        val tvPostTime: TextView = view.findViewById(R.id.tvPostTime)
        val tvSfPostTime: TextView = view.findViewById(R.id.tvSfPostTime)
        val ivUserPic: ImageView = view.findViewById(R.id.ivUserPicGroupFeed)
        val ivSfUserPic: ImageView = view.findViewById(R.id.ivSfUserPic)
        val tvUserInitials: TextView = view.findViewById(R.id.tvUserInitials)
        val tvSfUserInitials: TextView = view.findViewById(R.id.tvSfUserInitials)
        val tvLocation: TextView = view.findViewById(R.id.tvLocation)
        val tvSfLocation: TextView = view.findViewById(R.id.tvSfLocation)
        val tvLikeCount: TextView = view.findViewById(R.id.tvLikeCount)
        val tvLike: TextView = view.findViewById(R.id.tvLike)
        val ivFeedShare: ImageView = view.findViewById(R.id.ivFeedShare)
        val ivFeedOptions: ImageView = view.findViewById(R.id.ivFeedOptions)
        val ivFeedComment: ImageView = view.findViewById(R.id.ivFeedComment)
        val tvViewAllComments: TextView = view.findViewById(R.id.tvViewAllComments)
        val ivLikeFeed: ImageView = view.findViewById(R.id.ivLikeFeed)
        val tvViewAll: TextView = view.findViewById(R.id.tvViewAll)
        val tvState: TextView = view.findViewById(R.id.tvState)
        val feedHeaderTextLayout: ConstraintLayout =
            view.findViewById(R.id.feedHeaderTextLayout)

        /**
         * Tapping the avatar frame has the same effect as tapping the header text: both pass the
         * outer feed entry to feedHeaderClickCallback.
         */
        val userPicFrame:FrameLayout = view.findViewById(R.id.userPicFrame)
        val sfUserPicFrame:FrameLayout = view.findViewById(R.id.sfUserPicFrame)

        val tvCaptionForNoImagePost: TextView = view.findViewById(R.id.tvCaptionForNoImagePost)
        val tvPostDescription: TextView = view.findViewById(R.id.tvPostDescription)
        val ivOverlayType: ImageView = view.findViewById(R.id.ivOverlayType)
        val cardCircularViewHolder: FrameLayout = view.findViewById(R.id.cardCircularViewHolder)
        val postCommentSectionLayout: ConstraintLayout = view.findViewById(R.id.postCommentSectionLayout)
        val tvCommentUser1: TextView = view.findViewById(R.id.tvCommentUser1)
        val tvCommentUser2: TextView = view.findViewById(R.id.tvCommentUser2)
        val tvComment1: TextView = view.findViewById(R.id.tvComment1)
        val tvComment2: TextView = view.findViewById(R.id.tvComment2)
        /**
         * This is the R.id.llLikesD container that the layout helpers show or hide by like count.
         * It is also passed to likeButtonClickCallback so the caller can update it in place.
         */
        val llLike: LinearLayout = view.findViewById(R.id.llLikesD)


        /**
         * The helpers shown here only ever hide this player view; loadPhotoView sets it to GONE
         * when a photo fills a tile.
         */
        val exoPlayerView:PlayerView = view.findViewById(R.id.exoplayer_feed_post)
        val albumPhotosCardLayout: CardView = view.findViewById(
            R.id.albumPhotosCardLayout)
        val activityTypeIconContainer: CardView = view.findViewById(
            R.id.activityTypeIconContainer)
        val ivActivityType: ImageView = view.findViewById(R.id.ivActivityType)
        /**
         * Placeholder shown instead of feedCardLayout when the item at this position is null or
         * empty. ivLoader is refilled with the loader drawable on every bind.
         */
        val loading: FrameLayout = view.findViewById(R.id.loadingPost)
        val ivLoader: ImageView = view.findViewById(R.id.ivLoaderPost)


        /**
         * Binds one post. Null or empty data switches to the placeholder. Otherwise it restores
         * per-item state that a recycled holder could still carry, chooses the original or shared
         * layout from shared_feed, then attaches listeners. Those listeners capture this bind's
         * feedData, feedId and feedMediaList.
         */
        fun bind(position: Int) {
            // feedsList being null gives a null feedData and so the placeholder. A position past
            // the list's end throws IndexOutOfBoundsException instead.
            val feedData = feedsList?.get(position)

            // A new list is made on every bind and filled by the layout helper. The photo click
            // lambdas below capture it, so a tap opens exactly the media loaded by this bind.
            val feedMediaList = ArrayList<JsonObject>()
            // The loader animation is loaded on every bind, even when the card itself will be
            // shown.
            Glide.with(context)
                .load(R.drawable.loader)
                .into(ivLoader)
            // Applies the album height limits before any media is placed, so the tiles are laid
            // out within those bounds.
            setPhotosContainerMaxHeight(this.itemView)
            // A recycled holder may still have the video or view-all overlay on the first tile.
            // Clearing it means only the media placed during this bind decides the overlay.
            ivFeedPhoto1.foreground = null
            if (feedData != null && feedData.isEmpty() == false) {
                // Reads feed_config.disable_comments as a string with default "". Only the exact
                // text "true" dims the icon; a missing value or any other text leaves it normal.
                // Only the tint changes; the comment tap further down is attached either way.
                val commentsDisabledFlag = Util.getStringFromJsData(
                    feedData, arrayListOf("feed_config","disable_comments"), ""
                )
                if(commentsDisabledFlag.contentEquals("true")){
                    // The MULTIPLY filter tints the icon with the separator color. The else branch
                    // must clear the filter, or a recycled holder would keep the dimmed icon for a
                    // post that allows comments.
                    ivFeedComment.setColorFilter(
                        ContextCompat.getColor(context, R.color.farwideSeparatorColor),
                        PorterDuff.Mode.MULTIPLY)
                } else {
                    ivFeedComment.clearColorFilter()
                }
                // Reverses the placeholder state a recycled holder may have been left in by an
                // earlier null item.
                feedCardLayout.visibility = VISIBLE
                loading.visibility = GONE
                // The caption is built from the outer entry's update_time. For a share, that is
                // the time of the share, not of the original post.
                val updatedTiming = Util.getStringFromJsonObject(feedData,"update_time")
                val feedUpdateCaption = Util.getFeedTimeCaption(updatedTiming)
                tvPostTime.text =  feedUpdateCaption
                // The outer entry's _id is the key for the like icon and for every like callback
                // below. For a share, likes therefore belong to the share entry.
                val feedId = Util.getStringFromJsonObject(feedData, "_id")
                if(feedId.contentEquals("600e505a80c31d10b8b9106f")){
                    Timber.e("%s", feedId)
                }
                // Non-empty only when the entry is a share. This one value decides the sub-header,
                // the area card source and the layout helper used.
                val sharedFeedJson = Util.getJsonObjectFromJsData(feedData, "shared_feed")
                if (sharedFeedJson.isEmpty() == false) {
                    val updatedTiming = Util.getStringFromJsonObject(sharedFeedJson,"update_time")
                    val feedUpdateCaption = Util.getFeedTimeCaption(updatedTiming)
                    tvSfPostTime.text =  feedUpdateCaption
                }

                // The area card tap sends the same area_info that the layout helper shows: the
                // shared post's for a share, otherwise the entry's own.
                val areaCardJson = if (sharedFeedJson.isEmpty()) {
                    Util.getJsonObjectFromJsData(feedData, "area_info")
                } else {
                    Util.getJsonObjectFromJsData(sharedFeedJson, "area_info")
                }
                val defaultLikeImage = R.drawable.like
                val currentLikeImage = R.drawable.like_color
                // Both branches set an icon, so a recycled holder never shows another post's liked
                // state.
                if (Util.isFeedLiked(feedId)) {
                    ivLikeFeed.setImageResource(currentLikeImage)
                } else {
                    ivLikeFeed.setImageResource(defaultLikeImage)
                }
                // The helper fills feedMediaList as a side effect. The photo click lambdas
                // attached after this call depend on it already being filled.
                if (sharedFeedJson.isEmpty()) {
                    this.sharedFeedCardSubHeaderLayout.visibility = View.GONE
                    loadOriginalFeedLayout(this.itemView, feedData, feedMediaList)
                } else {
                    this.sharedFeedCardSubHeaderLayout.visibility = VISIBLE
                    loadSharedFeedLayout(this.itemView, feedData, feedMediaList)
                }
                // Each photo tile opens the whole media list at the tapped tile's index.
                photo1Frame.setOnClickListener {
                    photoClickCallback?.invoke(feedMediaList,0)
                }
                photo2Frame.setOnClickListener {
                    photoClickCallback?.invoke(feedMediaList,1)
                }
                // The second image view gets its own listener with the same index as its frame, so
                // a tap on the image itself also opens the viewer at item 1.
                ivFeedPhoto2.setOnClickListener {
                    photoClickCallback?.invoke(feedMediaList,1)
                }
                // The caller gets the icon view along with the entry and position, so it can
                // change the mute icon directly.
                ivMute.setOnClickListener {
                    muteClickCallback(feedData,position,ivMute)

                }
                // With more than three items the third tile carries the view-all overlay and
                // opens the viewer at index 0.
                photo3Frame.setOnClickListener {
                    photoClickCallback?.invoke(feedMediaList, if (feedMediaList.size > 3) 0 else 2)
                }
                /// Interactions
                this.ivFeedShare.setOnClickListener {
                    feedShareCallback?.invoke(feedData)
                }
                ivFeedComment.setOnClickListener {
                    viewAllCommentClickCallback?.invoke(feedData,position)
                }
                // The count text, the like label and the like container all report the same feedId
                // to likeCountCallback.
                tvLikeCount.setOnClickListener {

                    likeCountCallback?.invoke(feedId)
                }
                tvLike.setOnClickListener {

                    likeCountCallback?.invoke(feedId)
                }
                ivFeedOptions.setOnClickListener {
                    reportButtonClickCallback?.invoke(feedData)
                }
                // Passing the icon, position, container and label lets the caller switch the icon
                // and change the count text without rebinding the row.
                ivLikeFeed.setOnClickListener {
                    likeButtonClickCallback?.invoke(feedId,ivLikeFeed,position,llLike,tvLike)
                }

                llLike.setOnClickListener {

                        likeCountCallback?.invoke(feedId)

                }
                // The sub-header sends the inner shared post, while the header text and avatar
                // below send the outer entry. Tapping the two headers of a share therefore opens
                // different profiles or posts.
                this.sharedFeedCardSubHeaderLayout.setOnClickListener {
                    feedHeaderClickCallback?.invoke(sharedFeedJson)
                }
                // areaCardJson was captured above, so the tap matches the card that the layout
                // helper decided to show.
                this.cardCircularViewHolder.setOnClickListener {
                    areaCardClickCallback?.invoke(areaCardJson)
                }
                this.postCommentSectionLayout.setOnClickListener {
                    viewAllCommentClickCallback?.invoke(feedData,position)
                }

                this.feedHeaderTextLayout.setOnClickListener {
                    feedHeaderClickCallback?.invoke(feedData)
                }
                this.userPicFrame.setOnClickListener {
                    feedHeaderClickCallback?.invoke(feedData)
                }
            } else {
                // Hides the card and shows the loader. None of the listeners above are attached in
                // this case.
                feedCardLayout.visibility = GONE
                loading.visibility = VISIBLE
            }
        }
    }

    /**
     * Appends one label to the tag line with a ", " separator. Starting from "", adding Hunting
     * and then Fishing gives "Hunting" and then "Hunting, Fishing". ViewHolder2.bind clears tvTag
     * first, so labels do not pile up on a recycled holder.
     */
    private fun setTagEvent(title: String, tvTag: TextView) {
        if(tvTag.text.length == 0){
            tvTag.text = title
        }
        else{
            tvTag.text = "${tvTag.text}, ${title}"
        }

    }

    /**
     * Looks up every view of the event card once, at creation. Its bind fills them from event_rec,
     * taken from the entry or, for a share, from the shared post.
     */
    inner class ViewHolder2(view: View) : RecyclerView.ViewHolder(view) {
        val adapter = this@FeedDetailsPostsAdapter
        val cvProf: CardView = view.findViewById(R.id.cvProfEvent)
        val ivUserPic: ImageView = view.findViewById(R.id.ivUserPic)
        val tvUserInitials: TextView = view.findViewById(R.id.tvUserInitials)
        val tvPostTime: TextView = view.findViewById(R.id.tvPostTime)
        val ivCover: ImageView = view.findViewById(R.id.ivCover)
        val llParent: LinearLayout = view.findViewById(R.id.llParent)
        val rlEvent: RelativeLayout = view.findViewById(R.id.rlEvent)
        val ivLikeFeed: ImageView = view.findViewById(R.id.ivLikeFeed)
        val tvLike: TextView = view.findViewById(R.id.tvLike)
        val ivFeedOptionsEvent = view.findViewById<ImageView>(R.id.ivFeedOptionsEvent)
        val feedHeaderTextLayoutEvent: ConstraintLayout = view.findViewById(R.id.feedHeaderTextLayoutEvent)
        val tvEventName: TextView = view.findViewById(R.id.tvEventName)
        val ivFeedComment: ImageView = view.findViewById(R.id.ivFeedComment)
        val ivFeedShare: ImageView = view.findViewById(R.id.ivFeedShare)
        val tvDate: TextView = view.findViewById(R.id.tvDate)
        val requestActionsContainer: ConstraintLayout = view.findViewById(R.id.requestActionsContainer)
        val btngoing: MaterialButton = view.findViewById(R.id.btngoing)
        val tvViewAllComments: TextView = view.findViewById(R.id.tvViewAllComments)
        val tvComment2: TextView = view.findViewById(R.id.tvComment2)
        val tvSfUserName: TextView = view.findViewById(R.id.tvSfUserName)
        val tvSfPostTime: TextView = view.findViewById(R.id.tvSfPostTime)
        val tvSfUserInitials: TextView = view.findViewById(R.id.tvSfUserInitials)
        val ivSfUserPic: ImageView = view.findViewById(R.id.ivSfUserPic)
        val tvComment1: TextView = view.findViewById(R.id.tvComment1)
        val tvCommentUser2: TextView = view.findViewById(R.id.tvCommentUser2)
        val tvCommentUser1: TextView = view.findViewById(R.id.tvCommentUser1)
        val btnInterested: MaterialButton = view.findViewById(R.id.btnInterested)
        val llLike: LinearLayout = view.findViewById(R.id.llLikesEvent)
        val btnGoingPopup: MaterialButton = view.findViewById(R.id.btnGoingPopup)
        val btnInterestedPopup: MaterialButton = view.findViewById(R.id.btnInterestedPopup)
        val tvAdd: TextView = view.findViewById(R.id.tvAdd)
        val tvLikeString: TextView = view.findViewById(R.id.tvLikeString)
        val tvTag: TextView = view.findViewById(R.id.tvTag)
        val tvUserName: TextView = view.findViewById(R.id.tvUserName)
        val postCommentSectionLayout: ConstraintLayout = view.findViewById(R.id.postCommentSectionLayout)
        val sharedFeedCardSubHeaderLayout: ConstraintLayout = view.findViewById(
            R.id.sharedFeedCardSubHeaderLayout)
        val feedCardHeaderLayoutEvent: ConstraintLayout = view.findViewById(R.id.feedCardHeaderLayoutEvent)
        /**
         * Builds an event card: poster header, optional shared header, event name and dates,
         * access-point names, type tags, like count, comment preview, listeners, then the cover
         * and avatar images. A null or empty item leaves the holder as it was.
         */
        fun bind(position: Int) {
            val feedData = feedsList?.get(position)
            // tvAdd and tvTag are only ever appended to below, so both must start empty on each
            // bind.
            tvAdd.text = ""
            tvTag.text = ""
            if(feedData != null && feedData.isEmpty() == false) {
                // An exception anywhere in this block ends binding at that point. Views and
                // listeners after the failing step keep their previous values.
                try{
                    // var because a share replaces it with the shared post's event_rec, so the
                    // card describes the original event.
                    var eventRecJson = Util.getJsonObjectFromJsData(feedData,"event_rec")
                    // Always the outer entry's user_info, so for a share the main header shows the
                    // person who shared it.
                    val posterInfoJson = Util.getJsonObjectFromJsData(feedData,"user_info")
                    val sharedFeedJson = Util.getJsonObjectFromJsData(feedData,"shared_feed")
                    // For a share, the sub-header shows the original poster's name, initials,
                    // picture and post time. The else branch hides the strip that a recycled
                    // holder may still show.
                    if(sharedFeedJson.isEmpty() == false){
                        sharedFeedCardSubHeaderLayout.visibility = View.VISIBLE
                        eventRecJson = Util.getJsonObjectFromJsData(sharedFeedJson,"event_rec")
                        val sfPostername = Util.fromHtml(Util.getStringFromJsData(sharedFeedJson,
                            arrayListOf("user_info","name"), ""))
                        val sfPosteID = Util.getStringFromJsData(sharedFeedJson,
                            arrayListOf("user_info","user_id"), "")
                        val updatedTiming = Util.getStringFromJsonObject(sharedFeedJson,"update_time")
                        tvSfUserName.text = sfPostername
                        tvSfUserInitials.text = Util.getUserShortNameForProfilePicView(sfPostername) // setting the user initials
                        // setting the profile pic for cover story user
                        val sfPosterProfUrl = "https://search.photoapp.example/profilePic?mseq=$sfPosteID"
                        // Shows the picture first. Only if Glide fails to load it does the view
                        // switch to the initials set just above.
                        loadUserProfilePic(sfPosterProfUrl,ivSfUserPic,tvSfUserInitials)
                        val feedUpdateCaption = Util.getFeedTimeCaption(updatedTiming)
                        tvSfPostTime.text =  feedUpdateCaption
                    }else{
                        sharedFeedCardSubHeaderLayout.visibility = View.GONE
                    }
                    // Map features of the event. Each feature's geometry type and its properties
                    // decide whether its caption joins the access-point list below.
                    val event_geoJson = Util.getJsonObjectFromJsData(eventRecJson,"event_geojson")
                    val features = Util.getJsonArrayFromJsData(event_geoJson,"features")
                    val eventId = Util.getStringFromJsData(eventRecJson, arrayListOf("event_id"),"")
                    // Local holder for the values shown on the card. The listeners below capture
                    // eventDetails, so they see the values set during this bind.
                    data class PostDetail(var postName:String,
                                          var startTime:String,
                                          var endTime:String,
                                          var coverImage:String,
                                          var userName:String = "",
                                           var userId:String = "",
                                          var documentId:String = "",
                                          var eventId:String = "", var areas:ArrayList<String> = ArrayList(),
                                          var eventTypes:ArrayList<String> = ArrayList(),var updateTime:String = "")

                    var eventDetails = PostDetail("","","","")
                    // The event name is HTML-decoded before it is shown.
                    eventDetails.postName = Util.fromHtml(Util.getStringFromJsData(eventRecJson, arrayListOf("name"),""))
                    eventDetails.startTime = Util.getStringFromJsData(eventRecJson, arrayListOf("start_time"),"")
                    eventDetails.endTime = Util.getStringFromJsData(eventRecJson, arrayListOf("end_time"),"")
                    eventDetails.coverImage = Util.getStringFromJsData(eventRecJson, arrayListOf("main_img"),"")
                    // Event type codes, turned into tag labels further down.
                    val eventTypes = Util.getJsonArrayFromJsData(eventRecJson,
                        arrayListOf("type")
                    )
                    eventDetails.userName = Util.fromHtml(
                        Util.getStringFromJsData(posterInfoJson,
                            arrayListOf("name"),"")
                    )
                    eventDetails.userId = Util.getStringFromJsData(posterInfoJson,
                        arrayListOf("user_id"),"")
                    // updateTime and documentId come from the outer entry, not the event, so the
                    // post time and like state belong to this feed entry.
                    eventDetails.updateTime = Util.getStringFromJsonObject(feedData,"update_time")
                    eventDetails.documentId = Util.getStringFromJsonObject(feedData,"_id")
                    tvUserName.text = Util.fromHtml(eventDetails.userName)
                    tvUserInitials.text = Util.getUserShortNameForProfilePicView(eventDetails.userName) // Added user initials added
                    tvEventName.text = eventDetails.postName
                    // Both dates are formatted with the same caption function and joined as "start
                    // - end".
                    val startTime = Util.getEventSlotDateCaption(eventDetails.startTime)
                    val endTime = Util.getEventSlotDateCaption(eventDetails.endTime)
                    tvDate.text = "$startTime - $endTime"
                    // If the feed time caption comes out empty, the same update_time is formatted
                    // with the event slot time caption instead.
                    tvPostTime.text = Util.getFeedTimeCaption(eventDetails.updateTime)
                    if(tvPostTime.text.toString().length == 0){
                        tvPostTime.text = Util.getEventSlotTimeCaption(eventDetails.updateTime)
                    }
                    // Two sources of area names: a notes title and the areas selected for the
                    // event.
                    val notesJson = Util.getJsonObjectFromJsData(eventRecJson,
                        "notes"
                    )
                    val selectedAreaList = Util.getJsonArrayFromJsData(eventRecJson,
                        "selected_event_areas"
                    )
                    if(notesJson.isEmpty() == false && notesJson.containsKey("title")){
                        val title = Util.getStringFromJsData(notesJson,
                            arrayListOf("title"), ""
                        )
                        if(tvAdd.text.length == 0){
                            tvAdd.text = title

                        }

                    }
                    // fetching the area detail from the event
                    for(i in 0 until features.size){
                        // Only Point geometries whose properties mark isAccessPoint add their
                        // caption. For example, notes title "Meet" with features [Point access
                        // "North Gate", Polygon, Point access "Ramp"] gives "Meet, North Gate,
                        // Ramp".
                        val event = Util.getJsonObjectFromJsData(features[i].jsonObject,"properties")
                        val geometry = Util.getJsonObjectFromJsData(features[i].jsonObject,"geometry")
                        val isAccessPoint = Util.getBooleanFromJsonObject(event,"isAccessPoint")
                        val name = Util.getStringFromJsData(event,arrayListOf("caption"),"")
                        when (Util.getStringFromJsData(geometry,arrayListOf("type"),"")) {
                            "Point" -> {
                                if(isAccessPoint){
                                    tvAdd.visibility = View.VISIBLE
                                    if(tvAdd.text.length == 0){
                                        tvAdd.text = name
                                    }
                                    else{
                                        tvAdd.text = "${tvAdd.text}, ${name}"
                                    }
                                }
                            }
                        }

                    }
                    // Selected areas follow the same append rule but also need a non-empty
                    // caption. They are added after all map feature names.
                    if(selectedAreaList.size > 0){
                        for(i in selectedAreaList){
                            val name = Util.getStringFromJsData(i.jsonObject,
                                arrayListOf("caption"), "")
                            val isAccessPoint = Util.getBooleanFromJsonObject(i.jsonObject,"isAccessPoint")
                            val layerId = Util.getStringFromJsData(i.jsonObject,
                                arrayListOf("layerId"), "")
                            val gid = Util.getStringFromJsData(i.jsonObject,
                                arrayListOf("gid"), "")
                            val uid = Util.getStringFromJsData(i.jsonObject,
                                arrayListOf("uid"), "")
                            if(name.isNotEmpty() && isAccessPoint){
                                tvAdd.visibility = View.VISIBLE
                                if(tvAdd.text.length == 0){
                                    tvAdd.text = name
                                }
                                else{
                                    tvAdd.text = "${tvAdd.text}, ${name}"
                                }
                            }
                        }

                    }
                    // A count of 1 gives "1" with "Like", and 7 gives "7" with "Likes". Zero or a
                    // negative count hides the whole like container.
                    val totalLikes = Util.getIntFromJsData(feedData, "total_likes",0)
                    if(totalLikes > 0){

                        if(totalLikes == 1){
                            tvLike.text = totalLikes.toString()
                            tvLikeString.text = "Like"
                        }else{
                            tvLike.text = totalLikes.toString()
                            tvLikeString.text = "Likes"
                        }
                        tvLike.visibility = View.VISIBLE
                        tvLikeString.visibility = View.VISIBLE
                        llLike.visibility = View.VISIBLE
                        Timber.e("updated setting like text to %s and the visibility = visible",tvLike.text)
                    }else{
                        llLike.visibility = View.GONE
                    }
                    // Each element's JSON text keeps its quotes, so they are removed before
                    // matching. The codes H, F, C and O map to labels, and any other code adds
                    // nothing. For example, ["H","C"] gives "Hunting, Camping".
                    for(j in eventTypes){
                        when(j.toString().replace("\"","")) {
                            "H" -> {
                                setTagEvent("Hunting", tvTag)
                            }
                            "F" -> {
                                setTagEvent("Fishing", tvTag)
                            }
                            "C" -> {
                                setTagEvent("Camping", tvTag)
                            }
                            "O" -> {
                                setTagEvent("Others", tvTag)
                            }

                        }
                    }
                    // comment section
                    var totalComments = Util.getIntFromJsData(feedData,
                        "total_comments",0)
                    val comment_array = Util.getJsonArrayFromJsData(feedData,
                        "comments"
                    )
                    // Both a positive total and a non-empty comments array are needed. The total
                    // may be larger than the preview array. With total 5 and one preview the label
                    // reads "View all (5 Comments)" and the second row is hidden. At most two
                    // previews are shown.
                    if(totalComments > 0 && comment_array.isEmpty() == false){
                        postCommentSectionLayout.visibility = VISIBLE
                        val commentStr = if(totalComments == 1){
                            "View all (${totalComments} Comment)"
                        }
                        else{
                            "View all (${totalComments} Comments)"
                        }
                        tvViewAllComments.text = commentStr
                        tvViewAllComments.visibility = VISIBLE
                        tvCommentUser1.text = Util.fromHtml(Util.getStringFromJsonObject(comment_array[0].jsonObject,
                            "name"))
                        tvComment1.text = Util.getStringFromJsonObject(comment_array[0].jsonObject,
                            "comment")
                        if(comment_array.size >1){
                            tvCommentUser2.visibility = VISIBLE
                            tvComment2.visibility = VISIBLE
                            tvCommentUser2.text = Util.fromHtml(
                                Util.getStringFromJsonObject(comment_array[1].jsonObject,
                                    "name"))
                            tvComment2.text = Util.getStringFromJsonObject(comment_array[1].jsonObject,
                                "comment")
                        }else{
                            tvCommentUser2.visibility = GONE
                            tvComment2.visibility = GONE
                        }
                    }else{
                        postCommentSectionLayout.visibility = GONE
                    }


                    // Like state is looked up by the entry id, the same id the like callbacks
                    // below receive.
                    if(Util.isFeedLiked(eventDetails.documentId)){
                        ivLikeFeed.setImageResource(R.drawable.like_color)
                    }else{
                        ivLikeFeed.setImageResource(R.drawable.like)
                    }
                    // The event body, the comment icon and the comment section all open the event
                    // through eventClickCallback with the entry and position.
                    rlEvent.setOnClickListener {
                        eventClickCallback(feedData,position)

                    }
                    // The avatar card and the header text both open the poster's profile by user
                    // id.
                    cvProf.setOnClickListener {
                        userProfClickCallback(eventDetails.userId,position)
                    }
                    this.feedHeaderTextLayoutEvent.setOnClickListener {
                        userProfClickCallback(eventDetails.userId,position)
                    }
                    this.ivLikeFeed.setOnClickListener {
                        // Unlike the post card, which passes tvLike, this passes the word label
                        // tvLikeString as the text view the caller may update.
                        likeButtonClickCallback?.invoke(eventDetails.documentId,ivLikeFeed,position,llLike,tvLikeString)

                    }
                    this.sharedFeedCardSubHeaderLayout.setOnClickListener {
                        feedHeaderClickCallback?.invoke(sharedFeedJson)
                    }
                    this.ivFeedComment.setOnClickListener {
                        eventClickCallback(feedData,position)
                    }
                    this.ivFeedShare.setOnClickListener {
                        feedShareCallback?.invoke(feedData)
                    }
                    this.ivFeedOptionsEvent.setOnClickListener {
                        reportButtonClickCallback?.invoke(feedData)
                    }
                    this.llLike.setOnClickListener {

                        likeCountCallback?.invoke(eventDetails.documentId)
                    }
                    this.postCommentSectionLayout.setOnClickListener {
                        eventClickCallback(feedData,position)
                    }


                    // A non-empty cover path that does not start with "https:" (case ignored) gets
                    // that prefix, so a protocol-relative value beginning with // becomes an https
                    // address. An empty value is left as it is.
                    if(eventDetails.coverImage.isNotEmpty()){
                        if(eventDetails.coverImage.toString().startsWith("https:",true) == false){
                            eventDetails.coverImage = "https:${eventDetails.coverImage}"
                        }
                    }
                    loadEventCoverUsingURL(eventDetails.coverImage,ivCover)

                    // Loaded last, after all text and listeners are set.
                    loadUserProfilePic("https://search.photoapp.example/profilePic?mseq=${eventDetails.userId}",ivUserPic,tvUserInitials)

                }
                    catch (e: Exception){

                }



            }
        }
    }
    /**
     * Shows the cover view and loads the URL with Glide. Both listener methods return false, so
     * Glide keeps its default handling of the result on the target.
     */
    private fun loadEventCoverUsingURL(
        imageUrl: String,
        ivCover: ImageView
    ) {
        ivCover.visibility = VISIBLE
        GlideApp.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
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
            .into(ivCover)

    }
    /**
     * Any viewType other than VIEW_TYPE_ONE inflates the event layout. Inflating with the parent
     * but without attaching lets RecyclerView attach the row and still apply the parent's layout
     * params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_ONE) {
            val view = LayoutInflater.from(context).inflate(R.layout.feed_post_details_preview_card_layout, parent, false)
            ViewHolder1(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.events_feeds_custom_layout, parent, false)
            ViewHolder2(view)
        }
    }

    override fun getItemCount(): Int {
        return feedsList?.size ?: 0
    }


    /**
     * The type comes from viewTypeList and not from the item's JSON, so the two lists must stay
     * aligned whenever either changes.
     */
    override fun getItemViewType(position: Int): Int {
        return viewTypeList[position].viewType
    }
    /**
     * The cast assumes the holder was created for the same type now stored at this position. If
     * viewTypeList changes for a position without the adapter being notified, the cast throws
     * ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = viewTypeList[position].viewType
        if (itemViewType == VIEW_TYPE_ONE) {
            holder as ViewHolder1
            holder.bind(position)
        } else {
            holder as ViewHolder2
            holder.bind(position)
        }
    }
    /**
     * Sets the album card's min and max height from a stored screen height. With a height of 2000
     * the minimum is 1600 and the maximum is 3820. These limits only take effect on a dimension
     * sized as match-constraint. When no height is stored, the params are reassigned unchanged.
     */
    private fun setPhotosContainerMaxHeight(holder: View) {
        val albumPhotosCardLayout = holder.findViewById<CardView>(
            R.id.albumPhotosCardLayout)
        val params = albumPhotosCardLayout.layoutParams as ConstraintLayout.LayoutParams
        val screenHeight = Util.getVal("appScreenHeight")
        if (screenHeight != null) {
            // The stored value must be an Int; any other type throws ClassCastException here.
            params.matchConstraintMinHeight = (0.80 * (screenHeight as Int)).toInt()
            params.matchConstraintMaxHeight = (1.91 * screenHeight.toInt()).toInt()

        }
        holder.findViewById<CardView>(R.id.albumPhotosCardLayout).layoutParams =
            params

    }

    /**
     * Builds the media list of a non-shared post and fills the card from the entry itself.
     * feed_media objects are used as they are. Without them, media.photos URLs are wrapped as
     * {"feed_photo_url": url} and media.videos objects are added after all photos. So two photos
     * and one video give [photo, photo, video], and the video fills tile 3.
     */
    private fun loadOriginalFeedLayout(
        holder: View, feedData: JsonObject,
        feedMediaList: ArrayList<JsonObject>
    ){
        var feedMediaArray = Util.getJsonArrayFromJsData(feedData, "feed_media")
        if(feedMediaArray.isEmpty()) {
            feedMediaArray = Util.getJsonArrayFromJsData(
                feedData,
                arrayListOf("media", "photos")
            )
            // This label is hidden only on the media.photos/media.videos path; the feed_media path
            // leaves it as it was.
            holder.findViewById<TextView>(R.id.tvCaptionForNoImagePost).visibility = GONE
            if(feedMediaArray.isEmpty() == false){
                for (photoData in feedMediaArray) {
                    // The URL is wrapped in a JSON object with no type field.
                    // loadFeedMediaInImageView reads such an item through its feed_photo_url
                    // branch and shows it as a photo.
                    val data = JSONObject()
                    data.put("feed_photo_url", photoData.content)
                    feedMediaList.add(Util.convertStringToJson(data.toString()))
                }
            }

            val feedVideoMediaArray = Util.getJsonArrayFromJsData(
                feedData,
                arrayListOf("media", "videos")
            )
            if (feedVideoMediaArray.isEmpty() == false) {
                var videoPaths = ArrayList<JsonObject>()
                for (i in feedVideoMediaArray) {
                    // jsonObject throws IllegalArgumentException if an element of the array is not
                    // a JSON object.
                    videoPaths.add(i.jsonObject)
                }
                feedMediaList.addAll(videoPaths)

            }

        }else{
            for(i in feedMediaArray){
                feedMediaList.add(i.jsonObject)
            }

        }


        // With media, the caption goes to tvPostText above the album and is hidden when empty.
        // Without media, the album is hidden and the caption goes to tvPostDescription. Each
        // branch sets every related view, so a recycled holder never mixes the two states.
        if(feedMediaList.isEmpty() == false) {
            loadFeedMediaView(holder, feedMediaList)
            holder.findViewById<ConstraintLayout>(
                R.id.albumPhotosPreviewLayout).visibility = VISIBLE
            holder.findViewById<TextView>(R.id.tvPostDescription).visibility = GONE
            holder.findViewById<CardView>(
                R.id.albumPhotosCardLayout).visibility = VISIBLE
            if (Util.getStringFromJsonObject(feedData,"caption").length > 0) {
                holder.findViewById<TextView>(R.id.tvPostText).text =
                    HtmlCompat.fromHtml(Util.getStringFromJsonObject(feedData,"caption"), 0)
                holder.findViewById<TextView>(R.id.tvPostText)
                    .visibility = VISIBLE
            } else {
                holder.findViewById<TextView>(R.id.tvPostText)
                    .visibility = GONE

            }

        } else{
            holder.findViewById<ConstraintLayout>(
                R.id.albumPhotosPreviewLayout).visibility = GONE
            holder.findViewById<TextView>(R.id.tvPostDescription).visibility = VISIBLE
            holder.findViewById<TextView>(R.id.tvPostText)
                .visibility = GONE
            holder.findViewById<TextView>(R.id.tvPostDescription)
                    .text = HtmlCompat.fromHtml(Util.getStringFromJsonObject(feedData,"caption"), 0)
            holder.findViewById<CardView>(
                R.id.albumPhotosCardLayout).visibility = View.GONE

        }
        // Clearing the text when there is no location stops a recycled holder from showing the
        // previous post's place.
        val locationJSON = Util.getJsonObjectFromJsData(feedData, "location")
        if (locationJSON.isEmpty() == false) {
            holder.findViewById<TextView>(R.id.tvLocation).text =
                getLocationString(locationJSON)
        } else {
            holder.findViewById<TextView>(R.id.tvLocation).text = ""
        }

        // An activity icon is shown only for "H" or "F"; any other value hides its container.
        setActivityTypeIcon(Util.getStringFromJsonObject(feedData,"activity_type"),holder)

        val posterName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info","name"),""))
        val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info","user_id"),"")
        holder.findViewById<TextView>(R.id.tvUserName).text = Util.fromHtml(posterName)
        holder.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(posterName) // Added user initials

        // Hides user initials

        holder.findViewById<TextView>(R.id.tvUserInitials).visibility = GONE
        // setting the profile pic for user
        val profilePicUrl = "https://search.photoapp.example/profilePic?mseq=$userId"
        // Starts with the picture visible. Only a failed load shows the initials hidden just
        // above.
        loadUserProfilePic(profilePicUrl,holder.findViewById(R.id.ivUserPicGroupFeed), holder.findViewById(R.id.tvUserInitials))
        // The card is made visible here, but populateAssociatedAreaCardView hides it again when
        // area_card_uid is empty.
        val areaInfo = Util.getJsonObjectFromJsData(feedData, "area_info")
        if (areaInfo.isEmpty()) {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility =
                View.GONE
        } else {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = VISIBLE
            populateAssociatedAreaCardView(areaInfo, holder)

        }

        // tvLike always gets the bare number, even 0. tvLikeCount gets "1 like" or, for example,
        // "12 likes", and the container holding them is hidden when the count is 0 or less.
        val totalLikeCount = Util.getIntFromJsData(feedData, "total_likes",0)
        Timber.e("updated feed like count = %s for %s",totalLikeCount,feedData)
        holder.findViewById<TextView>(R.id.tvLike).text =
            "${totalLikeCount}"
        if(totalLikeCount > 0){

            if(totalLikeCount == 1){
                holder.findViewById<TextView>(R.id.tvLikeCount).text = "${totalLikeCount} like"
            }else{
                holder.findViewById<TextView>(R.id.tvLikeCount).text = "${totalLikeCount} likes"
            }

            holder.findViewById<LinearLayout>(R.id.llLikesD).visibility = VISIBLE
            Timber.e("updated setting like text to %s and the visibility = visible",
                holder.findViewById<TextView>(R.id.tvLikeCount).text)
        }else{
            holder.findViewById<LinearLayout>(R.id.llLikesD).visibility = View.GONE
            Timber.e("updated the visibility = gone")
        }
        // Same rule as the event card: the section needs a positive total and at least one
        // preview, and it shows one or two previews labelled "Comment" or "Comments".
        val commentCount = Util.getIntFromJsData(feedData, "total_comments",0)
        val commentArray = Util.getJsonArrayFromJsData(feedData, "comments")
        if(commentCount > 0 && commentArray.isEmpty() == false){
            holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout)
                .visibility = VISIBLE
            val commentStr = if(commentCount == 1){
                "View all (${commentCount} Comment)"
            }else{
                "View all (${commentCount} Comments)"
            }
            holder.findViewById<TextView>(R.id.tvViewAllComments).text =
                commentStr
            holder.findViewById<TextView>(R.id.tvViewAllComments).
            visibility = VISIBLE
            holder.findViewById<TextView>(R.id.tvCommentUser1).text = Util.fromHtml(Util.getStringFromJsonObject(
                commentArray[0].jsonObject,
                "name"))
            holder.findViewById<TextView>(R.id.tvComment1).text = Util.getStringFromJsonObject(
                commentArray[0].jsonObject,
                "comment")
            if(commentArray.size >1){
                holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = VISIBLE
                holder.findViewById<TextView>(R.id.tvComment2).visibility = VISIBLE
                holder.findViewById<TextView>(R.id.tvCommentUser2).text = Util.fromHtml(
                    Util.getStringFromJsonObject(commentArray[1].jsonObject,
                        "name"))
                holder.findViewById<TextView>(R.id.tvComment2).text = Util.getStringFromJsonObject(
                    commentArray[1].jsonObject,
                    "comment")
            }else{
                holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = GONE
                holder.findViewById<TextView>(R.id.tvComment2).visibility = GONE
            }
        }else{
            holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout)
                .visibility = GONE

            }
        }



    /**
     * Fills a share card. Media, the album caption, the area card, the activity icon, the group
     * name and the collapsed header come from the inner shared_feed. The main header, tvLocation,
     * likes and comments come from the outer entry. Media collection follows the same feed_media
     * then media.photos/media.videos order as loadOriginalFeedLayout.
     */
    private fun loadSharedFeedLayout(
        holder: View, feedData: JsonObject,
        feedMediaList: ArrayList<JsonObject>
    ) {
        val sharedFeedData = Util.getJsonObjectFromJsData(feedData, "shared_feed")
        val sharedFeedMediaArray = Util.getJsonArrayFromJsData(sharedFeedData, "feed_media")
        if(sharedFeedMediaArray.isEmpty()) {
            val feedMediaArray = Util.getJsonArrayFromJsData(
                sharedFeedData,
                arrayListOf("media", "photos")
            )
            holder.findViewById<TextView>(R.id.tvCaptionForNoImagePost).visibility = GONE
            if(feedMediaArray.isNotEmpty()){
                for (photoData in feedMediaArray) {
                    val data = JSONObject()
                    data.put("feed_photo_url", photoData.content)
                    feedMediaList.add(Util.convertStringToJson(data.toString()))
                }
            }

            val feedVideoMediaArray = Util.getJsonArrayFromJsData(
                sharedFeedData,
                arrayListOf("media", "videos")
            )

            if (feedVideoMediaArray.isNotEmpty()) {
                var videoPaths = ArrayList<JsonObject>()
                for (i in feedVideoMediaArray) {
                    videoPaths.add(i.jsonObject)
                }
                feedMediaList.addAll(videoPaths)

            }

        }else{
            for(i in sharedFeedMediaArray){
                feedMediaList.add(i.jsonObject)
            }

        }
        if(feedMediaList.isNotEmpty()) {
            loadFeedMediaView(holder, feedMediaList)
            holder.findViewById<ConstraintLayout>(
                R.id.albumPhotosPreviewLayout).visibility = VISIBLE
            holder.findViewById<TextView>(R.id.tvPostDescription).visibility = GONE
            holder.findViewById<CardView>(
                R.id.albumPhotosCardLayout).visibility = VISIBLE
            if (Util.getStringFromJsonObject(sharedFeedData,"caption").length > 0) {
                holder.findViewById<TextView>(R.id.tvPostText).text =
                    HtmlCompat.fromHtml(Util.getStringFromJsonObject(sharedFeedData,"caption"),
                        0)
                holder.findViewById<TextView>(R.id.tvPostText)
                    .visibility = VISIBLE
            } else {
                holder.findViewById<TextView>(R.id.tvPostText)
                    .visibility = GONE

            }

        } else{
            holder.findViewById<ConstraintLayout>(
                R.id.albumPhotosPreviewLayout).visibility = GONE
            holder.findViewById<TextView>(R.id.tvPostDescription).visibility = VISIBLE
            holder.findViewById<TextView>(R.id.tvPostText)
                .visibility = GONE
                holder.findViewById<TextView>(R.id.tvPostDescription)
                    .text = HtmlCompat.fromHtml(
                        Util.getStringFromJsonObject(feedData, "caption"),
                        0)

            holder.findViewById<CardView>(
                R.id.albumPhotosCardLayout).visibility = View.GONE

        }

        // The card shows two locations: the sharer's in tvLocation and the original post's in
        // tvSfLocation. Each is cleared when missing.
        val locationJSON = Util.getJsonObjectFromJsData(feedData, "location")
        if (locationJSON.isEmpty() == false) {
            holder.findViewById<TextView>(R.id.tvLocation).text =
                getLocationString(locationJSON)
        } else {
            holder.findViewById<TextView>(R.id.tvLocation).text = ""
        }

         // Collapsed location
        val sfLocationJSON = Util.getJsonObjectFromJsData(sharedFeedData, "location")
        if (sfLocationJSON.isEmpty() == false) {
            holder.findViewById<TextView>(R.id.tvSfLocation).text =
                getLocationString(sfLocationJSON)
        }else{
            holder.findViewById<TextView>(R.id.tvSfLocation).text = ""
        }




        val posterName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info","name"),""))
        val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info","user_id"),"")
        holder.findViewById<TextView>(R.id.tvUserName).text = Util.fromHtml(posterName)
        holder.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(posterName) // Added user initials

        // Hides user initials
        holder.findViewById<TextView>(R.id.tvUserInitials).visibility = GONE

        // Read from the shared post's group_rec. An empty name hides both group labels and both
        // arrows. A non-empty name sets and shows tvSGroupName and ivArrowGrp.
        val groupName = Util.getStringFromJsData(sharedFeedData, arrayListOf("group_rec","group_name"),"")


        if(groupName.isNullOrEmpty() || groupName.length == 0){
            holder.findViewById<TextView>(R.id.tvSGroupName).visibility = GONE
            holder.findViewById<TextView>(R.id.tvGroupName).visibility = GONE
            holder.findViewById<ImageView>(R.id.ivArrowGrp).visibility = GONE
            holder.findViewById<ImageView>(R.id.ivArrowNames).visibility = GONE

        }
        else{
            holder.findViewById<TextView>(R.id.tvSGroupName).text = groupName
            holder.findViewById<TextView>(R.id.tvSGroupName).visibility = VISIBLE
            holder.findViewById<ImageView>(R.id.ivArrowGrp).visibility = VISIBLE

        }


        // Shared feed user collapsed
        val sf_posterName = Util.fromHtml(Util.getStringFromJsData(sharedFeedData, arrayListOf("user_info","name"),""))
        holder.findViewById<TextView>(R.id.tvSfUserName).text = sf_posterName
        holder.findViewById<TextView>(R.id.tvSfUserInitials).text = Util.getUserShortNameForProfilePicView(sf_posterName) // Added user initials

        // Hides user initials
        holder.findViewById<TextView>(R.id.tvSfUserInitials).visibility = GONE




        // The outer poster's picture goes to the main avatar, and the original poster's picture
        // goes to the collapsed header avatar below. Each falls back to its own initials.
        val profilePicUrl = "https://search.photoapp.example/profilePic?mseq=$userId"
        loadUserProfilePic(profilePicUrl,holder.findViewById(R.id.ivUserPicGroupFeed),holder.findViewById(R.id.tvUserInitials))

        // shared feed card profile pic
        val sf_profilePicUrl = "https://search.photoapp.example/profilePic?mseq=${Util.getStringFromJsData(sharedFeedData, arrayListOf("user_info","user_id"),"")}"
        loadUserProfilePic(sf_profilePicUrl,holder.findViewById(R.id.ivSfUserPic),holder.findViewById(R.id.tvSfUserInitials))

        // Area card and activity icon describe the shared post, matching the areaCardJson that
        // bind sends on tap.
        val areaInfo = Util.getJsonObjectFromJsData(sharedFeedData, "area_info")

        if (areaInfo.isEmpty()) {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility =
                View.GONE
        } else {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = VISIBLE
            populateAssociatedAreaCardView(areaInfo, holder)

        }
        setActivityTypeIcon(Util.getStringFromJsonObject(sharedFeedData,"activity_type"),holder)
        // Likes and comments are the share entry's own, consistent with bind using the outer _id
        // for like state.
        val totalLikeCount = Util.getIntFromJsData(feedData, "total_likes",0)
        Timber.e("updated feed like count = %s for %s",totalLikeCount,feedData)
        holder.findViewById<TextView>(R.id.tvLike).text =
            "${totalLikeCount}"
        if(totalLikeCount > 0){

            if(totalLikeCount == 1){
                holder.findViewById<TextView>(R.id.tvLikeCount).text = "${totalLikeCount} like"
            }else{
                holder.findViewById<TextView>(R.id.tvLikeCount).text = "${totalLikeCount} likes"
            }
            Timber.e("updated setting like text to %s and the visibility = visible",
                holder.findViewById<TextView>(R.id.tvLikeCount).text)
            holder.findViewById<LinearLayout>(R.id.llLikesD).visibility = VISIBLE
        }else{
            holder.findViewById<LinearLayout>(R.id.llLikesD).visibility = View.GONE
            Timber.e("updated visibility = gone")
        }
        // Same preview rule as the original layout, but the label is lower case, as in "View all
        // (3 comments)".
        val commentCount = Util.getIntFromJsData(feedData, "total_comments",0)
        val commentArray = Util.getJsonArrayFromJsData(feedData, "comments")
        if(commentCount > 0 && commentArray.isEmpty() == false){
            holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout)
                .visibility = VISIBLE
            val commentStr = if(commentCount == 1){
                "View all (${commentCount} comment)"
            }else{
                "View all (${commentCount} comments)"
            }
            holder.findViewById<TextView>(R.id.tvViewAllComments).text =
                commentStr
            holder.findViewById<TextView>(R.id.tvViewAllComments).
            visibility = VISIBLE
            holder.findViewById<TextView>(R.id.tvCommentUser1).text = Util.fromHtml(Util.getStringFromJsonObject(
                commentArray[0].jsonObject,
                "name"))
            holder.findViewById<TextView>(R.id.tvComment1).text = Util.getStringFromJsonObject(
                commentArray[0].jsonObject,
                "comment")
            if(commentArray.size >1){
                holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = VISIBLE
                holder.findViewById<TextView>(R.id.tvComment2).visibility = VISIBLE
                holder.findViewById<TextView>(R.id.tvCommentUser2).text = Util.fromHtml(
                    Util.getStringFromJsonObject(commentArray[1].jsonObject,
                        "name"))
                holder.findViewById<TextView>(R.id.tvComment2).text = Util.getStringFromJsonObject(
                    commentArray[1].jsonObject,
                    "comment")
            }else{
                holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = GONE
                holder.findViewById<TextView>(R.id.tvComment2).visibility = GONE

            }

        }
        else{
            holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout)
                .visibility = GONE
        }

    }


    /**
     * Shows the container first, so a recycled holder that hid it can show it again. Then "H"
     * gives the hunting icon, "F" the fishing icon, and anything else, including an empty value,
     * hides the container.
     */
    private fun setActivityTypeIcon(activityType: String, holder: View) {
        holder.findViewById<CardView>(R.id.activityTypeIconContainer).visibility = VISIBLE
        if (activityType.contentEquals("H")) {
            holder.findViewById<ImageView>(R.id.ivActivityType).setImageResource(R.drawable.sm_hunting_icon)
        } else if (activityType.contentEquals("F")) {
            holder.findViewById<ImageView>(R.id.ivActivityType).setImageResource(R.drawable.sm_fishing_icon)
        } else {
            holder.findViewById<CardView>(R.id.activityTypeIconContainer).visibility = View.GONE

        }


    }

    /**
     * Joins city, state and country, then removes gaps left by empty parts. "Reno", "", "US" gives
     * "Reno, , US" and then "Reno, US". "Reno", "", "" gives "Reno, , " and then "Reno,", and
     * trimming the comma leaves "Reno". All three empty gives "".
     */
    private fun getLocationString(locationInfo: JsonObject): String {
        var location = "${Util.getStringFromJsonObject(locationInfo,"city")}, " +
                "${Util.getStringFromJsonObject(locationInfo,"state")}, " +
                "${Util.getStringFromJsonObject(locationInfo,"country")}"
        location = location.replace(", ,",",")
        return location.trim().trim(',')

    }
    /**
     * Shows the picture view and hides the initials before loading, because a recycled holder may
     * still show initials from an earlier failure. A failed load swaps them, and a successful load
     * swaps them back. Both methods return false, so Glide still updates the target as usual.
     */
    private fun loadUserProfilePic(
        imageUrl: String,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ) {
        ivUserPic.visibility = VISIBLE
        tvUserInitials.visibility = GONE

        GlideApp.with(context)
            .load(imageUrl)
            .fitCenter()
            .centerCrop()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // fall back to the user initials when the picture is missing
                    ivUserPic.visibility = GONE
                    tvUserInitials.visibility = VISIBLE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = VISIBLE
                    tvUserInitials.visibility = GONE
                    return false
                }
            })
            .into(ivUserPic)

    }
    /**
     * No area_card_uid hides the area card. Otherwise the state code appears, tinted green for
     * sub_type H or with the fishing color for F. Any other sub_type hides the state code and
     * shows an icon chosen from the layer name, or the default circle icon when the layer is
     * empty.
     */
    private fun populateAssociatedAreaCardView(
        areaInfo: JsonObject,
        layoutView: View
    ) {

        val areaCardId = Util.getStringFromJsonObject(areaInfo,"area_card_uid")
        if (areaCardId.isEmpty()) {
            layoutView.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility =
                View.GONE
        } else {
            val stateShortName = Util.getStringFromJsonObject(areaInfo,"stcd")
            layoutView.findViewById<TextView>(R.id.tvState).text = stateShortName
            layoutView.findViewById<TextView>(R.id.tvState).visibility = VISIBLE
            // The overlay icon is hidden first, so only the final else branch shows it.
            layoutView.findViewById<ImageView>(R.id.ivOverlayType).visibility = GONE
            val areaType = Util.getStringFromJsonObject(areaInfo,"sub_type")
            if (areaType.contentEquals("H")) {
                layoutView.findViewById<TextView>(R.id.tvState).backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.fw_green_color))
            } else if (areaType.contentEquals("F")) {
                layoutView.findViewById<TextView>(R.id.tvState).backgroundTintList =
                    ColorStateList.valueOf(context.getColor(R.color.fishingThemeColor))
            } else {
                val layer = Util.getStringFromJsonObject(areaInfo,"layer")
                val icon = if (layer.isEmpty()) {
                    R.drawable.icon_11_circle
                } else {
                    Util.getLayerIconFromLayerName(
                        layer
                    )
                }
                layoutView.findViewById<TextView>(R.id.tvState).visibility = GONE
                layoutView.findViewById<ImageView>(R.id.ivOverlayType).visibility = VISIBLE
                layoutView.findViewById<ImageView>(R.id.ivOverlayType).setImageResource(icon)
            }
        }

    }


    /**
     * Marks a tile as holding a video by setting the overlay foreground, the play button and the
     * shared mute icon. loadFeedMediaView later checks that foreground to decide whether the mute
     * icon stays visible.
     */
    private fun loadVideoView(
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        exoFeedVideo: PlayerView,
        ivMute: ImageView,
    ) {

            ivFeedPhoto.foreground = ContextCompat.getDrawable(context,R.drawable.video_overlay)
            ivPlayButton.visibility = VISIBLE
            ivMute.visibility = VISIBLE

    }

    /**
     * Marks a tile as a photo. The mute icon is shared by the whole card, so a photo placed after
     * a video hides it. loadFeedMediaView checks all shown tiles afterwards to restore it.
     */
    private fun loadPhotoView(
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        exoPlayerView: PlayerView,
        ivMute: ImageView,
    ) {
            ivFeedPhoto.foreground = null
            ivPlayButton.visibility = GONE
            exoPlayerView.visibility = GONE
            ivMute.visibility = GONE

    }

    /**
     * Chooses photo or video handling for one tile. A type of "I" loads url as a photo, and any
     * other non-empty type loads thumbnail as a video. imageIndex is passed on to loadPhoto, where
     * only index 0 can change the album layout.
     */
    private fun loadFeedMediaInImageView(
        mediaJson: JsonObject,
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        imageIndex:Int = -1,
        holder: View
    ): String {
        var orientationCode = "p"
        val mediaType = Util.getStringFromJsonObject(mediaJson,"type")
        if (mediaType.isNotEmpty()) {
            if (mediaType.contentEquals("I")) {
                orientationCode = loadPhoto(ivFeedPhoto,Util.getStringFromJsonObject(mediaJson,"url"),imageIndex, holder)
                val exoPlayerView = holder.findViewById<PlayerView>(R.id.exoplayer_feed_post)
                val ivMute = holder.findViewById<ImageView>(R.id.ivMutePosts)
                loadPhotoView(ivFeedPhoto,ivPlayButton,exoPlayerView,ivMute)
            } else {
                orientationCode = loadPhoto(ivFeedPhoto,Util.getStringFromJsonObject(mediaJson,"thumbnail"),imageIndex, holder)
                val exoPlayerView = holder.findViewById<PlayerView>(R.id.exoplayer_feed_post)
                val ivMute = holder.findViewById<ImageView>(R.id.ivMutePosts)
                loadVideoView(ivFeedPhoto,ivPlayButton,exoPlayerView,ivMute)
            }

        }else {
            // No media type: a non-empty feed_photo_url is a photo, otherwise the thumbnail of a video is shown
            val photoUrl = Util.getStringFromJsonObject(mediaJson,"feed_photo_url")
            if (photoUrl.isNotEmpty()) {
                orientationCode = loadPhoto(ivFeedPhoto,photoUrl,imageIndex, holder)
                val exoPlayerView = holder.findViewById<PlayerView>(R.id.exoplayer_feed_post)
                val ivMute = holder.findViewById<ImageView>(R.id.ivMutePosts)
                loadPhotoView(ivFeedPhoto,ivPlayButton,exoPlayerView,ivMute)
            } else {
                orientationCode = loadPhoto(ivFeedPhoto,Util.getStringFromJsonObject(mediaJson,"thumbnail"),imageIndex, holder)
                val exoPlayerView = holder.findViewById<PlayerView>(R.id.exoplayer_feed_post)
                val ivMute = holder.findViewById<ImageView>(R.id.ivMutePosts)
                loadVideoView(ivFeedPhoto,ivPlayButton,exoPlayerView,ivMute)

            }
        }

        return orientationCode
    }

    /**
     * Fills up to three tiles from the first three media items. Tile 1 is hidden before the empty
     * check, so an empty list leaves no tile visible. For one or two items, the portrait layout is
     * applied right away.
     */
    private fun loadFeedMediaView(holder: View, feedMediaList: ArrayList<JsonObject>) {
        holder.findViewById<FrameLayout>(R.id.photo1Frame).visibility = GONE
        if (feedMediaList.isEmpty()) {
            return
        }
        holder.findViewById<FrameLayout>(R.id.photo1Frame).visibility = VISIBLE
        holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = GONE
        holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = GONE
        when (feedMediaList.size) {
            1 -> {
                holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = GONE
                holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = GONE
                val mediaContent1 = feedMediaList[0].jsonObject
                loadFeedMediaInImageView(
                    mediaContent1,
                    holder.findViewById(R.id.ivFeedPhoto1),
                    holder.findViewById(R.id.ivPlayButton1),
                    holder = holder
                )
                // With tiles 2 and 3 hidden, the portrait constraints are applied to the single
                // visible tile.
                loadPortraitView(holder)

            }
            2 -> {
                holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = VISIBLE

                val mediaContent1 = feedMediaList[0].jsonObject
                loadFeedMediaInImageView(
                    mediaContent1,
                    holder.findViewById(R.id.ivFeedPhoto1),
                    holder.findViewById(R.id.ivPlayButton1),
                    holder = holder
                )

                val mediaContent2 = feedMediaList[1].jsonObject
                loadFeedMediaInImageView(
                    mediaContent2,
                    holder.findViewById(R.id.ivFeedPhoto2),
                    holder.findViewById(R.id.ivPlayButton2),
                    holder = holder
                )
                loadPortraitView(holder)

            }
            else -> {
                // Only this call passes index 0. With three or more items, the first image's
                // shape, once it arrives, picks the landscape or portrait layout.
                val mediaContent1 = feedMediaList[0].jsonObject
                loadFeedMediaInImageView(
                    mediaContent1,
                    holder.findViewById(R.id.ivFeedPhoto1),
                    holder.findViewById(R.id.ivPlayButton1),
                    imageIndex = 0,
                    holder = holder
                )

                val mediaContent2 = feedMediaList[1].jsonObject
                loadFeedMediaInImageView(
                    mediaContent2,
                    holder.findViewById(R.id.ivFeedPhoto2),
                    holder.findViewById(R.id.ivPlayButton2),
                    holder = holder
                )

                val mediaContent3 = feedMediaList[2].jsonObject
                loadFeedMediaInImageView(
                    mediaContent3,
                    holder.findViewById(R.id.ivFeedPhoto3),
                    holder.findViewById(R.id.ivPlayButton3),
                    holder = holder
                )
                holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = VISIBLE
                holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = VISIBLE



            }
        }
        // A later photo slot hides the mute icon, so it is shown again when any visible slot holds
        // a video, which is marked by its overlay.
        val shownSlots = listOf(R.id.ivFeedPhoto1, R.id.ivFeedPhoto2, R.id.ivFeedPhoto3)
            .take(minOf(feedMediaList.size, 3)).map { holder.findViewById<ImageView>(it) }
        // For example, [video, photo]: tile 1 sets the mute icon and overlay, then tile 2's photo
        // hides the mute icon. Tile 1 still has its overlay, so the icon is shown again. Only
        // tiles in use are checked, so an overlay left on an unused tile does not count.
        if (shownSlots.any { it.foreground != null }) holder.findViewById<ImageView>(R.id.ivMutePosts).visibility = VISIBLE
        // The view-all overlay is set on tile 3 only after the check above. So it never counts as
        // a video, and it replaces any video overlay tile 3 had. With five items, tiles show items
        // 0 to 2, and a tap on tile 3 opens the viewer at 0.
        if (feedMediaList.size > 3) {
            holder.findViewById<TextView>(R.id.tvViewAll).visibility = VISIBLE
            holder.findViewById<ImageView>(R.id.ivFeedPhoto3).foreground =
                ContextCompat.getDrawable(context,R.drawable.image_overlay)
        } else {
            holder.findViewById<TextView>(R.id.tvViewAll).visibility = GONE
        }
    }
    /**
     * Rearranges the album so tile 1 fills the top row and tiles 2 and 3 sit side by side below
     * it. Tiles 1 and 2 form a vertical chain with equal weights, so with match-constraint heights
     * each row gets half the height. It starts from a clone of the current constraints and applies
     * the result to the same layout.
     */
    fun loadLandscapeView(holder: View) {
        val set = ConstraintSet()
        set.clone(holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout))
        val viewId = holder.findViewById<FrameLayout>(R.id.photo1Frame).id
        set.connect(viewId,ConstraintSet.LEFT,ConstraintSet.PARENT_ID,ConstraintSet.LEFT,
            0)
        set.connect(viewId,ConstraintSet.RIGHT,ConstraintSet.PARENT_ID,ConstraintSet.RIGHT,
            0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id,
            ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id,
            ConstraintSet.BOTTOM,holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.TOP,0)

        set.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.LEFT,ConstraintSet.PARENT_ID,ConstraintSet.LEFT,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.RIGHT,holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.LEFT,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.TOP,holder.findViewById<FrameLayout>(R.id.photo1Frame).id,
            ConstraintSet.BOTTOM,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM,0)

        set.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.LEFT,holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.RIGHT,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,ConstraintSet.RIGHT,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.TOP,holder.findViewById<FrameLayout>(R.id.photo1Frame).id,
            ConstraintSet.BOTTOM,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM,0)
        set.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo1Frame).id,
            1.0f)
        set.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            1.0f)
        set.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            1.0f)

        set.applyTo(holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout))
        Timber.e("::Loading landscape view")
    }
    /**
     * Rearranges the album so tile 1 fills the left side from top to bottom and tiles 2 and 3 are
     * stacked on the right. The 0.5 and 0.5 weights on the chain of tiles 2 and 3 split the right
     * column into equal halves when their heights are match-constraint.
     */
    fun loadPortraitView(holder: View) {
        val set = ConstraintSet()
        set.clone(holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout))

        val viewId = holder.findViewById<FrameLayout>(R.id.photo1Frame).id

        set.connect(viewId,ConstraintSet.LEFT,ConstraintSet.PARENT_ID,ConstraintSet.LEFT,
            0)
        set.connect(viewId,ConstraintSet.RIGHT,holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.LEFT,0)

        set.connect(viewId,ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM,
            0)
        set.connect(viewId,ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,ConstraintSet.TOP,0)

        set.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.LEFT,holder.findViewById<FrameLayout>(R.id.photo1Frame).id,
            ConstraintSet.RIGHT,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,ConstraintSet.RIGHT,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.BOTTOM,holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.TOP,0)

        set.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.LEFT,holder.findViewById<FrameLayout>(R.id.photo1Frame).id,
            ConstraintSet.RIGHT,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,ConstraintSet.RIGHT,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.TOP,holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            ConstraintSet.BOTTOM,0)
        set.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM,0)

        set.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo1Frame).id,
            1.0f)
        set.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo2Frame).id,
            0.5f)
        set.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo3Frame).id,
            0.5f)

        set.applyTo(holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout))
        Timber.e("::Loading portrait view")
    }
    /**
     * Makes the view visible and loads the URL with Glide, adding "https:" when the URL does not
     * start with it. The farwide_loader drawable is shown as a thumbnail until the image arrives.
     * When imageIndex is 0, the image's size, once loaded, picks the album layout.
     */
    private fun loadPhoto(iv: ImageView, rawUrl: String,
                          imageIndex:Int = -1, holder: View): String {
        var orientationCode = "p" // p photo, l landscape view
        var loadUrl = ""
        if (rawUrl.isNotEmpty()) {
            loadUrl = rawUrl
            if (loadUrl.startsWith("https:", true) == false) {
                loadUrl = "https:$loadUrl"
            }
        }
        iv.visibility = VISIBLE
        iv.scaleType = ImageView.ScaleType.CENTER
        GlideApp.with(context)
            .load(loadUrl)
            .fitCenter()
            .centerCrop()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // the first of three or more media decides the album layout
                    if (imageIndex == 0 && resource != null) {
                        // Strictly wider than tall gives landscape, for example 1200 by 800.
                        // Square or taller images, such as 800 by 800, keep the portrait layout.
                        if (resource.intrinsicWidth > resource.intrinsicHeight) {
                            orientationCode = "l"
                            loadLandscapeView(holder)
                        } else {
                            loadPortraitView(holder)
                        }
                    }
                    return false
                }
            })
            .thumbnail(GlideApp.with(context).load(R.drawable.farwide_loader))
            .into(iv)
        return orientationCode
    }



}
