/*
 * Feeds a RecyclerView of group activity with three row kinds, chosen by the viewType of the
 * matching viewTypeList entry: 1 is a header with the create-group or my-groups panel, up to three
 * invitations and three suggested groups; 2 is a post card; any other value is a block of up to
 * three suggestions. Each holder's bind reads the adapter's shared lists directly. Post cards pass
 * through loadOriginalFeedLayout or loadSharedFeedLayout into loadFeedMediaView,
 * loadFeedMediaInImageView and loadPhoto, which load images with Glide and arrange three photo
 * frames with ConstraintSet. Click listeners receive their holder, whose adapter property exposes
 * the constructor callbacks.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.button.MaterialButton
import java.util.ArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import org.json.JSONObject
import timber.log.Timber

/**
 * The lists are kept as references and read again on every bind, so a caller that changes them
 * must do so before the affected rows are rebound. feedsList and viewTypeList must line up index
 * by index: getItemCount counts feedsList, but getItemViewType and onBindViewHolder index
 * viewTypeList with the same position, so a shorter viewTypeList throws IndexOutOfBoundsException.
 * Every callback is nullable, and none is invoked directly in this class.
 */
class NewGroupFragAdapter
    (
    val context: Context,  //arraylist for groups feed list
    private val feedsList: ArrayList<JsonObject?>?,  //view types of the feed rows
    private val viewTypeList: ArrayList<groupFeedItemType>,  //suggested groups list
    private val suggestionsList: ArrayList<JsonObject>,
    //adding invitation list
    private val invitationList: ArrayList<JsonObject>,
    //group joined list
    private val joinedGroupsList: ArrayList<JsonObject>,
    //group owner list
    private val ownedGroupsList: ArrayList<JsonObject>,
    //feedUserNameClickCallback callback - will be called whenever user name is clicked on the feed
    internal val feedUserNameClickCallback: ((JsonObject) -> Unit)?,
    //likeButtonClickCallback
    internal val likeButtonClickCallback: ((String, ImageView, Int, LinearLayout, TextView) -> Unit)?,
    //reportButtonClickCallback
    internal val reportButtonClickCallback: ((JsonObject, ImageView) -> Unit)?,
    //areaCardClickCallback
    internal val areaCardClickCallback: ((JsonObject) -> Unit)?,
    //likeCountCallback
    internal val likeCountCallback: ((String) -> Unit)?,
    //feedShareCallback
    internal val feedShareCallback: ((JsonObject) -> Unit)?,
    //photoClickCallback
    internal val photoClickCallback: ((ArrayList<JsonObject>, Int) -> Unit)?,
    //viewAllCommentClickCallback
    internal val viewAllCommentClickCallback: ((JsonObject, Int) -> Unit)?,
    //feedGroupNameClickCallback
    internal val feedGroupNameClickCallback: ((JsonObject) -> Unit)?,
    //for suggestion group click
    internal val groupJoinBtnOnClickCallback: ((JsonObject) -> Unit)?,
    //for view all suggestions
    internal val viewAllSuggestions: ((JsonObject) -> Unit)?,
    //for remove icon click callback
    internal val btnRemoveInviteClickCallback: ((pos: Int) -> Unit)?,
    //for suggestion group name button
    internal val tvSuggGroupNameClickCallback: ((JsonObject) -> Unit)?,
    //for invitation group name
    internal val tvInviteGroupNameClickCallback: ((JsonObject) -> Unit)?,
    //for invitation user name
    internal val tvInviteUserNameClickCallback: ((JsonObject) -> Unit)?,
    //for join group
    internal val btnJoinSuggClickCallback: ((JsonObject) -> Unit)?,
    //for accept invite
    internal val btnAcceptInviteClickCallback: ((JsonObject) -> Unit)?,
    // for create group click
    internal val createGroupClickCallback: ((btnName: String) -> Unit)?,
    // for add new post click
    internal val addNewPostClickCallback: ((btnName: String) -> Unit)?,
    // for view all suggestions button click
    internal val viewAllSuggClickCallback: ((btnName: String) -> Unit)?,
    // for view all invitation button click
    internal val viewAllInviteClickCallback: ((btnName: String) -> Unit)?,
    // for btn click
    internal val btnAddNewPostClickCallback: ((btnname: String) -> Unit)?,
    // for discover groups btn click
    internal val discoverGroupsClickCallback: ((btnName: String) -> Unit)?,
    // for my group btn click
    internal val myGroupClickCallback: ((btnName: String) -> Unit)?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //shows the create group section when the user has no groups, otherwise the my groups section
    private fun showCreateMyGroupsSection(myGroupsContainer: ConstraintLayout, createGroupContainer: ConstraintLayout, llActivityNoPost: LinearLayout, tvGroupActivityTitle: TextView, llSuggesstions: LinearLayout) {
        // With no owned and no joined groups, the create-group panel replaces the my-groups panel.
        // The suggestions block is only ever made visible here, never hidden, and the method
        // returns early so the activity title and no-post placeholder keep their previous state.
        if(ownedGroupsList.isEmpty() && joinedGroupsList.isEmpty()){
            myGroupsContainer.visibility = View.GONE
            createGroupContainer.visibility = View.VISIBLE
            if(suggestionsList.isNotEmpty()){
                llSuggesstions.visibility = View.VISIBLE
            }
            return
        }
        // From here the user has at least one owned or joined group. The !! throws if feedsList is
        // null. This method is reached only from View1ViewHolder.bind, and that can happen only
        // when getItemCount returned a non-zero count, which needs a non-null list.
        myGroupsContainer.visibility = View.VISIBLE
        createGroupContainer.visibility = View.GONE
        // A one-row list means the only row is the header being bound, so there are no posts. In
        // that case the "no post" placeholder is shown, together with the suggestions when any
        // exist. For example, feedsList = [headerEntry] gives size 1, so llActivityNoPost becomes
        // visible.
        if(feedsList!!.size == 1){
            if (suggestionsList.isNotEmpty()){
                llSuggesstions.visibility = View.VISIBLE
            }
            tvGroupActivityTitle.visibility = View.VISIBLE
            llActivityNoPost.visibility = View.VISIBLE
        }
        else{
            // With posts present, only the title is shown and the placeholder is hidden.
            // Suggestion visibility is left as bind set it.
            tvGroupActivityTitle.visibility = View.VISIBLE
            llActivityNoPost.visibility = View.GONE

        }
    }


    //decodes the resource, lowering the sample size while it runs out of memory
    private fun decodeResource(res: Resources, resId: Int): Bitmap? {
        // Retries the decode while it throws OutOfMemoryError, raising inSampleSize by one each
        // time, from 1 up to 32. BitmapFactory rounds a sample size down to a power of two, so 2
        // and 3 both decode at half width and half height. If all 32 attempts fail, the result is
        // null, and the ImageView then gets a null bitmap.
        var bitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        run {
            while (options.inSampleSize <= 32) {
                try {
                    bitmap = BitmapFactory.decodeResource(res, resId, options)
                    // A successful decode leaves the loop at once. The catch below is reached only
                    // when decodeResource throws, so inSampleSize keeps the last value that
                    // failed.
                    break
                } catch (outOfMemoryError: OutOfMemoryError) {
                    options.inSampleSize++
                }
            }
        }
        return bitmap
    }

    // The int-to-layout mapping here must match the casts in onBindViewHolder. Type 1 inflates the
    // header layout, type 2 the post card, and every other value, including unknown ones, the
    // mid-feed suggestions layout. Views are inflated with attachToRoot false because RecyclerView
    // attaches them itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == VIEW_TYPE_ONE)// it is a head item
            View1ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_group_feeds_screen_top_layout, parent, false))
        else if(viewType == VIEW_TYPE_TWO)//feed card item
            View2ViewHolder(LayoutInflater.from(context).inflate(R.layout.groups_feed_preview_card_layout, parent, false))
        else {
            View3ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_suggesstions_new_group_feed, parent, false))
        }
    }

    override fun getItemCount(): Int {
        // A null feedsList yields zero rows, so getItemViewType and bind are never called and
        // viewTypeList is never indexed.
        return if(feedsList != null) feedsList.size
        else
            0

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts are safe only because RecyclerView hands back a holder created for
        // getItemViewType(position), which reads the same viewTypeList entry. The position is
        // passed on, but only View2ViewHolder uses it to pick data. The other holders bind from
        // the adapter-wide lists.
        when(viewTypeList[position].viewType){
            //holds head layout
            VIEW_TYPE_ONE -> (holder as View1ViewHolder).bind(position)
            //holds feed card layout
            VIEW_TYPE_TWO -> (holder as View2ViewHolder).bind(position)
            else -> (holder as View3ViewHolder).bind(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The row type comes from viewTypeList, not from the content of the feed object at that
        // position.
        return viewTypeList[position].viewType
    }

    private fun setPhotosContainerMaxHeight(albumPhotosCardLayout: CardView) {
        // These constraints are min/max bounds for a match-constraint (0dp) height in
        // ConstraintLayout. They take effect only if albumPhotosCardLayout is sized that way and
        // sits directly in a ConstraintLayout, because the cast throws otherwise.
        val photosLp = albumPhotosCardLayout.getLayoutParams() as ConstraintLayout.LayoutParams
        // The screen height comes from a value stored in Util under "appScreenHeight". If it is
        // missing, the bounds stay as they were, but the params are still reassigned below.
        var appScreenHeight = Util.getVal("appScreenHeight") as Int?
        if (appScreenHeight != null) {
            // Example: with a stored height of 2000 px, the minimum becomes (0.80 * 2000).toInt()
            // = 1600 and the maximum (1.91 * 2000).toInt() = 3820.
            photosLp.matchConstraintMinHeight = (0.80 * appScreenHeight).toInt() //80% of screen
            photosLp.matchConstraintMaxHeight = (1.91 * appScreenHeight).toInt() //191% of screen
        }
        albumPhotosCardLayout.setLayoutParams(photosLp)
    }


    // Binds the original feed post into a holder: media, caption, location, names, likes and comments.
    private fun loadOriginalFeedLayout(holder: View,
                                       feedData: JsonObject,
                                       feedMediaList: ArrayList<JsonObject>,
                                       llLike: LinearLayout) {

        //load media
        val feedPhotoArr = Util.getJsonArrayFromJsData(feedData, "feed_media")
        // Media has two sources. If "feed_media" is non-empty, its objects are copied in order.
        // Otherwise media.photos (plain URL strings) are added first, then media.videos (objects).
        // feedMediaList is only appended to here, so the caller must pass a fresh list;
        // View2ViewHolder.bind creates one per bind.
        if (feedPhotoArr.isEmpty()) {
            val mediaArr = Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "photos"))
            // tvCaptionForNoImagePost is hidden only on this path. When feed_media is present, it
            // keeps whatever visibility it had.
            holder.findViewById<TextView>(R.id.tvCaptionForNoImagePost).visibility = View.GONE
            if (mediaArr.isNotEmpty()) {
                mediaArr.forEach {
                    // Each photo URL is wrapped as {"feed_photo_url": url} and converted from
                    // org.json text into a kotlinx JsonObject. Because the wrapper has no "type"
                    // key, loadFeedMediaInImageView takes its feed_photo_url branch and treats the
                    // item as a photo.
                    val temp = JSONObject()
                    temp.put("feed_photo_url", it.content)
                    feedMediaList.add(Util.convertStringToJson(temp.toString()))
                }
            }
            val videoArr = Util.getJsonArrayFromJsData(feedData, arrayListOf("media", "videos"))
            if (videoArr.isNotEmpty()) {
                // Video entries are added as they are. Without a "type" or "feed_photo_url" key,
                // they reach the thumbnail branch of loadFeedMediaInImageView.
                feedMediaList.addAll(videoArr.map { it.jsonObject })
            }
        } else {
            feedPhotoArr.forEach {
                feedMediaList.add(it.jsonObject)
            }
        }

        // With media, the caption goes under the album in tvPostText and is hidden when empty.
        // Without media, the album is hidden and the caption alone fills tvPostDescription. Both
        // parse the caption as HTML in legacy mode, so markup in the caption is rendered rather
        // than shown as text.
        if (feedMediaList.isNotEmpty()) {
            loadFeedMediaView(holder, feedMediaList)
            holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.VISIBLE
            holder.findViewById<TextView>(R.id.tvPostDescription).visibility = View.GONE
            holder.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.VISIBLE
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
            // The location line is built from city, state and country by getLocationString. When
            // no location object exists, the text is cleared, so a recycled card does not keep the
            // previous post's location.
            holder.findViewById<TextView>(R.id.tvLocation).text = getLocationString(locationInfo)
        } else {
            holder.findViewById<TextView>(R.id.tvLocation).text = ""
        }

        // The activity icon comes from this post's "activity_type". setActivityTypeIcon shows a
        // hunting or fishing icon for "H" or "F" and hides the container otherwise.
        setActivityTypeIcon(Util.getStringFromJsonObject(feedData, "activity_type"), holder)

        //set group name
        val groupName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("group_rec", "group_name"), ""))

        //set user name
        val userName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
        // The user id is taken from user_info.user_id with an empty-string default, and it goes
        // straight into the profile-picture URL below.
        val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")

        // The same group name is written to both tvGroupName and tvSGroupName, so either view
        // shows it in this layout.
        holder.findViewById<TextView>(R.id.tvUserName).text = userName
        holder.findViewById<TextView>(R.id.tvGroupName).text = groupName
        holder.findViewById<TextView>(R.id.tvSGroupName).text = groupName

        // The initials are prepared but hidden. loadUserProfilePic shows them only if the picture
        // fails to load.
        holder.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(userName)
        holder.findViewById<TextView>(R.id.tvUserInitials).visibility = View.GONE
        val imageUrl = "https://search.feedapp.example/profilePic?mseq=$userId"
        // Here the picture goes into ivUserPicGroupFeed. The shared-post layout uses ivUserPic
        // instead.
        loadUserProfilePic(imageUrl, holder.findViewById(R.id.ivUserPicGroupFeed), holder.findViewById(R.id.tvUserInitials))

        //associated area card view
        val areaInfo = Util.getJsonObjectFromJsData(feedData, "area_info")
        //setup only when area information is present
        if (areaInfo.isEmpty()) {
            // An empty area_info hides the area card outright. A non-empty one can still be hidden
            // by populateAssociatedAreaCardView when it has no area_card_uid.
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.GONE
        } else {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.VISIBLE
            populateAssociatedAreaCardView(areaInfo, holder)
        }

        //likes layout
        val currentLikeCount: Int = Util.getIntFromJsData(feedData, "total_likes", 0)
        Timber.e("updated feed like count = %s for %s", currentLikeCount, feedData)

        // tvLike always shows the count, including 0. tvLikeCount and both like rows are shown
        // only when the count is positive. For example, total_likes 0 hides llLike and lllike, and
        // total_likes 4 shows both with "4".
        holder.findViewById<TextView>(R.id.tvLike).text = currentLikeCount.toString()

        if (currentLikeCount > 0) {
            if (currentLikeCount == 1) {
                holder.findViewById<TextView>(R.id.tvLikeCount).text = currentLikeCount.toString()
            } else {
                holder.findViewById<TextView>(R.id.tvLikeCount).text = currentLikeCount.toString()
            }
            // Logs at error priority on every bind, including the whole feed object in the line
            // above.
            Timber.e("updated setting like text to %s and the visibility = visible", holder.findViewById<TextView>(R.id.tvLikeCount).text)
            llLike.visibility = View.VISIBLE
            holder.findViewById<LinearLayout>(R.id.lllike).visibility = View.VISIBLE
        } else {
            llLike.visibility = View.GONE
            holder.findViewById<LinearLayout>(R.id.lllike).visibility = View.GONE
            Timber.e("updated the visibility = gone")
        }

        //comment layout
        val commentCount = Util.getIntFromJsData(feedData, "total_comments", 0)
        // The count and the array are read separately. The section needs both a positive
        // total_comments and at least one embedded comment; a count of 5 with an empty "comments"
        // array hides it.
        val commentArr = Util.getJsonArrayFromJsData(feedData, "comments")

        //show only when the comment count present and also the comment is available
        if (commentCount > 0 && commentArr.isNotEmpty()) {
            //show comment layout
            holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.VISIBLE
            // The label uses the total count and changes singular/plural. For example,
            // total_comments 3 gives "View all (3 Comments)" and 1 gives "View all (1 Comment)".
            // Only the first two embedded comments are ever shown.
            holder.findViewById<TextView>(R.id.tvViewAllComments).text = if (commentCount == 1) {
                "View all ($commentCount Comment)"
            } else {
                "View all ($commentCount Comments)"
            }

            holder.findViewById<TextView>(R.id.tvViewAllComments).visibility = View.VISIBLE
            // Comment 1 is always filled when the section is visible. Its name goes through
            // Util.fromHtml, but the comment text is set as it is.
            holder.findViewById<TextView>(R.id.tvCommentUser1).text = Util.fromHtml(Util.getStringFromJsonObject(commentArr[0].jsonObject, "name"))
            holder.findViewById<TextView>(R.id.tvComment1).text = Util.getStringFromJsonObject(commentArr[0].jsonObject, "comment")

            // The second comment row is shown only when two or more comments are embedded. Any
            // further entries are ignored, and with exactly one the row is hidden, so a recycled
            // card does not keep stale text.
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



	// Lays out a repost: the outer post (feedData) supplies the reposting user, the outer
	// location, likes and comments, while its "shared_feed" object supplies the media, caption,
	// second location, original author, area card and activity icon. The group-name views are not
	// set in this method. feedMediaList must be fresh, because it is only appended to.
	private fun loadSharedFeedLayout(
		holder: View,
		feedData: JsonObject,
		feedMediaList: ArrayList<JsonObject>,
		llLike: LinearLayout
	) {
		val sharedUserFeedData = Util.getJsonObjectFromJsData(feedData, "shared_feed")
		val sharedUserFeedMediaList = Util.getJsonArrayFromJsData(sharedUserFeedData, "feed_media")

		// Uses the same media fallback as loadOriginalFeedLayout, applied to the shared post: its
		// feed_media if non-empty, otherwise its media.photos wrapped as feed_photo_url objects
		// followed by its media.videos.
		if (sharedUserFeedMediaList.isEmpty()) {
			// No feed_media on the shared post: build the media list from its photo URLs and videos
			val photoMediaList = Util.getJsonArrayFromJsData(sharedUserFeedData, arrayListOf("media", "photos"))
			holder.findViewById<TextView>(R.id.tvCaptionForNoImagePost).visibility = View.GONE
			if(photoMediaList.isNotEmpty()) {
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
			feedMediaList.addAll(sharedUserFeedMediaList.map { it.jsonObject })
		}

		// When there is media, the caption under the album is the shared post's caption.
		if (feedMediaList.isNotEmpty()) {
			loadFeedMediaView(holder, feedMediaList)
			holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.VISIBLE
			holder.findViewById<TextView>(R.id.tvPostDescription).visibility = View.GONE

			holder.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.VISIBLE

			if(Util.getStringFromJsonObject(sharedUserFeedData, "caption").isNotEmpty()) {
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
			// In the no-media branch, tvPostDescription is filled from the outer post's caption,
			// not the shared post's.
			holder.findViewById<ConstraintLayout>(R.id.albumPhotosPreviewLayout).visibility = View.GONE
			holder.findViewById<TextView>(R.id.tvPostDescription).visibility = View.VISIBLE
			holder.findViewById<TextView>(R.id.tvPostText).visibility = View.GONE
			holder.findViewById<TextView>(R.id.tvPostDescription).text =
				HtmlCompat.fromHtml(Util.getStringFromJsonObject(feedData, "caption"), HtmlCompat.FROM_HTML_MODE_LEGACY)

			holder.findViewById<CardView>(R.id.albumPhotosCardLayout).visibility = View.GONE
		}

		// The outer post's location goes to tvLocation and the shared post's location to
		// tvSfLocation. Each view is cleared when its location object is empty.
		val locationObject = Util.getJsonObjectFromJsData(feedData, "location")
		if (locationObject.isNotEmpty()) {
			holder.findViewById<TextView>(R.id.tvLocation).text = getLocationString(locationObject)

		} else {
			holder.findViewById<TextView>(R.id.tvLocation).text = ""
		}

		val sharedLocationObject = Util.getJsonObjectFromJsData(sharedUserFeedData, "location")
		if (sharedLocationObject.isNotEmpty()) {
			holder.findViewById<TextView>(R.id.tvSfLocation).text = getLocationString(sharedLocationObject)
		} else {

			holder.findViewById<TextView>(R.id.tvSfLocation).text = ""
		}

		// tvUserName shows the reposting user. The original author's name and initials go to the
		// tvSf views below.
		val userName = Util.fromHtml(Util.getStringFromJsData(feedData, arrayListOf("user_info", "name"), ""))
		val userId = Util.getStringFromJsData(feedData, arrayListOf("user_info", "user_id"), "")
		holder.findViewById<TextView>(R.id.tvUserName).text = userName
		holder.findViewById<TextView>(R.id.tvUserInitials).text = Util.getUserShortNameForProfilePicView(userName)
		holder.findViewById<TextView>(R.id.tvUserInitials).visibility = View.GONE

		val sharedUserName = Util.fromHtml(Util.getStringFromJsData(sharedUserFeedData, arrayListOf("user_info", "name"), ""))
		holder.findViewById<TextView>(R.id.tvSfUserName).text = sharedUserName
		holder.findViewById<TextView>(R.id.tvSfUserInitials).text = Util.getUserShortNameForProfilePicView(sharedUserName)
		holder.findViewById<TextView>(R.id.tvSfUserInitials).visibility = View.GONE


		// Two pictures are loaded into separate views: the reposting user's into ivUserPic and the
		// original author's into ivSfUserPic. Each is paired with its own initials view for the
		// failure fallback.
		var profilePicUrl = "https://search.outdoorapp.example/profilePic?mseq=${userId}"
		loadUserProfilePic(profilePicUrl, holder.findViewById(R.id.ivUserPic), holder.findViewById(R.id.tvUserInitials))

		profilePicUrl = "https://search.outdoorapp.example/profilePic?mseq=${Util.getStringFromJsData(sharedUserFeedData, arrayListOf("user_info", "user_id"), "")}"
		loadUserProfilePic(profilePicUrl, holder.findViewById(R.id.ivSfUserPic), holder.findViewById(R.id.tvSfUserInitials))

		// The area card follows the shared post, which matches the area object that
		// View2ViewHolder.bind passes to the area-card click listener for reposts.
		val associatedAreaHubJo = Util.getJsonObjectFromJsData(sharedUserFeedData, "area_info")
		if(associatedAreaHubJo.isEmpty()) {
			holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.GONE
		}
		else {
			holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.VISIBLE
			populateAssociatedAreaCardView(associatedAreaHubJo, holder)
		}

		val activityType = Util.getStringFromJsonObject(sharedUserFeedData, "activity_type")
		setActivityTypeIcon(activityType, holder)

		// Likes belong to the repost itself, read from the outer feedData, not from shared_feed.
		// Zero hides both like rows.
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
			holder.findViewById<LinearLayout>(R.id.lllike).visibility = View.VISIBLE
			llLike.visibility = View.VISIBLE

		} else {
			llLike.visibility = View.GONE
			holder.findViewById<LinearLayout>(R.id.lllike).visibility = View.GONE

			Timber.e("updated visibility = gone")
		}

		// Comments also come from the outer post and are gated the same way: a positive
		// total_comments and a non-empty "comments" array.
		val commentCount = Util.getIntFromJsData(feedData, "total_comments", 0)
		val updatedCommentList = Util.getJsonArrayFromJsData(feedData, "comments")
		if(commentCount > 0 && updatedCommentList.isNotEmpty()) {
			holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.VISIBLE
			// Builds the label with a lower-case noun. For example, 1 gives "View all (1 comment)"
			// and 7 gives "View all (7 comments)". The if expression is the right operand of the
			// last +.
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
				holder.findViewById<TextView>(R.id.tvCommentUser2).visibility = View.GONE
				holder.findViewById<TextView>(R.id.tvComment2).visibility = View.GONE
			}
		}
		else {
			holder.findViewById<ConstraintLayout>(R.id.postCommentSectionLayout).visibility = View.GONE

		}
	}

	// Shows the container first and hides it again for any code other than "H" or "F", so an empty
	// or unknown activity_type hides the icon. Each bind decodes the drawable again through
	// decodeResource.
	private fun setActivityTypeIcon(activityType: String, holder: View) {
		holder.findViewById<CardView>(R.id.activityTypeIconContainer).visibility = View.VISIBLE
		when(activityType) {
			"H" -> holder.findViewById<ImageView>(R.id.ivActivityType).setImageBitmap(decodeResource(context.resources, R.drawable.sm_hunting_icon))
			"F" -> holder.findViewById<ImageView>(R.id.ivActivityType).setImageBitmap(decodeResource(context.resources, R.drawable.sm_fishing_icon))
			else -> holder.findViewById<CardView>(R.id.activityTypeIconContainer).visibility = View.GONE
		}
	}

	// Joins city, state and country with ", " and then tidies empty parts. For example, "Austin",
	// "", "US" gives "Austin, , US", and replacing ", ," with "," makes "Austin, US". With
	// "Austin", "TX", "", trim() gives "Austin, TX," and trim(',') gives "Austin, TX".
	private fun getLocationString(locationInfo: JsonObject): String {
		var locStr = Util.getStringFromJsonObject(locationInfo, "city") + ", " +
				Util.getStringFromJsonObject(locationInfo, "state") + ", " +
				Util.getStringFromJsonObject(locationInfo, "country")
		locStr = locStr.replace(", ,", ",").trim().trim(',')

		return locStr
	}



    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView){
        // The picture is shown optimistically and the initials hidden before the request. Only the
        // failure path below swaps them, so callers must have set the initials text already.
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        // override(50, 50) makes Glide decode the picture at 50×50 pixels instead of the full
        // source size.
        val requestOptions = RequestOptions().override(50, 50)
        GlideApp.with(context)
                .load(imageUrl)
                .listener(object : RequestListener<Drawable> {
                    // Returning false from either callback leaves Glide's normal handling in
                    // place: the resource is still set into the view on success, and the usual
                    // failure handling runs on error.
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        // Fall back to the initials when the picture can't be loaded
                        ivUserPic.visibility = View.GONE
                        tvUserInitials.visibility = View.VISIBLE
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        return false
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivUserPic)
    }

    private fun populateAssociatedAreaCardView(jsonObject: JsonObject, holder: View){
        // An area without an "area_card_uid" hides the whole card, even though the caller has just
        // made it visible.
        if (Util.getStringFromJsonObject(jsonObject, "area_card_uid").length == 0) {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.GONE
            return
        }
        val stateStr = Util.getStringFromJsonObject(jsonObject, "stcd")
        holder.findViewById<TextView>(R.id.tvState).text = stateStr
        holder.findViewById<TextView>(R.id.tvState).visibility = View.VISIBLE
        holder.findViewById<ImageView>(R.id.ivOverlayType).visibility = View.GONE
        // The sub_type decides between two displays. "H" and "F" show the state-code text tinted
        // green or with the fishing colour. Any other sub_type shows a layer icon instead of text
        // and returns before the tint is applied.
        val itemColorResource = if (Util.getStringFromJsonObject(jsonObject, "sub_type").contentEquals("H")) {
            R.color.fw_green_color //Text View background color
        } else if (Util.getStringFromJsonObject(jsonObject, "sub_type").contentEquals("F")) {
            R.color.fishingThemeColor //Text View background color
        } else {
            val layerName = Util.getStringFromJsonObject(jsonObject, "layer")
            // An empty "layer" falls back to the generic circle icon. Otherwise Util maps the
            // layer name to a drawable id, which is decoded through decodeResource.
            val drawableResId = if (layerName.isEmpty()) {
                R.drawable.icon_11_circle
            } else {
                Util.getLayerIconFromLayerName(layerName)
            }
            holder.findViewById<TextView>(R.id.tvState).visibility = View.GONE
            holder.findViewById<ImageView>(R.id.ivOverlayType).visibility = View.VISIBLE
            val layerIcon = decodeResource(context.resources, drawableResId)
            holder.findViewById<ImageView>(R.id.ivOverlayType).setImageBitmap(layerIcon)
            return
        }

        // The tint is reached only for "H" and "F". It is applied as a background tint list, so
        // the text view's background drawable takes the colour.
        holder.findViewById<TextView>(R.id.tvState).backgroundTintList = ColorStateList.valueOf(context.getColor(itemColorResource))
    }

    private fun loadVideoView(ivFeedPhoto: ImageView, ivPlayButton: ImageView, exoFeedVideo: PlayerView){
        // Marks a video only by drawing the overlay as the image's foreground. The play button and
        // player view passed in are not changed here.
        ivFeedPhoto.foreground = ContextCompat.getDrawable(context, R.drawable.video_overlay)
    }

    private fun loadPhotoView(ivFeedPhoto: ImageView, ivPlayButton: ImageView, exoPlayerView: PlayerView){
        // Clearing the foreground matters because views are recycled: a frame that last showed a
        // video would otherwise keep the video overlay on a photo.
        ivFeedPhoto.foreground = null
        ivPlayButton.visibility = View.GONE
        exoPlayerView.visibility = View.GONE
    }

    // Handles two media shapes. With a "type" key, "I" loads "url" as a photo, and any other
    // non-empty type is treated as a video whose "thumbnail" is shown. Without a type, a non-empty
    // "feed_photo_url" is a photo, and anything else is treated as a video through "thumbnail".
    // The player view is looked up by R.id.exoplayer_feed_post. Callers ignore the returned
    // string.
    private fun loadFeedMediaInImageView(feedMediaJsonObject: JsonObject, ivFeedPhoto: ImageView, ivPlayButton: ImageView, photoIndex: Int, holder: View):String{
        var photoUrl = ""
        var aspectRatio = ""
        if(Util.getStringFromJsonObject(feedMediaJsonObject, "type").isNotEmpty()){
            if(Util.getStringFromJsonObject(feedMediaJsonObject, "type").contentEquals("I")){
                photoUrl = Util.getStringFromJsonObject(feedMediaJsonObject, "url")
                aspectRatio = loadPhoto(ivFeedPhoto, photoUrl, photoIndex, holder)
                loadPhotoView(ivFeedPhoto, ivPlayButton, holder.findViewById(R.id.exoplayer_feed_post))
            }
            else{
                photoUrl = Util.getStringFromJsonObject(feedMediaJsonObject, "thumbnail")
                aspectRatio = loadPhoto(ivFeedPhoto, photoUrl, photoIndex, holder)
                loadVideoView(ivFeedPhoto, ivPlayButton, holder.findViewById(R.id.exoplayer_feed_post))
            }
        }
        else{
            if(Util.getStringFromJsonObject(feedMediaJsonObject, "feed_photo_url").isNotEmpty()){
                photoUrl = Util.getStringFromJsonObject(feedMediaJsonObject, "feed_photo_url")
                aspectRatio = loadPhoto(ivFeedPhoto, photoUrl, photoIndex, holder)
                loadPhotoView(ivFeedPhoto, ivPlayButton, holder.findViewById(R.id.exoplayer_feed_post))

            }
            else{
                photoUrl = Util.getStringFromJsonObject(feedMediaJsonObject, "thumbnail")
                aspectRatio = loadPhoto(ivFeedPhoto, photoUrl, photoIndex, holder)
                loadVideoView(ivFeedPhoto, ivPlayButton, holder.findViewById(R.id.exoplayer_feed_post))
            }
        }
        return aspectRatio
    }

    private fun loadFeedMediaView(holder: View, feedMediaList: ArrayList<JsonObject>){
        // Frame 1 is hidden first so that an empty list returns with no frames showing. Frames 2
        // and 3 are reset only after that check, so an empty list leaves them as they were.
        holder.findViewById<FrameLayout>(R.id.photo1Frame).visibility = View.GONE
            if (feedMediaList.isEmpty()) return
        holder.findViewById<FrameLayout>(R.id.photo1Frame).visibility = View.VISIBLE
        holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.GONE
        holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.GONE

            when(feedMediaList.size){
                1 -> {  //Only one photo or video
                    holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.GONE
                    holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.GONE
                    // A single item gets index -1, so loadPhoto never switches the layout itself,
                    // and the portrait arrangement is applied directly.
                    loadFeedMediaInImageView(feedMediaList[0].jsonObject, holder.findViewById(R.id.ivFeedPhoto1), holder.findViewById(R.id.ivPlayButton1), -1, holder)
                    loadPortraitView(holder)
                }
                2 ->{ //Two photo/video
                    holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.VISIBLE

                    loadFeedMediaInImageView(feedMediaList[0].jsonObject, holder.findViewById(R.id.ivFeedPhoto1), holder.findViewById(R.id.ivPlayButton1), -1, holder)
                    // Two items fill frames 1 and 2, both with index -1, and frame 3 stays hidden.
                    loadFeedMediaInImageView(feedMediaList[1].jsonObject, holder.findViewById(R.id.ivFeedPhoto2), holder.findViewById(R.id.ivPlayButton2), -1, holder)

                    loadPortraitView(holder)
                }
                else->{ //More than 2 photos/videos
                            val photo1JsonObject = feedMediaList[0].jsonObject
                            // Only the first item gets index 0. That lets loadPhoto apply the
                            // portrait arrangement once the first image turns out to be taller
                            // than wide.
                            loadFeedMediaInImageView(photo1JsonObject, holder.findViewById(R.id.ivFeedPhoto1), holder.findViewById(R.id.ivPlayButton1), 0, holder)

                            val photo2JsonObject = feedMediaList[1].jsonObject
                            loadFeedMediaInImageView(photo2JsonObject, holder.findViewById(R.id.ivFeedPhoto2), holder.findViewById(R.id.ivPlayButton2), -1, holder)

                            val photo3JsonObject = feedMediaList[2].jsonObject
                            loadFeedMediaInImageView(photo3JsonObject, holder.findViewById(R.id.ivFeedPhoto3), holder.findViewById(R.id.ivPlayButton3), -1, holder)

                            holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.VISIBLE
                            holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.VISIBLE
            }
        }

        // Runs after all three frames are loaded because loadPhotoView clears the foreground.
        // Setting the overlay before loading the third item would let a photo in that slot erase
        // it. For example, 5 items show frames 1–3, the "view all" label and the overlay on photo
        // 3.
        if(feedMediaList.size > 3){
            holder.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

            //Overlay the photo in the third frame
            holder.findViewById<ImageView>(R.id.ivFeedPhoto3).foreground = ContextCompat.getDrawable(context, R.drawable.image_overlay)
        } else {
            holder.findViewById<TextView>(R.id.tvViewAll).visibility = View.GONE
        }
    }

    //Use top photo view for the landscape view i.e change the photo frame orientation
    internal fun loadLandscapeView(holder: View) {
        // Arranges the frames as one full-width photo on top with photos 2 and 3 side by side
        // below, all with vertical weight 1. It works on feedConstraintLayout, while
        // loadPortraitView works on mediaContainer. clone copies the current constraints of every
        // child, connect changes only the listed sides, and applyTo writes the result back.
        val mConstraintSet1 = ConstraintSet()
        mConstraintSet1.clone(holder.findViewById<ConstraintLayout>(R.id.feedConstraintLayout))

        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.BOTTOM, holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.TOP, 0)

        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.RIGHT, holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.LEFT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.TOP, holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.BOTTOM, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.LEFT, holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.RIGHT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.TOP, holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.BOTTOM, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        mConstraintSet1.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, 1.0F)
        mConstraintSet1.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, 1.0F)
        mConstraintSet1.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, 1.0F)
        mConstraintSet1.applyTo(holder.findViewById<ConstraintLayout>(R.id.feedConstraintLayout))

        Timber.e("::Loading landscape view")
    }





    fun loadPortraitView(holder: View) {

        // Arranges frame 1 at full height on the left, with frames 2 and 3 stacked on the right.
        // Frames 2 and 3 link to each other top and bottom, forming a vertical chain, so their
        // equal 0.5 weights split the right column in half when their heights are
        // match-constraint. The clone must come from mediaContainer, the same layout applyTo
        // updates, or the unchanged constraints would be taken from a different layout.
        val constraintSet = ConstraintSet()

        constraintSet.clone(holder.findViewById<ConstraintLayout>(R.id.mediaContainer))

        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.RIGHT, holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.LEFT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.LEFT, holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.RIGHT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.BOTTOM, holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.TOP, 0)

        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.LEFT, holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.RIGHT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.TOP, holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        constraintSet.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, 1f)
        constraintSet.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, 0.5f)
        constraintSet.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, 0.5f)

        constraintSet.applyTo(holder.findViewById(R.id.mediaContainer))
        Timber.e("::Loading portrait view")
    }

    private fun loadPhoto(iv: ImageView, photoUrl: String, imageIndex : Int, holder: View): String {
        // Defaults to "p". The listener below may overwrite the captured variable when the image
        // is ready.
        var aspectRatio = "p"
        var url: String
        if (photoUrl.isNotEmpty()) {
            url = photoUrl
            if (!url.startsWith("https:", ignoreCase = true)) {
                url = "https:$url"
            }
        } else url = ""
        iv.visibility = View.VISIBLE
        // CENTER keeps the loader thumbnail at its own size while the request runs. The listener
        // switches to CENTER_CROP once the real image is ready.
        iv.scaleType =
            ImageView.ScaleType.CENTER
        GlideApp.with(context)
            .load(url)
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
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                    // "l" for landscape images, "p" for portrait ones
                    if (resource != null) {
                        // Compares the loaded drawable's intrinsic size. For example, 1200×800
                        // gives "l" and 800×1200 gives "p". A square image also counts as "p",
                        // because the test is strictly greater.
                        aspectRatio = if (resource.intrinsicWidth > resource.intrinsicHeight) "l" else "p"
                    }
                    // Only the first photo of a three-or-more album (index 0) can trigger this. A
                    // portrait first image then gets the tall-left arrangement.
                    if (imageIndex == 0 && aspectRatio == "p") {
                        loadPortraitView(holder)
                    }
                    return false
                }
            })
            .thumbnail(GlideApp.with(context).load(R.drawable.farwide_loader))
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(iv)

        return aspectRatio
    }

    // The header row. All views are looked up once here; bind then fills three fixed invitation
    // slots and three fixed suggestion slots from the adapter's lists, and decides between the
    // create-group and my-groups panels. Clicks are routed through listener objects that receive
    // this holder.
    inner class View1ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Its background is set to white on each pass of the suggestion loop in bind.
         */
        var llGroupsParentContainer: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llGroupsParentContainer)

        private lateinit var createGroupContainer: ConstraintLayout
        private lateinit var myGroupsContainer: ConstraintLayout
        lateinit var tvViewAllSuggested: TextView
        private lateinit var tvInviteViewAll: TextView
        private lateinit var ivDiscoverGroups: ImageView
        private lateinit var ivAddNewPostGroup: ImageView

        private lateinit var tvGroupActivityTitle: TextView
        private lateinit var suggestionGroupsContainer: LinearLayout
        lateinit var btnCreateGroup: MaterialButton
        private lateinit var btnMyGroups: MaterialButton
        lateinit var btnAddNewPost: MaterialButton
        lateinit var llActivityNoPost: LinearLayout
        lateinit var llSuggesstions: LinearLayout
        private lateinit var llInvitationParentContainer :LinearLayout
        lateinit var llInvitationsParentContainer : LinearLayout
        lateinit var llInvitationsContainer: LinearLayout


        /**
         * Row containers for the three suggestion slots. bind hides slots 2 and 3 by count and
         * never changes slot 1.
         */
        private val rlSug1 :RelativeLayout = itemView.findViewById(R.id.rlSug1)
        private val rlSug2 :RelativeLayout = itemView.findViewById(R.id.rlSug2)
        private val rlSug3 :RelativeLayout = itemView.findViewById(R.id.rlSug3)
        //suggestion 1
        private val tvGroupNameSugg1 :TextView = itemView.findViewById(R.id.customtvGroupNameSugg1)
        private val tvDescSugg1 :TextView = itemView.findViewById(R.id.customtvGroupInfoSugg1)
        private val tvGrpInitialsSugg1 :TextView = itemView.findViewById(R.id.tvGroupInitialsSugg1)
        private val ivProfPicSugg1 :ImageView = itemView.findViewById(R.id.customivUserPicSugg1)
        private val customUserPicContainerSugg1 :CardView = itemView.findViewById(R.id.customUserPicContainerSugg1G)
        private val viewDividerSugg1 :View = itemView.findViewById(R.id.viewDividerSugg1)
        private val btnJoinGrpSugg1 :MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg1)

        //suggestion 2
        private val tvGroupNameSugg2 :TextView = itemView.findViewById(R.id.customtvGroupNameSugg2)
        private val tvDescSugg2 :TextView = itemView.findViewById(R.id.customtvGroupInfoSugg2)
        private val tvGrpInitialsSugg2 :TextView = itemView.findViewById(R.id.tvGroupInitialsSugg2)
        private val ivProfPicSugg2 :ImageView = itemView.findViewById(R.id.customivUserPicSugg2)
        private val viewDividerSugg2 :View = itemView.findViewById(R.id.viewDividerSugg2)
        private val btnJoinGrpSugg2 :MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg2)
        private val customUserPicContainerSugg2 :CardView = itemView.findViewById(R.id.customUserPicContainerSugg2)

        //suggestion 3
        private val tvGroupNameSugg3 :TextView = itemView.findViewById(R.id.customtvGroupNameSugg3)
        private val tvDescSugg3 :TextView = itemView.findViewById(R.id.customtvGroupInfoSugg3)
        private val tvGrpInitialsSugg3 :TextView = itemView.findViewById(R.id.tvGroupInitialsSugg3)
        private val ivProfPicSugg3 :ImageView = itemView.findViewById(R.id.customivUserPicSugg3)
        private val viewDividerSugg3 :View = itemView.findViewById(R.id.viewDividerSugg3)
        private val btnJoinGrpSugg3 :MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg3)
        private val customUserPicContainerSugg3 :CardView = itemView.findViewById(R.id.customUserPicContainerSugg3)


        //invitations
        private val rlInv1 :RelativeLayout = itemView.findViewById(R.id.rlinv1)
        private val tvGroupNameInv1 :TextView = itemView.findViewById(R.id.tvGroupNameInv1)
        private val tvGrpLocationInv1 :TextView = itemView.findViewById(R.id.tvGrpLocationInv1)
        private val tvTimeInv1 :TextView = itemView.findViewById(R.id.tvTimeInv1)
        private val tvGrpInitialsInv1 :TextView = itemView.findViewById(R.id.tvGroupInitialsInv1)
        private val ivGroupPicInv1 :ImageView = itemView.findViewById(R.id.ivGroupPicInv1)
        private val tvUserNameInv1 :TextView = itemView.findViewById(R.id.tvUserNameInv1)
        private val btnJoinInviteInv1 :MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv1)
        private val ivCancelInviteInv1 :ImageView = itemView.findViewById(R.id.ivCancelInviteInv1)
        private val customUserPicContainerInv1 :CardView = itemView.findViewById(R.id.customUserPicContainerInv1)

        private val rlInv2 :RelativeLayout = itemView.findViewById(R.id.rlinv2)
        private val tvGroupNameInv2 :TextView = itemView.findViewById(R.id.tvGroupNameInv2)
        private val tvGrpLocationInv2 :TextView = itemView.findViewById(R.id.tvGrpLocationInv2)
        private val tvTimeInv2 :TextView = itemView.findViewById(R.id.tvTimeInv2)
        private val tvGrpInitialsInv2 :TextView = itemView.findViewById(R.id.tvGroupInitialsInv2)
        private val ivGroupPicInv2 :ImageView = itemView.findViewById(R.id.ivGroupPicInv2)
        private val tvUserNameInv2 :TextView = itemView.findViewById(R.id.tvUserNameInv2)
        private val btnJoinInviteInv2 :MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv2)
        private val ivCancelInviteInv2 :ImageView = itemView.findViewById(R.id.ivCancelInviteInv2)
        private val customUserPicContainerInv2 :CardView = itemView.findViewById(R.id.customUserPicContainerInv2)

        private val rlInv3:RelativeLayout = itemView.findViewById(R.id.rlinv3)
        private val tvGroupNameInv3 :TextView = itemView.findViewById(R.id.tvGroupNameInv3)
        private val tvGrpLocationInv3 :TextView = itemView.findViewById(R.id.tvGrpLocationInv3)
        private val tvTimeInv3 :TextView = itemView.findViewById(R.id.tvTimeInv3)
        private val tvGrpInitialsInv3 :TextView = itemView.findViewById(R.id.tvGroupInitialsInv3)
        private val ivGroupPicInv3 :ImageView = itemView.findViewById(R.id.ivGroupPicInv3)
        private val tvUserNameInv3 :TextView = itemView.findViewById(R.id.tvUserNameInv3)
        private val btnJoinInviteInv3 :MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv3)
        private val ivCancelInviteInv3 :ImageView = itemView.findViewById(R.id.ivCancelInviteInv3)
        private val customUserPicContainerInv3 :CardView = itemView.findViewById(R.id.customUserPicContainerInv3)


        var suggestionAddedIndex :Int = 0

        /**
         * llInvitationsParentContainer and llInvitationParentContainer are both assigned from
         * R.id.llInvitationParentContainer, so they refer to the same view.
         */
        init {
            btnCreateGroup = itemView.findViewById(R.id.btnCreateGroup)
            btnMyGroups = itemView.findViewById(R.id.btnMyGroups)
            btnAddNewPost = itemView.findViewById(R.id.btnAddNewPost)
            tvViewAllSuggested = itemView.findViewById(R.id.tvViewAllSuggessted)
            llActivityNoPost = itemView.findViewById(R.id.llActivityNoPost)
            llSuggesstions = itemView.findViewById(R.id.llSuggesstionss)
            llInvitationsContainer = itemView.findViewById(R.id.llInvitationsContainer)
            llInvitationsParentContainer = itemView.findViewById(R.id.llInvitationParentContainer)
            createGroupContainer = itemView.findViewById(R.id.createGroupContainer)
            myGroupsContainer = itemView.findViewById(R.id.myGroupsContainer)
            tvInviteViewAll = itemView.findViewById(R.id.tvInviteViewAll)
            ivDiscoverGroups = itemView.findViewById(R.id.ivDiscoverGroups)
            ivAddNewPostGroup = itemView.findViewById(R.id.ivAddNewPostGroup)
            tvGroupActivityTitle = itemView.findViewById(R.id.tvGroupActivityTitleG)
            suggestionGroupsContainer = itemView.findViewById(R.id.suggesstionGroupsContainerNew)
            llInvitationParentContainer = itemView.findViewById(R.id.llInvitationParentContainer)
        }



        /**
         * Gives code that holds only this holder access to the enclosing adapter and its
         * callbacks.
         */
        val adapter get() = this@NewGroupFragAdapter

        /**
         * Sets every listener again on each bind, replacing those from a previous bind of this
         * recycled view. The position argument is not used: the header is built entirely from the
         * adapter's invitation, suggestion and group lists.
         */
        fun bind(position: Int) {

            // Set up click listeners
            btnCreateGroup.setOnClickListener(CreateGroupClick(this))
            btnMyGroups.setOnClickListener(MyGroupClick(this))

            ivAddNewPostGroup.setOnClickListener(AddNewPostClick(this))

            ivDiscoverGroups.setOnClickListener(DiscoverGroupsClick(this))
            
            // Set up "View All" click listeners
            tvViewAllSuggested.setOnClickListener(View1ViewAllSuggClickListener5(this))
            
            tvInviteViewAll.setOnClickListener(View1ViewAllInviteClickListener6(this))

            // Set up add new post button
            btnAddNewPost.setOnClickListener(View1AddNewPostClickListener7(this))


            // The invitation block shows only when the list is non-empty. One invitation hides
            // slots 2 and 3, two hide slot 3, and three or more show all three slots.
            if (invitationList.isNotEmpty()) {
                    // Slots 2 and 3 are first made visible, so a recycled header that once hid
                    // them is restored, and then hidden again by count. Slot 1 is left as it is. A
                    // list of five invitations keeps all three slots visible.
                    llInvitationParentContainer.visibility = View.VISIBLE
                    rlInv2.visibility = View.VISIBLE
                    rlInv3.visibility = View.VISIBLE
                    if (invitationList.size == 1) {
                        rlInv2.visibility = View.GONE
                        rlInv3.visibility = View.GONE
                    } else  if (invitationList.size == 2) {
                        rlInv3.visibility = View.GONE
                    } else  if (invitationList.size == 0) {
                        llInvitationParentContainer.visibility = View.GONE
                    } else  if (invitationList.size > 3) {
                        llInvitationParentContainer.visibility = View.VISIBLE
                    }

                    // At most three invitations are shown
                    for (invitationIndex in invitationList.indices) {
                        // Stops after indices 0–2, so at most three invitations are bound.
                        // Remaining ones are reachable only through the view-all link.
                        if (invitationIndex == 3) break
                        val invitationFeed = invitationList[invitationIndex]
                        // An empty invitation object is skipped, and its slot keeps whatever text
                        // and listeners it had before.
                        if (invitationFeed.isNotEmpty()) {
                            val groupName = Util.fromHtml(
                                Util.getStringFromJsData(
                                    invitationFeed,
                                    arrayListOf("group_rec", "name"),
                                    "",
                                )
                            )
                            val groupId = Util.getStringFromJsData(
                                invitationFeed,
                                arrayListOf("group_rec", "id"),
                                ""
                            )

                            // Only the first inviter is used. The [0] access requires
                            // "inviter_rec" to hold at least one element, otherwise it throws.
                            val inviterRec = Util.getJsonArrayFromJsData(invitationFeed, "inviter_rec")

                            val userName = Util.fromHtml(
                                Util.getStringFromJsData(
                                    inviterRec[0].jsonObject,
                                    arrayListOf("name"),
                                    ""
                                )
                            )
                            // The inviter's user id feeds the picture URL below.
                            val userMSeq = Util.getStringFromJsData(
                                inviterRec[0].jsonObject,
                                arrayListOf("user_id"),
                                ""
                            )
                            val countryInvites = Util.getStringFromJsData(
                                invitationFeed,
                                arrayListOf("group_rec", "location", "country"),
                                ""
                            )
                            val cityInvites = Util.getStringFromJsData(
                                invitationFeed,
                                arrayListOf("group_rec", "location", "city"),
                                ""
                            )
                            val userProfImage = Util.getStringFromJsData(
                                invitationFeed,
                                arrayListOf("_id"),
                                ""
                            )
                        
                            // Each index writes to its own fixed slot views. The three branches
                            // differ only in which views they use.
                            when (invitationIndex) {
                                0 -> {
                                    // Load user profile picture
                                    val profileImageUrl = "https://search.groupsapp.example/profilePic?mseq=$userMSeq"
                                    loadUserProfilePic(
                                        imageUrl = profileImageUrl,
                                        ivUserPic = ivGroupPicInv1,
                                        tvUserInitials = tvGrpInitialsInv1
                                    )

                                    // The time label is always hidden for invitations.
                                    tvTimeInv1.visibility = View.GONE
                                    tvGrpInitialsInv1.text =
                                        Util.getUserShortNameForProfilePicView(userName)


                                    tvGroupNameInv1.text = groupName
                                    tvUserNameInv1.text = userName
                                    // Joins city and country only when a city exists. For example,
                                    // "Denver" and "US" give "Denver, US", while an empty city
                                    // gives just "US". A present city with no country still leaves
                                    // a trailing ", ".
                                    if (cityInvites.isNotEmpty()) {
                                        tvGrpLocationInv1.text = "$cityInvites, $countryInvites"
                                    } else {
                                        tvGrpLocationInv1.text = countryInvites
                                    }

                                    tvGroupNameInv1.setOnClickListener(View1TvInviteGroupNameClickListener8(this, invitationFeed))

                                    tvUserNameInv1.setOnClickListener(View1TvInviteUserNameClickListener9(this, invitationFeed))

                                   customUserPicContainerInv1.setOnClickListener(InviteUserNameClick10(this, invitationFeed))


                                    btnJoinInviteInv1.setOnClickListener(AcceptInviteClick11(this, invitationFeed))

                                    // The remove listener gets the slot index. It equals the
                                    // invitation's position in invitationList because slots map
                                    // one-to-one to indices 0–2.
                                    ivCancelInviteInv1.setOnClickListener(RemoveInviteClick12(this, invitationIndex))
                                }

                                1 -> {
                                    // Load user profile picture
                                    val profileImageUrl = "https://search.groupsapp.example/profilePic?mseq=$userMSeq"
                                    loadUserProfilePic(
                                        imageUrl = profileImageUrl,
                                        ivUserPic = ivGroupPicInv2,
                                        tvUserInitials = tvGrpInitialsInv2
                                    )

                                    // As in slot 1, the time label is hidden and the inviter's
                                    // initials are prepared for the picture fallback.
                                    tvTimeInv2.visibility = View.GONE

                                    tvGrpInitialsInv2.text =
                                        Util.getUserShortNameForProfilePicView(userName)


                                    tvGroupNameInv2.text = groupName
                                    tvUserNameInv2.text = userName
                                    if (cityInvites.isNotEmpty()) {
                                        tvGrpLocationInv2.text = "$cityInvites, $countryInvites"
                                    } else {
                                        tvGrpLocationInv2.text = countryInvites
                                    }


                                    tvGroupNameInv2.setOnClickListener(InviteGroupNameClick13(this, invitationFeed))

                                    tvUserNameInv2.setOnClickListener(InviteUserNameClick14(this, invitationFeed))

                                    customUserPicContainerInv2.setOnClickListener(InviteUserNameClick15(this, invitationFeed))


                                    btnJoinInviteInv2.setOnClickListener(AcceptInviteClick16(this, invitationFeed))

                                    // Passes index 1, the second entry of invitationList.
                                    ivCancelInviteInv2.setOnClickListener(RemoveInviteClick17(this, invitationIndex))

                                }

                                2 -> {
                                    // Load user profile picture
                                    val profileImageUrl = "https://search.groupsapp.example/profilePic?mseq=$userMSeq"
                                    loadUserProfilePic(
                                        imageUrl = profileImageUrl,
                                        ivUserPic = ivGroupPicInv3,
                                        tvUserInitials = tvGrpInitialsInv3
                                    )

                                    // Slot 3 follows the same steps as the first two.
                                    tvTimeInv3.visibility = View.GONE

                                    tvGrpInitialsInv3.text =
                                        Util.getUserShortNameForProfilePicView(userName)


                                    tvGroupNameInv3.text = groupName
                                    tvUserNameInv3.text = userName
                                    if (cityInvites.isNotEmpty()) {
                                        tvGrpLocationInv3.text = "$cityInvites, $countryInvites"
                                    } else {
                                        tvGrpLocationInv3.text = countryInvites
                                    }


                                    tvGroupNameInv3.setOnClickListener(InviteGroupNameClick18(this, invitationFeed))

                                    tvUserNameInv3.setOnClickListener(InviteUserNameClick19(this, invitationFeed))

                                    customUserPicContainerInv3.setOnClickListener(InviteUserNameClick20(this, invitationFeed))


                                    btnJoinInviteInv3.setOnClickListener(AcceptInviteClick21(this, invitationFeed))

                                    // Passes index 2, the third entry of invitationList.
                                    ivCancelInviteInv3.setOnClickListener(RemoveInviteClick22(this, invitationIndex))
                                }
                            }
                        }
                    }
                } else {
                    // An empty list hides the whole invitation block. Slot contents are left
                    // untouched.
                    llInvitationParentContainer.visibility = View.GONE
                }



            // Set up suggestion items
            if (suggestionsList.isNotEmpty() && feedsList?.size == 1) {
                // The suggestion block is bound only when suggestions exist and feedsList has
                // exactly one row, meaning no posts. showCreateMyGroupsSection runs after this
                // block and can set llSuggesstions visible again when the user has no groups and
                // suggestions exist, even where the else branch below hid it; in that case the
                // slots are not filled on this bind.
                llSuggesstions.visibility = View.VISIBLE
                rlSug2.visibility = View.VISIBLE
                rlSug3.visibility = View.VISIBLE
                if (suggestionsList.size == 1) {
                    rlSug2.visibility = View.GONE
                    rlSug3.visibility = View.GONE
                } else  if (suggestionsList.size == 2) {
                    rlSug3.visibility = View.GONE
                } else  if (suggestionsList.size == 0) {
                    llSuggesstions.visibility = View.GONE
                } else  if (suggestionsList.size > 3) {
                    llSuggesstions.visibility = View.VISIBLE
                }
                // At most three suggestions are shown
                for (suggestionIndex in suggestionsList.indices) {
                    // As with invitations, at most three suggestions are bound, into fixed slots
                    // by index.
                    if (suggestionIndex == 3) break
                    val suggestFeed = suggestionsList[suggestionIndex]
                    llGroupsParentContainer.setBackgroundColor(context.resources.getColor(R.color.white))
                    if (suggestFeed.isNotEmpty()) {
                        // The group picture comes from "profile_img". It is var so the https:
                        // prefix can be added before loading.
                        var groupPic =
                            Util.getStringFromJsData(suggestFeed, arrayListOf("profile_img"), "")
                        val groupName = Util.fromHtml(
                            Util.getStringFromJsData(
                                suggestFeed,
                                arrayListOf("name"),
                                ""
                            )
                        )
                        val groupDesc = Util.getStringFromJsData(
                            suggestFeed,
                            arrayListOf("description"),
                            ""
                        )


                        when (suggestionIndex) {
                            0 -> {
                                if (groupPic.isNotEmpty()) {
                                    if (!groupPic.startsWith("https:")) {
                                        groupPic = "https:" + groupPic
                                    }

                                    // Load profile picture if URL is available
                                    loadUserProfilePic(
                                        imageUrl = groupPic,
                                        ivUserPic = ivProfPicSugg1,
                                        tvUserInitials = tvGrpInitialsSugg1
                                    )
                                }
                                // Initials are derived from the group name, already converted with
                                // Util.fromHtml, and shown only if the picture fails.
                                tvGrpInitialsSugg1.text =
                                    Util.getUserShortNameForProfilePicView(groupName)
                                tvGroupNameSugg1.text = groupName
                                tvDescSugg1.text = groupDesc
                                tvGroupNameSugg1.setOnClickListener(SuggGroupNameClick23(this, suggestFeed))
                                customUserPicContainerSugg1.setOnClickListener(SuggGroupNameClick24(this, suggestFeed))
                                btnJoinGrpSugg1.setOnClickListener(JoinSuggClick25(this, suggestFeed))
                            }

                            1 -> {
                                // Slot 2 repeats the slot 1 steps with its own views.
                                if (groupPic.isNotEmpty()) {
                                    if (!groupPic.startsWith("https:")) {
                                        groupPic = "https:" + groupPic
                                    }


                                    // Load profile picture if URL is available
                                    loadUserProfilePic(
                                        imageUrl = groupPic,
                                        ivUserPic = ivProfPicSugg2,
                                        tvUserInitials = tvGrpInitialsSugg2
                                    )


                                }
                                tvGrpInitialsSugg2.text =
                                    Util.getUserShortNameForProfilePicView(groupName)
                                tvGroupNameSugg2.text = groupName
                                tvDescSugg2.text = groupDesc

                                tvGroupNameSugg2.setOnClickListener(SuggGroupNameClick26(this, suggestFeed))
                                customUserPicContainerSugg2.setOnClickListener(SuggGroupNameClick27(this, suggestFeed))
                                btnJoinGrpSugg2.setOnClickListener(JoinSuggClick28(this, suggestFeed))
                            }

                            2 -> {
                                // Slot 3 repeats the slot 1 steps with its own views.
                                if (groupPic.isNotEmpty()) {
                                    if (!groupPic.startsWith("https:")) {
                                        groupPic = "https:" + groupPic
                                    }

                                    // Load profile picture if URL is available
                                    loadUserProfilePic(
                                        imageUrl = groupPic,
                                        ivUserPic = ivProfPicSugg3,
                                        tvUserInitials = tvGrpInitialsSugg3
                                    )

                                }
                                tvGrpInitialsSugg3.text =
                                    Util.getUserShortNameForProfilePicView(groupName)
                                tvGroupNameSugg3.text = groupName
                                tvDescSugg3.text = groupDesc
                                tvGroupNameSugg3.setOnClickListener(SuggGroupNameClick29(this, suggestFeed))
                                customUserPicContainerSugg3.setOnClickListener(SuggGroupNameClick30(this, suggestFeed))
                                btnJoinGrpSugg3.setOnClickListener(JoinSuggClick31(this, suggestFeed))
                            }
                        }


                    }
                }
            } else {
                // Hidden when there are no suggestions or when the feed has posts. Suggestions
                // then appear in View3ViewHolder rows instead.
                llSuggesstions.visibility = View.GONE
            }

            // Initialize the state of the create / my groups section
            showCreateMyGroupsSection(myGroupsContainer, createGroupContainer, llActivityNoPost, tvGroupActivityTitle, llSuggesstions)

        }

    }

    // A post card. Fields are looked up once, but the layout helpers receive itemview and look up
    // most views by id again. bind picks the original or repost layout and wires every click to
    // listener objects built with this holder and the current feed data.
    inner class View2ViewHolder(private val itemview: View) : RecyclerView.ViewHolder(itemview) {
        val feedCardLayout: ConstraintLayout
        val tvUserName: TextView
        val tvSfUserName: TextView
        val tvState: TextView
        val tvLocation: TextView
        val tvSfLocation: TextView
        val tvGroupName: TextView
        val tvUserInitials: TextView
        val tvSGroupName: TextView
        val tvPostText: TextView
        val tvPostTime: TextView
        val tvSfPostTime: TextView
        val tvLikeCount: TextView
        val tvSfUserInitials: TextView
        val tvLike: TextView
        val tvViewAll: TextView
        val tvLikeUserName: TextView
        val ivUserPic: ImageView
        val ivSfUserPic: ImageView
        val ivFeedPhoto1: ImageView
        val ivFeedPhoto2: ImageView
        val ivFeedPhoto3: ImageView
        val ivFeedComment: ImageView
        val ivFeedOptions: ImageView
        val ivFeedShare: ImageView
        val ivLikeFeed: ImageView
        val tvViewAllSugg: TextView
        val llLike: LinearLayout
        /**
         * Assigned from R.id.llLink. The layout helpers look up R.id.lllike themselves.
         */
        val lllike: LinearLayout
        val photo1Frame: FrameLayout
        val photo2Frame: FrameLayout
        val photo3Frame: FrameLayout
        val cardCircularViewHolder: FrameLayout
        val userPicFrame: FrameLayout
        val sfUserPicFrame: FrameLayout
        val sharedFeedCardSubHeaderLayout: ConstraintLayout
        val albumPhotosPreviewLayout: ConstraintLayout
        val feedHeaderTextLayout: ConstraintLayout
        val tvCaptionForNoImagePost: TextView
        val tvPostDescription: TextView
        val ivPlayButton1: ImageView
        val ivPlayButton2: ImageView
        val ivPlayButton3: ImageView
        val ivOverlayType: ImageView
        val postCommentSectionLayout: ConstraintLayout
        val tvCommentUser1: TextView
        val tvCommentUser2: TextView
        val tvComment1: TextView
        val tvComment2: TextView
        val tvViewAllComments: TextView
        val ivArrowGrp: ImageView
        val ivArrowNames: ImageView
        val albumPhotosCardLayout: CardView
        val sfUserPicContainer: CardView
        val activityTypeIconContainer: CardView
        /**
         * Assigned from R.id.exoplayerview. loadFeedMediaInImageView works with
         * R.id.exoplayer_feed_post.
         */
        val exoPlayerView: PlayerView
        val ivActivityType: ImageView
        val loading: FrameLayout
        val ivLoader: ImageView

        /**
         * All vals are assigned here, so every id must exist in the card layout, or the non-null
         * field receives null at runtime.
         */
        init {
            cardCircularViewHolder = itemview.findViewById(R.id.cardCircularViewHolder)
            sharedFeedCardSubHeaderLayout = itemview.findViewById(R.id.sharedFeedCardSubHeaderLayout)
            albumPhotosPreviewLayout = itemview.findViewById(R.id.albumPhotosPreviewLayout)
            feedCardLayout = itemview.findViewById(R.id.feedCardLayout)
            feedHeaderTextLayout = itemview.findViewById(R.id.feedHeaderTextLayout)
            postCommentSectionLayout = itemview.findViewById(R.id.postCommentSectionLayout)
            ivOverlayType = itemview.findViewById(R.id.ivOverlayType)
            ivActivityType = itemview.findViewById(R.id.ivActivityType)
            tvState = itemview.findViewById(R.id.tvState)
            ivArrowGrp = itemview.findViewById(R.id.ivArrowGroup)
            ivArrowNames = itemview.findViewById(R.id.ivArrowNameUser)
            tvViewAll = itemview.findViewById(R.id.tvViewAll)
            tvUserName = itemview.findViewById(R.id.tvUserName)
            tvSfUserName = itemview.findViewById(R.id.tvSfUserName)
            tvLike = itemview.findViewById(R.id.tvLike)
            tvPostTime = itemview.findViewById(R.id.tvPostTime)
            tvSfPostTime = itemview.findViewById(R.id.tvSfPostTime)
            tvPostDescription = itemview.findViewById(R.id.tvPostDescription)
            tvLikeUserName = itemview.findViewById(R.id.tvLikeUserName)
            tvLikeCount = itemview.findViewById(R.id.tvLikeCount)
            tvLocation = itemview.findViewById(R.id.tvLocation)
            ivUserPic = itemview.findViewById(R.id.ivUserPic)
            ivSfUserPic = itemview.findViewById(R.id.ivSfUserPic)
            tvUserInitials = itemview.findViewById(R.id.tvUserInitials)
            tvSfUserInitials = itemview.findViewById(R.id.tvSfUserInitials)
            tvPostText = itemview.findViewById(R.id.tvPostText)
            tvSfLocation=itemview.findViewById(R.id.tvSfLocation)
            llLike = itemview.findViewById(R.id.llLike)
            lllike = itemview.findViewById(R.id.llLink)
            // The loading frame and ivLoader are shown only while the feed object at this position
            // is null or empty.
            loading=itemview.findViewById(R.id.loading)
            ivLoader=itemview.findViewById(R.id.ivLoader)

            photo1Frame = itemview.findViewById(R.id.photo1Frame)
            photo2Frame = itemview.findViewById(R.id.photo2Frame)
            photo3Frame = itemview.findViewById(R.id.photo3Frame)

            ivLikeFeed = itemview.findViewById(R.id.ivLikeFeed)
            tvViewAllSugg = itemview.findViewById(R.id.tvViewAllSugg)

            tvGroupName = itemview.findViewById(R.id.tvGroupName)
            tvSGroupName = itemview.findViewById(R.id.tvSfGroupName)
            ivFeedComment = itemview.findViewById(R.id.ivFeedComment)
            ivFeedShare = itemview.findViewById(R.id.ivFeedShare)
            ivFeedOptions = itemview.findViewById(R.id.ivFeedOptions)
            sfUserPicContainer = itemview.findViewById(R.id.sfUserPicContainer)
            activityTypeIconContainer = itemview.findViewById(R.id.activityTypeIconContainer)
            albumPhotosCardLayout = itemview.findViewById(R.id.albumPhotosCardLayout)

            ivPlayButton1 = itemview.findViewById(R.id.play_button1)
            ivPlayButton2 = itemview.findViewById(R.id.play_button2)
            ivPlayButton3 = itemview.findViewById(R.id.play_button3)

            ivFeedPhoto1 = itemview.findViewById(R.id.ivFeedPhoto1)
            ivFeedPhoto2 = itemview.findViewById(R.id.ivFeedPhoto2)
            ivFeedPhoto3 = itemview.findViewById(R.id.ivFeedPhoto3)
            exoPlayerView = itemview.findViewById(R.id.exoplayerview)
            userPicFrame = itemview.findViewById(R.id.user_pic_frame)
            sfUserPicFrame = itemview.findViewById(R.id.sf_user_pic_frame)

            tvCommentUser1 = itemview.findViewById(R.id.tvCommmentUser1)
            tvCommentUser2 = itemview.findViewById(R.id.tvCommentUser2)
            tvComment1 = itemview.findViewById(R.id.tvComment1)
            tvComment2 = itemview.findViewById(R.id.tvComment2)
            tvViewAllComments = itemview.findViewById(R.id.tvViewAllComments)
            tvCaptionForNoImagePost = itemview.findViewById(R.id.tvCaptionForNoPostImage)

        }

        /**
         * Lets the listener objects built with this holder reach the enclosing adapter.
         */
        val adapter get() = this@NewGroupFragAdapter

        fun bind(position: Int){

            // The entry may be null, for example a placeholder while data loads; that case shows
            // the loader below. A null feedsList cannot reach here, because getItemCount would be
            // 0.
            val obj = feedsList?.get(position)
            // A new list per bind. The layout helper fills it, and the photo listeners below
            // receive this same list, so they see the media shown on this card.
            val feedMediaList = ArrayList<JsonObject>()
            // Loads the animated loader into ivLoader on every bind, even when the card itself
            // will be shown.
            Glide.with(context).load(R.drawable.loader).into(ivLoader)

            // These may have been hidden by an earlier bind of this recycled view, so they are
            // made visible again each time.
            ivArrowGrp.visibility = View.VISIBLE
            tvGroupName.visibility = View.VISIBLE
            ivArrowNames.visibility = View.VISIBLE
            tvSGroupName.visibility = View.VISIBLE
            setPhotosContainerMaxHeight(albumPhotosCardLayout)
            // Clears any video overlay a previous bind left on photo 1. loadFeedMediaView later
            // clears or sets it for the current media.
            ivFeedPhoto1.foreground = null
            if(obj != null && obj.isNotEmpty()) {

                // Only the exact string "true" under feed_config.disable_comments greys out the
                // comment icon with a multiply filter. Any other value, including a missing one
                // (default ""), clears the filter. The comment listener is still attached either
                // way.
                val feedCommentStatus = Util.getStringFromJsData(obj, arrayListOf("feed_config",
                    "disable_comments"), "")
                if(feedCommentStatus.contentEquals("true")){
                    ivFeedComment.setColorFilter(
                        ContextCompat.getColor(context, R.color.farwideSeparatorColor), PorterDuff.Mode.MULTIPLY)
                } else {
                    ivFeedComment.clearColorFilter()
                }
                feedCardLayout.visibility = View.VISIBLE
                loading.visibility = View.GONE

                val feedLastUpdatedTime = Util.getStringFromJsonObject(obj, "update_time")
                tvPostTime.setText(Util.getFeedTimeCaption(feedLastUpdatedTime))
                val feedId: String = Util.getStringFromJsonObject(obj, "_id")
                val shareFeedObj: JsonObject = Util.getJsonObjectFromJsData(obj, "shared_feed")

                // The shared post's time is set only for reposts. Otherwise tvSfPostTime keeps old
                // text but sits in the sub-header that is hidden below.
                if(shareFeedObj.isNotEmpty()){
                    val sharedFeedLastUpdatedTime = Util.getStringFromJsonObject(shareFeedObj, "update_time")
                    tvSfPostTime.setText(Util.getFeedTimeCaption(sharedFeedLastUpdatedTime))
                }
                // The area object sent to the area-card listener comes from the same source as the
                // displayed card: the shared post's area_info for reposts and the post's own
                // otherwise.
                val areaInfoObj = if(shareFeedObj.isEmpty()) Util.getJsonObjectFromJsData(obj, "area_info")
                else Util.getJsonObjectFromJsData(shareFeedObj, "area_info")

                // The liked state is looked up in Util by feed id, not read from the feed JSON,
                // and the matching icon is decoded on each bind.
                val feedLiked: Boolean = Util.isFeedLiked(feedId)
                if(feedLiked) ivLikeFeed?.setImageBitmap(decodeResource(context.resources, R.drawable.like_color))
                else ivLikeFeed?.setImageBitmap(decodeResource(context.resources, R.drawable.like))

                // An empty "shared_feed" means an original post. The repost sub-header is hidden
                // or shown to match the chosen layout method.
                if(shareFeedObj.isEmpty()){
                    sharedFeedCardSubHeaderLayout.visibility = View.GONE
                    loadOriginalFeedLayout(itemview, obj, feedMediaList, llLike)
                }
                else{
                    sharedFeedCardSubHeaderLayout.visibility = View.VISIBLE
                    loadSharedFeedLayout(itemview, obj, feedMediaList, llLike)
                }

                // Clicks go to the adapter callbacks through the holder
                photo1Frame.setOnClickListener(View2PhotoClickListener1(this, feedMediaList))
                // Photo 2 gets a listener on both its frame and its image view, while photos 1 and
                // 3 get one only on the frame.
                photo2Frame.setOnClickListener(View2PhotoClickListener2(this, feedMediaList))
                ivFeedPhoto2.setOnClickListener(View2PhotoClickListener3(this, feedMediaList))
                photo3Frame.setOnClickListener(View2PhotoClickListener4(this, feedMediaList))
                ivFeedShare.setOnClickListener(View2FeedShareClickListener5(this, obj))
                // The comment icon and the comment section (below) each get a listener built with
                // the feed object and this row's position.
                ivFeedComment.setOnClickListener(View2ViewAllCommentClickListener6(this, obj, position))
                lllike.setOnClickListener(View2LikeCountClickListener7(this, feedId))
                ivFeedOptions.setOnClickListener(View2ReportButtonClickListener8(this, obj))
                llLike.setOnClickListener(View2LikeCountClickListener9(this, feedId))
                ivLikeFeed?.setOnClickListener(View2LikeButtonClickListener10(this, feedId, position))
                // For an original post shareFeedObj is empty, yet these listeners are still
                // attached with it. Their views sit in the hidden sub-header.
                tvSfUserName.setOnClickListener(View2FeedUserNameClickListener11(this, shareFeedObj))
                sfUserPicContainer.setOnClickListener(View2FeedUserNameClickListener12(this, shareFeedObj))
                cardCircularViewHolder.setOnClickListener(View2AreaCardClickListener13(this, areaInfoObj))
                postCommentSectionLayout.setOnClickListener(View2ViewAllCommentClickListener14(this, obj, position))

                tvUserName.setOnClickListener(View2FeedUserNameClickListener15(this, obj))
                tvGroupName.setOnClickListener(View2FeedGroupNameClickListener16(this, obj))
                tvSGroupName.setOnClickListener(View2FeedGroupNameClickListener17(this, obj))

                // The user-picture frame and the user name both get a listener built with the
                // outer feed object.
                userPicFrame.setOnClickListener(View2FeedUserNameClickListener18(this, obj))
                tvViewAllSugg.setOnClickListener(View2ViewAllSuggestionsClickListener19(this, obj))

            } else {
                // No feed data yet: show the loader instead of the card
                feedCardLayout.visibility = View.GONE
                // The loader replaces the whole card. No listeners are set on this path, so those
                // from a previous bind stay attached.
                loading.visibility = View.VISIBLE
            }
        }
    }

    // A block of suggested groups shown between posts, used for every view type other than 1 and
    // 2. It fills up to three fixed slots from the adapter's suggestionsList, without the
    // feedsList size check the header applies.
    inner class View3ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * This is the holder's own view from the mid layout, unrelated to the header's
         * llSuggesstions field.
         */
        var llSuggesstions = itemView.findViewById<LinearLayout>(R.id.llSuggesstionsMid)
        val tvViewAllSuggesstedMid = itemView.findViewById<TextView>(R.id.tvViewAllSuggesstedMid)

        val tvGroupNameSugg1 = itemView.findViewById<TextView>(R.id.customtvGroupNameSugg1Mid)
        val tvDescSugg1 = itemView.findViewById<TextView>(R.id.customtvGroupInfoSugg1Mid)

        val rlSug1 = itemView.findViewById<RelativeLayout>(R.id.rlSugg1)

        val ivProfPicSugg1 = itemView.findViewById<ImageView>(R.id.customivUserPicSugg1Mid)

        val viewDividerSugg1 = itemView.findViewById<View>(R.id.viewDividerSugg1Mid)
        val btnJoinGrpSugg1 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg1Mid)
        val tvGrpInitialsSugg1 = itemView.findViewById<TextView>(R.id.tvGroupInitialsSugg1Mid)

        val tvGroupNameSugg2 = itemView.findViewById<TextView>(R.id.customtvGroupNameSugg2Mid)
        val tvDescSugg2 = itemView.findViewById<TextView>(R.id.customtvGroupInfoSugg2Mid)
        val ivProfPicSugg2 = itemView.findViewById<ImageView>(R.id.customivUserPicSugg2Mid)
        val viewDividerSugg2 = itemView.findViewById<View>(R.id.viewDividerSugg2Mid)
        val btnJoinGrpSugg2 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg2Mid)
        val tvGrpInitialsSugg2 = itemView.findViewById<TextView>(R.id.tvGroupInitialsSugg2Mid)

        val tvGroupNameSugg3 = itemView.findViewById<TextView>(R.id.customtvGroupNameSugg3Mid)
        val tvDescSugg3 = itemView.findViewById<TextView>(R.id.customtvGroupInfoSugg3Mid)
        val ivProfPicSugg3 = itemView.findViewById<ImageView>(R.id.customivUserPicSugg3Mid)
        val viewDividerSugg3 = itemView.findViewById<View>(R.id.viewDividerSugg3Mid)
        val btnJoinGrpSugg3 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg3Mid)
        val tvGrpInitialsSugg3 = itemView.findViewById<TextView>(R.id.tvGroupInitialsSugg3Mid)

        val rlSug2 = itemView.findViewById<RelativeLayout>(R.id.rlSugg2)
        val rlSug3 = itemView.findViewById<RelativeLayout>(R.id.rlSugg3)

        val customUserPicContainerSugg1 = itemView.findViewById<CardView>(R.id.customUserPicContainerSugg1Mid)
        val customUserPicContainerSugg2 = itemView.findViewById<CardView>(R.id.customUserPicContainerSugg2Mid)
        val customUserPicContainerSugg3 = itemView.findViewById<CardView>(R.id.customUserPicContainerSugg3Mid)


        /**
         * The position is ignored: every row of this type shows the same first three suggestions.
         * Listeners are set again on each bind.
         */
        fun bind(position: Int) {

            if(suggestionsList.isNotEmpty()) {

                // Slots are hidden by count: one suggestion hides slots 2 and 3, two suggestions
                // hide slot 3, and three or more show all three.
                rlSug2.visibility=View.VISIBLE
                rlSug3.visibility=View.VISIBLE
                if(suggestionsList.size==1){

                    rlSug2.visibility=View.GONE
                    rlSug3.visibility=View.GONE

                }else if(suggestionsList.size==2){

                    rlSug3.visibility=View.GONE

                }else if(suggestionsList.size==0){
                    llSuggesstions.visibility=View.GONE

                }else if(suggestionsList.size>3){
                    llSuggesstions.visibility=View.VISIBLE
                }

                // Set unconditionally after the size checks, so within this branch the block
                // always ends up visible.
                llSuggesstions.visibility=View.VISIBLE

                // At most the first three suggestions are shown
                for((i,groupSugg:JsonObject) in suggestionsList.withIndex()){

                    // Index 3 ends the loop, limiting the row to suggestions 0–2.
                    if(i==3){
                        break
                    }

                    // Empty suggestion objects are skipped, and their slot keeps the previous
                    // content.
                    if (!groupSugg.isNullOrEmpty()) {

                        val groupNameKey = arrayListOf("name")
                        val pictureKey = arrayListOf("profile_img")
                        val descriptionKey = arrayListOf("description")

                        var pictureUrl = Util.getStringFromJsData(groupSugg, pictureKey, "")
                        var tempGrpName = Util.getStringFromJsData(groupSugg, groupNameKey, "")
                        // The name goes through Util.fromHtml before display. The converted value
                        // is also what the initials below are derived from.
                        var groupNamee=Util.fromHtml(tempGrpName)
                        var description = Util.getStringFromJsData(groupSugg, descriptionKey, "")

                        when(i){
                            0->{

                                if (pictureUrl.isNotEmpty()) {

                                    if (!pictureUrl.startsWith("https:")) {
                                        pictureUrl = "https:$pictureUrl"
                                    }

                                    // Uses the group picture URL. If it fails, the group's
                                    // initials set next are shown instead.
                                    loadUserProfilePic(pictureUrl, ivProfPicSugg1, tvGrpInitialsSugg1)
                                }

                                tvGrpInitialsSugg1.text=Util.getUserShortNameForProfilePicView(groupNamee)
                                tvGroupNameSugg1.text=groupNamee
                                tvDescSugg1.text=description


                                tvGroupNameSugg1.setOnClickListener(View3SuggGroupNameClickListener1(this, groupSugg))
customUserPicContainerSugg1.setOnClickListener(View3SuggNameClick2(this, groupSugg))
                                btnJoinGrpSugg1.setOnClickListener(View3SuggJoinClick3(this, groupSugg))

                            }
                            // Same steps as slot 0, using the second slot's views.
                            1->{
                                if (pictureUrl.isNotEmpty()) {

                                    if (!pictureUrl.startsWith("https:")) {
                                        pictureUrl = "https:$pictureUrl"
                                    }

                                    loadUserProfilePic(pictureUrl, ivProfPicSugg2, tvGrpInitialsSugg2)

                                }
                                tvGrpInitialsSugg2.text=Util.getUserShortNameForProfilePicView(groupNamee)
                                tvGroupNameSugg2.text=groupNamee
                                tvDescSugg2.text=description
tvGroupNameSugg2.setOnClickListener(View3SuggNameClick4(this, groupSugg))
customUserPicContainerSugg2.setOnClickListener(View3SuggNameClick5(this, groupSugg))
                                btnJoinGrpSugg2.setOnClickListener(View3SuggJoinClick6(this, groupSugg))
                            }
                            // Same steps as slot 0, using the third slot's views.
                            2->{
                                if (pictureUrl.isNotEmpty()) {

                                    if (!pictureUrl.startsWith("https:")) {
                                        pictureUrl = "https:$pictureUrl"
                                    }

                                    loadUserProfilePic(pictureUrl, ivProfPicSugg3, tvGrpInitialsSugg3)

                                }
                                tvGrpInitialsSugg3.text=Util.getUserShortNameForProfilePicView(groupNamee)
                                tvGroupNameSugg3.text=groupNamee
                                tvDescSugg3.text=description
tvGroupNameSugg3.setOnClickListener(View3SuggNameClick7(this, groupSugg))
customUserPicContainerSugg3.setOnClickListener(View3SuggNameClick8(this, groupSugg))
                                btnJoinGrpSugg3.setOnClickListener(View3SuggJoinClick9(this, groupSugg))
                            }
                        }

                    }

                } //group loop ends


            }else{
                // With no suggestions the whole block is hidden, though the view-all listener
                // below is still attached.
                llSuggesstions.visibility=View.GONE
            }


            // Attached on every bind, whether or not the block is visible.
            tvViewAllSuggesstedMid.setOnClickListener(View3ViewAllSuggClickListener10(this))
        }
        val adapter get() = this@NewGroupFragAdapter
    }

    // Only 1 and 2 are named. Any other viewType in viewTypeList selects the mid-feed suggestions
    // row in both onCreateViewHolder and onBindViewHolder.
    companion object {
        const val VIEW_TYPE_ONE = 1
        const val VIEW_TYPE_TWO = 2
    }

}
