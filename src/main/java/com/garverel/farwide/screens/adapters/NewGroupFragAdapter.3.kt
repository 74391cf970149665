package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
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

class NewGroupFragAdapter (private val context: Context): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

	/**
	 * Binds a shared-post row: the sharer's name, location, likes and comments come from feedData,
	 * while media, original author, area card and activity type come from its "shared_feed"
	 * object.
	 */
	private fun loadSharedFeedLayout(
		holder: View,
		feedData: JsonObject,
		feedMediaList: ArrayList<JsonObject>,
		llLike: LinearLayout
	) {
		val sharedUserFeedData = Util.getJsonObjectFromJsData(feedData, "shared_feed")
		val sharedUserFeedMediaList = Util.getJsonArrayFromJsData(sharedUserFeedData, "feed_media")

		// "feed_media" takes priority; only when it is empty is the list rebuilt from
		// "media.photos" and "media.videos".
		if (sharedUserFeedMediaList.isEmpty()) {
			// No feed_media on the shared post: build the media list from its photo URLs and videos
			val photoMediaList = Util.getJsonArrayFromJsData(sharedUserFeedData, arrayListOf("media", "photos"))
			holder.findViewById<TextView>(R.id.tvCaptionForNoImagePost).visibility = View.GONE
			if(photoMediaList.isNotEmpty()) {
				// Photos arrive as bare URL strings, so each is wrapped in an object under
				// "feed_photo_url" to match the shape of the other media entries.
				for (photoUrlFromArray in photoMediaList) {
					val feedMediaJo = JSONObject()
					feedMediaJo.put("feed_photo_url", photoUrlFromArray.content)
					feedMediaList.add(Util.convertStringToJson(feedMediaJo.toString()))
				}
			}

			val videoMediaList = Util.getJsonArrayFromJsData(sharedUserFeedData, arrayListOf("media", "videos"))
			if(videoMediaList.isNotEmpty()) {
				feedMediaList.addAll(videoMediaList.map { it.jsonObject })
			}
		}
		else {
			// Appends to the caller's list; any entries already in it are kept and shown too.
			feedMediaList.addAll(sharedUserFeedMediaList.map { it.jsonObject })
		}

		// With media the caption goes in tvPostText beside the album; without media it goes in
		// tvPostDescription and the album card is hidden.
		if (feedMediaList.isNotEmpty()) {
			loadFeedMediaView(holder, feedMediaList)
			holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.VISIBLE
			holder.findViewById<TextView>(R.id.tvPostDescription).visibility = View.GONE

			holder.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.VISIBLE

			if(Util.getStringFromJsonObject(feedData, "caption").isNotEmpty()) {
				holder.findViewById<TextView>(R.id.tvPostText).text =
					HtmlCompat.fromHtml(
						Util.getStringFromJsonObject(sharedUserFeedData, "caption"),
						HtmlCompat.FROM_HTML_MODE_LEGACY
					)
				holder.findViewById<TextView>(R.id.tvPostText).visibility = View.VISIBLE
			} else {
				holder.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
			}
		} else {
			holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.GONE
			holder.findViewById<TextView>(R.id.tvPostDescription).visibility = View.VISIBLE
			holder.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
			holder.findViewById<TextView>(R.id.tvPostDescription).text =
				HtmlCompat.fromHtml(Util.getStringFromJsonObject(feedData, "caption"), HtmlCompat.FROM_HTML_MODE_LEGACY)

			holder.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.GONE
		}

		val locationObject = Util.getJsonObjectFromJsData(feedData, "location")
		if (locationObject.isNotEmpty()) {
			holder.findViewById<TextView>(R.id.tvLocation).text = getLocationString(locationObject)

		} else {
			// Cleared rather than left alone, since a recycled row would otherwise keep the
			// previous post's location.
			holder.findViewById<TextView>(R.id.tvLocation).text = ""
		}

		val sharedLocationObject = Util.getJsonObjectFromJsData(sharedUserFeedData, "location")
		if (sharedLocationObject.isNotEmpty()) {
			holder.findViewById<TextView>(R.id.tvSfLocation).text = getLocationString(sharedLocationObject)
		} else {

			holder.findViewById<TextView>(R.id.tvSfLocation).text = ""
		}

		val userName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
		val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
		holder.findViewById<TextView>(R.id.tvUserName).text = userName
		holder.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(userName)
		// The initials view starts hidden here and is handed to loadUserProfilePic along with the
		// image view.
		holder.findViewById<TextView>(R.id.tvUserInitials).visibility = View.GONE

		val sharedUserName = Util.fromHtml(Util.getStringFromJsData(sharedUserFeedData, arrayListOf("user_info", "name"), ""))
		holder.findViewById<TextView>(R.id.tvSfUserName).text = sharedUserName
		holder.findViewById<TextView>(R.id.tvSfUserInitials).text = Util.getUserShortNameForProfilePicView(sharedUserName)
		holder.findViewById<TextView>(R.id.tvSfUserInitials).visibility = View.GONE


		var mSeq = "https://search.outdoorapp.example/profilePic?mseq=${userId}"
		loadUserProfilePic(mSeq, holder.findViewById(R.id.ivUserPic), holder.findViewById(R.id.tvUserInitials))

		mSeq = "https://search.outdoorapp.example/profilePic?mseq=${Util.getStringFromJsData(sharedUserFeedData, arrayListOf("user_info", "user_id"), "")}"
		loadUserProfilePic(mSeq, holder.findViewById(R.id.ivSfUserPic), holder.findViewById(R.id.tvSfUserInitials))

		val associatedAreaHubJo = Util.getJsonObjectFromJsData(sharedUserFeedData, "area_info")
		if(associatedAreaHubJo.isEmpty()) {
			holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.GONE
		}
		else {
			populateAssociatedAreaCardView(associatedAreaHubJo, holder)
		}

		val activityType = Util.getStringFromJsonObject(sharedUserFeedData, "activity_type")
		setActivityTypeIcon(activityType, holder)

		// Defaults to 0 when "total_likes" is absent, which hides both like views below.
		val likeCount = Util.getIntFromJsData(feedData, "total_likes", 0)
		Timber.e("updated feed like count = %s for %s", likeCount, feedData)
		holder.findViewById<TextView>(R.id.tvLike).text = likeCount.toString()

		if (likeCount > 0) {
			if(likeCount == 1) {
				holder.findViewById<TextView>(R.id.tvLikeCount).text = likeCount.toString()

			}
			else {
				holder.findViewById<TextView>(R.id.tvLikeCount).text = likeCount.toString()
			}

			Timber.e("updated setting like text to %s and the visibility = visible", holder.findViewById<TextView>(R.id.tvLikeCount).text)
			holder.findViewById<TextView>(R.id.lllike).visibility = View.VISIBLE

		} else {
			llLike.visibility = View.GONE
			holder.findViewById<TextView>(R.id.lllike).visibility = View.GONE

			Timber.e("updated visibility = gone")
		}

		val commentCount = Util.getIntFromJsData(feedData, "total_comments", 0)
		val updatedCommentList = Util.getJsonArrayFromJsData(feedData, "comments")
		// The preview needs both a positive count and a non-empty list, and shows at most the
		// first two comments; a count of 3 reads "View all (3 comments)", a count of 1 reads "View
		// all (1 comment)".
		if(commentCount > 0 && updatedCommentList.isNotEmpty()) {
			holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.VISIBLE
			holder.findViewById<TextView>(R.id.tvViewAllComments).text = "View all (" +
					commentCount + if(commentCount == 1) " comment)" else " comments)"
			holder.findViewById<TextView>(R.id.tvViewAllComments).visibility = View.VISIBLE

			holder.findViewById<TextView>(R.id.tvCommentUser1).text = Util.fromHtml(Util.getStringFromJsonObject(updatedCommentList[0].jsonObject, "name"))
			holder.findViewById<TextView>(R.id.tvComment1).text = Util.getStringFromJsonObject(updatedCommentList[0].jsonObject, "comment")

			if(updatedCommentList.size > 1) {
				holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.VISIBLE
				holder.findViewById<TextView>(R.id.tvComment2).visibility = View.VISIBLE
				holder.findViewById<TextView>(R.id.tvCommentUser2).text = Util.fromHtml(Util.getStringFromJsonObject(updatedCommentList[1].jsonObject, "name"))
				holder.findViewById<TextView>(R.id.tvComment2).text = Util.getStringFromJsonObject(updatedCommentList[1].jsonObject, "comment")
			}
			else {
				// Hidden explicitly so a recycled row does not keep an earlier post's second
				// comment.
				holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.GONE
				holder.findViewById<TextView>(R.id.tvComment2).visibility = View.GONE
			}
		}
		else {
			holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.GONE

		}
	}

	/**
	 * Only "H" and "F" get an icon; any other value, including an empty one, hides the container.
	 */
	private fun setActivityTypeIcon(activityType: String, holder: View) {
		// Made visible first because a recycled row may have hidden it for a previous post.
		holder.findViewById<CardView>(R.id.activityTypeIconContainer).visibility = View.VISIBLE
		when(activityType) {
			"H" -> holder.findViewById<ImageView>(R.id.ivActivityType).setImageBitmap(decodeResource(context.resources, R.drawable.sm_hunting_icon))
			"F" -> holder.findViewById<ImageView>(R.id.ivActivityType).setImageBitmap(decodeResource(context.resources, R.drawable.sm_fishing_icon))
			else -> holder.findViewById<CardView>(R.id.activityTypeIconContainer).visibility = View.GONE
		}
	}

	private fun getLocationString(locationInfo: JsonObject): String {
		var locStr = Util.getStringFromJsonObject(locationInfo, "city") + ", " +
				Util.getStringFromJsonObject(locationInfo, "state") + ", " +
				Util.getStringFromJsonObject(locationInfo, "country")
		// Drops the separators left by empty parts, e.g. "Austin, , US" becomes "Austin, US" and
		// "Austin, TX, " becomes "Austin, TX".
		locStr = locStr.replace(", ,", ",").trim().trim(',')

		return locStr
	}

}
