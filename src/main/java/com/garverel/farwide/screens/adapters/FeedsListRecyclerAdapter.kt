/*
 * Binds a list of feed JSON objects to a RecyclerView, choosing for each position between a post
 * card and an event card from the matching entry of viewTypeList. Each holder's bind reads fields
 * through Util lookups, fills text, toggles visibility, starts Glide image loads and installs
 * click listeners that pass the current item to the constructor callbacks. Post cards go through
 * loadOriginalFeedLayout or loadSharedFeedLayout, which gather the media list that
 * loadFeedMediaView lays out in up to three slots. Glide listeners share state with these loaders,
 * and LoadPhotoListener can rearrange the slot constraints through loadLandscapeView or
 * loadPortraitView once an image arrives.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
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

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

import org.json.JSONObject

import timber.log.Timber

/**
 * feedsList and viewTypeList are read at the same adapter position, so viewTypeList needs at least
 * as many entries as feedsList, and a null feedsList gives an empty list. Callbacks typed as
 * nullable are invoked with ?.invoke, so passing null makes that action do nothing.
 * eventClickCallback, muteClickCallback and userProfClickCallback are non-null and are called
 * directly. userAllEventDetails is scanned on every event-card bind to find the logged-in user's
 * going or interested state for that event.
 */
class FeedsListRecyclerAdapter(private val context: Context,
                               private val loggedInUserID: String?,
                               private val feedsList: ArrayList<JsonObject?>?,
                               private val viewTypeList: ArrayList<groupFeedItemType>,
                               private val userAllEventDetails : ArrayList<JsonObject>,
                               internal val feedHeaderClickCallback: ((JsonObject) -> Unit)?,
                               internal val likeButtonClickCallback: ((String, ImageView, Int, LinearLayout, TextView) -> Unit)?,
                               internal val reportButtonClickCallback: ((JsonObject) -> Unit)?,
                               internal val areaCardClickCallback: ((JsonObject) -> Unit)?,
                               internal val likeCountCallback: ((String) -> Unit)?,
                               internal val feedShareCallback: ((JsonObject) -> Unit)?,
                               internal val photoClickCallback: ((ArrayList<JsonObject>, Int) ->Unit)?,
                               internal val eventClickCallback: ((JsonObject, Int) -> Unit),
                               internal val muteClickCallback: ((JsonObject, Int, ImageView) -> Unit),
                               internal val userProfClickCallback: ((String, Int) -> Unit),
                               internal val viewAllCommentClickCallback: ((JsonObject, Int) -> Unit)?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

                                // View type codes compared against groupFeedItemType.viewType.
                                // Only VIEW_TYPE_ONE selects the post card in onCreateViewHolder
                                // and onBindViewHolder. Every other value, 2 included, falls
                                // through to the event card.
                                companion object {
                                    const val VIEW_TYPE_ONE = 1
                                    const val VIEW_TYPE_TWO = 2
                                }

                                // Appends a category label to whatever tvTag already shows, with a
                                // comma and space between labels, so calling it for Hunting and
                                // then Fishing yields "Hunting, Fishing". It never clears the
                                // view. This is why ViewHolder2.bind empties tvTag before the type
                                // loop; without that, a recycled holder would keep the previous
                                // event's labels in front of the new ones.
                                private fun setTagEvent(title : String, tvTag : TextView){
                                    if(tvTag.text.isEmpty()){
                                        tvTag.text = title
                                    }else{
                                        tvTag.text = "${tvTag.text}, $title"
                                    }
                                }

                                // Glide listener for event cover images that has no side effects.
                                // Both callbacks return false, which tells Glide the event was not
                                // consumed. Glide then still sets the loaded drawable on the
                                // target, or runs its own error handling, as usual.
                                class LoadEventCoverListener : RequestListener<Drawable>{

                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // No fallback is shown for a failed cover, unlike profile
                                        // pictures; Glide's own failure handling on the target is
                                        // left to run.
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable>,
                                        dataSource: DataSource,
                                        isFirstResponse: Boolean
                                    ): Boolean {

                                        return false
                                    }

                                }

                                // Swaps a profile picture for the initials text when the load
                                // fails. It holds the two views that loadUserProfilePic passes in,
                                // so it acts on whichever card started the request. Success leaves
                                // the state loadUserProfilePic set before the request, with the
                                // picture shown and the initials hidden.
                                class LoadUserProfilePicListener(private val ivUserPic: ImageView,
                                                                 private val tvUserInitials: TextView) : RequestListener<Drawable>{

                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // Fall back to the user's initials when no picture can be loaded
                                        ivUserPic.visibility = View.GONE
                                        tvUserInitials.visibility = View.VISIBLE
                                        // Returning false leaves the failure unconsumed, so Glide
                                        // still runs its own error handling on the target after
                                        // the views have been switched.
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable>,
                                        dataSource: DataSource,
                                        isFirstResponse: Boolean
                                    ): Boolean {

                                        // Nothing changes on success; returning false lets Glide
                                        // put the drawable into ivUserPic.
                                        return false
                                    }

                                }

                                // Makes the cover visible before the request because the load
                                // itself does not touch visibility. ViewHolder2.bind can pass an
                                // empty string when the event has no main_img, and the request is
                                // still issued in that case rather than skipped.
                                private fun loadEventCoverUsingURL(imageUrl: String?, ivCover: ImageView) {

                                    ivCover.visibility = View.VISIBLE

                                    GlideApp
                                        .with(context)
                                        .load(imageUrl)
                                        .listener(LoadEventCoverListener())
                                        .into(ivCover)
                                }

                                // Holder for the event card layout. Every view is looked up once
                                // when the holder is created. bind then rewrites text, visibility
                                // and listeners for each position, so any state that bind changes
                                // has to be set again on every call, or it carries over from the
                                // previous event shown in this recycled holder.
                                inner class ViewHolder2(view: View) : RecyclerView.ViewHolder(view) {
                                    val adapter = this@FeedsListRecyclerAdapter
                                    val cvProf: CardView = view.findViewById(R.id.cvProfEvent)
                                    val feedHeaderTextLayoutEvent: ConstraintLayout = view.findViewById(R.id.feedHeaderTextLayoutEvent)
                                    val ivUserPic: ImageView = view.findViewById(R.id.ivUserPic)
                                    val tvUserInitials: TextView = view.findViewById(R.id.tvUserInitials)
                                    val tvPostTime: TextView = view.findViewById(R.id.tvPostTime)
                                    val ivCover: ImageView = view.findViewById(R.id.ivCover)
                                    val llParent: LinearLayout = view.findViewById(R.id.llParent)
                                    val rlEvent: RelativeLayout = view.findViewById(R.id.rlEvent)
                                    val ivLikeFeed: ImageView = view.findViewById(R.id.ivLikeFeed)
                                    val tvLike: TextView = view.findViewById(R.id.tvLike)
                                    val ivFeedOptionsEvent = view.findViewById<ImageView>(R.id.ivFeedOptionsEvent)
                                    val tvEventName: TextView = view.findViewById(R.id.tvEventName)
                                    val ivFeedComment: ImageView = view.findViewById(R.id.ivFeedComment)
                                    val ivFeedShare: ImageView = view.findViewById(R.id.ivFeedShare)
                                    val tvDate: TextView = view.findViewById(R.id.tvDate)
                                    val requestActionsContainer: ConstraintLayout = view.findViewById(R.id.requestActionsContainer)
                                    val btngoing: MaterialButton = view.findViewById(R.id.btngoing)
                                    val tvViewAllComments: TextView = view.findViewById(R.id.tvViewAllComments)
                                    val tvComment2: TextView = view.findViewById(R.id.tvComment2)
                                    val tvComment1: TextView = view.findViewById(R.id.tvComment1)
                                    val tvCommentUser2: TextView = view.findViewById(R.id.tvCommentUser2)
                                    val tvCommentUser1: TextView = view.findViewById(R.id.tvCommentUser1)
                                    val btnInterested: MaterialButton = view.findViewById(R.id.btnInterested)
                                    val llLikesEvent: LinearLayout = view.findViewById(R.id.llLikesEvent)
                                    val tvSfUserName: TextView = view.findViewById(R.id.tvSfUserName)
                                    val tvSfPostTime: TextView = view.findViewById(R.id.tvSfPostTime)
                                    val tvSfUserInitials: TextView = view.findViewById(R.id.tvSfUserInitials)
                                    val ivSfUserPic: ImageView = view.findViewById(R.id.ivSfUserPic)
                                    val btnGoingPopup: MaterialButton = view.findViewById(R.id.btnGoingPopup)
                                    val btnInterestedPopup: MaterialButton = view.findViewById(R.id.btnInterestedPopup)
                                    val tvAdd: TextView = view.findViewById(R.id.tvAdd)
                                    val tvLikeString: TextView = view.findViewById(R.id.tvLikeString)
                                    val tvTag: TextView = view.findViewById(R.id.tvTag)
                                    val tvUserName: TextView = view.findViewById(R.id.tvUserName)
                                    val feedHeaderTextLayout: ConstraintLayout = view.findViewById(R.id.feedHeaderTextLayoutEvent)
                                    val postCommentSectionLayout: ConstraintLayout = view.findViewById(R.id.postCommentSectionLayout)
                                    val sharedFeedCardSubHeaderLayout: ConstraintLayout = view.findViewById(R.id.sharedFeedCardSubHeaderLayout)
                                    /**
                                     * Reads feedsList at position. A null entry or an empty object
                                     * returns early, after only the two text fields below have
                                     * been cleared, so the rest of the card keeps whatever the
                                     * previous binding left there.
                                     */
                                    fun bind(position: Int){
                                        val event = feedsList?.get(position)
                                        // tvAdd and tvTag are built by appending further down, so
                                        // both start empty on every bind. Without this, a reused
                                        // holder would show the last event's areas and tags ahead
                                        // of the new ones.
                                        tvAdd.text = ""
                                        tvTag.text = ""
                                        if (event != null) {
                                            if(event.isEmpty()){
                                                return
                                            }
                                            // Any exception thrown while reading or binding is
                                            // caught at the end and ends bind silently. Views
                                            // updated before the failing step keep their new
                                            // values, and the rest keep the previous item's
                                            // values.
                                            try {
                                                // Default state before the user's own status is
                                                // checked: the request action row is shown and both
                                                // status buttons are hidden. The loop over
                                                // userAllEventDetails may change this.
                                                btnInterestedPopup.visibility =View.GONE
                                                requestActionsContainer.visibility = View.VISIBLE
                                                btnGoingPopup.visibility = View.GONE
                                                // The event record starts as the item's event_rec
                                                // and is replaced by the shared feed's event_rec
                                                // when the item is a share. author always comes from
                                                // the outer item's user_info, so on a share the
                                                // header name, initials and hostId belong to the
                                                // outer item while the event details are taken from
                                                // the nested record.
                                                var eventToDisplay = Util.getJsonObjectFromJsData(event, "event_rec")
                                                val author = Util.getJsonObjectFromJsData(event, "user_info")

                                                val sharedFeed = Util.getJsonObjectFromJsData(event, "shared_feed")
                                                // A non-empty shared_feed marks a reshared event.
                                                // The sub header then shows the nested post's author
                                                // name, initials, picture and update time, and
                                                // eventToDisplay switches to the nested event
                                                // record.
                                                if (!sharedFeed.isEmpty()) {
                                                    sharedFeedCardSubHeaderLayout.visibility = View.VISIBLE
                                                    eventToDisplay = Util.getJsonObjectFromJsData(sharedFeed, "event_rec")

                                                    //Sharer user info
                                                    val sfAuthorName =
                                                        Util.getStringFromJsData(sharedFeed, arrayListOf("user_info", "name"), "")
                                                    val sfAuthorUserID =
                                                        Util.getStringFromJsData(sharedFeed, arrayListOf("user_info", "user_id"), "")
                                                    val sfPostTimeCaption = Util.getStringFromJsonObject(sharedFeed, "update_time")

                                                    tvSfUserName.text = Util.fromHtml(sfAuthorName)
                                                    // Initials here are derived from the HTML-decoded
                                                    // name, whereas the host initials further down are
                                                    // derived from the raw name.
                                                    tvSfUserInitials.text = Util.getUserShortNameForProfilePicView(Util.fromHtml(sfAuthorName))
                                                    // Profile pictures are requested by user id.
                                                    // loadUserProfilePic shows the picture view first
                                                    // and switches to tvSfUserInitials only if Glide
                                                    // reports a failure.
                                                    loadUserProfilePic("https://search.appservice.example/profilePic?mseq=$sfAuthorUserID", ivSfUserPic, tvSfUserInitials)
                                                    tvSfPostTime.text = Util.getFeedTimeCaption(sfPostTimeCaption)
                                                } else {
                                                    sharedFeedCardSubHeaderLayout.visibility = View.GONE
                                                }

                                                //Event info
                                                val geoJson = Util.getJsonObjectFromJsData(eventToDisplay, "event_geojson")
                                                // features is read from the event's GeoJSON
                                                // collection and scanned below for access-point
                                                // captions. A missing event_geojson or features key
                                                // reaches Util and comes back as whatever empty
                                                // value it returns, which leaves the loop with
                                                // nothing to do.
                                                val features = Util.getJsonArrayFromJsData(geoJson, "features")
                                                val eventMongoID = Util.getStringFromJsData(eventToDisplay, arrayListOf("_id"), "")
                                                val eventName = Util.getStringFromJsData(eventToDisplay, arrayListOf("name"), "")
                                                val startTime =
                                                    Util.getStringFromJsData(eventToDisplay, arrayListOf("start_time"), "")
                                                val endTime = Util.getStringFromJsData(eventToDisplay, arrayListOf("end_time"), "")
                                                var mainImageUrl =
                                                    Util.getStringFromJsData(eventToDisplay, arrayListOf("main_img"), "")
                                                // type holds single-letter category codes that are
                                                // turned into tag labels further down.
                                                val eventType = Util.getJsonArrayFromJsData(eventToDisplay, arrayListOf("type"))
                                                val hostName = Util.getStringFromJsData(author, arrayListOf("name"), "")
                                                val hostId = Util.getStringFromJsData(author, arrayListOf("user_id"), "")
                                                // update_time and _id are read from the outer feed
                                                // item, not from eventToDisplay. On a share, the
                                                // post time, the liked state and the like, comment
                                                // and count actions therefore refer to the share
                                                // itself.
                                                val eventUpdateTime = Util.getStringFromJsonObject(event, "update_time")
                                                val eventFeedId = Util.getStringFromJsonObject(event, "_id")

                                                tvUserName.text = Util.fromHtml(hostName)
                                                tvUserInitials.text = Util.getUserShortNameForProfilePicView(hostName)
                                                tvEventName.text = Util.fromHtml(eventName)
                                                tvPostTime.text =  Util.getFeedTimeCaption(eventUpdateTime)
                                                val notesObj = Util.getJsonObjectFromJsData(eventToDisplay,"notes")
                                                val manualAreaArray = Util.getJsonArrayFromJsData(eventToDisplay,"selected_event_areas")

                                                // A non-empty notes title becomes the first part of
                                                // tvAdd. tvAdd then collects, in order, this title,
                                                // the captions of GeoJSON Point features flagged
                                                // isAccessPoint, and the captions of
                                                // selected_event_areas entries flagged
                                                // isAccessPoint, each joined by a comma and space.
                                                // For example, the title Base Camp, one access point
                                                // North Gate and one manual area Lot 3 give "Base
                                                // Camp, North Gate, Lot 3".
                                                if(!notesObj.isEmpty() && notesObj.containsKey("title")){
                                                    val title = Util.getStringFromJsData(notesObj,
                                                        arrayListOf("title"),"")
                                                    if(title.isNotEmpty()){
                                                        tvAdd.visibility = View.VISIBLE
                                                        if(tvAdd.text.isEmpty()){
                                                            tvAdd.text = "$title"
                                                        }else{
                                                            tvAdd.text = "${tvAdd.text}, $title"
                                                        }
                                                    }
                                                }

                                                // Show whether the logged in user is going to or interested in this event
                                                for(i in 0 until userAllEventDetails.size){

                                                    // Each entry of userAllEventDetails carries
                                                    // event_rec.event_id and a status type. An entry
                                                    // whose event id equals this event's _id sets the
                                                    // card state: GO shows the going button, IT shows
                                                    // the interested button, and either one hides the
                                                    // request action row. Entries are checked in order
                                                    // and every match applies. With a GO entry followed
                                                    // by an IT entry for the same event, the card ends
                                                    // up showing interested.
                                                    val getEvent = Util.getJsonObjectFromJsData(userAllEventDetails[i],"event_rec")
                                                    val getEvetId = Util.getStringFromJsData(getEvent,arrayListOf("event_id"),"")
                                                    val getType = Util.getStringFromJsData(userAllEventDetails[i],arrayListOf("type"),"")

                                                    if(eventMongoID.contentEquals(getEvetId)){
                                                        if(getType.contentEquals("GO")){
                                                            btnGoingPopup.visibility = View.VISIBLE
                                                            requestActionsContainer.visibility = View.GONE
                                                            btnInterestedPopup.visibility = View.GONE
                                                        }
                                                    }
                                                    if(eventMongoID.contentEquals(getEvetId)) {
                                                        if (getType.contentEquals("IT")) {
                                                            btnInterestedPopup.visibility = View.VISIBLE
                                                            requestActionsContainer.visibility = View.GONE
                                                            btnGoingPopup.visibility = View.GONE
                                                        }
                                                    }
                                                }

                                                // Only features whose geometry type is Point and
                                                // whose properties set isAccessPoint add their
                                                // caption. The when has no branch for other geometry
                                                // types, so lines and polygons are passed over.
                                                for(i in 0 until features.size){
                                                    val geometryJson = Util.getJsonObjectFromJsData(features[i].jsonObject,"geometry")
                                                    val propertiesJson = Util.getJsonObjectFromJsData(features[i].jsonObject,"properties")
                                                    val isAccessPoint = Util.getBooleanFromJsonObject(propertiesJson,"isAccessPoint")
                                                    val caption = Util.getStringFromJsData(propertiesJson,arrayListOf("caption"),"")
                                                    val geoType = Util.getStringFromJsData(geometryJson,arrayListOf("type"),"")

                                                    when(geoType){
                                                        "Point" -> {
                                                            if(isAccessPoint){
                                                                tvAdd.visibility = View.VISIBLE
                                                                if(tvAdd.text.isEmpty()){
                                                                    tvAdd.text = "$caption"
                                                                }else{
                                                                    tvAdd.text = "${tvAdd.text}, $caption"
                                                                }
                                                            }

                                                        }
                                                    }
                                                }

                                                // A manually selected area adds its caption only
                                                // when the caption is non-empty and isAccessPoint is
                                                // true. The entries are JSON objects, read through
                                                // jsonObject.
                                                if(manualAreaArray.size > 0){
                                                    for(j in manualAreaArray){

                                                        val manualCaption = Util.getStringFromJsData(j.jsonObject,arrayListOf("caption"),"")
                                                        val manualIsAccessPoint = Util.getBooleanFromJsonObject(j.jsonObject,"isAccessPoint")
                                                        val manualLayerId = Util.getStringFromJsData(j.jsonObject,arrayListOf("layerId"),"")
                                                        val manualGid = Util.getStringFromJsData(j.jsonObject,arrayListOf("gid"),"")
                                                        val manualUid = Util.getStringFromJsData(j.jsonObject,arrayListOf("uid"),"")

                                                        if(manualCaption.isNotEmpty() && manualIsAccessPoint){
                                                            tvAdd.visibility = View.VISIBLE
                                                            if(tvAdd.text.isEmpty()){
                                                                tvAdd.text = "$manualCaption"
                                                            }else{
                                                                tvAdd.text = "${tvAdd.text}, $manualCaption"
                                                            }
                                                        }
                                                    }
                                                }

                                                //Like Count Feed
                                                val totalLikesEvent = Util.getIntFromJsData(event, "total_likes",0)
                                                // total_likes counts as 0 when missing. A count of 1
                                                // shows "1" with "Like", and 5 shows "5" with
                                                // "Likes". Zero or a negative count hides the whole
                                                // likes row.
                                                if (totalLikesEvent > 0) {
                                                    if (totalLikesEvent == 1) {
                                                        tvLike.text = totalLikesEvent.toString()
                                                        tvLikeString.text = "Like"
                                                    } else {
                                                        tvLike.text = totalLikesEvent.toString()
                                                        tvLikeString.text = "Likes"
                                                    }

                                                    tvLike.visibility = View.VISIBLE
                                                    tvLikeString.visibility = View.VISIBLE
                                                    llLikesEvent.visibility = View.VISIBLE

                                                    Timber.e(
                                                        "updated setting like text to %s and the visibility = visible",
                                                        tvLike.text
                                                    )
                                                } else {
                                                    llLikesEvent.visibility = View.GONE
                                                }

                                                // Each element of type is a JSON string primitive,
                                                // and its toString keeps the quotes, so they are
                                                // stripped before matching. H, F, C and O map to
                                                // Hunting, Fishing, Camping and Others, in the order
                                                // they appear in the array; any other code adds
                                                // nothing. For example, ["F","C"] sets tvTag to
                                                // "Fishing, Camping".
                                                for (k in eventType) {
                                                    val check = k.toString().replace("\"", "")
                                                    when (check) {
                                                        "H" -> {
                                                            setTagEvent("Hunting",tvTag)
                                                        }
                                                        "F" -> {
                                                            setTagEvent("Fishing",tvTag)
                                                        }
                                                        "C" -> {
                                                            setTagEvent("Camping",tvTag)
                                                        }
                                                        "O" -> {
                                                            setTagEvent("Others",tvTag)
                                                        }
                                                    }
                                                }
                                                // Comments Feed
                                                val totalComments = Util.getIntFromJsData(event, "total_comments",0)
                                                val commentsArray = Util.getJsonArrayFromJsData(event, "comments")

                                                // The comment preview appears only when
                                                // total_comments is positive and the comments array
                                                // has at least one entry. The header counts all
                                                // comments, so 1 gives "View all (1 Comment)" and 7
                                                // gives "View all (7 Comments)", but only the first
                                                // one or two entries are shown. The second line is
                                                // hidden when the array holds a single entry.
                                                if (totalComments > 0 && !commentsArray.isEmpty()) {

                                                    postCommentSectionLayout.visibility = View.VISIBLE
                                                    tvViewAllComments.text = if (totalComments == 1) "View all ($totalComments Comment)" else "View all ($totalComments Comments)"
                                                    tvViewAllComments.visibility = View.VISIBLE

                                                    tvCommentUser1.text = Util.fromHtml(
                                                        Util.getStringFromJsonObject(
                                                            commentsArray[0].jsonObject,
                                                            "name"
                                                        )
                                                    )
                                                    tvComment1.text = Util.fromHtml(Util.getStringFromJsonObject(commentsArray[0].jsonObject, "comment"))

                                                    if (commentsArray.size > 1) {
                                                        tvCommentUser2.visibility = View.VISIBLE
                                                        tvComment2.visibility = View.VISIBLE

                                                        tvCommentUser2.text = Util.fromHtml(
                                                            Util.getStringFromJsonObject(
                                                                commentsArray[1].jsonObject,
                                                                "name"
                                                            )
                                                        )
                                                        tvComment2.text = Util.fromHtml(Util.getStringFromJsonObject(commentsArray[1].jsonObject, "comment"))

                                                    } else {
                                                        tvCommentUser2.visibility = View.GONE
                                                        tvComment2.visibility = View.GONE
                                                    }

                                                } else {
                                                    postCommentSectionLayout.visibility = View.GONE
                                                }

                                                // The liked state comes from Util.isFeedLiked for
                                                // the feed item id, not from the JSON, so the icon
                                                // shows whatever Util records for this id at bind
                                                // time.
                                                if(Util.isFeedLiked(eventFeedId)){
                                                    ivLikeFeed.setImageResource(R.drawable.like_color)
                                                }else{
                                                    ivLikeFeed.setImageResource(R.drawable.like)
                                                }

                                                // Listeners are reassigned on each bind, which
                                                // replaces those from the holder's previous item.
                                                // Each lambda captures this call's event, ids and
                                                // position, so a click reports the values from the
                                                // most recent bind.
                                                rlEvent.setOnClickListener {
                                                    eventClickCallback(event, position)
                                                }

                                                cvProf.setOnClickListener {
                                                    userProfClickCallback(hostId, position)
                                                }

                                                llLikesEvent.setOnClickListener {
                                                    likeCountCallback?.invoke(eventFeedId)
                                                }

                                                feedHeaderTextLayoutEvent.setOnClickListener{
                                                    userProfClickCallback(hostId, position)
                                                }

                                                ivLikeFeed.setOnClickListener {
                                                    // The like callback receives the icon, the likes row
                                                    // and the count view, so it can update this card in
                                                    // place without a rebind.
                                                    likeButtonClickCallback?.invoke(eventFeedId, ivLikeFeed, position, llLikesEvent, tvLike)
                                                }

                                                sharedFeedCardSubHeaderLayout.setOnClickListener{
                                                    // On an item that is not a share, sharedFeed is an
                                                    // empty object, but the sub header is hidden then,
                                                    // so this callback is only reachable from a share.
                                                    feedHeaderClickCallback?.invoke(sharedFeed)
                                                }

                                                ivFeedComment.setOnClickListener {
                                                    viewAllCommentClickCallback?.invoke(event, position)
                                                }

                                                ivFeedShare.setOnClickListener{
                                                    feedShareCallback?.invoke(event)
                                                }

                                                ivFeedOptionsEvent.setOnClickListener {
                                                    reportButtonClickCallback?.invoke(event)
                                                }

                                                postCommentSectionLayout.setOnClickListener{
                                                    viewAllCommentClickCallback?.invoke(event, position)
                                                }

                                                // main_img may lack a scheme. Any value that does
                                                // not start with https:, compared without regard to
                                                // case, gets that prefix in front, so a value
                                                // beginning with two slashes becomes a full https
                                                // address.
                                                if (mainImageUrl.isNotEmpty()) {
                                                    if (!mainImageUrl.startsWith("https:", true)) mainImageUrl =
                                                        "https:$mainImageUrl"
                                                } else {
                                                    mainImageUrl = ""
                                                }

                                                loadEventCoverUsingURL(mainImageUrl, ivCover)

                                                val imageUrl = "https://search.appservice.example/profilePic?mseq=$hostId"
                                                //Profile picture
                                                loadUserProfilePic(imageUrl,ivUserPic, tvUserInitials)

                                                // The date line joins the captions Util builds for
                                                // start_time and end_time with a spaced dash. Each
                                                // caption is formatted on its own, and a missing
                                                // time reaches Util as an empty string.
                                                tvDate.text = Util.getEventSlotDateCaption(startTime) + " - " + Util.getEventSlotDateCaption(
                                                    endTime
                                                )


                                            } catch (ex: java.lang.Exception) {
                                                return
                                            }
                                        }

                                    }
                                }

                                // A null feedsList reports zero items, so RecyclerView never asks
                                // for a view type or a binding in that case.
                                override fun getItemCount(): Int {
                                    return feedsList?.size ?: 0
                                }

                                // Reads viewTypeList at the same position as feedsList. An index
                                // past the end of viewTypeList throws. The value returned here is
                                // the viewType that onCreateViewHolder receives.
                                override fun getItemViewType(position: Int): Int {
                                    return viewTypeList[position].viewType
                                }

                                // Holder for the post card. Like the event holder, it caches its
                                // views once. bind, and the layout helpers it calls, also look
                                // many of the same views up again on itemView by id, and both ways
                                // reach the same View objects.
                                inner class ViewHolder1(view: View) : RecyclerView.ViewHolder(view) {
                                    val adapter = this@FeedsListRecyclerAdapter
                                    val feedCardLayout: ConstraintLayout = view.findViewById(R.id.feedCardLayout)
                                    val tvUserName: TextView = view.findViewById(R.id.tvUserName)
                                    val tvSfUserName: TextView = view.findViewById(R.id.tvSfUserName)
                                    val tvSGroupName: TextView = view.findViewById(R.id.tvSGroupName)
                                    val tvGroupName: TextView = view.findViewById(R.id.tvGroupName)
                                    val ivArrowNames: ImageView = view.findViewById(R.id.ivArrowNames)
                                    val ivArrowGrp: ImageView = view.findViewById(R.id.ivArrowGrp)
                                    /**
                                     * ivMute is a single icon per card shared by all three media
                                     * slots. Each slot load sets its visibility, so slots loaded
                                     * later override earlier ones until loadFeedMediaView checks
                                     * again at the end.
                                     */
                                    val ivMute: ImageView = view.findViewById(R.id.ivMute)
                                    val exoPlayerView: PlayerView = view.findViewById(R.id.exoplayer_feed_post)
                                    val photo1Frame: FrameLayout = view.findViewById(R.id.photo1Frame)
                                    val photo2Frame: FrameLayout = view.findViewById(R.id.photo2Frame)
                                    val photo3Frame: FrameLayout = view.findViewById(R.id.photo3Frame)
                                    val ivFeedPhoto1: ImageView = view.findViewById(R.id.ivFeedPhoto1)
                                    val ivFeedPhoto2: ImageView = view.findViewById(R.id.ivFeedPhoto2)
                                    val ivFeedPhoto3: ImageView = view.findViewById(R.id.ivFeedPhoto3)
                                    val ivPlayButton1: ImageView = view.findViewById(R.id.ivPlayButton1)
                                    val ivPlayButton2: ImageView = view.findViewById(R.id.ivPlayButton2)
                                    val ivPlayButton3: ImageView = view.findViewById(R.id.ivPlayButton3)
                                    val sharedFeedCardSubHeaderLayout: ConstraintLayout = view.findViewById(R.id.sharedFeedCardSubHeaderLayout)

                                    val albumPhotosPreviewLayout: ConstraintLayout = view.findViewById(R.id.albumPhotosPreviewLayout)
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
                                    val llLike: LinearLayout = view.findViewById(R.id.llLikes)
                                    val ivFeedShare: ImageView = view.findViewById(R.id.ivFeedShare)
                                    val ivFeedOptions: ImageView = view.findViewById(R.id.ivFeedOptions)
                                    val ivFeedComment: ImageView = view.findViewById(R.id.ivFeedComment)
                                    val tvViewAllComments: TextView = view.findViewById(R.id.tvViewAllComments)
                                    val ivLikeFeed: ImageView = view.findViewById(R.id.ivLikeFeed)
                                    val tvViewAll: TextView = view.findViewById(R.id.tvViewAll)
                                    val tvState: TextView = view.findViewById(R.id.tvState)
                                    val feedHeaderTextLayout: ConstraintLayout = view.findViewById(R.id.feedHeaderTextLayout)
                                    val userPicFrame: FrameLayout = view.findViewById(R.id.userPicFrame)
                                    val sfUserPicFrame: FrameLayout = view.findViewById(R.id.sfUserPicFrame)
                                    val tvCaptionForNoImagePost: TextView = view.findViewById(R.id.tvCaptionForNoImagePost)
                                    val tvPostDescription: TextView = view.findViewById(R.id.tvPostDescription)
                                    val ivOverlayType: ImageView = view.findViewById(R.id.ivOverlayType)
                                    val cardCircularViewHolder: FrameLayout = view.findViewById(R.id.cardCircularViewHolder)
                                    val postCommentSectionLayout: ConstraintLayout = view.findViewById(R.id.postCommentSectionLayout)
                                    val tvCommentUser1: TextView = view.findViewById(R.id.tvCommentUser1)
                                    val tvCommentUser2: TextView = view.findViewById(R.id.tvCommentUser2)
                                    val tvComment1: TextView = view.findViewById(R.id.tvComment1)
                                    val tvComment2: TextView = view.findViewById(R.id.tvComment2)
                                    val albumPhotosCardLayout: CardView = view.findViewById(R.id.albumPhotosCardLayout)
                                    val activityTypeIconContainer: CardView = view.findViewById(R.id.activityTypeIconContainer)
                                    val ivActivityType: ImageView = view.findViewById(R.id.ivActivityType)
                                    /**
                                     * Placeholder frame shown instead of feedCardLayout while the
                                     * item at this position is null or empty.
                                     */
                                    val loading: FrameLayout = view.findViewById(R.id.loading)
                                    val ivLoader: ImageView = view.findViewById(R.id.ivLoader)
                                    /**
                                     * A null or empty item shows the loading frame instead of the
                                     * card, so a position can exist before its data does. The
                                     * loader animation and the card height limits are applied on
                                     * every bind, whatever the item holds.
                                     */
                                    fun bind(position: Int) {
                                        val feedData = feedsList?.get(position)
                                        val feedMediaList = ArrayList<JsonObject>()

                                        // Height limits are applied again on each bind from the
                                        // stored screen height, since a recycled card may have
                                        // been created before that value was stored.
                                        setPhotosContainerMaxHeight(albumPhotosCardLayout)

                                        Glide
                                            .with(context)
                                            .load(R.drawable.loader)
                                            .into(ivLoader)
                                        // Slot 1's foreground is cleared first because
                                        // loadFeedMediaView later treats any foreground on a shown
                                        // slot as a video marker when it decides whether to show
                                        // the mute icon.
                                        ivFeedPhoto1.foreground = null

                                        if (feedData != null && !feedData.isEmpty()) {
                                            // feed_config.disable_comments is compared with the
                                            // exact string "true". When it matches, the comment
                                            // icon is tinted with the separator color using
                                            // MULTIPLY; otherwise the filter is cleared so a
                                            // recycled holder does not keep a previous post's
                                            // tint. The comment click listener is installed either
                                            // way.
                                            val commentsDisabledFlag = Util.getStringFromJsData(
                                                feedData,
                                                arrayListOf("feed_config", "disable_comments"),
                                                ""
                                            )
                                            if (commentsDisabledFlag.contentEquals("true")) {
                                                ivFeedComment.setColorFilter(
                                                    ContextCompat.getColor(
                                                        context,
                                                        R.color.farwideSeparatorColor
                                                    ), PorterDuff.Mode.MULTIPLY
                                                )
                                            } else {
                                                ivFeedComment.clearColorFilter()
                                            }

                                            feedCardLayout.visibility = View.VISIBLE
                                            loading.visibility = View.GONE

                                            val updateTime =
                                                Util.getStringFromJsonObject(feedData, "update_time")
                                            tvPostTime.text = Util.getFeedTimeCaption(updateTime)

                                            val feedId = Util.getStringFromJsonObject(feedData, "_id")
                                            val sharedFeedData =
                                                Util.getJsonObjectFromJsData(feedData, "shared_feed")


                                            // The shared post time is set only for shares. On an
                                            // original post, the sub header that holds it is
                                            // hidden below.
                                            if (!sharedFeedData.isEmpty()) {
                                                val sharedPostUpdateTime =
                                                    Util.getStringFromJsonObject(sharedFeedData, "update_time")
                                                tvSfPostTime.text =
                                                    Util.getFeedTimeCaption(sharedPostUpdateTime)
                                            }


                                            // On a share the area card click passes the nested
                                            // post's area_info, and otherwise the item's own. This
                                            // matches the area that the layout helper draws into
                                            // the badge.
                                            val areaInfo =
                                                if (sharedFeedData.isEmpty()) Util.getJsonObjectFromJsData(
                                                    feedData,
                                                    "area_info"
                                                ) else Util.getJsonObjectFromJsData(sharedFeedData, "area_info")

                                            if(Util.isFeedLiked(feedId)){
                                                ivLikeFeed.setImageResource(R.drawable.like_color)
                                            }else{
                                                ivLikeFeed.setImageResource(R.drawable.like)
                                            }
                                            // Check if it is original feed or shared feed
                                            if (sharedFeedData.isEmpty()) {
                                                sharedFeedCardSubHeaderLayout.visibility =
                                                    View.GONE
                                                // Exactly one of the two layout helpers runs, and it
                                                // fills feedMediaList in place. The photo click
                                                // listeners below capture that same list, so they
                                                // hand the callback this item's media.
                                                loadOriginalFeedLayout(itemView, feedData, feedMediaList, position)
                                            } else {
                                                sharedFeedCardSubHeaderLayout.visibility =
                                                    View.VISIBLE
                                                loadSharedFeedLayout(itemView, feedData, feedMediaList, position)
                                            }


                                            // Slot clicks pass the fixed indexes 0, 1 and 2 into
                                            // feedMediaList. With more than three items, the third
                                            // slot still passes 2, which is the third item, even
                                            // though it carries the view-all overlay.
                                            photo1Frame.setOnClickListener {
                                                photoClickCallback?.invoke(feedMediaList, 0)
                                            }
                                            photo2Frame.setOnClickListener {
                                                photoClickCallback?.invoke(feedMediaList, 1)
                                            }
                                            // The second image view gets its own listener with the
                                            // same index as its frame, so the callback receives
                                            // index 1 whether the image view or the frame takes
                                            // the tap.
                                            ivFeedPhoto2.setOnClickListener {
                                                photoClickCallback?.invoke(feedMediaList, 1)
                                            }
                                            photo3Frame.setOnClickListener {
                                                photoClickCallback?.invoke(feedMediaList, 2)
                                            }
                                            // The mute callback receives the icon so it can change
                                            // it for this card.
                                            ivMute.setOnClickListener {
                                                muteClickCallback(feedData, position, ivMute)
                                            }
                                            ivFeedShare.setOnClickListener {
                                                feedShareCallback?.invoke(feedData)
                                            }
                                            ivFeedComment.setOnClickListener {
                                                viewAllCommentClickCallback?.invoke(feedData, position)
                                            }
                                            // The phrased count, the raw number and the likes row
                                            // all call the same likers callback with the feed id.
                                            tvLikeCount.setOnClickListener {
                                                likeCountCallback?.invoke(feedId)
                                            }
                                            tvLike.setOnClickListener {
                                                likeCountCallback?.invoke(feedId)
                                            }
                                            llLike.setOnClickListener {
                                                likeCountCallback?.invoke(feedId)
                                            }
                                            ivFeedOptions.setOnClickListener {
                                                reportButtonClickCallback?.invoke(feedData)
                                            }
                                            ivLikeFeed.setOnClickListener {
                                                likeButtonClickCallback?.invoke(feedId, ivLikeFeed,
                                                    position, llLike, tvLike
                                                )
                                            }
                                            sharedFeedCardSubHeaderLayout.setOnClickListener {
                                                feedHeaderClickCallback?.invoke(sharedFeedData)
                                            }
                                            cardCircularViewHolder.setOnClickListener {
                                                areaCardClickCallback?.invoke(areaInfo)
                                            }
                                            postCommentSectionLayout.setOnClickListener {
                                                viewAllCommentClickCallback?.invoke(feedData, position)
                                            }

                                            // The header text and the picture frame report the
                                            // whole outer item, while the shared sub header
                                            // reports only the nested shared feed.
                                            feedHeaderTextLayout.setOnClickListener {
                                                feedHeaderClickCallback?.invoke(feedData)
                                            }
                                            userPicFrame.setOnClickListener {
                                                feedHeaderClickCallback?.invoke(feedData)
                                            }
                                        } else {
                                            // The card is hidden and the loader shown. No
                                            // listeners are installed on this path.
                                            feedCardLayout.visibility = View.GONE
                                            loading.visibility = View.VISIBLE
                                        }

                                    }
                                }

                                // Sets the album card's height limits to between 0.8 and 1.91
                                // times the screen height stored under appScreenHeight in Util.
                                // For 2000 that gives 1600 to 3820, each truncated to Int. If
                                // nothing is stored, the params are written back unchanged. The
                                // casts need the card's params to be ConstraintLayout.LayoutParams
                                // and the stored value to be an Int or null; otherwise they throw.
                                // The limits only take effect when the card's height is match
                                // constraint.
                                private fun setPhotosContainerMaxHeight(albumPhotosCardLayout: CardView) {
                                    val params =
                                        albumPhotosCardLayout.layoutParams as ConstraintLayout.LayoutParams
                                    val appScreenHeight = Util.getVal("appScreenHeight") as Int?
                                    appScreenHeight?.let {
                                        params.matchConstraintMinHeight = (it * 0.8).toInt()
                                        params.matchConstraintMaxHeight = (it * 1.91).toInt()
                                    }
                                    albumPhotosCardLayout.layoutParams = params
                                }

                                // Fills the post card for an item that is not a share, taking
                                // media, caption, location, author, area, likes and comments from
                                // feedData. It first appends the item's media to the caller's
                                // feedMediaList. It only ever adds to that list, so the list must
                                // be empty on entry, as bind ensures by creating a new one.
                                private fun loadOriginalFeedLayout(
                                    view: View,
                                    feedData: JsonObject,
                                    feedMediaList: ArrayList<JsonObject>,
                                    position: Int
                                ) {

                                    // A non-empty feed_media array is used and copied as it is.
                                    // Otherwise media.photos, an array of URL strings, is wrapped
                                    // into objects with a single feed_photo_url key, and the
                                    // media.videos objects follow. For example, two photos and one
                                    // video give three entries, with the photos first.
                                    val feedMediaArray = Util.getJsonArrayFromJsData(feedData, "feed_media")

                                    if (feedMediaArray.isEmpty()) {
                                        // If feed_media is empty, check for photos & videos list into media
                                        val photosArray = Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "photos"))
                                        view.findViewById<TextView>(R.id.tvCaptionForNoImagePost).visibility =
                                            View.GONE

                                        if (!photosArray.isEmpty()) {
                                            for (i in photosArray) {
                                                // The org.json object is built and serialized only
                                                // to turn the URL into a kotlinx JsonObject through
                                                // Util.convertStringToJson. Such entries have no
                                                // type key, which loadFeedMediaInImageView reads as
                                                // a photo when feed_photo_url is set.
                                                val photoJson = JSONObject()
                                                photoJson.put("feed_photo_url", i.content)
                                                feedMediaList.add(Util.convertStringToJson(photoJson.toString()))
                                            }
                                        }

                                        val videosArray = Util.getJsonArrayFromJsData(feedData,arrayListOf("media", "videos"))
                                        if (!videosArray.isEmpty()) {
                                            feedMediaList.addAll(videosArray.map { it.jsonObject })
                                        }

                                    } else {
                                        feedMediaList.addAll(feedMediaArray.map { it.jsonObject })
                                    }

                                    // With media, the caption goes into tvPostText above the album
                                    // and the plain description view is hidden; an empty caption
                                    // hides tvPostText. Without media, the caption goes into
                                    // tvPostDescription and the album card is hidden. In both
                                    // cases the caption is parsed as HTML in legacy mode.
                                    if (feedMediaList.isNotEmpty()) {
                                        loadFeedMediaView(view, feedMediaList, position)
                                        view.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility =
                                            View.VISIBLE
                                        view.findViewById<TextView>(R.id.tvPostDescription).visibility =
                                            View.GONE
                                        view.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility =
                                            View.VISIBLE
                                        if (Util.getStringFromJsonObject(feedData, "caption").isNotEmpty()) {
                                            view.findViewById<TextView>(R.id.tvPostText).text = HtmlCompat.fromHtml(
                                                Util.getStringFromJsonObject(feedData, "caption"),
                                                HtmlCompat.FROM_HTML_MODE_LEGACY
                                            )
                                            view.findViewById<TextView>(R.id.tvPostText).visibility = View.VISIBLE
                                        } else {
                                            view.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
                                        }


                                    } else {
                                        view.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility =
                                            View.GONE
                                        view.findViewById<TextView>(R.id.tvPostDescription).visibility =
                                            View.VISIBLE
                                        view.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
                                        view.findViewById<TextView>(R.id.tvPostDescription).text =
                                            HtmlCompat.fromHtml(
                                                Util.getStringFromJsonObject(feedData, "caption"),
                                                HtmlCompat.FROM_HTML_MODE_LEGACY
                                            )
                                        view.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility =
                                            View.GONE
                                    }

                                    // Location of the post
                                    val location = Util.getJsonObjectFromJsData(feedData, "location")
                                    // tvLocation is cleared when there is no location object, so a
                                    // reused card does not show the previous post's place.
                                    if (location.isNotEmpty()) {
                                        view.findViewById<TextView>(R.id.tvLocation).text =
                                            getLocationString(location)
                                    } else {
                                        view.findViewById<TextView>(R.id.tvLocation).text = ""
                                    }

                                    // The activity badge is decided from activity_type alone; see
                                    // setActivityTypeIcon for which codes show an icon.
                                    setActivityTypeIcon(Util.getStringFromJsonObject(feedData, "activity_type"), view)

                                    val fullName = Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), "")
                                    val userMseq = Util.getStringFromJsData(feedData, arrayListOf( "user_info", "user_id"), "")

                                    view.findViewById<TextView>(R.id.tvUserName).text = Util.fromHtml(fullName)
                                    // Initials are set but hidden. loadUserProfilePic hides them
                                    // again, and only its failure listener makes them visible.
                                    view.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(fullName)
                                    view.findViewById<TextView>(R.id.tvUserInitials).visibility = View.GONE

                                    val profileImageUrl = "https://search.appservice.example/profilePic?mseq=${userMseq}"
                                    loadUserProfilePic(profileImageUrl, view.findViewById(R.id.ivUserPicGroupFeed), view.findViewById(R.id.tvUserInitials))

                                    val associatedAreaInfo = Util.getJsonObjectFromJsData(feedData,"area_info")


                                    // An empty area_info hides the area badge. A non-empty one
                                    // shows it and lets populateAssociatedAreaCardView fill it,
                                    // and that method can hide the badge again when the card uid
                                    // is missing.
                                    if(associatedAreaInfo.isEmpty()){
                                        view.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.GONE
                                    }else{
                                        view.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.VISIBLE
                                        populateAssociatedAreaCardView(associatedAreaInfo, view)
                                    }

                                    //Like Count Feed
                                    val totalLikes = Util.getIntFromJsData(feedData, "total_likes",0)
                                    // tvLike always gets the raw number, even 0, while tvLikeCount
                                    // gets the phrased count: 1 gives "1 like" and 4 gives "4
                                    // likes". With no likes, both the row and the phrased count
                                    // are hidden.
                                    Timber.e("updated feed like count = %s for %s", totalLikes,feedData)
                                    view.findViewById<TextView>(R.id.tvLike).text = totalLikes.toString()
                                    if (totalLikes > 0) {
                                        if (totalLikes == 1) {
                                            view.findViewById<TextView>(R.id.tvLikeCount).text = "$totalLikes like"
                                        } else view.findViewById<TextView>(R.id.tvLikeCount).text =
                                            "$totalLikes likes"
                                        view.findViewById<TextView>(R.id.tvLikeCount).visibility =
                                            View.VISIBLE
                                        view.findViewById<LinearLayout>(R.id.llLikes).visibility = View.VISIBLE

                                        Timber.e(
                                            "updated setting like text to %s and the visibility = visible",
                                            view.findViewById<TextView>(R.id.tvLikeCount).text
                                        )
                                    }else{
                                        view.findViewById<LinearLayout>(R.id.llLikes).visibility = View.GONE
                                        view.findViewById<TextView>(R.id.tvLikeCount).visibility = View.GONE
                                        Timber.e("updated the visibility = gone")
                                    }
                                    // Comments Feed
                                    val totalComments = Util.getIntFromJsData(feedData, "total_comments",0)
                                    val commentsArray = Util.getJsonArrayFromJsData(feedData, "comments")

                                    // Same preview rule as the event card: the section shows only
                                    // with a positive total and a non-empty array. Names are
                                    // HTML-decoded through Util.fromHtml, while comment bodies are
                                    // set as stored. A second line appears only when the array
                                    // holds at least two entries.
                                    if (totalComments > 0 && !commentsArray.isEmpty()) {

                                        view.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.VISIBLE
                                        view.findViewById<TextView>(R.id.tvViewAllComments).text = if(totalComments == 1) "View all ($totalComments Comment)" else "View all ($totalComments Comments)"
                                        view.findViewById<TextView>(R.id.tvViewAllComments).visibility = View.VISIBLE

                                        view.findViewById<TextView>(R.id.tvCommentUser1).text = Util.fromHtml(Util.getStringFromJsonObject(commentsArray[0].jsonObject,"name"))
                                        view.findViewById<TextView>(R.id.tvComment1).text = Util.getStringFromJsonObject(commentsArray[0].jsonObject,"comment")

                                        if(commentsArray.size>1){
                                            view.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.VISIBLE
                                            view.findViewById<TextView>(R.id.tvComment2).visibility = View.VISIBLE

                                            view.findViewById<TextView>(R.id.tvCommentUser2).text = Util.fromHtml(Util.getStringFromJsonObject(commentsArray[1].jsonObject,"name"))
                                            view.findViewById<TextView>(R.id.tvComment2).text = Util.getStringFromJsonObject(commentsArray[1].jsonObject,"comment")

                                        }else{
                                            view.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.GONE
                                            view.findViewById<TextView>(R.id.tvComment2).visibility = View.GONE
                                        }

                                    } else {
                                        view.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.GONE
                                    }
                                }


                                // Fills the post card for a share. Media, the media caption, the
                                // nested author's name and picture, the group label, the area
                                // badge and the activity icon come from the nested shared_feed.
                                // The outer feedData supplies the top author, the top location,
                                // the description used when there is no media, and the likes and
                                // comments. Like the original-post variant, it only appends to
                                // feedMediaList.
                                private fun loadSharedFeedLayout(
                                    view: View,
                                    feedData: JsonObject,
                                    feedMediaList: ArrayList<JsonObject>,
                                    position: Int
                                ) {

                                    val sharedFeedJson = Util.getJsonObjectFromJsData(feedData, "shared_feed")
                                    // Media is gathered in the same order as for original posts
                                    // (feed_media first, then media.photos and media.videos), but
                                    // it is read from the nested shared feed.
                                    val feedMediaArray = Util.getJsonArrayFromJsData(sharedFeedJson, "feed_media")

                                    if(feedMediaArray.isEmpty()){
                                        // If feed_media is empty, check for photos & videos list into media
                                        val photosArray = Util.getJsonArrayFromJsData(sharedFeedJson, arrayListOf("media", "photos"))
                                        view.findViewById<TextView>(R.id.tvCaptionForNoImagePost).visibility = View.GONE

                                        if(photosArray.isNotEmpty()){
                                            for(i in photosArray){
                                                val photoJson = JSONObject()
                                                photoJson.put("feed_photo_url", i.content)
                                                feedMediaList.add(Util.convertStringToJson(photoJson.toString()))
                                            }
                                        }

                                        val videosArray = Util.getJsonArrayFromJsData(sharedFeedJson,arrayListOf("media", "videos"))
                                        if(videosArray.isNotEmpty()){
                                            feedMediaList.addAll(videosArray.map{it.jsonObject})
                                        }

                                    } else {
                                        feedMediaList.addAll(feedMediaArray.map{it.jsonObject})
                                    }

                                    if(feedMediaList.isNotEmpty()){
                                        loadFeedMediaView(view, feedMediaList, position)
                                        view.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.VISIBLE
                                        view.findViewById<TextView>(R.id.tvPostDescription).visibility = View.GONE
                                        view.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.VISIBLE
                                        if(Util.getStringFromJsonObject(sharedFeedJson, "caption").isNotEmpty()){
                                            view.findViewById<TextView>(R.id.tvPostText).text = HtmlCompat.fromHtml(Util.getStringFromJsonObject(sharedFeedJson, "caption"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                                            view.findViewById<TextView>(R.id.tvPostText).visibility = View.VISIBLE
                                        }
                                        else {
                                            view.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
                                        }
                                    }else{
                                        view.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.GONE
                                        view.findViewById<TextView>(R.id.tvPostDescription).visibility = View.VISIBLE
                                        view.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
                                        // Without media, the description comes from the outer
                                        // item's caption. With media, tvPostText uses the nested
                                        // shared feed's caption instead.
                                        view.findViewById<TextView>(R.id.tvPostDescription).text = HtmlCompat.fromHtml(Util.getStringFromJsonObject(feedData, "caption"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                                        view.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.GONE
                                    }
                                    //Picture and the caption location details
                                    val location = Util.getJsonObjectFromJsData(feedData, "location")
                                    if(location.isNotEmpty()){
                                        view.findViewById<TextView>(R.id.tvLocation).text = getLocationString(location)
                                    } else view.findViewById<TextView>(R.id.tvLocation).text = ""

                                    // Two locations are shown, tvLocation for the outer post and
                                    // tvSfLocation for the shared one, and each is cleared when
                                    // its object is missing.
                                    val sharedPostLocation = Util.getJsonObjectFromJsData(sharedFeedJson, "location")
                                    if(sharedPostLocation.isNotEmpty()){
                                        view.findViewById<TextView>(R.id.tvSfLocation).text = getLocationString(sharedPostLocation)
                                    }else
                                        view.findViewById<TextView>(R.id.tvSfLocation).text = ""

                                    //Author main feed info
                                    val fullName = Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), "")
                                    val userMseq = Util.getStringFromJsData(feedData, arrayListOf( "user_info", "user_id"), "")

                                    view.findViewById<TextView>(R.id.tvUserName).text = Util.fromHtml(fullName)
                                    view.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(fullName)
                                    view.findViewById<TextView>(R.id.tvUserInitials).visibility = View.GONE

                                    //for showing the group associated with that
                                    val sfGroupName = Util.getStringFromJsData(sharedFeedJson, arrayListOf("group_rec","group_name"), "")

                                    // group_rec.group_name of the nested post controls the group
                                    // label. When it is empty, both group name views and both
                                    // arrows are hidden. When it is present, only tvSGroupName and
                                    // ivArrowGrp are turned on, and tvGroupName and ivArrowNames
                                    // keep whatever visibility they already had.
                                    if(sfGroupName != null && sfGroupName.isNotEmpty()) {
                                        view.findViewById<TextView>(R.id.tvSGroupName).text = sfGroupName
                                        view.findViewById<TextView>(R.id.tvSGroupName).visibility = View.VISIBLE
                                        view.findViewById<ImageView>(R.id.ivArrowGrp).visibility = View.VISIBLE
                                    }else{
                                        view.findViewById<TextView>(R.id.tvSGroupName).visibility = View.GONE
                                        view.findViewById<TextView>(R.id.tvGroupName).visibility = View.GONE
                                        view.findViewById<ImageView>(R.id.ivArrowGrp).visibility = View.GONE
                                        view.findViewById<ImageView>(R.id.ivArrowNames).visibility = View.GONE
                                    }

                                    val sharedFeedUserFullName = Util.getStringFromJsData(sharedFeedJson, arrayListOf("user_info", "name"), "")
                                    // The nested author's name is set as stored here, without the
                                    // HTML decoding used for the top author.
                                    view.findViewById<TextView>(R.id.tvSfUserName).text = sharedFeedUserFullName
                                    view.findViewById<TextView>(R.id.tvSfUserInitials).text = Util.getUserShortNameForProfilePicView(sharedFeedUserFullName)
                                    view.findViewById<TextView>(R.id.tvSfUserInitials).visibility = View.GONE

                                    // Two picture loads run: the outer author's into
                                    // ivUserPicGroupFeed, falling back to tvUserInitials, and the
                                    // nested author's into ivSfUserPic, falling back to
                                    // tvSfUserInitials.
                                    val profileImageUrl = "https://search.appservice.example/profilePic?mseq=${userMseq}"
                                    loadUserProfilePic(profileImageUrl, view.findViewById(R.id.ivUserPicGroupFeed), view.findViewById(R.id.tvUserInitials))

                                    val sharedFeedProfileImageUrl = "https://search.appservice.example/profilePic?mseq=" + Util.getStringFromJsData(sharedFeedJson, arrayListOf( "user_info", "user_id"), "")
                                    loadUserProfilePic(sharedFeedProfileImageUrl, view.findViewById(R.id.ivSfUserPic), view.findViewById(R.id.tvSfUserInitials))

                                    // The area badge and the activity icon describe the nested
                                    // post, not the share.
                                    val associatedAreaInfo =
                                        Util.getJsonObjectFromJsData(sharedFeedJson,"area_info")

                                    if(associatedAreaInfo.isEmpty()) {
                                        view.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility =
                                            View.GONE
                                    }else{
                                        view.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility =
                                            View.VISIBLE
                                        populateAssociatedAreaCardView(associatedAreaInfo, view)
                                    }

                                    setActivityTypeIcon(Util.getStringFromJsonObject(sharedFeedJson, "activity_type"), view)
                                    //Like Count Feed
                                    val totalLikes = Util.getIntFromJsData(feedData, "total_likes",0)
                                    Timber.e("updated feed like count = %s for %s", totalLikes,feedData)
                                    // Likes are counted on the outer share item, using the same
                                    // phrasing and hiding rules as the original-post layout.
                                    view.findViewById<TextView>(R.id.tvLike).text = totalLikes.toString()
                                    if (totalLikes > 0) {
                                        if (totalLikes == 1) {
                                            view.findViewById<TextView>(R.id.tvLikeCount).text = "$totalLikes like"
                                        } else view.findViewById<TextView>(R.id.tvLikeCount).text =
                                            "$totalLikes likes"

                                        Timber.e(
                                            "updated setting like text to %s and the visibility = visible",
                                            view.findViewById<TextView>(R.id.tvLikeCount).text
                                        )
                                        view.findViewById<TextView>(R.id.tvLikeCount).visibility =
                                            View.VISIBLE
                                        view.findViewById<LinearLayout>(R.id.llLikes).visibility = View.VISIBLE
                                    }else{
                                        view.findViewById<LinearLayout>(R.id.llLikes).visibility = View.GONE
                                        view.findViewById<TextView>(R.id.tvLikeCount).visibility= View.GONE
                                        Timber.e("updated visibility = gone")
                                    }
                                    // Comments Feed
                                    val totalComments = Util.getIntFromJsData(feedData, "total_comments",0)
                                    // Comments are also read from the outer item. The header here
                                    // uses lowercase wording, for example "View all (3 comments)".
                                    val commentsArray = Util.getJsonArrayFromJsData(feedData, "comments")

                                    if (totalComments > 0 && !commentsArray.isEmpty()) {
                                        view.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.VISIBLE
                                        view.findViewById<TextView>(R.id.tvViewAllComments).text = if(totalComments == 1) "View all ($totalComments comment)" else "View all ($totalComments comments)"
                                        view.findViewById<TextView>(R.id.tvViewAllComments).visibility = View.VISIBLE

                                        view.findViewById<TextView>(R.id.tvCommentUser1).text = Util.fromHtml(Util.getStringFromJsonObject(commentsArray[0].jsonObject,"name"))
                                        view.findViewById<TextView>(R.id.tvComment1).text = Util.getStringFromJsonObject(commentsArray[0].jsonObject,"comment")

                                        if(commentsArray.size>1){
                                            view.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.VISIBLE
                                            view.findViewById<TextView>(R.id.tvComment2).visibility = View.VISIBLE

                                            view.findViewById<TextView>(R.id.tvCommentUser2).text = Util.fromHtml(Util.getStringFromJsonObject(commentsArray[1].jsonObject,"name"))
                                            view.findViewById<TextView>(R.id.tvComment2).text = Util.getStringFromJsonObject(commentsArray[1].jsonObject,"comment")

                                        }else{
                                            view.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.GONE
                                            view.findViewById<TextView>(R.id.tvComment2).visibility = View.GONE
                                        }

                                    } else {
                                        view.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.GONE
                                    }
                                }

                                // The container is shown first because a recycled view may have
                                // hidden it. H selects the hunting icon and F the fishing icon.
                                // Any other value, the empty string included, hides the container
                                // again.
                                private fun setActivityTypeIcon(
                                    activityType: String,
                                    view: View
                                ) {
                                    view.findViewById<CardView>(R.id.activityTypeIconContainer).visibility = View.VISIBLE
                                    when{
                                        activityType.contentEquals("H") -> {
                                            view.findViewById<ImageView>(R.id.ivActivityType).setImageResource(R.drawable.sm_hunting_icon)
                                        }
                                        activityType.contentEquals("F") -> {
                                            view.findViewById<ImageView>(R.id.ivActivityType).setImageResource(R.drawable.sm_fishing_icon)

                                        }
                                        else -> {
                                            view.findViewById<CardView>(R.id.activityTypeIconContainer).visibility = View.GONE
                                        }
                                    }
                                }


                                // Joins city, state and country with a comma and space, removes
                                // the double separator left by an empty state, then trims spaces
                                // and then commas from both ends. For example, Springfield, empty,
                                // US gives "Springfield, US"; Springfield, IL, empty gives
                                // "Springfield, IL"; and all three empty gives an empty string.
                                private fun getLocationString(locationInfo: JsonObject): String {
                                    val city = Util.getStringFromJsonObject(locationInfo, "city")
                                    val state = Util.getStringFromJsonObject(locationInfo, "state")
                                    val country = Util.getStringFromJsonObject(locationInfo, "country")
                                    var locationString = "$city, $state, $country"
                                    // Only the exact sequence comma, space, comma is collapsed,
                                    // which is the gap an empty state leaves between its two
                                    // separators.
                                    locationString = locationString.replace(", ,", ",")
                                    return locationString.trim().trim(',')
                                }

                                // Resets the pair to picture visible and initials hidden before
                                // every request, so a holder that fell back to initials for an
                                // earlier user tries the picture again. Only a failed load
                                // reverses this, through LoadUserProfilePicListener.
                                private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView,
                                                               tvUserInitials: TextView) {

                                    ivUserPic.visibility = View.VISIBLE
                                    tvUserInitials.visibility = View.GONE

                                    GlideApp
                                        .with(context)
                                        .load(imageUrl)
                                        .fitCenter()
                                        .centerCrop()
                                        .listener(LoadUserProfilePicListener(ivUserPic, tvUserInitials))
                                        .into(ivUserPic)
                                }

                                // Draws the round area badge from area_info. A missing
                                // area_card_uid hides the badge and stops. Otherwise the stcd
                                // value is shown as text; sub_type H tints it with the green theme
                                // color, F with the fishing theme color, and any other value
                                // replaces the text with a layer icon.
                                private fun populateAssociatedAreaCardView(
                                    areaInfo: JsonObject,
                                    view: View) {
                                    val cardId = Util.getStringFromJsonObject(areaInfo, "area_card_uid")
                                    // If cardId retrieved is empty (Either null area id or no area info)
                                    if (cardId.isEmpty()) {
                                        view.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.GONE
                                        return
                                    }

                                    val state = Util.getStringFromJsonObject(areaInfo, "stcd")
                                    view.findViewById<TextView>(R.id.tvState).text = state
                                    view.findViewById<TextView>(R.id.tvState).visibility = View.VISIBLE
                                    // The overlay icon starts hidden so that only the fallback
                                    // branch below shows it, and a recycled badge does not keep an
                                    // old icon over the state text.
                                    view.findViewById<ImageView>(R.id.ivOverlayType).visibility = View.GONE

                                    val subType = Util.getStringFromJsonObject(areaInfo, "sub_type")

                                    when{
                                        subType.contentEquals("H") -> {
                                            view.findViewById<TextView>(R.id.tvState).backgroundTintList = ColorStateList.valueOf(
                                                context.getColor(R.color.fw_green_color))
                                        }
                                        subType.contentEquals("F") -> {
                                            view.findViewById<TextView>(R.id.tvState).backgroundTintList = ColorStateList.valueOf(context.getColor(
                                                            R.color.fishingThemeColor))
                                        }
                                        else -> {
                                            // The icon comes from Util.getLayerIconFromLayerName
                                            // for the layer value, or is icon_11_circle when layer
                                            // is empty.
                                            val layerName = Util.getStringFromJsonObject(areaInfo, "layer")
                                            val iconId =
                                                    if (layerName.isEmpty()) R.drawable.icon_11_circle else Util.getLayerIconFromLayerName(layerName)
                                            view.findViewById<TextView>(R.id.tvState).visibility = View.GONE
                                            view.findViewById<ImageView>(R.id.ivOverlayType).visibility = View.VISIBLE
                                            view.findViewById<ImageView>(R.id.ivOverlayType).setImageResource(iconId)

                                        }
                                    }

                                }

                                // Records the result of one media slot load in the orientationCode
                                // box it shares with loadPhoto, and for index 0 chooses the album
                                // layout. It is a nested class, not an inner one, so it reaches
                                // loadLandscapeView and loadPortraitView through the adapter
                                // reference, which is why those two methods are not private.
                                // loadFeedMediaView passes 0 for the first slot of an album with
                                // three or more items and -1 for every other slot.
                                class LoadPhotoListener(private val adapter: FeedsListRecyclerAdapter,
                                                        private val orientationCode: Ref.ObjectRef<String>,
                                                        private val imageIndex: Int,
                                                        private val view: View,
                                                        private val iv: ImageView) : RequestListener<Drawable>{

                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<Drawable>,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // A failed load records portrait. Index 2 also gets the
                                        // image_overlay drawable as its picture.
                                        orientationCode.element = "p"
                                        if (imageIndex == 2) iv.setImageResource(R.drawable.image_overlay)
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: Drawable?,
                                        model: Any?,
                                        target: Target<Drawable>,
                                        dataSource: DataSource,
                                        isFirstResponse: Boolean
                                    ): Boolean {

                                        // Only index 0 changes the layout. The choice depends on
                                        // the view's scaleType: CENTER, which loadPhoto sets
                                        // before each request, selects the landscape arrangement
                                        // and records "l"; CENTER_CROP selects portrait and
                                        // records "p"; any other scale type returns without
                                        // changing anything.
                                        val scaleType = iv.scaleType
                                        if (imageIndex == 0) {
                                            when (scaleType) {
                                                ImageView.ScaleType.CENTER -> {
                                                    adapter.loadLandscapeView(view)
                                                    orientationCode.element = "l"
                                                }
                                                ImageView.ScaleType.CENTER_CROP -> {
                                                    adapter.loadPortraitView(view)
                                                    orientationCode.element = "p"
                                                }
                                                else -> return false
                                            }

                                        }

                                        // Returning false lets Glide place the drawable into the
                                        // target as usual.
                                        return false
                                    }

                                }

                                // Marks a slot as a video by giving its image view the
                                // video_overlay foreground, and shows the mute icon the card
                                // shares. loadFeedMediaView later finds videos by this non-null
                                // foreground.
                                private fun loadVideoView(iv: ImageView, ivPlayButton: ImageView,
                                                          exoPlayerView: PlayerView, ivMute: ImageView) {
                                    // Mark the thumbnail as a video and show the mute button

                                    iv.foreground = ContextCompat.getDrawable(context, R.drawable.video_overlay)
                                    ivMute.visibility = View.VISIBLE
                                }

                                // Removes any video marker from the slot and hides the slot's play
                                // button, the card's player view and the shared mute icon. So a
                                // photo loaded after a video in the same album hides the mute
                                // icon, and loadFeedMediaView restores it afterwards.
                                private fun loadPhotoView(
                                    iv: ImageView,
                                    ivPlayButton: ImageView,
                                    exoPlayerView: PlayerView,
                                    ivMute: ImageView
                                ) {
                                    iv.foreground = null
                                    ivPlayButton.visibility = View.GONE
                                    exoPlayerView.visibility = View.GONE
                                    ivMute.visibility = View.GONE
                                }

                                private fun loadFeedMediaInImageView(mediaJson: JsonObject, iv: ImageView, ivPlayButton: ImageView,
                                                                     imageIndex: Int, view: View, position: Int) : String {
                                    // Something that is not a video is always a photo.

                                    val mediaType = Util.getStringFromJsonObject(mediaJson, "type")
                                    if (mediaType.isNotEmpty()) {
                                        if (mediaType.contentEquals("I")) {

                                            // loadPhoto returns as soon as the request is queued,
                                            // so loadPhotoView runs before the image arrives, and
                                            // any layout change from the listener comes later.
                                            val orientationCode = loadPhoto(iv, Util.getStringFromJsonObject(mediaJson, "url"), imageIndex, view)
                                            loadPhotoView(iv, ivPlayButton, view.findViewById(R.id.exoplayer_feed_post), view.findViewById(R.id.ivMute))

                                            return orientationCode

                                        } else {
                                            // load the video thumbnail link

                                            val orientationCode = loadPhoto(iv, Util.getStringFromJsonObject(mediaJson, "thumbnail"), imageIndex, view)
                                            loadVideoView(iv, ivPlayButton, view.findViewById(R.id.exoplayer_feed_post), view.findViewById(R.id.ivMute))

                                            return orientationCode

                                        }
                                    } else {
                                        // Media without a type, such as entries built from media.photos with feed_photo_url

                                        val photoUrl = Util.getStringFromJsonObject(mediaJson, "feed_photo_url")
                                        if (photoUrl.isNotEmpty()) {

                                            val orientationCode = loadPhoto(iv, photoUrl, imageIndex, view)
                                            loadPhotoView(iv, ivPlayButton, view.findViewById(R.id.exoplayer_feed_post), view.findViewById(R.id.ivMute))

                                            return orientationCode
                                        } else {
                                            // load the video thumbnail link

                                            val orientationCode = loadPhoto(iv, Util.getStringFromJsonObject(mediaJson, "thumbnail"), imageIndex, view)
                                            loadVideoView(iv, ivPlayButton, view.findViewById(R.id.exoplayer_feed_post), view.findViewById(R.id.ivMute))

                                            return orientationCode
                                        }
                                    }

                                }

                                // Lays out up to three media slots. One item fills slot 1, two
                                // items fill slots 1 and 2, and three or more fill all three;
                                // later items are not drawn here. After the loads, the mute button
                                // is shown again when any shown slot holds a video.
                                private fun loadFeedMediaView(
                                    view: View,
                                    feedMediaList: ArrayList<JsonObject>,
                                    position: Int
                                ) {
                                    // Media list comprises of videos & images.
                                    view.findViewById<FrameLayout>(R.id.photo1Frame).visibility = View.GONE
                                    // Slot 1 is hidden first so that an empty list leaves no stale
                                    // frame showing. Both layout helpers call this only with a
                                    // non-empty list.
                                    if (feedMediaList.isEmpty()) {
                                        return
                                    }

                                    view.findViewById<FrameLayout>(R.id.photo1Frame).visibility = View.VISIBLE
                                    view.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.GONE
                                    view.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.GONE

                                    // The list size picks the arrangement. With one or two items,
                                    // every slot passes index -1, so no listener changes the
                                    // layout, and the portrait arrangement is applied directly.
                                    // With three or more, slot 1 passes 0 so that its listener can
                                    // switch to landscape once its image is ready.
                                    when (feedMediaList.size) {
                                        1 -> {
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.GONE
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.GONE

                                            val mediaJson1 = feedMediaList[0].jsonObject
                                            loadFeedMediaInImageView(
                                                mediaJson1,
                                                view.findViewById(R.id.ivFeedPhoto1),
                                                view.findViewById(R.id.ivPlayButton1),
                                                -1,
                                                view,
                                                position
                                            )

                                            // The portrait constraints are applied right after the
                                            // load is queued, before any image has arrived.
                                            loadPortraitView(view)
                                        }
                                        2 -> {
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.VISIBLE
                                            val mediaJson1 = feedMediaList[0].jsonObject
                                            loadFeedMediaInImageView(
                                                mediaJson1,
                                                view.findViewById(R.id.ivFeedPhoto1),
                                                view.findViewById(R.id.ivPlayButton1),
                                                -1,
                                                view,
                                                position
                                            )

                                            val mediaJson2 = feedMediaList[1].jsonObject
                                            loadFeedMediaInImageView(
                                                mediaJson2,
                                                view.findViewById(R.id.ivFeedPhoto2),
                                                view.findViewById(R.id.ivPlayButton2),
                                                -1,
                                                view,
                                                position
                                            )

                                            loadPortraitView(view)
                                        }
                                        else -> {
                                            // Slot 1 loads with index 0, which makes it the only
                                            // slot whose listener may rearrange the album into the
                                            // landscape form.
                                            val mediaJson1 = feedMediaList[0].jsonObject
                                            loadFeedMediaInImageView(
                                                mediaJson1,
                                                view.findViewById(R.id.ivFeedPhoto1),
                                                view.findViewById(R.id.ivPlayButton1),
                                                0,
                                                view,
                                                position
                                            )

                                            val mediaJson2 = feedMediaList[1].jsonObject
                                            loadFeedMediaInImageView(
                                                mediaJson2,
                                                view.findViewById(R.id.ivFeedPhoto2),
                                                view.findViewById(R.id.ivPlayButton2),
                                                -1,
                                                view,
                                                position
                                            )

                                            val mediaJson3 = feedMediaList[2].jsonObject
                                            loadFeedMediaInImageView(
                                                mediaJson3,
                                                view.findViewById(R.id.ivFeedPhoto3),
                                                view.findViewById(R.id.ivPlayButton3),
                                                -1,
                                                view,
                                                position
                                            )

                                            // Frames 2 and 3 are shown only after all three loads
                                            // have been queued.
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.VISIBLE
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.VISIBLE
                                        }
                                    }



                                    // A later photo slot hides the mute icon, so it is shown again
                                    // when any visible slot holds a video, marked by its overlay.
                                    val shownSlots = listOf(R.id.ivFeedPhoto1, R.id.ivFeedPhoto2, R.id.ivFeedPhoto3)
                                        .take(minOf(feedMediaList.size, 3)).map { view.findViewById<ImageView>(it) }
                                    if (shownSlots.any { it.foreground != null }) view.findViewById<ImageView>(R.id.ivMute).visibility = View.VISIBLE

                                    // With more than three items, the view-all label appears and
                                    // the third slot gets the image_overlay foreground. This
                                    // happens after the mute check above, so that overlay is not
                                    // taken for a video marker there.
                                    if (feedMediaList.size > 3) {
                                        view.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE
                                        view.findViewById<ImageView>(R.id.ivFeedPhoto3).foreground = ContextCompat.getDrawable(context, R.drawable.image_overlay)
                                    } else {
                                        view.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
                                    }
                                }

                                // Rewires the three frames into one wide slot on top and two slots
                                // side by side below. Frame 1 spans the full width from the top
                                // down to frame 2, and frames 2 and 3 share the bottom row. The
                                // current constraints of albumPhotosPreviewLayout are cloned first
                                // so that anything not touched here is kept, and applyTo writes
                                // the result back. Equal vertical weights split the height between
                                // the top and bottom rows when the frames' heights are match
                                // constraint.
                                fun loadLandscapeView(view: View) {
                                    val set = ConstraintSet()
                                    set.clone(view.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout))
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.LEFT,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.LEFT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.RIGHT,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.RIGHT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.TOP,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.TOP,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.BOTTOM,
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.TOP,
                                            0
                                    )

                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.LEFT,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.LEFT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.RIGHT,
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.LEFT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.TOP,
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.BOTTOM,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.BOTTOM,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.BOTTOM,
                                            0
                                    )

                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.LEFT,
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.RIGHT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.RIGHT,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.RIGHT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.TOP,
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.BOTTOM,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.BOTTOM,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.BOTTOM,
                                            0
                                    )

                                    set.setVerticalWeight(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            1.0f
                                    )
                                    set.setVerticalWeight(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            1.0f
                                    )
                                    set.setVerticalWeight(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            1.0f
                                    )
                                    set.applyTo(view.findViewById(R.id.albumPhotosPreviewLayout))

                                    Timber.e("::Loading landscape view")
                                }

                                // Rewires the frames into a tall slot on the left and a stacked
                                // pair on the right. Frame 1 fills the height from top to bottom
                                // and sits left of frame 2; frame 2 sits above frame 3, and both
                                // span from frame 1 to the right edge. The 0.5 and 0.5 weights
                                // give frames 2 and 3 equal shares of the right column when their
                                // heights are match constraint. It is called directly for one or
                                // two media items, and from LoadPhotoListener.
                                fun loadPortraitView(view: View) {
                                    val set = ConstraintSet()
                                    set.clone(view.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout))
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.LEFT,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.LEFT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.RIGHT,
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.LEFT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.TOP,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.TOP,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.BOTTOM,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.BOTTOM,
                                            0
                                    )

                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.LEFT,
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.RIGHT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.RIGHT,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.RIGHT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.TOP,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.TOP,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.BOTTOM,
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.TOP,
                                            0
                                    )

                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.LEFT,
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            ConstraintSet.RIGHT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.RIGHT,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.RIGHT,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.TOP,
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            ConstraintSet.BOTTOM,
                                            0
                                    )
                                    set.connect(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            ConstraintSet.BOTTOM,
                                            ConstraintSet.PARENT_ID,
                                            ConstraintSet.BOTTOM,
                                            0
                                    )

                                    set.setVerticalWeight(
                                            view.findViewById<FrameLayout>(R.id.photo1Frame).id,
                                            1.0f
                                    )
                                    set.setVerticalWeight(
                                            view.findViewById<FrameLayout>(R.id.photo2Frame).id,
                                            0.5f
                                    )
                                    set.setVerticalWeight(
                                            view.findViewById<FrameLayout>(R.id.photo3Frame).id,
                                            0.5f
                                    )
                                    set.applyTo(view.findViewById(R.id.albumPhotosPreviewLayout))


                                    Timber.e("::Loading portrait view")

                                }


                                // Starts an asynchronous Glide load of one media image into iv and
                                // returns an orientation code, "p" by default. An empty URL stays
                                // empty rather than becoming a bare scheme. A loader drawable is
                                // requested as the thumbnail, so something shows in the slot while
                                // the main image loads.
                                private fun loadPhoto(iv: ImageView, photoUrl: String, imageIndex: Int, view: View): String {
                                    // Ref.ObjectRef is a mutable box, so the listener can write a
                                    // result that this method reads after into() returns.
                                    val orientationCode = Ref.ObjectRef<String>()
                                    orientationCode.element = "p"

                                    var loadUrl = ""
                                    if (photoUrl.isNotEmpty()){

                                        // startsWith ignores case, so a URL that already begins
                                        // with HTTPS: in any casing is kept as it is. Every other
                                        // value gets the https: prefix in front.
                                        loadUrl = if (!photoUrl.startsWith("https:", true)) "https:$photoUrl" else photoUrl
                                    }

                                    iv.visibility = View.VISIBLE
                                    // The slot is made visible and set to CENTER before each
                                    // request because LoadPhotoListener reads that scale type to
                                    // choose between the landscape and portrait arrangements.
                                    iv.scaleType = ImageView.ScaleType.CENTER
                                    GlideApp
                                        .with(context)
                                        .load(loadUrl)
                                        .fitCenter()
                                        .centerCrop()
                                        .listener(LoadPhotoListener(this, orientationCode, imageIndex, view,iv))
                                        .thumbnail(GlideApp.with(context).load(R.drawable.farwide_loader))
                                        .into(iv)

                                    // The listener writes to orientationCode only when Glide
                                    // calls it. So the value returned here comes from a listener
                                    // only if the request finished before into() returned, for
                                    // example from the memory cache. Otherwise it is the "p" set
                                    // at the start.
                                    return orientationCode.element
                                }

                                // VIEW_TYPE_ONE inflates the post card, and any other value
                                // inflates the event card. The view is inflated against parent
                                // without being attached, because RecyclerView attaches holder
                                // views itself.
                                override fun onCreateViewHolder(
                                    parent: ViewGroup,
                                    viewType: Int
                                ): RecyclerView.ViewHolder {
                                    when (viewType) {
                                        VIEW_TYPE_ONE -> {
                                            val view = LayoutInflater.from(context)
                                                .inflate(R.layout.feed_details_preview_card_layout, parent, false)
                                            return ViewHolder1(view)
                                        }
                                        else -> {
                                            val view = LayoutInflater.from(context)
                                                .inflate(R.layout.events_feeds_custom_layout, parent, false)
                                            return ViewHolder2(view)
                                        }
                                    }

                                }

                                // Chooses the holder class with the same viewTypeList test used by
                                // getItemViewType and onCreateViewHolder. The cast therefore
                                // matches the holder RecyclerView created for this position, as
                                // long as viewTypeList does not change between creation and
                                // binding.
                                override fun onBindViewHolder(
                                    holder: RecyclerView.ViewHolder,
                                    position: Int
                                ) {
                                    if (viewTypeList[position].viewType != VIEW_TYPE_ONE) {
                                        (holder as ViewHolder2).bind(position)
                                    } else {
                                        (holder as ViewHolder1).bind(position)
                                    }
                                }

                            }
