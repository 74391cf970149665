/*
 * Binds a list of feed posts, each a kotlinx JsonObject, into RecyclerView cards that show the
 * author, up to three media tiles, the location, activity and area badges, like counts and the two
 * latest comments. onBindViewHolder checks the shared_feed object to decide whether a post wraps
 * another post, then calls loadOriginalFeedLayout or loadSharedFeedLayout; both collect the media
 * into a per-bind list and pass it to loadFeedMediaView. Tiles load through
 * loadFeedMediaInImageView and loadPhoto, and loadPhoto's Glide callback can switch the three
 * tiles between a portrait and a landscape grid once a size is reported. The click listeners
 * capture that same media list, so the index a tile reports matches the order in which it was
 * filled. Holders are recycled, so binding steps generally write both the shown and the hidden
 * state of a view rather than relying on layout defaults.
 */
package com.garverel.farwide.screens.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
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
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.PlayerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import org.json.JSONObject
import timber.log.Timber

 /**
  * The feed list may be null, and then the adapter reports zero rows. Every callback is nullable
  * and is called with a safe call, except muteClickCallback, which is always invoked.
  * feedHeaderClickCallback is kept as a constructor property; the other callbacks are plain
  * parameters that the init block copies into fields. No callback runs during binding; each one
  * runs only when its view is tapped.
  */
 class AreaFeedListFragmentAdapter(private val context: Context, private val feedsList: ArrayList<JsonObject>?, private val feedHeaderClickCallback: ((JsonObject) -> Unit)?, likeButtonClickCallback: ((String, ImageView, Int) -> Unit)?, reportButtonClickCallback: ((JsonObject  ) -> Unit)?, areaCardClickCallback: ((JsonObject) -> Unit)?, likeCountCallback: ((String) -> Unit)?, feedShareCallback: ((JsonObject) -> Unit)?, photoClickCallback: ((ArrayList<JsonObject>, Int) -> Unit)?, viewAllCommentClickCallback: ((JsonObject, Int) -> Unit)?, muteClickCallback: (JsonObject, Int, ImageView) -> Unit, profClickCallback: ((JsonObject, Int) -> Unit)?): RecyclerView.Adapter<AreaFeedListFragmentAdapter.ViewHolder>() {

    /**
     * Holds the like tap handler. It receives the feed id, the like icon view and the adapter
     * position, so the caller can swap the icon and refresh that row.
     */
    private val likeButtonClickCallback: ((String, ImageView, Int) -> Unit)?
    private val reportButtonClickCallback: ((JsonObject) -> Unit)?
    private val areaCardClickCallback: ((JsonObject) -> Unit)?
    private val likeCountCallback: ((String) -> Unit)?
    private val feedShareCallback: ((JsonObject) -> Unit)?
    private val photoClickCallback: ((ArrayList<JsonObject>, Int) -> Unit)?
    private val viewAllCommentClickCallback: ((JsonObject, Int) -> Unit)?

    private val muteClickCallback: (JsonObject, Int, ImageView) -> Unit
    /**
     * Called only from the profile picture container listener, and always with the fixed index 1
     * rather than the row position.
     */
    private val profClickCallback: ((JsonObject, Int) -> Unit)?

    init {
        // These fields are declared without initializers, so every one must be assigned here
        // exactly once. Adding a new callback field means adding it both to the constructor and to
        // this block.
        this.likeButtonClickCallback = likeButtonClickCallback
        this.reportButtonClickCallback = reportButtonClickCallback
        this.areaCardClickCallback = areaCardClickCallback
        this.likeCountCallback = likeCountCallback
        this.feedShareCallback = feedShareCallback
        this.photoClickCallback = photoClickCallback
        this.viewAllCommentClickCallback = viewAllCommentClickCallback
        this.muteClickCallback = muteClickCallback
        this.profClickCallback = profClickCallback
    }

     /**
      * viewType is ignored, so every row inflates the same card layout. attachToRoot is false
      * because RecyclerView attaches the returned view itself.
      */
     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            ViewHolder {
        // The inflater comes from the adapter's context, not from parent.context, so the card
        // takes its theme from the context passed to the constructor.
        val inflater = LayoutInflater.from(context)
        val view =
            inflater.inflate(R.layout.feed_area_details_preview_card_layout, parent, false);
        return ViewHolder(view);
    }

     /**
      * A null list yields zero rows, so onBindViewHolder never runs and never dereferences the
      * list.
      */
     override fun getItemCount(): Int {
        if (feedsList == null) {
            return  0
        }
        return feedsList.size
    }

     /**
      * Runs on every bind and on every reuse of a holder. It first resets the shared state,
      * returns early for placeholder rows, sets the header fields, picks the original or shared
      * layout, and then replaces every click listener so that the lambdas capture this row's feed,
      * position and media list.
      */
     override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The safe call only covers a null list. position is always below getItemCount, so get
        // does not go out of range.
        val feed = feedsList?.get(position)
        // A fresh list is made on each bind. The layout method fills it, and the photo listeners
        // below capture it, so a tap reports an index into the same order the tiles were filled.
        val feedMediaArrayList = ArrayList<JsonObject>()
        // Runs before the empty-row check, so placeholder rows also get the height bounds taken
        // from the screen height.
        setPhotosContainerMaxHeight(holder)
        // The loader animation is loaded for every row, including full cards, where its container
        // is hidden a few lines later.
        Glide.with(context).load(R.drawable.loader).into(holder.ivLoader)
        // Clears any video or view-all overlay left on the first tile by an earlier bind.
        // loadFeedMediaView later reads the tile foregrounds to decide whether to show the mute
        // icon.
        holder.ivFeedPhoto1.setForeground(null)
         // A null or empty object stands for a row still loading: the card is hidden, the spinner
         // frame is shown, and the method returns before any text, media or click listener is set.
         if (feed == null || feed.isEmpty()) {
              holder.feedCardLayout.visibility = View.GONE
              holder.loading.visibility = View.VISIBLE
              return
         }
        // The flag is compared as the string "true". A missing path yields "", which clears the
        // comment icon's tint.
        val commentsDisabledFlag = Util.getStringFromJsData(feed, arrayListOf("feed_config", "disable_comments"), "")
        // The tint only changes how the icon looks; the comment listeners below are attached in
        // either case.
        if (commentsDisabledFlag == "true") {
            holder.ivFeedComment.setColorFilter(
                ContextCompat.getColor(context, R.color.farwideSeparatorColor),
                PorterDuff.Mode.MULTIPLY
            )
        } else {
            // Clearing is needed because a recycled holder may still carry the tint from a post
            // whose comments were disabled.
            holder.ivFeedComment.clearColorFilter()
        }
        // This is the reverse of the placeholder branch above. A holder reused after a loading row
        // has to show its card again.
        holder.feedCardLayout.visibility = View.VISIBLE
        holder.loading.visibility = View.GONE
        // update_time is formatted by Util.getFeedTimeCaption. The !! throws a
        // NullPointerException if the helper returns null for this key.
        val feedTime = Util.getStringFromJsonObject(feed, "update_time")
        holder.tvPostTime.text = Util.getFeedTimeCaption(feedTime!!)

        // The _id is required by the !!, and the same id feeds the like-state check and the like
        // and like-count callbacks below.
        val feedId = Util.getStringFromJsonObject(feed, "_id")!!
        if (feedId == "600e505a80c31d10b8b9106f") {
             Timber.e("%s", feedId)
        }

        /*
       Group Data if shared feed
         */
        val sfData = Util.getJsonObjectFromJsData(feed, "shared_feed")
        // A non-empty shared_feed object marks a shared post. Only then is the inner post's time
        // written to tvSfPostTime; otherwise that view keeps older text, but its sub-header is
        // hidden below.
        if (!sfData.isEmpty()) {
            // update shared feed time
            val sfTime = Util.getStringFromJsonObject(sfData, "update_time")!!
            holder.tvSfPostTime.text = Util.getFeedTimeCaption(sfTime!!)
        }
        // check for associated area
        val areaData: JsonObject
        // The area passed to the area card tap is taken from the inner post when one exists and
        // from the outer post otherwise, the same source each layout method uses for the badge.
        areaData = if (sfData.isEmpty()) {
            Util.getJsonObjectFromJsData(feed, "area_info")
        } else {
            Util.getJsonObjectFromJsData(sfData, "area_info")
        }

         // The like icon reflects Util.isFeedLiked for this id, not any field in the JSON, so it
         // follows whatever like state Util keeps.
         if (Util.isFeedLiked(feedId!!)) {
             holder.ivLikeFeed.setImageResource(R.drawable.like_color)
         } else {
             holder.ivLikeFeed.setImageResource(R.drawable.like)
         }


        // The sub-header is shown only for shared posts. Each layout method fills
        // feedMediaArrayList before the listeners below capture it.
        if (sfData.isEmpty()) {
            holder.sharedFeedCardSubHeaderLayout.visibility = View.GONE
            loadOriginalFeedLayout(
                holder, feed,
                feedMediaArrayList
            )
        } else {
            holder.sharedFeedCardSubHeaderLayout.visibility = View.VISIBLE
            loadSharedFeedLayout(
                holder, feed, feedMediaArrayList
            )
        }


        /*
       Feed media layout click actions
         */
        holder.photo1Frame.setOnClickListener {
            // The first tile always opens the viewer at index 0.
            photoClickCallback?.invoke(feedMediaArrayList, 0)
        }
        // Receives the holder's single mute icon, so the caller can change its image for this row.
        holder.ivMute.setOnClickListener {
             muteClickCallback.invoke(feed, position, holder.ivMute)
        }

         // The frame and the image in the second tile both report index 1, so the result is the
         // same whichever view receives the touch.
         holder.photo2Frame.setOnClickListener {
            photoClickCallback?.invoke(feedMediaArrayList, 1)
        }
        holder.ivFeedPhoto2.setOnClickListener {
            photoClickCallback?.invoke(feedMediaArrayList, 1)
        }
        holder.userPicContainer.setOnClickListener{
            // Sends the outer feed with the fixed value 1, not the adapter position.
            profClickCallback?.invoke(feed,1)
        }
        holder.photo3Frame.setOnClickListener {
            // When more than three items exist, the third tile carries the view-all overlay and
            // opens the viewer at index 0. Otherwise it passes index 2.
            if (feedMediaArrayList.size > 3) {
                // For example, with five media items this tile opens at index 0; with exactly
                // three it opens at index 2.
                photoClickCallback?.invoke(feedMediaArrayList, 0)
            } else {
                photoClickCallback?.invoke(feedMediaArrayList, 2)
            }
        }
        holder.ivFeedShare.setOnClickListener {
            // Shares the whole outer feed object, even for a shared post.
            feedShareCallback?.invoke(feed)
        }
        holder.ivFeedComment.setOnClickListener {
            // The comment icon and the comment section both open the comment view with the outer
            // feed and its position.
            viewAllCommentClickCallback?.invoke(feed, position)
        }
        holder.tvLikeCount.setOnClickListener {
            // The like-count text and the bare number in tvLike both open the like list for this
            // feed id.
            likeCountCallback?.invoke(feedId)
        }
        holder.tvLike.setOnClickListener {
            likeCountCallback?.invoke(feedId)
        }
        holder.ivFeedOptions.setOnClickListener {
            // The options icon passes the whole outer feed to the report callback.
            reportButtonClickCallback?.invoke(feed)
        }
        holder.ivLikeFeed.setOnClickListener {
            // Passes the icon view so the caller can update it immediately, without waiting for a
            // rebind.
            likeButtonClickCallback?.invoke(feedId, holder.ivLikeFeed, position)
        }
        holder.sharedFeedCardSubHeaderLayout.setOnClickListener {
            // Sends sfData, the inner shared post. For an original post that object is empty, but
            // this layout is hidden in that case.
            feedHeaderClickCallback?.invoke(sfData)
        }
        holder.cardCircularViewHolder.setOnClickListener {
            // areaData may be an empty object; the area card is hidden then, because both layout
            // methods hide it when area_info is empty.
            areaCardClickCallback?.invoke(areaData)
        }
        holder.postCommentSectionLayout.setOnClickListener {
            viewAllCommentClickCallback?.invoke(feed, position)
        }
        holder.feedHeaderTextLayout.setOnClickListener {
            // The outer header text and the outer picture frame both open the outer feed's header
            // action.
            feedHeaderClickCallback?.invoke(feed)
        }
        holder.userPicFrame.setOnClickListener {
            feedHeaderClickCallback?.invoke(feed)
        }


    }

    /**
     * Bounds the album card's match-constraint height using the stored screen height: the minimum
     * is 0.8 times and the maximum is 1.91 times that height. For example, a height of 2000 gives
     * a minimum of 1600 and a maximum of 3820 pixels. If no height is stored, the existing bounds
     * stay as they are.
     */
    private fun setPhotosContainerMaxHeight(holder: ViewHolder) {
         val albumPhotosCardLayoutLp = holder.albumPhotosCardLayout.layoutParams as ConstraintLayout.LayoutParams
         val screenHeight = Util.getVal("appScreenHeight")
         if (screenHeight != null) {
             // The value from Util.getVal must be an Int. The cast throws ClassCastException if it
             // was stored as any other type.
             val screenHeightDouble = (screenHeight as Int).toDouble()
             albumPhotosCardLayoutLp.matchConstraintMinHeight = (screenHeightDouble * 0.8).toInt()
             albumPhotosCardLayoutLp.matchConstraintMaxHeight = (screenHeightDouble * 1.91).toInt()
         }
         // Assigning the params back is what makes the view request a new layout with the changed
         // bounds.
         holder.albumPhotosCardLayout.layoutParams = albumPhotosCardLayoutLp

    }


    /*
   set layout for feed with no shared content i.e. original feed
    */
    @SuppressLint("LongLogTag")
    private fun loadOriginalFeedLayout(
        holder: ViewHolder,
        feedData: JsonObject,
        feedMediaArrayList: ArrayList<JsonObject>
    ) {
        /*
             Set feed photos list
        */
         var mediaData = Util.getJsonArrayFromJsData(feedData, "feed_media")
         // Media comes from one of two formats. If feed_media holds objects, those are used as
         // they are. Otherwise the photos under media.photos, which are plain URL strings, are
         // wrapped as objects, and then the video objects under media.videos are appended after
         // them, so photos always come before videos in the list.
         if (mediaData.isEmpty()) {
             // media data not found in normal format, check the media object data
             mediaData =
                 Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "photos"))
             // The no-image caption view is hidden only on this fallback path. When feed_media is
             // present, its visibility is left as an earlier bind set it.
             holder.tvCaptionForNoImagePost.visibility = View.GONE

             if (!mediaData.isEmpty()) {
                 // check if photos array is found with url as String Type
                 val iterator = mediaData.iterator()
                 // Each string's content is put into an org.json object under feed_photo_url,
                 // serialized, and parsed back into a kotlinx JsonObject, so
                 // loadFeedMediaInImageView can later read it through its feed_photo_url branch.
                 while (iterator.hasNext()) {
                     val currentUrlVal = iterator.next()
                     val urlStrJson = JSONObject()
                     urlStrJson.put("feed_photo_url", currentUrlVal.content)
                     feedMediaArrayList.add(Util.convertStringToJson(urlStrJson.toString()))
                 }
             }

             // check for video data in json format
             mediaData =
                 Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "videos"))
             // Each video element is read with jsonObject, so every element must be a JSON object;
             // a primitive or an array throws.
             if (!mediaData.isEmpty()) {
                 // add videos to feed media array list
                 val videoArray: ArrayList<JsonObject> = arrayListOf()
                 mediaData.forEach {
                     videoArray.add(it.jsonObject)
                 }
                 // Appended last, so a post with two photos and one video puts the video at index
                 // 2, which is the third tile.
                 feedMediaArrayList.addAll(videoArray)
             }

         } else {
             // check for photos
             mediaData.forEach {
                 // When feed_media is present, it is used alone; the media.photos and media.videos
                 // arrays are not read.
                 feedMediaArrayList.add(it.jsonObject)
             }
         }

         // With any media, the caption moves to tvPostText below the album. Without media, the
         // album is hidden and the caption fills the full-width tvPostDescription instead.
         if (feedMediaArrayList.isNotEmpty()) {
             // display the photos
             loadFeedMediaView(holder, feedMediaArrayList)
             // show the photos container
             holder.albumPhotosPreviewLayout.visibility = View.VISIBLE
             // hide full width description text view
             holder.tvPostDescription.visibility = View.GONE
             // display photos
             holder.albumPhotosCardLayout.visibility = View.VISIBLE
             // set the caption of the post
             val captionText = Util.getStringFromJsonObject(feedData, "caption")
             // The caption is treated as HTML in legacy mode, so tags in it render as formatting.
             // An empty caption hides the line entirely rather than leaving a blank gap.
             if (captionText.isNotEmpty()) {
                 holder.tvPostText.text = HtmlCompat.fromHtml(
                     Util.getStringFromJsonObject(feedData, "caption"),
                     HtmlCompat.FROM_HTML_MODE_LEGACY
                 )
                 holder.tvPostText.visibility = View.VISIBLE
             } else {
                 // hide the text view
                 holder.tvPostText.visibility = View.GONE
             }
         } else {
             // hide the photos container
             holder.albumPhotosPreviewLayout.visibility = View.GONE
             // show full width description text view
             holder.tvPostDescription.visibility = View.VISIBLE
             // hide the post text
             holder.tvPostText.visibility = View.GONE
             // set the caption of the post
             holder.tvPostDescription.text = HtmlCompat.fromHtml(
                 Util.getStringFromJsonObject(feedData, "caption"),
                 HtmlCompat.FROM_HTML_MODE_LEGACY
             )
             // do not display photos
             holder.albumPhotosCardLayout.visibility = View.GONE
         }

         /*
         populate the location view
          */
         var locationObj = Util.getJsonObjectFromJsData(feedData, "location")
         // An empty location clears the text explicitly, so a recycled row does not show the
         // previous post's place.
         if (!locationObj.isEmpty()) {
             // get location string
             holder.tvLocation.text = getLocationString(locationObj)
         } else {
             holder.tvLocation.text = ""
         }
         /*
         populate the activity view
          */
         val activityType = Util.getStringFromJsonObject(feedData, "activity_type")
         // activity_type is required by the !!. The icon logic accepts only H or F, and any other
         // value hides the icon container.
         setActivityTypeIcon(activityType!!, holder)

         /*
       User Details
         */
         val userName =
             Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
         // The user id becomes the mseq query value in the profile picture URL. An empty id still
         // produces a request, with an empty value.
         val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
         holder.tvUserName.text = Util.fromHtml(userName)
         // user initials
         holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)
         // hide initials text
         holder.tvUserInitials.visibility = View.GONE
         // user profile pic
         loadUserProfilePic(
             "https://search.example/profilePic?mseq=${userId}",
             holder.ivUserPic, holder.tvUserInitials
         )


         /*
       Populate associated area card view
         */
         val areaInfo = Util.getJsonObjectFromJsData(feedData, "area_info")
         // The badge is shown here first, but populateAssociatedAreaCardView hides it again when
         // area_card_uid is empty.
         if (areaInfo.isEmpty()) {
             // hide the circular view
             holder.cardCircularViewHolder.visibility = View.GONE
         } else {
             // show the circular view
             holder.cardCircularViewHolder.visibility = View.VISIBLE
             // populate/ styling
             populateAssociatedAreaCardView(areaInfo, holder)

         }



        // fill the like text data
        val likeCount = Util.getIntFromJsData(feedData, "total_likes", 0)
         Timber.e("updated feed like count = %s for %s", likeCount, feedData)
        // tvLike always shows the bare number, while tvLikeCount shows a phrase and appears only
        // for positive counts. For example, 1 gives "1 like", 3 gives "3 likes", and 0 hides the
        // phrase.
        holder.tvLike.text = "$likeCount"
        if (likeCount > 0) {
             if (likeCount == 1) {
                 holder.tvLikeCount.text = "$likeCount like"
             } else {
                 holder.tvLikeCount.text = "$likeCount likes"
             }
             holder.tvLikeCount.visibility = View.VISIBLE
             Timber.e("updated setting like text to %s and the visibility = visible", holder.tvLikeCount.text)
        }
        else {
            holder.tvLikeCount.visibility = View.GONE
            Timber.e("updated the visibility = gone")
        }

        // populate comments view
        val commentCount = Util.getIntFromJsData(feedData, "total_comments", 0)
        val commentsJsonArray = Util.getJsonArrayFromJsData(feedData, "comments")
        // Both conditions must hold. A total_comments of 5 with an empty comments array hides the
        // section. The header count comes from total_comments, while at most the first two array
        // entries are displayed.
        if (commentCount > 0 && !commentsJsonArray.isEmpty()) {
            // display the comments section layout
            holder.postCommentSectionLayout.visibility = View.VISIBLE
            // populate the view
            holder.tvViewAllComments.text = if (commentCount == 1) {
                "View all ($commentCount Comment)"
            } else {
                "View all ($commentCount Comments)"
            }
            holder.tvViewAllComments.visibility = View.VISIBLE

            // populate latest comment
            holder.tvCommentUser1.text =
                Util.fromHtml(
                    Util.getStringFromJsonObject(
                        commentsJsonArray[0].jsonObject,
                        "name"
                    )
                )
            holder.tvComment1.text =
                Util.getStringFromJsonObject(
                    commentsJsonArray[0].jsonObject,
                    "comment"
                )
            // one more comment exists
            if (commentsJsonArray.size > 1) {
                // The second row is shown only when the array has at least two entries; otherwise
                // both of its views are hidden, so a recycled row drops an old second comment.
                holder.tvCommentUser2.visibility = View.VISIBLE
                holder.tvComment2.visibility = View.VISIBLE
                holder.tvCommentUser2.text =
                    Util.fromHtml(
                        Util.getStringFromJsonObject(
                            commentsJsonArray[1].jsonObject,
                            "name"
                        )
                    )
                holder.tvComment2.text =
                    Util.getStringFromJsonObject(
                        commentsJsonArray[1].jsonObject,
                        "comment"
                    )
            } else {
                // only one comment exists
                holder.tvCommentUser2.visibility = View.GONE
                holder.tvComment2.visibility = View.GONE
            }

        } else {
            // hide the comment container
            holder.postCommentSectionLayout.visibility = View.GONE
        }


    }

    /*
    populate the feed layout with shared feed data
     */
    private fun loadSharedFeedLayout(
        holder: ViewHolder,
        feedData: JsonObject,
        feedMediaArrayList: ArrayList<JsonObject>
    ) {
        // get the shared feed data
        val sharedFeedData = Util.getJsonObjectFromJsData(feedData, "shared_feed")
        /*
         Set feed photos list
        */
        var mediaData = Util.getJsonArrayFromJsData(sharedFeedData, "feed_media")
        // Uses the same two-format media rule as the original layout, but reads everything from
        // the inner shared_feed object. Photos from media.photos are again wrapped and placed
        // before videos from media.videos.
        if (mediaData.isEmpty()) {
            // media data not found in normal format, check the media object data
            mediaData = Util.getJsonArrayFromJsData(sharedFeedData, arrayListOf("media", "photos"))
            // As in the original layout, this view is hidden only when feed_media is missing.
            holder.tvCaptionForNoImagePost.visibility = View.GONE

            // Each string element is wrapped under feed_photo_url and reparsed into a JsonObject,
            // as in loadOriginalFeedLayout.
            if (!mediaData.isEmpty()) {
                // check if photos array is found with url as String Type
                mediaData.forEach {
                    val urlStrJson = JSONObject()
                    urlStrJson.put("feed_photo_url", it.content)
                    feedMediaArrayList.add(Util.convertStringToJson(urlStrJson.toString()))
                }
            }

            // check for video data in json format
            mediaData = Util.getJsonArrayFromJsData(sharedFeedData, arrayListOf("media", "videos"))
            // Video elements are read with jsonObject, so each one must be a JSON object.
            if (!mediaData.isEmpty()) {
                // add videos to feed media array list
                val videoArray: ArrayList<JsonObject> = arrayListOf()
                mediaData.forEach {
                    videoArray.add(it.jsonObject)
                }
                feedMediaArrayList.addAll(videoArray)
            }

        } else {
            // check for photos
            mediaData.forEach {
                // feed_media objects from the inner post are used directly, and the media arrays
                // are skipped.
                feedMediaArrayList.add(it.jsonObject)
            }
        }

        // With media, the caption under the album comes from the inner post. Without media, the
        // full-width description is filled from the outer post's caption instead.
        if (feedMediaArrayList.isNotEmpty()) {
            // display the photos
            loadFeedMediaView(
                holder,
                feedMediaArrayList
            )
            // show the photos container
            holder.albumPhotosPreviewLayout.visibility = View.VISIBLE
            // hide full width description text view
            holder.tvPostDescription.visibility = View.GONE
            // display photos
            holder.albumPhotosCardLayout.visibility = View.VISIBLE
            // set the caption of the post
            val captionText = Util.getStringFromJsonObject(sharedFeedData, "caption")
            if (captionText.isNotEmpty()) {
                holder.tvPostText.text = HtmlCompat.fromHtml(
                    Util.getStringFromJsonObject(sharedFeedData, "caption"),
                    HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                holder.tvPostText.visibility = View.VISIBLE
            } else {
                // hide the text view
                holder.tvPostText.visibility = View.GONE
            }
        } else {
            // no photos to diplay
            // hide the photos container
            holder.albumPhotosPreviewLayout.visibility = View.GONE
            // show full width description text view
            holder.tvPostDescription.visibility = View.VISIBLE
            // hide the post text
            holder.tvPostText.visibility = View.GONE
            // set the caption of the post
            holder.tvPostDescription.text = HtmlCompat.fromHtml(
                Util.getStringFromJsonObject(feedData, "caption"),
                HtmlCompat.FROM_HTML_MODE_LEGACY
            )
            // do not display photos
            holder.albumPhotosCardLayout.visibility = View.GONE
        }

        /*
        populate the location view
         */
        var locationObj = Util.getJsonObjectFromJsData(feedData, "location")
        // tvLocation shows the outer post's location, while tvSfLocation below shows the inner
        // post's. Each one is cleared when its object is empty.
        if (!locationObj.isEmpty()) {
            // get location string
            holder.tvLocation.text = getLocationString(locationObj)
        } else {
            holder.tvLocation.text = ""
        }
        // locationObj is reused for the inner post's location.
        locationObj = Util.getJsonObjectFromJsData(sharedFeedData, "location")
        if (!locationObj.isEmpty()) {
            // get location string
            holder.tvSfLocation.text = getLocationString(locationObj)
        } else {
            holder.tvSfLocation.text = ""
        }
        /*
      User Details
        */
        // original user data
        val userName =
            Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
        // The main name, initials and first picture belong to the outer post's user.
        val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
        holder.tvUserName.text = Util.fromHtml(userName)
        // user initials
        holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)
        // Hidden until loadUserProfilePic reports a failed image load.
        holder.tvUserInitials.visibility = View.GONE

        // group name if found
        val groupName = Util.getStringFromJsData(sharedFeedData, arrayListOf("group_rec", "group_name"), "")
        // fill the views according to the length of the group name found
        if (groupName.isNullOrEmpty()) {
            // no group name found, hide the group name related views
            holder.tvSGroupName.visibility = View.GONE
            // When no group name is found, both group texts and both arrows are hidden.
            holder.tvGroupName.visibility = View.GONE
            holder.ivArrowGrp.visibility = View.GONE
            holder.ivArrowNames.visibility = View.GONE
        } else {
            // group name found
            // set the group name
            holder.tvSGroupName.text = groupName
            // update the views for group name
            holder.tvSGroupName.visibility = View.VISIBLE
            // When a group name is present, only tvSGroupName and ivArrowGrp are shown;
            // tvGroupName and ivArrowNames keep whatever visibility an earlier bind gave them.
            holder.ivArrowGrp.visibility = View.VISIBLE
        }

        // shared user details
        var sfUserName =
            Util.fromHtml(Util.getStringFromJsData(sharedFeedData, arrayListOf("user_info", "name"), ""))
        // fill the user details to corresponding views
        holder.tvSfUserName.text = sfUserName
        // The inner post's author gets its own name, initials and picture views, separate from the
        // outer user's.
        holder.tvSfUserInitials.text = Util.getUserShortNameForProfilePicView(sfUserName)
        // Both picture loads run after their initials views are hidden. The first URL uses the
        // outer user id and the second uses the inner user_info.user_id, and each load shows its
        // initials only if the image fails.
        holder.tvSfUserInitials.visibility = View.GONE
        // load profile pic for original content user
        loadUserProfilePic(
            "https://search.example/profilePic?mseq=${userId}",
            holder.ivUserPic, holder.tvUserInitials
        )
        // load profile pic for shared content user
        loadUserProfilePic(
            "https://search.example/profilePic?mseq=${
                Util.getStringFromJsData(
                    sharedFeedData,
                    arrayListOf(
                        "user_info",
                        "user_id"
                    ),
                    ""
                )
            }",
            holder.ivSfUserPic, holder.tvSfUserInitials
        )


        /*
      Populate associated area card view
        */
        // get the area info json object
        val areaInfo = Util.getJsonObjectFromJsData(sharedFeedData, "area_info")
        // The area badge, like the media and activity, comes from the inner post, while the likes
        // and comments below come from the outer post.
        if (areaInfo.isEmpty()) {
            // hide the circular view
            holder.cardCircularViewHolder.visibility = View.GONE
        } else {
            // populate the circular view
            holder.cardCircularViewHolder.visibility = View.VISIBLE
            populateAssociatedAreaCardView(areaInfo, holder)

        }

        /*
         populate the activity view
          */
        val activityType = Util.getStringFromJsonObject(sharedFeedData, "activity_type")
        // activity_type of the inner post is required by the !!.
        setActivityTypeIcon(activityType!!, holder)

        // fill the like text data
        val likeCount = Util.getIntFromJsData(feedData, "total_likes", 0)
        Timber.e("updated feed like count = %s for %s", likeCount, feedData)
        // Counts are read from the outer post, so likes on the inner post are not shown here.
        holder.tvLike.text = "$likeCount"
        if (likeCount > 0) {
            if (likeCount == 1) {
                holder.tvLikeCount.text = "$likeCount like"
            } else {
                holder.tvLikeCount.text = "$likeCount likes"
            }
            Timber.e("updated setting like text to %s and the visibility = visible", holder.tvLikeCount.text)
            holder.tvLikeCount.visibility = View.VISIBLE
        } else {
            holder.tvLikeCount.visibility = View.GONE
            Timber.e("updated visibility = gone")
        }

        // populate comments view
        val commentCount = Util.getIntFromJsData(feedData, "total_comments", 0)
        val commentsJsonArray = Util.getJsonArrayFromJsData(feedData, "comments")
        // The rules are the same as in the original layout, but the header text here uses
        // lowercase "comment" and "comments".
        if (commentCount > 0 && !commentsJsonArray.isEmpty()) {
            // display the comments section layout
            holder.postCommentSectionLayout.visibility = View.VISIBLE
            // populate the view
            holder.tvViewAllComments.text = if (commentCount == 1) {
                "View all ($commentCount comment)"
            } else {
                "View all ($commentCount comments)"
            }
            holder.tvViewAllComments.visibility = View.VISIBLE

            // populate latest comment
            holder.tvCommentUser1.text =
                Util.fromHtml(
                    Util.getStringFromJsonObject(
                        commentsJsonArray[0].jsonObject,
                        "name"
                    )
                )
            holder.tvComment1.text =
                Util.getStringFromJsonObject(
                    commentsJsonArray[0].jsonObject,
                    "comment"
                )
            // one more comment exists
            if (commentsJsonArray.size > 1) {
                holder.tvCommentUser2.visibility = View.VISIBLE
                holder.tvComment2.visibility = View.VISIBLE
                holder.tvCommentUser2.text =
                    Util.fromHtml(
                        Util.getStringFromJsonObject(
                            commentsJsonArray[1].jsonObject,
                            "name"
                        )
                    )
                holder.tvComment2.text =
                    Util.getStringFromJsonObject(
                        commentsJsonArray[1].jsonObject,
                        "comment"
                    )
            } else {
                // only one comment exists
                holder.tvCommentUser2.visibility = View.GONE
                holder.tvComment2.visibility = View.GONE
            }

        } else {
            // hide the comment container
            holder.postCommentSectionLayout.visibility = View.GONE
        }
    }

    /**
     * H and F each select an icon; any other value hides the container. The container is shown
     * first, so a holder that was hidden by an earlier bind reappears for H or F.
     */
    private fun setActivityTypeIcon(activityType: String, holder: ViewHolder) {
        // fill the activity type view
        holder.activityTypeIconContainer.visibility = View.VISIBLE
        if (activityType == "H") {
            // activity type is hunting
            holder.ivActivityType.setImageResource(R.drawable.sm_hunting_icon)
        } else if (activityType == "F") {
            // activity type is fishing
            holder.ivActivityType.setImageResource(R.drawable.sm_fishing_icon)
        } else {
            // hide the activity type view
            holder.activityTypeIconContainer.visibility = View.GONE
        }
    }

    /*
    parses location string
     */
    private fun getLocationString(locationInfo: JsonObject): String {
        // Joins the city, state and country with ", ", replaces one ", ," with ",", trims
        // whitespace, then trims commas at the ends. For example, a missing country gives "A, S,
        // ", which becomes "A, S"; all three missing gives ", , ", which becomes "".
        return "${Util.getStringFromJsonObject(locationInfo, "city")}, ${
            Util.getStringFromJsonObject(
                locationInfo,
                "state"
            )
        }, ${Util.getStringFromJsonObject(locationInfo, "country")}".replace(
            ", ,",
            ","
        ).trim().trim(',')

    }

    /*
    loads user profile pic in given image view
     */
    private fun loadUserProfilePic(imgUrl: String, ivUserPic: ImageView, tvUserInitials: TextView) {
        // un-hide the image
        ivUserPic.visibility = View.VISIBLE
        // hide the initials textview
        tvUserInitials.visibility = View.GONE
        // The picture is shown and the initials hidden before the load, so only a failure changes
        // what is visible.
        GlideApp.with(context).load(imgUrl).fitCenter().centerCrop()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // hide the image
                    ivUserPic.visibility = View.GONE
                    // unhide the initials textview
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true marks the failure as handled, so Glide does not pass it on to
                    // the target; the picture is hidden and the initials take its place.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide put the loaded drawable into ivUserPic as usual.
                    return false
                }

            }).into(ivUserPic)
    }

    /*
  Show user associated area with custom circular view
   */
    private fun populateAssociatedAreaCardView(areaInfo: JsonObject, holder: ViewHolder) {
        //  area card uid
        val areaUid = Util.getStringFromJsonObject(areaInfo, "area_card_uid")
        // An empty area_card_uid hides the badge and skips all styling. The !! throws if the
        // helper returns null for this key.
        if (areaUid!!.isEmpty()) {
            // hide the circular view
            holder.cardCircularViewHolder.visibility = View.GONE
            return
        }
        // area state code
        val stateCd = Util.getStringFromJsonObject(areaInfo, "stcd")
        // setting the text
        holder.tvState.text = stateCd
        holder.tvState.visibility = View.VISIBLE
        // The state text is the default view. Resetting the overlay icon here keeps a recycled
        // holder from showing both.
        holder.ivOverlayType.visibility = View.GONE
        val subType = Util.getStringFromJsonObject(areaInfo, "sub_type")
        // H tints the state label green and F tints it with the fishing color. Any other sub_type
        // replaces the label with a layer icon.
        if (subType == "H") {
            holder.tvState.backgroundTintList =
                ColorStateList.valueOf(context.getColor(R.color.fw_green_color))
        } else if (subType == "F") {
            holder.tvState.backgroundTintList =
                ColorStateList.valueOf(context.getColor(R.color.fishingThemeColor))
        } else {
            // title is layer name
            val areaLayer = Util.getStringFromJsonObject(areaInfo, "layer")
            // An empty layer name uses the default circle icon; otherwise the icon comes from
            // Util.getLayerIconFromLayerName.
            @DrawableRes val layerIconResource = if (areaLayer!!.isEmpty()) {
                // set default icon
                R.drawable.icon_11_circle
            } else {
                //  get icon from area layer name
                Util.getLayerIconFromLayerName(areaLayer)

            }
            // setting icon
            holder.tvState.visibility = View.GONE
            holder.ivOverlayType.visibility = View.VISIBLE
            holder.ivOverlayType.setImageResource(layerIconResource)
        }
    }

    /**
     * Marks a tile as video by giving it the video overlay as its foreground and shows the mute
     * icon. loadFeedMediaView later reads that foreground to decide whether mute stays visible.
     */
    private fun loadVideoView(
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        exoFeedVideo: PlayerView,
        ivMute: ImageView
    ) {
        // add video graphics
        ivFeedPhoto.setForeground(ContextCompat.getDrawable(context, R.drawable.video_overlay))
        // display mute button
        ivMute.visibility = View.VISIBLE
    }

    /**
     * Clears the video marker and hides the play button, the player view and the mute icon.
     * Because mute is one view shared by all tiles, a photo in a later tile hides it even when an
     * earlier tile holds a video.
     */
    private fun loadPhotoView(
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        exoPlayerView: PlayerView,
        ivMute: ImageView
    ) {
        ivFeedPhoto.setForeground(null)
        ivPlayButton.visibility = View.GONE
        exoPlayerView.visibility = View.GONE
        ivMute.visibility = View.GONE
    }

    /**
     * Decides photo or video from the item's fields. If type is present, "I" loads url as a photo
     * and any other value loads thumbnail as a video. If type is absent, a non-empty
     * feed_photo_url loads as a photo and anything else loads thumbnail as a video. The image
     * request always starts before the tile is marked.
     */
    @SuppressLint("LongLogTag")
    private fun loadFeedMediaInImageView(
        mediaJson: JsonObject,
        ivFeedPhoto: ImageView,
        ivPlayButton: ImageView,
        imageIndex: Int,
        holder: ViewHolder
    ): String {
        var feedPhotoUrl = Util.getStringFromJsonObject(mediaJson, "type")
        var getPhotoReturn: String
        if (feedPhotoUrl!!.isNotEmpty()) {
            // contentEquals on two Strings compares their characters, so this behaves the same as
            // ==.
            if (feedPhotoUrl.contentEquals("I")) {
                // type of media is Image
                getPhotoReturn =
                    loadPhoto(
                        ivFeedPhoto,
                        Util.getStringFromJsonObject(mediaJson, "url")!!,
                        imageIndex,
                        holder
                    )
                // load as photo view
                loadPhotoView(ivFeedPhoto, ivPlayButton, holder.exoPlayerView, holder.ivMute)
            } else {
                // type of media is video, load video thumbnail
                getPhotoReturn = loadPhoto(
                    ivFeedPhoto,
                    Util.getStringFromJsonObject(mediaJson, "thumbnail")!!,
                    imageIndex,
                    holder
                )
                // load as video view
                loadVideoView(ivFeedPhoto, ivPlayButton, holder.exoPlayerView, holder.ivMute)
            }
        } else {
            // Items wrapped from media.photos arrive here, since they carry only feed_photo_url.
            feedPhotoUrl = Util.getStringFromJsonObject(mediaJson, "feed_photo_url")
            if (feedPhotoUrl!!.isNotEmpty()) {
                // media does not have type parameter, load image data
                getPhotoReturn =
                    loadPhoto(
                        ivFeedPhoto,
                        feedPhotoUrl,
                        imageIndex,
                        holder
                    )
                // load the image view
                loadPhotoView(ivFeedPhoto, ivPlayButton, holder.exoPlayerView, holder.ivMute)
            } else {
                // assume media has video thumbnail
                getPhotoReturn =
                    loadPhoto(
                        ivFeedPhoto,
                        Util.getStringFromJsonObject(mediaJson, "thumbnail")!!,
                        imageIndex,
                        holder
                    )
                // load as video view
                loadVideoView(ivFeedPhoto, ivPlayButton, holder.exoPlayerView, holder.ivMute)
            }
        }
        // The result is the string loadPhoto returned; none of the callers in loadFeedMediaView
        // read it.
        return getPhotoReturn
    }

    /**
     * Fills up to three tiles from the list. One or two items force the portrait grid. Three or
     * more items pass index 0 for the first tile, so only then can loadPhoto's size callback
     * choose the grid.
     */
    @SuppressLint("LongLogTag")
    private fun loadFeedMediaView(
        holder: ViewHolder, feedMediaArrayList: ArrayList<JsonObject>
    ) {
        // check for number of photos to be displayed
        holder.photo1Frame.visibility = View.GONE
        // exit out of function if no photos found
        if (feedMediaArrayList.isEmpty()) {
            // A second guard: both callers already check that the list is non-empty before
            // calling.
            return
        }

        // All three frames are reset before the count decides which ones to show, so a recycled
        // holder does not keep extra tiles.
        holder.photo1Frame.visibility = View.VISIBLE
        holder.photo2Frame.visibility = View.GONE
        holder.photo3Frame.visibility = View.GONE
        // The count decides the layout. For example, 1 shows tile 1 in portrait, 2 shows tiles 1
        // and 2 in portrait, and 5 shows all three tiles, with the grid left to the first image's
        // size callback.
        when (feedMediaArrayList.size) {
            // With one item, tiles 2 and 3 stay hidden and the first tile fills the album in the
            // portrait arrangement.
            1 -> {
                // display only first photo view
                holder.photo2Frame.visibility = View.GONE
                holder.photo3Frame.visibility = View.GONE
                // load image 1 in imageview 1
                loadFeedMediaInImageView(
                    feedMediaArrayList[0].jsonObject, holder.ivFeedPhoto1,
                    holder.ivPlayButton1, -1, holder
                )
                // load portrait view as only one photo is the case
                loadPortraitView(holder)

            }
            // Both tiles pass index -1, so their size callbacks never change the grid; the fixed
            // portrait call below sets it.
            2 -> {
                // display the second photoframe along with first
                holder.photo2Frame.visibility = View.VISIBLE
                // load image 1 in imageview 1
                loadFeedMediaInImageView(
                    feedMediaArrayList[0].jsonObject, holder.ivFeedPhoto1,
                    holder.ivPlayButton1, -1, holder
                )
                // load image 2 in imageview 2
                loadFeedMediaInImageView(
                    feedMediaArrayList[1].jsonObject, holder.ivFeedPhoto2,
                    holder.ivPlayButton2, -1, holder
                )

                // load portrait view
                loadPortraitView(holder)
            }
            else -> {
                // Index 0 lets this tile's size callback pick the portrait or landscape grid.
                // Until that callback runs, the holder keeps whatever constraints it had before.
                loadFeedMediaInImageView(
                    feedMediaArrayList[0].jsonObject, holder.ivFeedPhoto1,
                    holder.ivPlayButton1, 0, holder
                )
                loadFeedMediaInImageView(
                    feedMediaArrayList[1].jsonObject, holder.ivFeedPhoto2,
                    holder.ivPlayButton2, -1, holder
                )

                loadFeedMediaInImageView(
                    feedMediaArrayList[2].jsonObject, holder.ivFeedPhoto3,
                    holder.ivPlayButton3, -1, holder
                )
                holder.photo2Frame.visibility = View.VISIBLE
                holder.photo3Frame.visibility = View.VISIBLE
            }
        }
        // A later photo slot hides the mute icon, so it is shown again when any visible slot holds
        // a video, which is marked by its overlay.
        val shownSlots = listOf(holder.ivFeedPhoto1, holder.ivFeedPhoto2, holder.ivFeedPhoto3)
            .take(minOf(feedMediaArrayList.size, 3))
        // This check must run before the view-all overlay is set just below; otherwise that
        // overlay would count as a video foreground. For example, with two items, only tiles 1 and
        // 2 are checked.
        if (shownSlots.any { it.foreground != null }) holder.ivMute.visibility = View.VISIBLE
        // With more than three items, tile 3 gets the view-all overlay, which replaces any video
        // overlay on that tile, and the view-all label is shown.
        if (feedMediaArrayList.size > 3) {
            holder.tvViewAll.visibility = View.VISIBLE
            holder.ivFeedPhoto3.setForeground(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.image_overlay
                )
            )
        } else {
            // Hiding the label here keeps a recycled holder from showing it for a post with three
            // or fewer items.
            holder.tvViewAll.visibility = View.GONE
        }
    }

    /**
     * Arranges photo1 as a full-width top tile, with photo2 and photo3 side by side beneath it.
     * photo1 and photo2 are chained vertically with equal weights, which divide the height only
     * for views whose height is match-constraint.
     */
    fun loadLandscapeView(holder: ViewHolder) {
        // update the constraint layout
        val constraintSet = ConstraintSet()
        // clone copies the layout's current constraints, so any anchors not reconnected here are
        // preserved; applyTo then writes the whole set back onto the layout.
        constraintSet.clone(holder.albumPhotosPreviewLayout)
        // constraint photo1 view
        constraintSet.connect(
            holder.photo1Frame.id,
            ConstraintSet.LEFT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT,
            0
        )
        constraintSet.connect(
            holder.photo1Frame.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            0
        )
        constraintSet.connect(
            holder.photo1Frame.id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            0
        )
        constraintSet.connect(
            holder.photo1Frame.id,
            ConstraintSet.BOTTOM,
            holder.photo2Frame.id,
            ConstraintSet.TOP,
            0
        )

        // constraint 2nd
        // left
        constraintSet.connect(
            holder.photo2Frame.id,
            ConstraintSet.LEFT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT,
            0
        )
        // top
        constraintSet.connect(
            holder.photo2Frame.id,
            ConstraintSet.TOP,
            holder.photo1Frame.id,
            ConstraintSet.BOTTOM,
            0
        )
        // right
        constraintSet.connect(
            holder.photo2Frame.id,
            ConstraintSet.RIGHT,
            holder.photo3Frame.id,
            ConstraintSet.LEFT,
            0
        )
        // bottom
        constraintSet.connect(
            holder.photo2Frame.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            0
        )

        // constraint third
        // left
        constraintSet.connect(
            holder.photo3Frame.id,
            ConstraintSet.LEFT,
            holder.photo2Frame.id,
            ConstraintSet.RIGHT,
            0
        )
        // top
        constraintSet.connect(
            holder.photo3Frame.id,
            ConstraintSet.TOP,
            holder.photo1Frame.id,
            ConstraintSet.BOTTOM,
            0
        )
        // right
        constraintSet.connect(
            holder.photo3Frame.id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            0
        )
        // bottom
        constraintSet.connect(
            holder.photo3Frame.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            0
        )
        // update the layout params for the views
        constraintSet.setVerticalWeight(
            holder.photo1Frame.id, 1f
        )
        constraintSet.setVerticalWeight(
            holder.photo2Frame.id, 1f
        )
        constraintSet.setVerticalWeight(
            holder.photo3Frame.id, 1f
        )

        // apply the constraint view changes to the layout
        constraintSet.applyTo(holder.albumPhotosPreviewLayout)
        // Logged at error level, so it appears each time the grid switches to landscape.
        Timber.e("::Loading landscape view")
    }

    /**
     * Arranges photo1 as a full-height left column, with photo2 above photo3 in a right column.
     * photo2 and photo3 have equal weights of .5, so they split the column evenly.
     */
    fun loadPortraitView(holder: ViewHolder) {
        // update the constraint layout
        val constraintSet = ConstraintSet()
        // clone starts from the current constraints, so this call also undoes a landscape
        // arrangement that an earlier bind applied to this holder.
        constraintSet.clone(holder.albumPhotosPreviewLayout)

        // first view top, start, bottom and right constraints
        // left constraint
        constraintSet.connect(
            holder.photo1Frame.id,
            ConstraintSet.LEFT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT,
            0
        )
        // top constraint
        constraintSet.connect(
            holder.photo1Frame.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            0
        )
        // right constraint
        constraintSet.connect(
            holder.photo1Frame.id,
            ConstraintSet.RIGHT,
            holder.photo2Frame.id,
            ConstraintSet.LEFT,
            0
        )
        // bottom constraint
        constraintSet.connect(
            holder.photo1Frame.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            0
        )

        // second photo top, start, end and bottom constraints
        // left constraint
        constraintSet.connect(
            holder.photo2Frame.id,
            ConstraintSet.LEFT,
            holder.photo1Frame.id,
            ConstraintSet.RIGHT,
            0
        )

        // top constraint
        constraintSet.connect(
            holder.photo2Frame.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP,
            0
        )

        // right constraint
        constraintSet.connect(
            holder.photo2Frame.id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            0
        )

        // bottom constraint
        constraintSet.connect(
            holder.photo2Frame.id,
            ConstraintSet.BOTTOM,
            holder.photo3Frame.id,
            ConstraintSet.TOP,
            0
        )

        // photo 3 constraints
        // left constraint
        constraintSet.connect(
            holder.photo3Frame.id,
            ConstraintSet.LEFT,
            holder.photo1Frame.id,
            ConstraintSet.RIGHT,
            0
        )

        // top constraint
        constraintSet.connect(
            holder.photo3Frame.id,
            ConstraintSet.TOP,
            holder.photo2Frame.id,
            ConstraintSet.BOTTOM,
            0
        )

        // right constraint
        constraintSet.connect(
            holder.photo3Frame.id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            0
        )

        // bottom constraint
        constraintSet.connect(
            holder.photo3Frame.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM,
            0
        )
        // update the layout params for the views
        constraintSet.setVerticalWeight(
            holder.photo1Frame.id, 1f
        )
        constraintSet.setVerticalWeight(
            holder.photo2Frame.id, .5f
        )
        constraintSet.setVerticalWeight(
            holder.photo3Frame.id, .5f
        )

        // apply the constraint view changes to the layout
        constraintSet.applyTo(holder.albumPhotosPreviewLayout)
        // Logged at error level each time the grid switches to portrait.
        Timber.e("::Loading portrait view")
    }

    /**
     * Loads one URL into a tile and, once the target reports a size, may change the grid and the
     * crop. Only a caller passing index 0, the first tile of a three-or-more post, lets the
     * callback change the grid.
     */
    @SuppressLint("LongLogTag")
    private fun loadPhoto(
        iv: ImageView,
        imageUrlPc: String,
        imageIndex: Int,
        holder: ViewHolder
    ): String {
        // return value
        var photoType = "p"
        // force https to photo url
        var imageUrl = imageUrlPc
        if (imageUrl.isNotEmpty()) {
            if (!imageUrl.startsWith("https:", ignoreCase = true)) {
                imageUrl = "https:$imageUrl"
            }
        } else {
            imageUrl = ""
        }

        iv.visibility = View.VISIBLE
        // Starts with CENTER scaling; only the landscape branch below switches the tile to
        // CENTER_CROP.
        iv.scaleType = ImageView.ScaleType.CENTER
        // The farwide_loader drawable is shown as a thumbnail while the main image loads.
        GlideApp.with(context).load(imageUrl).fitCenter().centerCrop()
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true marks the failure as handled, so Glide does not pass it on to
                    // the target.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // The width and height compared below come from the target's getSize callback,
                    // not from the drawable passed in as resource.
                    if (target != null) {
                        target.getSize(object : SizeReadyCallback {
                            override fun onSizeReady(width: Int, height: Int) {
                                // Taller than wide counts as portrait, wider than tall counts as
                                // landscape, and equal sides use the portrait grid. For example, a
                                // reported size of 1080 by 720 selects landscape and center-crops
                                // the tile.
                                if (height > width) {
                                    // image is portrait
                                    photoType = "p"
                                    // check and load the portrait view for screen
                                    if (imageIndex == 0) {
                                        loadPortraitView(holder)
                                    }
                                } else if (height < width) {
                                    // image is landscape
                                    photoType = "l"
                                    // force image scale type to crop for landscape images
                                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                                    // check and load the landscape view
                                    if (imageIndex == 0) {
                                        loadLandscapeView(holder)
                                    }
                                } else {
                                    // image is square
                                    if (imageIndex == 0) {
                                        loadPortraitView(holder)
                                    }
                                }
                            }
                        })
                    }
                    // Returning false lets Glide place the drawable into the view after this
                    // check.
                    return false
                }

            })
            .thumbnail(GlideApp.with(context).load(R.drawable.farwide_loader))
            .into(iv)
        return photoType
    }


     /**
      * Looks up every child view once, when the holder is created, so binds do not repeat the id
      * search. A few properties use ids with different names, such as ivUserPic, userPicContainer,
      * ivLoader, ivMute and exoPlayerView.
      */
     class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

         /**
          * The whole card; it is hidden while a row shows the loading frame.
          */
         val feedCardLayout: ConstraintLayout = view.findViewById(R.id.feedCardLayout)
         val tvUserName: TextView
         val tvSfUserName: TextView
         val tvSGroupName: TextView
         val tvGroupName: TextView
         /**
          * Hidden for shared posts without a group name and otherwise left as is.
          */
         val ivArrowNames: ImageView
         val ivArrowGrp: ImageView


        // Album Photos Container
        val photo1Frame: FrameLayout
        val photo2Frame: FrameLayout
        val photo3Frame: FrameLayout
        /**
         * The foregrounds of these tiles act as video markers and view-all overlays.
         */
        val ivFeedPhoto1: ImageView
        val ivFeedPhoto2: ImageView
        val ivFeedPhoto3: ImageView
        val ivPlayButton1: ImageView
        val ivPlayButton2: ImageView
        val ivPlayButton3: ImageView

        // shared feed view
        val sharedFeedCardSubHeaderLayout: ConstraintLayout
        /**
         * The ConstraintLayout that both grid methods clone and then apply to.
         */
        val albumPhotosPreviewLayout: ConstraintLayout

        val tvPostText: TextView
        val tvPostTime: TextView
        val tvSfPostTime: TextView

        val ivUserPic: ImageView
        val ivSfUserPic: ImageView
        /**
         * The initials views stay hidden unless the matching profile picture fails to load.
         */
        val tvUserInitials: TextView
        val tvSfUserInitials: TextView
        val tvLocation: TextView
        val tvSfLocation: TextView
        val tvLikeCount: TextView
        /**
         * Shows the bare like count, while tvLikeCount shows the worded count.
         */
        val tvLike: TextView
        val ivFeedShare: ImageView

        val ivFeedOptions: ImageView
        val ivFeedComment: ImageView

        val tvViewAllComments: TextView


        // Feed Update Details
        val ivLikeFeed: ImageView
        /**
         * Shown only when a post has more than three media items.
         */
        val tvViewAll: TextView

        /**
         * Shows the area state code, tinted by sub_type, or is hidden in favour of ivOverlayType.
         */
        val tvState: TextView

        // listeners view
        val feedHeaderTextLayout: ConstraintLayout
        /**
         * Taps on this frame and on feedHeaderTextLayout open the outer feed's header action.
         */
        val userPicFrame: FrameLayout
        val sfUserPicFrame: FrameLayout

        /**
         * Hidden only when a post lacks feed_media; no other path here changes it.
         */
        val tvCaptionForNoImagePost: TextView
        val tvPostDescription : TextView

        // video feed post if any
        val exoPlayerView: PlayerView
        val ivOverlayType: ImageView
        /**
         * The area badge frame; it is hidden when area_info or its area_card_uid is empty.
         */
        val cardCircularViewHolder: FrameLayout

        // post comment layout
        val postCommentSectionLayout: ConstraintLayout
        val tvCommentUser1: TextView
        val tvCommentUser2: TextView
        val tvComment1: TextView
        val tvComment2: TextView
        /**
         * Found by the cvProf id; tapping it calls profClickCallback.
         */
        val userPicContainer: CardView
        val albumPhotosCardLayout: CardView
         val activityTypeIconContainer: CardView
         val ivActivityType: ImageView
        /**
         * The loading frame, shown only for null or empty feed rows.
         */
        val loading: FrameLayout
        val ivLoader: ImageView
        /**
         * One mute icon serves all three tiles; it is shown when any visible tile holds a video.
         */
        val ivMute: ImageView

        init {
            tvUserName = view.findViewById(R.id.tvUserName)
            tvSfUserName = view.findViewById(R.id.tvSfUserName)
            tvSGroupName = view.findViewById(R.id.tvSGroupName)
            tvGroupName = view.findViewById(R.id.tvGroupName)
            ivArrowNames = view.findViewById(R.id.ivArrowNames)
            ivArrowGrp = view.findViewById(R.id.ivArrowGrp)

            // photoframes
            photo1Frame = view.findViewById(R.id.photo1Frame)
            photo2Frame = view.findViewById(R.id.photo2Frame)
            photo3Frame = view.findViewById(R.id.photo3Frame)

            // images imageviews
            ivFeedPhoto1 = view.findViewById(R.id.ivFeedPhoto1)
            ivFeedPhoto2 = view.findViewById(R.id.ivFeedPhoto2)
            ivFeedPhoto3 = view.findViewById(R.id.ivFeedPhoto3)
            ivPlayButton1 = view.findViewById(R.id.ivPlayButton1)
            ivPlayButton2 = view.findViewById(R.id.ivPlayButton2)
            ivPlayButton3 = view.findViewById(R.id.ivPlayButton3)

            // shared feed card view
            sharedFeedCardSubHeaderLayout = view.findViewById(R.id.sharedFeedCardSubHeaderLayout)
            // album photos preview
            albumPhotosPreviewLayout = view.findViewById(R.id.albumPhotosPreviewLayout)



            tvPostText = view.findViewById(R.id.tvPostText)
            tvPostTime = view.findViewById(R.id.tvPostTime)
            tvSfPostTime = view.findViewById(R.id.tvSfPostTime)
            // The main author's picture uses the ivUserPicGroupFeed id.
            ivUserPic = view.findViewById(R.id.ivUserPicGroupFeed)
            ivSfUserPic = view.findViewById(R.id.ivSfUserPic)
            tvUserInitials = view.findViewById(R.id.tvUserInitials)
            tvSfUserInitials = view.findViewById(R.id.tvSfUserInitials)
            tvLocation = view.findViewById(R.id.tvLocation)
            tvSfLocation = view.findViewById(R.id.tvSfLocation)
            tvLikeCount = view.findViewById(R.id.tvLikeCount)
            tvLike = view.findViewById(R.id.tvLike)
            ivFeedShare = view.findViewById(R.id.ivFeedShare)

            // comment
            ivFeedComment = view.findViewById(R.id.ivFeedComment)
            // view all comments
            tvViewAllComments = view.findViewById(R.id.tvViewAllComments)


            // options
            ivFeedOptions = view.findViewById(R.id.ivFeedOptions)
            ivLikeFeed = view.findViewById(R.id.ivLikeFeed)
            tvViewAll = view.findViewById(R.id.tvViewAll)
            tvState = view.findViewById(R.id.tvState)


            // layouts for click associations
            feedHeaderTextLayout = view.findViewById(R.id.feedHeaderTextLayout)
            // userpic
            userPicFrame = view.findViewById(R.id.userPicFrame)
            sfUserPicFrame = view.findViewById(R.id.sfUserPicFrame)
            // no image post
            tvCaptionForNoImagePost = view.findViewById(R.id.tvCaptionForNoImagePost)
            tvPostDescription = view.findViewById(R.id.tvPostDescription)
            // video view
            exoPlayerView = view.findViewById(R.id.exoplayer_feed_post)
            // overlay type view
            ivOverlayType = view.findViewById(R.id.ivOverlayType)
            cardCircularViewHolder = view.findViewById(R.id.cardCircularViewHolder)

            // post comment section
            postCommentSectionLayout = view.findViewById(R.id.postCommentSectionLayout)
            tvCommentUser1 = view.findViewById(R.id.tvCommentUser1)
            tvCommentUser2 = view.findViewById(R.id.tvCommentUser2)
            tvComment1 = view.findViewById(R.id.tvComment1)
            tvComment2 = view.findViewById(R.id.tvComment2)
            // The cvProf card backs userPicContainer and carries the profile tap listener.
            userPicContainer = view.findViewById(R.id.cvProf)
            albumPhotosCardLayout = view.findViewById(R.id.albumPhotosCardLayout)
            activityTypeIconContainer = view.findViewById(R.id.activityTypeIconContainer)
            ivActivityType = view.findViewById(R.id.ivActivityType)
            loading = view.findViewById(R.id.loading)
            // The loader and mute views use ids ending in Area.
            ivLoader = view.findViewById(R.id.ivLoaderArea)
            ivMute = view.findViewById(R.id.ivMuteArea)
        }

    }


}
