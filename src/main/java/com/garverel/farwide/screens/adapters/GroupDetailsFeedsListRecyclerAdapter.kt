/*
 * Binds a list of JSON feed posts to cards in a RecyclerView, covering both plain posts and posts
 * that wrap a shared post. onBindViewHolder resets per-card state and picks loadOriginalFeedLayout
 * or loadSharedFeedLayout depending on whether "shared_feed" is non-empty. Those fill a per-bind
 * media list, and loadFeedMediaView lays it out in up to three photo frames through
 * loadFeedMediaInImageView, loadPhoto and a portrait or landscape ConstraintSet. The photo click
 * listeners capture that same list, so the indices they report refer to what was shown. Glide
 * loads photos and profile pictures asynchronously, and its listeners can rearrange the photo grid
 * or swap a picture for initials after binding returns.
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
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.PlayerView
import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

import org.json.JSONObject

import timber.log.Timber

/**
 * Takes the feed list and one callback per user action. A null list makes the adapter report zero
 * rows. Every callback but muteClickCallback may be null, in which case the matching tap does
 * nothing. The list is held by reference, not copied, so the owner must use the usual RecyclerView
 * notify calls after changing it.
 */
class GroupDetailsFeedsListRecyclerAdapter(
    private val context: Context,
    private val feedsList: ArrayList<JsonObject>?,
    private val muteClickCallback: (JsonObject, Int, ImageView) -> Unit,
    private val feedHeaderClickCallback: ((JsonObject) -> Unit)?,
    private val likeButtonClickCallback: ((String, ImageView, Int, LinearLayout, TextView) -> Unit)?,
    private val reportButtonClickCallback: ((JsonObject) -> Unit)?,
    private val areaCardClickCallback: ((JsonObject) -> Unit)?,
    private val likeCountCallback: ((String) -> Unit)?,
    private val feedShareCallback: ((JsonObject) -> Unit)?,
    private val photoClickCallback: ((ArrayList<JsonObject>, Int) -> Unit)?,
    private val viewAllCommentClickCallback: ((JsonObject, Int) -> Unit)?
) : RecyclerView.Adapter<GroupDetailsFeedsListRecyclerAdapter.ViewHolder>() {

    /**
     * Every card inflates the same layout and there is a single view type. attachToRoot is false
     * because RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.group_details_preview_card_layout, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return (feedsList?.size ?: 0)
    }

    /**
     * Holders are recycled, so view state left by an earlier feed has to be overwritten here or in
     * the layout helpers: visibilities, texts, tints and listeners.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // While the list is null, getItemCount returns 0 and no row is bound. An empty JsonObject
        // at a position is treated like null below.
        val feedData = if (feedsList != null) feedsList[position] else null
        val feedMediaList: ArrayList<JsonObject> = ArrayList()

        // Runs before the early return, so the photo card's height bounds are set even for loading
        // rows.
        setPhotosContainerMaxHeight(holder);
        // Clears any overlay the previous feed left on the first photo. The other photo slots are
        // reset by loadPhotoView or loadVideoView when they are filled.
        holder.ivFeedPhoto1.foreground = null

        // A null or empty feed entry renders as a loading row: the card is hidden, the spinner is
        // shown, and binding stops before any text or listener is set.
        if (feedData == null || feedData.isEmpty()) {
            holder.feedCardLayout.visibility = View.GONE
            holder.loading.visibility = View.VISIBLE
            return
        }
        // The flag is read as a string, so only the exact text "true" at
        // feed_config.disable_comments greys the comment icon; a missing path yields the default
        // "". Otherwise the tint is cleared so a recycled card does not keep it.
        val disableCommentTag = Util.getStringFromJsData(feedData, arrayListOf("feed_config", "disable_comments"), "")
        if (disableCommentTag.contentEquals("true")) {
            holder.ivFeedComment.setColorFilter(
                ContextCompat.getColor(context, R.color.farwideSeparatorColor),
                PorterDuff.Mode.MULTIPLY
            )
        } else {
            holder.ivFeedComment.clearColorFilter()
        }

        // Undoes the loading-row state a recycled holder may still carry.
        holder.feedCardLayout.visibility = View.VISIBLE
        holder.loading.visibility = View.GONE

        val updatedTime = Util.getStringFromJsonObject(feedData, "update_time")
        holder.tvPostTime.text = Util.getFeedTimeCaption(updatedTime)

        val feedId = Util.getStringFromJsonObject(feedData, "_id")
        if (feedId.contentEquals("600e505a80c31d10b8b9106f")) {
            Timber.e("%s", feedId)
        }

        // For a share, the shared post's time goes to tvSfPostTime. For a plain post tvSfPostTime
        // is not written, since its sub-header is hidden below.
        val sharedFeedData = Util.getJsonObjectFromJsData(feedData, "shared_feed")
        if (!sharedFeedData.isEmpty()) {
            val sfUpdatedTime = Util.getStringFromJsonObject(sharedFeedData, "update_time")
            holder.tvSfPostTime.text = Util.getFeedTimeCaption(sfUpdatedTime)
        }
        // The area sent by a tap on the circular badge belongs to the shared post when there is
        // one, matching the badge loadSharedFeedLayout draws.
        val areaInfo = if (sharedFeedData.isEmpty()) {
            Util.getJsonObjectFromJsData(feedData, "area_info")
        } else {
            Util.getJsonObjectFromJsData(sharedFeedData, "area_info")
        }

        // Like state comes from Util.isFeedLiked by feed id, not from the feed JSON.
        if (Util.isFeedLiked(feedId)) {
            holder.ivLikeFeed.setImageResource(R.drawable.like_color)
        } else {
            holder.ivLikeFeed.setImageResource(R.drawable.like)
        }
        // Both branches append to the feedMediaList that the photo listeners below capture by
        // reference.
        if (sharedFeedData.isEmpty()) {
            holder.sharedFeedCardSubHeaderLayout.visibility = View.GONE
            loadOriginalFeedLayout(holder, feedData, feedMediaList)
        } else {
            holder.sharedFeedCardSubHeaderLayout.visibility = View.VISIBLE
            loadSharedFeedLayout(holder, feedData, feedMediaList)
        }

        // Frame indices match the slots loadFeedMediaView fills: frame 1 shows item 0, frame 2
        // item 1, frame 3 item 2.
        holder.photo1Frame.setOnClickListener(View.OnClickListener {
            photoClickCallback?.invoke(feedMediaList, 0)
        })

        // A tap on the second frame or on its image view reports the same index 1.
        holder.photo2Frame.setOnClickListener(View.OnClickListener {
            photoClickCallback?.invoke(feedMediaList, 1)
        })
        holder.ivFeedPhoto2.setOnClickListener(View.OnClickListener {
            photoClickCallback?.invoke(feedMediaList, 1)
        })
        // Passes the bound position and the mute icon so the receiver can update the icon in
        // place.
        holder.ivMute.setOnClickListener(View.OnClickListener {
            muteClickCallback?.invoke(feedData, position, holder.ivMute)
        })

        // With more than three items, frame 3 carries the "view all" overlay, and a tap opens at
        // the first item instead. For example, with 5 items it reports 0; with exactly 3 items it
        // reports 2.
        holder.photo3Frame.setOnClickListener(View.OnClickListener {
            if (feedMediaList.size > 3) {
                photoClickCallback?.invoke(feedMediaList, 0)
            } else {
                photoClickCallback?.invoke(feedMediaList, 2)
            }
        })
        holder.ivFeedShare.setOnClickListener(View.OnClickListener {
            feedShareCallback?.invoke(feedData)
        })

        // The comment icon and the comment preview block both report the feed and the bound
        // position, even when comments are disabled; only the icon tint differs.
        holder.ivFeedComment.setOnClickListener(View.OnClickListener {
            viewAllCommentClickCallback?.invoke(feedData, position)
        })

        // The like count text, the bare number and the likes row all send the feed id to
        // likeCountCallback.
        holder.tvLikeCount.setOnClickListener(View.OnClickListener {
            likeCountCallback?.invoke(feedId)
        })

        holder.tvLike.setOnClickListener(View.OnClickListener {
            likeCountCallback?.invoke(feedId)
        })

        holder.ivFeedOptions.setOnClickListener(View.OnClickListener {
            reportButtonClickCallback?.invoke(feedData)
        })

        // Hands over the like icon, the likes row and the count view, so the receiver can update
        // them without a rebind.
        holder.ivLikeFeed.setOnClickListener(View.OnClickListener {
            likeButtonClickCallback?.invoke(feedId, holder.ivLikeFeed, position, holder.llLikes, holder.tvLike)
        })

        holder.llLikes.setOnClickListener(View.OnClickListener {
            likeCountCallback?.invoke(feedId)
        })

        // Passes the shared post's JSON. For plain posts this object is empty and the sub-header
        // is hidden.
        holder.sharedFeedCardSubHeaderLayout.setOnClickListener(View.OnClickListener {
            feedHeaderClickCallback?.invoke(sharedFeedData)
        })

        // Sends the areaInfo chosen above, which is an empty object when the post has no area.
        holder.cardCircularViewHolder.setOnClickListener(View.OnClickListener {
            areaCardClickCallback?.invoke(areaInfo)
        })

        holder.postCommentSectionLayout.setOnClickListener(
            View.OnClickListener {
                viewAllCommentClickCallback?.invoke(feedData, position)
            }
        )

        // The header text and the user picture both report the outer feed, not the shared post.
        holder.feedHeaderTextLayout.setOnClickListener(View.OnClickListener {
            feedHeaderClickCallback?.invoke(feedData)
        })

        holder.userPicFrame.setOnClickListener(View.OnClickListener {
            feedHeaderClickCallback?.invoke(feedData)
        })
    }

    /**
     * Bounds the photo card's height between 0.8 and 1.91 times the stored screen height. These
     * bounds only act on a dimension sized by match constraint. For a screen height of 2000, the
     * card may range from 1600 to 3820 pixels.
     */
    private fun setPhotosContainerMaxHeight(holder: ViewHolder) {
        var constraintLayoutParams =
            holder.albumPhotosCardLayout.layoutParams as ConstraintLayout.LayoutParams
        // Util.getVal returns an untyped value that must be an Int here, or the cast throws. When
        // it is null, the existing bounds are kept.
        var screenHeight = Util.getVal("appScreenHeight")
        if (screenHeight != null) {
            screenHeight = (screenHeight as Int).toDouble()
            constraintLayoutParams.matchConstraintMinHeight = (screenHeight * 0.8).toInt()
            constraintLayoutParams.matchConstraintMaxHeight = (screenHeight * 1.91).toInt()
        }
        // Reassigning the params makes the view request a new layout with the changed bounds.
        holder.albumPhotosCardLayout.layoutParams = constraintLayoutParams
    }

    /**
     * Fills the card for a post that is not a share, reading media, caption, location, author,
     * area, likes and comments from feedData itself.
     */
    private fun loadOriginalFeedLayout(
        holder: ViewHolder,
        feedData: JsonObject,
        feedMediaList: ArrayList<JsonObject>
    ) {
        var feedMediaJsonArray: JsonArray
        var likeCount: Int
        // Media come from "feed_media" when it is non-empty. Only otherwise are media.photos and
        // media.videos read, photos first, then videos.
        feedMediaJsonArray = Util.getJsonArrayFromJsData(feedData, "feed_media")
        if (feedMediaJsonArray.isEmpty()) {
            val mediasPhotos =
                Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "photos"))
            holder.tvCaptionForNoImagePost.visibility = View.GONE
            if (!mediasPhotos.isEmpty()) {
                //construct feedMedia json object
                for (photo in mediasPhotos) {
                    var jObj = JSONObject()
                    // Each photo entry is a bare URL. It is wrapped in an object holding only
                    // feed_photo_url, so loadFeedMediaInImageView takes its untyped-photo path for
                    // it.
                    jObj.put("feed_photo_url", photo.content)
                    feedMediaList.add(
                        Util.convertStringToJson(
                            jObj.toString()
                        )
                    )
                }
            }
            // Video entries are already objects and are appended as they are after all photos;
            // with 2 photos and 1 video, the video lands in slot 3.
            val mediaVideos =
                Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "videos"))
            if (!mediaVideos.isEmpty()) {
                //construct feedMedia json object
                val videoClipsList: ArrayList<JsonObject> = ArrayList()
                for (video in mediaVideos) {
                    videoClipsList.add(video.jsonObject)
                }
                feedMediaList.addAll(videoClipsList)
            }
        } else {
            for (item in feedMediaJsonArray) {
                feedMediaList.add(item.jsonObject)
            }
        }
        // With media, the caption sits under the photos in tvPostText and is hidden when empty.
        // Without media, the caption goes to tvPostDescription and the photo card is hidden.
        if (feedMediaList.isNotEmpty()) {
            loadFeedMediaView(holder, feedMediaList)
            holder.albumPhotosPreviewLayout.visibility = View.VISIBLE
            holder.tvPostDescription.visibility = View.GONE
            holder.albumPhotosCardLayout.visibility = View.VISIBLE
            if (Util.getStringFromJsonObject(feedData, "caption").length > 0) {
                holder.tvPostText.text =
                    HtmlCompat.fromHtml(
                        Util.getStringFromJsonObject(feedData, "caption"),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                holder.tvPostText.visibility = View.VISIBLE
            } else {
                holder.tvPostText.visibility = View.GONE
            }
        } else {
            holder.albumPhotosPreviewLayout.visibility = View.GONE
            holder.tvPostDescription.visibility = View.VISIBLE
            holder.tvPostText.visibility = View.GONE
            holder.tvPostDescription.text =
                HtmlCompat.fromHtml(
                    Util.getStringFromJsonObject(feedData, "caption"),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            holder.albumPhotosCardLayout.visibility = View.GONE
        }

        // location
        val location = Util.getJsonObjectFromJsData(feedData, "location")
        // An empty location object clears the text, so a recycled card does not keep the previous
        // feed's place.
        if (!location.isEmpty()) {
            holder.tvLocation.text = getLocationString(location)
        } else
            holder.tvLocation.text = ""

        setActivityTypeIcon(Util.getStringFromJsonObject(feedData, "activity_type"), holder)

        // The name goes through Util.fromHtml here and again when set on tvUserName. The initials
        // are built from the once-converted name.
        val userName = Util.fromHtml(
            Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), "")
        )
        val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
        holder.tvUserName.text = Util.fromHtml(userName)

        holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)
        // Initials start hidden and appear only if the profile picture fails to load.
        holder.tvUserInitials.visibility = View.GONE
        // The picture address is built by appending the user id. An empty id still produces a
        // request, and a failed load shows the initials.
        loadUserProfilePic(
            "https://search.service.example/profilePic?mseq=" + userId,
            holder.ivUserPic,
            holder.tvUserInitials
        )

        // Hides the badge when there is no area_info. populateAssociatedAreaCardView may still
        // hide it when the card uid is missing.
        val areaInfo = Util.getJsonObjectFromJsData(feedData, "area_info")
        if (areaInfo.isEmpty()) {
            holder.cardCircularViewHolder.visibility = View.GONE
        } else {
            holder.cardCircularViewHolder.visibility = View.VISIBLE
            populateAssociatedAreaCardView(areaInfo, holder)
        }

        //set likes and comments info
        likeCount = Util.getIntFromJsData(feedData, "total_likes", 0)
        Timber.e("updated feed like count = %s for %s", likeCount, feedData)
        // tvLike always shows the bare number, including 0. tvLikeCount and the likes row appear
        // only for positive counts: 1 gives "1 like", 3 gives "3 likes".
        holder.tvLike.text = likeCount.toString()
        if (likeCount > 0) {
            if (likeCount == 1) {
                holder.tvLikeCount.text = "$likeCount like"
            } else {
                holder.tvLikeCount.text = "$likeCount likes"
            }
            holder.tvLikeCount.visibility = View.VISIBLE
            holder.llLikes.visibility = View.VISIBLE
            Timber.e(
                "updated setting like text to %s and the visibility = visible",
                holder.tvLikeCount.text
            )
        } else {
            holder.llLikes.visibility = View.GONE
            holder.tvLikeCount.visibility = View.GONE
            Timber.e("updated the visibility = gone")
        }
        // The preview needs a positive total_comments and at least one embedded comment. The label
        // count comes from total_comments, not from the array size: 12 total with 2 embedded shows
        // "View all (12 Comments)".
        val commentCount = Util.getIntFromJsData(feedData, "total_comments", 0)
        var commentJsonArray = Util.getJsonArrayFromJsData(feedData, "comments")
        if (commentCount > 0 && !commentJsonArray.isEmpty()) {
            holder.postCommentSectionLayout.visibility = View.VISIBLE

            holder.tvViewAllComments.text =
                if (commentCount == 1) "View all (${commentCount} Comment)" else "View all (${commentCount} Comments)"
            holder.tvViewAllComments.visibility = View.VISIBLE

            // Only the first two embedded comments are shown. Names go through Util.fromHtml;
            // comment text does not.
            holder.tvCommentUser1.text =
                Util.fromHtml(Util.getStringFromJsonObject(commentJsonArray[0].jsonObject, "name"))

            holder.tvComment1.text =
                Util.getStringFromJsonObject(commentJsonArray[0].jsonObject, "comment")
                    ?.toString()

            // With one embedded comment the second row is hidden. With two or more it is shown and
            // refilled, so text from a recycled card does not linger.
            if (commentJsonArray.size > 1) {
                holder.tvCommentUser2.visibility = View.VISIBLE
                holder.tvComment2.visibility = View.VISIBLE

                holder.tvCommentUser2.text =
                    Util.fromHtml(Util.getStringFromJsonObject(commentJsonArray[1].jsonObject, "name"))

                holder.tvComment2.text =
                    Util.getStringFromJsonObject(commentJsonArray[1].jsonObject, "comment")?.toString()
            } else {
                holder.tvCommentUser2.visibility = View.GONE
                holder.tvComment2.visibility = View.GONE
            }
        } else {
            holder.postCommentSectionLayout.visibility = View.GONE
        }
    }

    /**
     * Fills the card for a share. The outer feed supplies the author, top location, likes,
     * comments and the caption when there is no media. The shared post supplies the media, the
     * caption shown with media, the shared location, author, group, area and activity type.
     */
    private fun loadSharedFeedLayout(
        holder: ViewHolder,
        feedData: JsonObject,
        feedMediaList: ArrayList<JsonObject>
    ) {
        var feedMediaJsonArray: JsonArray
        var likeCount: Int
        val sharedFeedData: JsonObject = Util.getJsonObjectFromJsData(feedData, "shared_feed")
        // Media are chosen by the same rules as in loadOriginalFeedLayout, but read from the
        // shared post.
        feedMediaJsonArray = Util.getJsonArrayFromJsData(sharedFeedData, "feed_media")
        if (feedMediaJsonArray.isEmpty()) {
            val mediasPhotos =
                Util.getJsonArrayFromJsData(sharedFeedData, arrayListOf("media", "photos"))
            holder.tvCaptionForNoImagePost.visibility = View.GONE
            if (!mediasPhotos.isEmpty()) {
                //construct feedMedia json object
                for (photo in mediasPhotos) {
                    var jObj = JSONObject()
                    jObj.put("feed_photo_url", photo.content)
                    feedMediaList.add(
                        Util.convertStringToJson(
                            jObj.toString()
                        )
                    )
                }
            }
            val mediaVideos =
                Util.getJsonArrayFromJsData(sharedFeedData, arrayListOf("media", "videos"))
            if (!mediaVideos.isEmpty()) {
                //construct feedMedia json object
                val videoClipsList: ArrayList<JsonObject> = ArrayList()
                for (video in mediaVideos) {
                    videoClipsList.add(video.jsonObject)
                }
                feedMediaList.addAll(videoClipsList)
            }
        } else {
            for (item in feedMediaJsonArray) {
                feedMediaList.add(item.jsonObject)
            }
        }

        if (feedMediaList.isNotEmpty()) {
            loadFeedMediaView(holder, feedMediaList)

            holder.albumPhotosPreviewLayout.visibility = View.VISIBLE
            holder.tvPostDescription.visibility = View.GONE
            holder.albumPhotosCardLayout.visibility = View.VISIBLE
            if (Util.getStringFromJsonObject(sharedFeedData, "caption").length > 0) {
                holder.tvPostText.text =
                    HtmlCompat.fromHtml(
                        Util.getStringFromJsonObject(sharedFeedData, "caption"),
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                holder.tvPostText.visibility = View.VISIBLE
            } else {
                holder.tvPostText.visibility = View.GONE
            }
        } else {
            holder.albumPhotosPreviewLayout.visibility = View.GONE
            holder.tvPostDescription.visibility = View.VISIBLE
            holder.tvPostText.visibility = View.GONE
            // Without media, the caption shown comes from the outer feed.
            holder.tvPostDescription.text =
                HtmlCompat.fromHtml(
                    Util.getStringFromJsonObject(feedData, "caption"),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
            holder.albumPhotosCardLayout.visibility = View.GONE
        }

        // top feed location
        val location = Util.getJsonObjectFromJsData(feedData, "location")
        // The top location is the outer feed's; the shared post's location goes to tvSfLocation
        // below.
        if (!location.isEmpty()) {
            holder.tvLocation.text = getLocationString(location)
        } else
            holder.tvLocation.text = ""

        // shared feed location
        val sfLocation = Util.getJsonObjectFromJsData(sharedFeedData, "location")
        if (!sfLocation.isEmpty()) {
            holder.tvSfLocation.text = getLocationString(sfLocation)
        } else
            holder.tvSfLocation.text = ""

        val userName = Util.fromHtml(
            Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), "")
        )
        val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
        holder.tvUserName.text = Util.fromHtml(userName)
        holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)
        holder.tvUserInitials.visibility = View.GONE

        // SFGroup
        val sFGroupName =
            Util.getStringFromJsData(sharedFeedData, arrayListOf("group_rec", "group_name"), "")
        // A group name on the shared post shows the name and its arrow. Without one, both group
        // name views and both arrows are hidden. The non-empty branch leaves tvGroupName and
        // ivArrowNames as the layout or a previous bind set them.
        if (sFGroupName.isNotEmpty()) {
            holder.tvSGroupName.text = sFGroupName
            holder.tvSGroupName.visibility = View.VISIBLE
            holder.ivArrowGrp.visibility = View.VISIBLE
        } else {
            holder.tvSGroupName.visibility = View.GONE
            holder.tvGroupName.visibility = View.GONE
            holder.ivArrowGrp.visibility = View.GONE
            holder.ivArrowNames.visibility = View.GONE
        }

        val sfUserName =
            Util.fromHtml(
                Util.getStringFromJsData(
                    sharedFeedData,
                    arrayListOf("user_info", "name"),
                    ""
                )
            )
        holder.tvSfUserName.text = sfUserName

        holder.tvSfUserInitials.text = Util.getUserShortNameForProfilePicView(sfUserName)
        holder.tvSfUserInitials.visibility = View.GONE

        // Runs two independent Glide loads: the outer author's picture into the top header and the
        // shared author's into the sub-header. Each falls back to its own initials.
        loadUserProfilePic(
            "https://search.service.example/profilePic?mseq=" + userId,
            holder.ivUserPic,
            holder.tvUserInitials
        )
        loadUserProfilePic(
            "https://search.service.example/profilePic?mseq=" + Util.getStringFromJsData(
                sharedFeedData,
                arrayListOf("user_info", "user_id"),
                ""
            ),
            holder.ivSfUserPic,
            holder.tvSfUserInitials
        )

        // The badge and activity icon come from the shared post, matching the area
        // onBindViewHolder passes to areaCardClickCallback.
        val areaInfo = Util.getJsonObjectFromJsData(sharedFeedData, "area_info")
        if (areaInfo.isEmpty()) {
            holder.cardCircularViewHolder.visibility = View.GONE
        } else {
            holder.cardCircularViewHolder.visibility = View.VISIBLE
            populateAssociatedAreaCardView(areaInfo, holder)
        }

        setActivityTypeIcon(Util.getStringFromJsonObject(sharedFeedData, "activity_type"), holder)

        //set likes and comments info
        likeCount = Util.getIntFromJsData(feedData, "total_likes", 0)
        // Likes and comments come from the outer feed, so a share shows its own engagement, not
        // the shared post's.
        Timber.e("updated feed like count = %s for %s", likeCount, feedData)
        holder.tvLike.text = likeCount.toString()
        if (likeCount > 0) {
            if (likeCount == 1) {
                holder.tvLikeCount.text = "$likeCount like"
            } else {
                holder.tvLikeCount.text = "$likeCount likes"
            }
            Timber.e(
                "updated setting like text to %s and the visibility = visible",
                holder.tvLikeCount.text
            )
            holder.tvLikeCount.visibility = View.VISIBLE
            holder.llLikes.visibility = View.VISIBLE
        } else {
            holder.llLikes.visibility = View.GONE
            holder.tvLikeCount.visibility = View.GONE
            Timber.e("updated visibility = gone")
        }

        // Same preview rules as for plain posts; only the capitalisation of "comment" in the label
        // differs.
        val commentCount = Util.getIntFromJsData(feedData, "total_comments", 0)
        var commentJsonArray = Util.getJsonArrayFromJsData(feedData, "comments")
        if (commentCount > 0 && !commentJsonArray.isEmpty()) {
            holder.postCommentSectionLayout.visibility = View.VISIBLE

            holder.tvViewAllComments.text =
                if (commentCount == 1) "View all (${commentCount} comment)" else "View all (${commentCount} comments)"
            holder.tvViewAllComments.visibility = View.VISIBLE

            holder.tvCommentUser1.text =
                Util.fromHtml(Util.getStringFromJsonObject(commentJsonArray[0].jsonObject, "name"))

            holder.tvComment1.text =
                Util.getStringFromJsonObject(commentJsonArray[0].jsonObject, "comment")?.toString()

            if (commentJsonArray.size > 1) {
                holder.tvCommentUser2.visibility = View.VISIBLE
                holder.tvComment2.visibility = View.VISIBLE

                holder.tvCommentUser2.text =
                    Util.fromHtml(Util.getStringFromJsonObject(commentJsonArray[1].jsonObject, "name"))

                holder.tvComment2.text =
                    Util.getStringFromJsonObject(commentJsonArray[1].jsonObject, "comment")?.toString()
            } else {
                holder.tvCommentUser2.visibility = View.GONE
                holder.tvComment2.visibility = View.GONE
            }
        } else {
            holder.postCommentSectionLayout.visibility = View.GONE
        }
    }

    /**
     * Maps activity_type to an icon: "H" and "F" each have one, and any other value, including
     * empty, hides the container. The container is made visible first so a recycled card that hid
     * it can show it again.
     */
    private fun setActivityTypeIcon(feedType: String, holder: ViewHolder) {
        holder.activityTypeIconContainer.visibility = View.VISIBLE
        if (feedType.contentEquals("H")) {
            holder.ivActivityType.setImageResource(R.drawable.sm_hunting_icon)
        } else if (feedType.contentEquals("F")) {
            holder.ivActivityType.setImageResource(R.drawable.sm_fishing_icon)
        } else {
            holder.activityTypeIconContainer.visibility = View.GONE
        }
    }

    /**
     * Joins city, state and country with ", " and closes gaps left by empty parts. City "Austin",
     * empty state and country "US" give "Austin, , US", which becomes "Austin, US". All three
     * empty gives ", , ", which reduces to "".
     */
    private fun getLocationString(locationInfo: JsonObject): String {
        var locationText: String = Util.getStringFromJsonObject(locationInfo, "city") + ", " +
                Util.getStringFromJsonObject(locationInfo, "state") + ", " +
                Util.getStringFromJsonObject(locationInfo, "country")
        locationText = locationText.replace(", ,", ",")
        return locationText.trim().trim(',');
    }

    /**
     * Shows the picture and hides the initials before loading, so a recycled holder starts from
     * the picture state; only a failed load swaps them.
     */
    private fun loadUserProfilePic(
        profilePicUrl: String,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ) {
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE

        GlideApp.with(context)
            .load(profilePicUrl)
            .fitCenter()
            .centerCrop()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true tells Glide the failure is handled, so no error drawable is
                    // applied to the target.
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide place the drawable in ivUserPic as usual.
                    return false
                }
            })
            .into(ivUserPic)
    }

    /**
     * Fills the circular area badge. It shows the state code tinted by sub_type "H" or "F"; for
     * any other sub_type it shows a layer icon instead of the state text. A missing area_card_uid
     * hides the whole badge, even though the caller has just shown it.
     */
    private fun populateAssociatedAreaCardView(areaInfo: JsonObject, holder: ViewHolder) {
        val areaCardUid = Util.getStringFromJsonObject(areaInfo, "area_card_uid")
        if (areaCardUid.isEmpty()) {
            holder.cardCircularViewHolder.visibility = View.GONE
        } else {
            // The state text is shown and the icon hidden first, so a recycled badge that showed
            // an icon starts as text.
            val stateCode = Util.getStringFromJsonObject(areaInfo, "stcd")
            holder.tvState.text = stateCode
            holder.tvState.visibility = View.VISIBLE
            holder.ivOverlayType.visibility = View.GONE
            val areaCardType = Util.getStringFromJsonObject(areaInfo, "sub_type")
            if (areaCardType?.contentEquals("H") == true) {
                holder.tvState.setBackgroundTintList(
                    ColorStateList.valueOf(
                        context.getColor(
                            R.color.fw_green_color
                        )
                    )
                )
            } else if (areaCardType?.contentEquals("F") == true) {
                holder.tvState.setBackgroundTintList(
                    ColorStateList.valueOf(
                        context.getColor(
                            R.color.fishingThemeColor
                        )
                    )
                )
            } else {
                val layerName = Util.getStringFromJsonObject(areaInfo, "layer")
                // An empty layer name falls back to a fixed circle icon. Otherwise
                // Util.getLayerIconFromLayerName supplies the drawable.
                val layerIconResId = if (layerName.isEmpty())
                    R.drawable.icon_11_circle
                else
                    Util.getLayerIconFromLayerName(layerName)

                holder.tvState.visibility = View.GONE
                holder.ivOverlayType.visibility = View.VISIBLE
                holder.ivOverlayType.setImageResource(layerIconResId)
            }

        }
    }

    /**
     * Looks up each child view once per inflated card, so binding reuses these references. Some
     * field names differ from their layout ids: ivMute reads ivMuteGrp, ivUserPic reads
     * ivUserPicGroupFeed, and llLikes reads llLikess.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val feedCardLayout = view.findViewById<ConstraintLayout>(R.id.feedCardLayout)
        val tvUserName = view.findViewById<TextView>(R.id.tvUserName)
        val tvSfUserName = view.findViewById<TextView>(R.id.tvSfUserName)
        val tvSGroupName = view.findViewById<TextView>(R.id.tvSGroupName)
        val tvGroupName = view.findViewById<TextView>(R.id.tvGroupName)
        val ivArrowNames = view.findViewById<ImageView>(R.id.ivArrowNames)
        val ivArrowGrp = view.findViewById<ImageView>(R.id.ivArrowGrp)
        val photo1Frame = view.findViewById<FrameLayout>(R.id.photo1Frame)
        val photo2Frame = view.findViewById<FrameLayout>(R.id.photo2Frame)
        val photo3Frame = view.findViewById<FrameLayout>(R.id.photo3Frame)
        val ivFeedPhoto1 = view.findViewById<ImageView>(R.id.ivFeedPhoto1)
        val ivFeedPhoto2 = view.findViewById<ImageView>(R.id.ivFeedPhoto2)
        val ivFeedPhoto3 = view.findViewById<ImageView>(R.id.ivFeedPhoto3)
        val ivPlayButton1 = view.findViewById<ImageView>(R.id.ivPlayButton1)
        val ivPlayButton2 = view.findViewById<ImageView>(R.id.ivPlayButton2)
        val ivPlayButton3 = view.findViewById<ImageView>(R.id.ivPlayButton3)
        val exoPlayerView = view.findViewById<PlayerView>(R.id.exoplayer_feed_post)
        val sharedFeedCardSubHeaderLayout =
            view.findViewById<ConstraintLayout>(R.id.sharedFeedCardSubHeaderLayout)
        val albumPhotosPreviewLayout =
            view.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout)
        val tvPostText = view.findViewById<TextView>(R.id.tvPostText)
        val ivMute = view.findViewById<ImageView>(R.id.ivMuteGrp)
        val tvPostTime = view.findViewById<TextView>(R.id.tvPostTime)
        val tvSfPostTime = view.findViewById<TextView>(R.id.tvSfPostTime)

        val ivUserPic = view.findViewById<ImageView>(R.id.ivUserPicGroupFeed)
        val ivSfUserPic = view.findViewById<ImageView>(R.id.ivSfUserPic)
        val tvUserInitials = view.findViewById<TextView>(R.id.tvUserInitials)
        val tvSfUserInitials = view.findViewById<TextView>(R.id.tvSfUserInitials)
        val tvLocation = view.findViewById<TextView>(R.id.tvLocation)
        val tvSfLocation = view.findViewById<TextView>(R.id.tvSfLocation)
        val tvLikeCount = view.findViewById<TextView>(R.id.tvLikeCount)
        val tvLike = view.findViewById<TextView>(R.id.tvLike)

        val ivFeedShare = view.findViewById<ImageView>(R.id.ivFeedShare)
        val ivFeedOptions = view.findViewById<ImageView>(R.id.ivFeedOptions)
        val ivFeedComment = view.findViewById<ImageView>(R.id.ivFeedComment)
        val tvViewAllComments = view.findViewById<TextView>(R.id.tvViewAllComments)
        val ivLikeFeed = view.findViewById<ImageView>(R.id.ivLikeFeed)

        val llLikes = view.findViewById<LinearLayout>(R.id.llLikess)
        val tvViewAll = view.findViewById<TextView>(R.id.tvViewAll)
        val tvState = view.findViewById<TextView>(R.id.tvState)
        val feedHeaderTextLayout =
            view.findViewById<ConstraintLayout>(R.id.feedHeaderTextLayout)
        val userPicFrame = view.findViewById<FrameLayout>(R.id.userPicFrame)
        val sfUserPicFrame = view.findViewById<FrameLayout>(R.id.sfUserPicFrame)

        val tvCaptionForNoImagePost = view.findViewById<TextView>(R.id.tvCaptionForNoImagePost)
        val tvPostDescription = view.findViewById<TextView>(R.id.tvPostDescription)
        val ivOverlayType = view.findViewById<ImageView>(R.id.ivOverlayType)
        val cardCircularViewHolder = view.findViewById<FrameLayout>(R.id.cardCircularViewHolder)

        val postCommentSectionLayout =
            view.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout)
        val tvCommentUser1 = view.findViewById<TextView>(R.id.tvCommentUser1)
        val tvCommentUser2 = view.findViewById<TextView>(R.id.tvCommentUser2)
        val tvComment1 = view.findViewById<TextView>(R.id.tvComment1)
        val tvComment2 = view.findViewById<TextView>(R.id.tvComment2)
        val albumPhotosCardLayout = view.findViewById<CardView>(R.id.albumPhotosCardLayout)
        val activityTypeIconContainer =
            view.findViewById<CardView>(R.id.activityTypeIconContainer)
        val ivActivityType = view.findViewById<ImageView>(R.id.ivActivityType)
        val loading = view.findViewById<ProgressBar>(R.id.loading)
    }

    /**
     * Rewires the three frames into one full-width frame on top, with photo2 and photo3 side by
     * side beneath it. A target id of 0 is ConstraintSet.PARENT_ID. The set is cloned from the
     * current layout, so constraints not touched here are kept.
     */
    fun loadLandscapeView(holder: ViewHolder) {
        val set = ConstraintSet()
        set.clone(holder.albumPhotosPreviewLayout)

        set.connect(holder.photo1Frame.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0)
        set.connect(holder.photo1Frame.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0)
        set.connect(holder.photo1Frame.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0)
        // photo1 and photo2 link to each other top to bottom, forming a vertical chain. photo3
        // hangs off the same edge of photo1. Equal weights split the height evenly between the top
        // frame and the bottom row when their heights are match-constraint.
        set.connect(
            holder.photo1Frame.id,
            ConstraintSet.BOTTOM,
            holder.photo2Frame.id,
            ConstraintSet.TOP,
            0
        )

        set.connect(holder.photo2Frame.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0)
        set.connect(
            holder.photo2Frame.id,
            ConstraintSet.RIGHT,
            holder.photo3Frame.id,
            ConstraintSet.LEFT,
            0
        )
        set.connect(
            holder.photo2Frame.id,
            ConstraintSet.TOP,
            holder.photo1Frame.id,
            ConstraintSet.BOTTOM,
            0
        )
        set.connect(holder.photo2Frame.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0)

        set.connect(
            holder.photo3Frame.id,
            ConstraintSet.LEFT,
            holder.photo2Frame.id,
            ConstraintSet.RIGHT,
            0
        )
        set.connect(holder.photo3Frame.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0)
        set.connect(
            holder.photo3Frame.id,
            ConstraintSet.TOP,
            holder.photo1Frame.id,
            ConstraintSet.BOTTOM,
            0
        )
        set.connect(holder.photo3Frame.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0)

        set.setVerticalWeight(holder.photo1Frame.id, 1F)
        set.setVerticalWeight(holder.photo2Frame.id, 1F)
        set.setVerticalWeight(holder.photo3Frame.id, 1F)
        // applyTo replaces the frames' constraints and triggers a relayout. It can run from a
        // Glide callback after binding has finished.
        set.applyTo(holder.albumPhotosPreviewLayout)
        Timber.e("::Loading landscape view")
    }

    /**
     * Rewires the frames into a tall photo1 on the left, with photo2 above photo3 on the right.
     * This arrangement is used for one or two media items. With three or more it also applies when
     * the reported size of slot 1 is not wider than tall.
     */
    fun loadPortraitView(holder: ViewHolder) {

        //portrait layout adjustments
        val set = ConstraintSet()
        set.clone(holder.albumPhotosPreviewLayout)
        set.connect(holder.photo1Frame.id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, 0)
        set.connect(
            holder.photo1Frame.id,
            ConstraintSet.RIGHT,
            holder.photo2Frame.id,
            ConstraintSet.LEFT,
            0
        )
        set.connect(holder.photo1Frame.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0)
        set.connect(holder.photo1Frame.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0)

        set.connect(
            holder.photo2Frame.id,
            ConstraintSet.LEFT,
            holder.photo1Frame.id,
            ConstraintSet.RIGHT,
            0
        )
        set.connect(holder.photo2Frame.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0)
        set.connect(holder.photo2Frame.id, ConstraintSet.TOP, 0, ConstraintSet.TOP, 0)
        set.connect(
            holder.photo2Frame.id,
            ConstraintSet.BOTTOM,
            holder.photo3Frame.id,
            ConstraintSet.TOP,
            0
        )

        set.connect(
            holder.photo3Frame.id,
            ConstraintSet.LEFT,
            holder.photo1Frame.id,
            ConstraintSet.RIGHT,
            0
        )
        set.connect(holder.photo3Frame.id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, 0)
        set.connect(
            holder.photo3Frame.id,
            ConstraintSet.TOP,
            holder.photo2Frame.id,
            ConstraintSet.BOTTOM,
            0
        )
        set.connect(holder.photo3Frame.id, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, 0)

        // photo1 is alone in its vertical span, so its weight has no partner. photo2 and photo3
        // chain with equal weights, so each takes half of the right column.
        set.setVerticalWeight(holder.photo1Frame.id, 1F)
        set.setVerticalWeight(holder.photo2Frame.id, 0.5F)
        set.setVerticalWeight(holder.photo3Frame.id, 0.5F)
        set.applyTo(holder.albumPhotosPreviewLayout)
        Timber.e("::Loading portrait view")
    }

    /**
     * Starts a Glide load of one image into iv and returns photoType as it stands when the method
     * returns; the orientation work runs later in Glide's callbacks. imageIndex 0 is passed only
     * for slot 1 of a grid of three or more, the only case where the result can reshape the grid.
     */
    private fun loadPhoto(
        iv: ImageView,
        photoUrl: String,
        imageIndex: Int,
        holder: ViewHolder
    ): String {
        var p = photoUrl
        var photoType = "p" // p = portrait, l = landscape
        // The prefix check ignores case. A value starting with "//" gains "https:" in front. An
        // empty URL stays empty and is still handed to Glide.
        if (p.isNotEmpty()) {
            if (!p.startsWith("https:", true)) {
                p = "https:$p"
            }
        } else {
            p = ""
        }
        // Each load makes the view visible with CENTER scaling; only a wider-than-tall result
        // switches it to CENTER_CROP.
        iv.visibility =
            View.VISIBLE
        iv.scaleType =
            ImageView.ScaleType.CENTER
        // farwide_loader is requested as a thumbnail and shows while the main image loads.
        GlideApp.with(context).load(p)
            .fitCenter()
            .centerCrop()
            .listener(object : RequestListener<Drawable> {
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Compares the height and width the Glide target reports through
                    // SizeReadyCallback. Taller means portrait, wider means landscape with
                    // CENTER_CROP, and equal falls back to portrait. For 1 or 2 items the index is
                    // -1, so this never changes the grid.
                    if (target != null) {
                        target.getSize(object : SizeReadyCallback {
                            override fun onSizeReady(width: Int, height: Int) {
                                if (height > width) {
                                    photoType = "p"
                                    if (imageIndex == 0) loadPortraitView(holder)
                                } else if (height < width) {
                                    photoType = "l"
                                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                                    if (imageIndex == 0) loadLandscapeView(holder)
                                } else {
                                    if (imageIndex == 0) loadPortraitView(holder)
                                }
                            }
                        })
                    }
                    return false;

                }

                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true marks the failure as handled, so Glide applies no error
                    // drawable.
                    return true;
                }
            })
            .thumbnail(GlideApp.with(context).load(R.drawable.farwide_loader))
            .into(iv)
        return photoType
    }

    /**
     * Decides how one media entry is shown. A "type" of "I" loads "url" as a photo, and any other
     * non-empty type loads "thumbnail" as a video. With no type, a non-empty feed_photo_url means
     * a photo; otherwise the thumbnail is shown as a video, which covers the untyped wrappers
     * built from media.photos.
     */
    private fun loadFeedMediaInImageView(
        mediaJson: JsonObject,
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        imageIndex: Int,
        holder: ViewHolder
    ): String {
        val mediaType = Util.getStringFromJsonObject(mediaJson, "type")
        var photoType = "p" // p = portrait, l = landscape
        if (mediaType.isNotEmpty()) {
            if (mediaType.contentEquals("I")) {
                photoType = loadPhoto(
                    ivFeedPhoto,
                    Util.getStringFromJsonObject(mediaJson, "url"),
                    imageIndex,
                    holder
                )
                // The shared exoPlayerView and mute icon are passed on, so each slot's setup
                // changes state the other slots also use.
                loadPhotoView(ivFeedPhoto, ivPlayButton, holder.exoPlayerView, holder.ivMute)
            } else {
                photoType = loadPhoto(
                    ivFeedPhoto, Util.getStringFromJsonObject(mediaJson, "thumbnail"),
                    imageIndex, holder
                )
                loadVideoView(
                    ivFeedPhoto,
                    ivPlayButton,
                    holder.exoPlayerView,
                    holder.ivMute
                )
            }
        } else {
            val url = Util.getStringFromJsonObject(mediaJson, "feed_photo_url")
            if (url.length > 0) {
                photoType = loadPhoto(ivFeedPhoto, url, imageIndex, holder)
                loadPhotoView(ivFeedPhoto, ivPlayButton, holder.exoPlayerView, holder.ivMute)
            } else {
                photoType = loadPhoto(
                    ivFeedPhoto,
                    Util.getStringFromJsonObject(mediaJson, "thumbnail"),
                    imageIndex, holder
                )
                loadVideoView(
                    ivFeedPhoto,
                    ivPlayButton,
                    holder.exoPlayerView,
                    holder.ivMute
                )
            }
        }
        return photoType
    }

    /**
     * Fills up to three slots and picks the grid shape. One item uses slot 1, two items use slots
     * 1 and 2, and three or more use all three. Every call passes imageIndex -1 except slot 1 in
     * the three-or-more case.
     */
    private fun loadFeedMediaView(
        holder: ViewHolder,
        feedMediaList: ArrayList<JsonObject>
    ) {
        // Slot 1 is hidden before the empty check so an empty list leaves no old photo. Callers
        // only call with a non-empty list.
        holder.photo1Frame.visibility = View.GONE
        if (feedMediaList.isEmpty()) return

        holder.photo1Frame.visibility = View.VISIBLE
        holder.photo2Frame.visibility = View.GONE
        holder.photo3Frame.visibility = View.GONE
        when (feedMediaList.size) {
            1 -> {
                holder.photo2Frame.visibility = View.GONE
                holder.photo3Frame.visibility = View.GONE
                loadFeedMediaInImageView(
                    feedMediaList[0],
                    holder.ivFeedPhoto1,
                    holder.ivPlayButton1,
                    -1,
                    holder
                )
                // One or two items always get the portrait arrangement, whatever the image shape.
                loadPortraitView(holder)
            }

            2 -> {
                holder.photo2Frame.visibility = View.VISIBLE
                loadFeedMediaInImageView(
                    feedMediaList[0],
                    holder.ivFeedPhoto1,
                    holder.ivPlayButton1,
                    -1,
                    holder
                )
                loadFeedMediaInImageView(
                    feedMediaList[1],
                    holder.ivFeedPhoto2,
                    holder.ivPlayButton2,
                    -1,
                    holder
                )
                loadPortraitView(holder)
            }

            else -> {
                // Only this call passes 0, so once Glide calls back, the size reported for the
                // first item decides between landscape and portrait for the whole grid.
                loadFeedMediaInImageView(
                    feedMediaList[0],
                    holder.ivFeedPhoto1,
                    holder.ivPlayButton1,
                    0,
                    holder
                )
                loadFeedMediaInImageView(
                    feedMediaList[1],
                    holder.ivFeedPhoto2,
                    holder.ivPlayButton2,
                    -1,
                    holder
                )
                loadFeedMediaInImageView(
                    feedMediaList[2],
                    holder.ivFeedPhoto3,
                    holder.ivPlayButton3,
                    -1,
                    holder
                )

                holder.photo2Frame.visibility = View.VISIBLE
                holder.photo3Frame.visibility = View.VISIBLE
            }
        }

        // A later photo slot hides the mute icon, so it is shown again when any visible slot holds
        // a video, which is marked by its overlay.
        val shownSlots = listOf(holder.ivFeedPhoto1, holder.ivFeedPhoto2, holder.ivFeedPhoto3)
            .take(minOf(feedMediaList.size, 3))
        if (shownSlots.any { it.foreground != null }) holder.ivMute.visibility = View.VISIBLE

        // Past three items, slot 3 gets the "view all" overlay and label. This runs after the mute
        // check, so the overlay is not counted as a video marker.
        if (feedMediaList.size > 3) {
            holder.tvViewAll.visibility = View.VISIBLE
            holder.ivFeedPhoto3.foreground =
                ContextCompat.getDrawable(context, R.drawable.image_overlay)
        } else {
            holder.tvViewAll.visibility = View.GONE
        }
    }

    /**
     * Marks a slot as a video by putting video_overlay over its thumbnail and showing the shared
     * mute icon; the play button and player view are not touched. The overlay is the marker
     * loadFeedMediaView checks when deciding on the mute icon.
     */
    private fun loadVideoView(
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        exoFeedVideo: PlayerView,
        ivMute: ImageView
    ) {
        ivFeedPhoto.foreground =
            ContextCompat.getDrawable(context, R.drawable.video_overlay)
        ivMute.visibility = View.VISIBLE
    }

    /**
     * Resets a slot for a still photo. It clears the overlay, hides the slot's play button, and
     * hides the shared player view and mute icon.
     */
    private fun loadPhotoView(
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        exoPlayerView: PlayerView,
        ivMute: ImageView
    ) {
        ivFeedPhoto.foreground = null
        ivPlayButton.visibility = View.GONE
        exoPlayerView.visibility = View.GONE
        ivMute.visibility = View.GONE
    }
}
