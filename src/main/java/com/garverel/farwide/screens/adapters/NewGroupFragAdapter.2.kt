package com.garverel.farwide.screens.adapters

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import org.json.JSONObject
import timber.log.Timber

class NewGroupFragAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Binds the original feed post into a holder: media, caption, location, names, likes and comments.
    private fun loadOriginalFeedLayout(holder: View,
                                       feedData: JsonObject,
                                       feedMediaList: ArrayList<JsonObject>,
                                       llLike: LinearLayout) {

        //load media
        val feedPhotoArr = Util.getJsonArrayFromJsData(feedData, "feed_media")
        // feed_media takes precedence. The media/photos and media/videos arrays are read only when
        // feed_media is empty, so a post with both never mixes the two sources.
        if (feedPhotoArr.isEmpty()) {
            val mediaArr = Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "photos"))
            holder.findViewById<TextView>(R.id.tvCaptionForNoImagePost).visibility = View.GONE
            if (mediaArr.isNotEmpty()) {
                mediaArr.forEach {
                    // Fallback photos arrive as plain strings, so each is wrapped as
                    // {"feed_photo_url": url} to match the object shape of feed_media entries
                    // before loadFeedMediaView sees it.
                    val temp = JSONObject()
                    temp.put("feed_photo_url", it.content)
                    feedMediaList.add(Util.convertStringToJson(temp.toString()))
                }
            }
            // Videos are appended after photos, so photos always come first in the fallback list.
            val videoArr = Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "videos"))
            if (videoArr.isNotEmpty()) {
                feedMediaList.addAll(videoArr.map { it.jsonObject })
            }
        } else {
            feedPhotoArr.forEach {
                feedMediaList.add(it.jsonObject)
            }
        }

        // Entries are only ever appended to feedMediaList, never cleared, so the caller's list
        // should start empty for each bind.
        if (feedMediaList.isNotEmpty()) {
            loadFeedMediaView(holder, feedMediaList)
            holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.VISIBLE
            holder.findViewById<TextView>(R.id.tvPostDescription).visibility = View.GONE
            holder.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.VISIBLE
            // With media the caption goes to tvPostText below the album. Without media it goes to
            // tvPostDescription instead, so only one of the two caption views is visible.
            if (Util.getStringFromJsonObject(feedData, "caption").isNotEmpty()) {
                holder.findViewById<TextView>(R.id.tvPostText).text = HtmlCompat.fromHtml(Util.getStringFromJsonObject(feedData, "caption"), HtmlCompat.FROM_HTML_MODE_LEGACY)
                holder.findViewById<TextView>(R.id.tvPostText).visibility = View.VISIBLE
            } else {
                holder.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
            }
        } else {
            holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.GONE
            holder.findViewById<TextView>(R.id.tvPostDescription).visibility = View.VISIBLE
            holder.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
            holder.findViewById<TextView>(R.id.tvPostDescription).text = HtmlCompat.fromHtml(Util.getStringFromJsonObject(feedData, "caption"), HtmlCompat.FROM_HTML_MODE_LEGACY)
            holder.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.GONE
        }

        //location display
        val locationInfo = Util.getJsonObjectFromJsData(feedData, "location")
        //setup only when location information is present
        if (locationInfo.isNotEmpty()) {
            holder.findViewById<TextView>(R.id.tvLocation).text = getLocationString(locationInfo)
        } else {
            // The text is reset rather than left alone so a holder reused for a post without
            // location does not keep the previous post's location.
            holder.findViewById<TextView>(R.id.tvLocation).text = ""
        }

        setActivityTypeIcon(Util.getStringFromJsonObject(feedData, "activity_type"), holder)

        //set group name
        val groupName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("group_rec", "group_name"), ""))

        //set user name
        val userName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
        val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")

        holder.findViewById<TextView>(R.id.tvUserName).text = userName
        holder.findViewById<TextView>(R.id.tvGroupName).text = groupName
        // The same group name feeds both tvGroupName and tvSGroupName.
        holder.findViewById<TextView>(R.id.tvSGroupName).text = groupName

        holder.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(userName)
        holder.findViewById<TextView>(R.id.tvUserInitials).visibility = View.GONE
        val imageUrl = "https://search.feedapp.example/profilePic?mseq=$userId"
        loadUserProfilePic(imageUrl, holder.findViewById(R.id.ivUserPicGroupFeed), holder.findViewById(R.id.tvUserInitials))

        //associated area card view
        val areaInfo = Util.getJsonObjectFromJsData(feedData, "area_info")
        //setup only when area information is present
        if (areaInfo.isEmpty()) {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.GONE
        } else {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.VISIBLE
            populateAssociatedAreaCardView(areaInfo, holder)
        }

        //likes layout
        val currentLikeCount: Int = Util.getIntFromJsData(feedData, "total_likes", 0)
        Timber.e("updated feed like count = %s for %s", currentLikeCount, feedData)

        holder.findViewById<TextView>(R.id.tvLike).text = currentLikeCount.toString()

        // A missing or zero total_likes hides both like containers. Any positive count is shown as
        // a bare number.
        if (currentLikeCount > 0) {
            if (currentLikeCount == 1) {
                holder.findViewById<TextView>(R.id.tvLikeCount).text = currentLikeCount.toString()
            } else {
                holder.findViewById<TextView>(R.id.tvLikeCount).text = currentLikeCount.toString()
            }
            Timber.e("updated setting like text to %s and the visibility = visible", holder.findViewById<TextView>(R.id.tvLikeCount).text)
        } else {
            llLike.visibility = View.GONE
            holder.findViewById<LinearLayout>(R.id.lllike).visibility = View.GONE
            Timber.e("updated the visibility = gone")
        }

        //comment layout
        val commentCount = Util.getIntFromJsData(feedData, "total_comments", 0)
        val commentArr = Util.getJsonArrayFromJsData(feedData, "comments")

        //show only when the comment count present and also the comment is available
        if (commentCount > 0 && commentArr.isNotEmpty()) {
            //show comment layout
            holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.VISIBLE
            holder.findViewById<TextView>(R.id.tvViewAllComments).text = if (commentCount == 1) {
                "View all ($commentCount Comment)"
            } else {
                "View all ($commentCount Comments)"
            }

            holder.findViewById<TextView>(R.id.tvViewAllComments).visibility = View.VISIBLE
            // Index 0 exists here because the array was checked non-empty above.
            holder.findViewById<TextView>(R.id.tvCommentUser1).text = Util.fromHtml(Util.getStringFromJsonObject(commentArr[0].jsonObject, "name"))
            holder.findViewById<TextView>(R.id.tvComment1).text = Util.getStringFromJsonObject(commentArr[0].jsonObject, "comment")

            // At most two comments are previewed, and entries past index 1 are ignored. The second
            // row is hidden when only one comment is present.
            if (commentArr.size > 1) {
                holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.VISIBLE
                holder.findViewById<TextView>(R.id.tvComment2).visibility = View.VISIBLE
                holder.findViewById<TextView>(R.id.tvCommentUser2).text = Util.fromHtml(Util.getStringFromJsonObject(commentArr[1].jsonObject, "name"))
                holder.findViewById<TextView>(R.id.tvComment2).text = Util.getStringFromJsonObject(commentArr[1].jsonObject, "comment")
            } else {
                holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.GONE
                holder.findViewById<TextView>(R.id.tvComment2).visibility = View.GONE
            }

        } else {
            //hide comments layout
            holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.GONE
        }

    }

}
