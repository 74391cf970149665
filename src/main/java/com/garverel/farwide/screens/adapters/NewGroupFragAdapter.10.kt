package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.DistrictActivity
import com.garverel.farwide.screens.FeedActivity
import com.garverel.farwide.screens.FeedLikeActivity
import com.garverel.farwide.screens.FullScreenMediaViewerActivity
import com.garverel.farwide.screens.GroupDetailActivity
import com.garverel.farwide.screens.ProfileProActivity
import com.garverel.farwide.screens.activities.LoginActivity
import com.garverel.farwide.screens.SuggestionActivity
import kotlinx.serialization.json.JsonObject
import java.util.ArrayList

/**
 * Adapter for a group's feed. Every screen opened from a card gets this adapter's groupId, not a
 * group read from the feed item.
 */
class NewGroupFragAdapter(val context: Context, private val feedsList: ArrayList<JsonObject>?, val groupId: String, val groupDetailObj: JsonObject?): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    //====================================================================================
    // Inner ViewHolder Class Start
    //====================================================================================
    inner class View2ViewHolder(private val itemview: View): RecyclerView.ViewHolder(itemview){

        private val userPicFrame: FrameLayout = itemview.findViewById(R.id.userPicFrame)
        private val sfUserPicContainer: CardView = itemview.findViewById(R.id.sfUserPicContainer)
        private val tvUserName: TextView = itemview.findViewById(R.id.tvUserName)
        private val tvSfUserName: TextView = itemview.findViewById(R.id.tvSfUserName)
        private val tvViewAllSugg: TextView = itemview.findViewById(R.id.tvViewAllSugg)
        private val lllike: LinearLayout = itemview.findViewById(R.id.lllike)
        private val feedCardLayout: ConstraintLayout = itemview.findViewById(R.id.feedCardLayout)
        private val sharedFeedCardSubHeaderLayout: ConstraintLayout = itemview.findViewById(R.id.sharedFeedCardSubHeaderLayout)
        private val postCommentSectionLayout: ConstraintLayout = itemview.findViewById(R.id.postCommentSectionLayout)
        private val tvPostTime: TextView = itemview.findViewById(R.id.tvPostTime)
        private val tvSfPostTime: TextView = itemview.findViewById(R.id.tvSfPostTime)
        private val ivFeedShare: ImageView = itemview.findViewById(R.id.ivFeedShare)
        private val ivFeedOptions: ImageView = itemview.findViewById(R.id.ivFeedOptions)
        private val ivFeedComment: ImageView = itemview.findViewById(R.id.ivFeedComment)
        private val llLike: LinearLayout = itemview.findViewById(R.id.llLike)
        private val ivLikeFeed: ImageView = itemview.findViewById(R.id.ivLikeFeed)
        val tvCommentUser2: TextView = itemview.findViewById(R.id.tvCommentUser2)
        val tvComment1: TextView = itemview.findViewById(R.id.tvComment1)
        val tvComment2: TextView = itemview.findViewById(R.id.tvComment2)
        private val tvGroupName: TextView = itemview.findViewById(R.id.tvGroupName)
        private val tvSGroupName: TextView = itemview.findViewById(R.id.tvSGroupName)
        private val ivArrowGrp: ImageView = itemview.findViewById(R.id.ivArrowGrp)
        private val ivArrowNames: ImageView = itemview.findViewById(R.id.ivArrowNames)
        private val ivFeedPhoto1: ImageView = itemview.findViewById(R.id.ivFeedPhoto1)
        private val ivFeedPhoto2: ImageView = itemview.findViewById(R.id.ivFeedPhoto2)
        private val photo1Frame: FrameLayout = itemview.findViewById(R.id.photo1Frame)
        private val photo2Frame: FrameLayout = itemview.findViewById(R.id.photo2Frame)
        private val photo3Frame: FrameLayout = itemview.findViewById(R.id.photo3Frame)
        val tvLikeUserName: TextView = itemview.findViewById(R.id.tvLikeUserName)
        val albumPhotosCardLayout: CardView = itemview.findViewById(R.id.albumPhotosCardLayout)
        val activityTypeIconContainer: CardView = itemview.findViewById(R.id.activityTypeIconContainer)
        val ivActivityType: ImageView = itemview.findViewById(R.id.ivActivityType)
        private val cardCircularViewHolder: FrameLayout = itemview.findViewById(R.id.cardCircularViewHolder)
        val loading: FrameLayout = itemview.findViewById(R.id.loading)
        val ivLoader: ImageView = itemview.findViewById(R.id.ivLoader)

        fun bind(position: Int){

            // A null feedsList gives a null obj and the loader is shown. A position past the end
            // of a non-null list throws.
            val obj = feedsList?.get(position)
            val feedMediaList = ArrayList<JsonObject>()
            Glide.with(context).load(R.drawable.loader).into(ivLoader)

            // Holders are recycled, so the group labels, photo height and photo foreground are
            // reset on every bind. Otherwise a previous item's state would stay on the card.
            ivArrowGrp.visibility = View.VISIBLE
            tvGroupName.visibility = View.VISIBLE
            ivArrowNames.visibility = View.VISIBLE
            tvSGroupName.visibility = View.VISIBLE
            setPhotosContainerMaxHeight(albumPhotosCardLayout)
            ivFeedPhoto1.foreground = null
            if(obj != null && obj.isNotEmpty()) {

                val feedCommentStatus = Util.getStringFromJsData(obj, arrayListOf("feed_config",
                    "disable_comments"), "")
                // The value is compared as a string. A missing key defaults to "", which leaves
                // the comment icon untinted.
                if(feedCommentStatus.contentEquals("true")){
                    ivFeedComment.setColorFilter(
                        ContextCompat.getColor(context, R.color.farwideSeparatorColor), PorterDuff.Mode.MULTIPLY)
                }
                feedCardLayout.visibility = View.VISIBLE
                loading.visibility = View.GONE

                val feedLastUpdatedTime = Util.getStringFromJsonObject(obj, "update_time")
                tvPostTime.setText(Util.getFeedTimeCaption(feedLastUpdatedTime))
                val feedId: String = Util.getStringFromJsonObject(obj, "_id")
                val shareFeedObj: JsonObject = Util.getJsonObjectFromJsData(obj, "shared_feed")

                // The shared post time is only set for shared feeds. For other feeds its
                // sub-header is hidden at the branch below.
                if(shareFeedObj.isNotEmpty()){
                    val sharedFeedLastUpdatedTime = Util.getStringFromJsonObject(shareFeedObj, "update_time")
                    tvSfPostTime.setText(Util.getFeedTimeCaption(sharedFeedLastUpdatedTime))
                }
                // The district card belongs to the shared post when there is one, otherwise to
                // this feed.
                val areaInfoObj = if(shareFeedObj.isEmpty()) Util.getJsonObjectFromJsData(obj, "area_info")
                else Util.getJsonObjectFromJsData(shareFeedObj, "area_info")

                // The like icon is rebuilt from the current like state on each bind, so a recycled
                // holder does not keep the last item's icon.
                val feedLiked: Boolean = Util.isFeedLiked(feedId)
                if(feedLiked) ivLikeFeed?.setImageBitmap(decodeResource(context.resources, R.drawable.like_color))
                else ivLikeFeed?.setImageBitmap(decodeResource(context.resources, R.drawable.like))

                // Both loaders receive feedMediaList, the same list the photo click handlers below
                // read from.
                if(shareFeedObj.isEmpty()){
                    sharedFeedCardSubHeaderLayout.visibility = View.GONE
                    loadOriginalFeedLayout(itemview, obj, feedMediaList, llLike)
                }
                else{
                    sharedFeedCardSubHeaderLayout.visibility = View.VISIBLE
                    loadSharedFeedLayout(itemview, obj, feedMediaList, llLike)
                }

                // feedMediaList is turned into a string when tapped, not when bound, so it carries
                // whatever the layout loaders put into it. "pos" picks the starting media index.
                photo1Frame.setOnClickListener{
                    Util.activityTransitionForward(context, FullScreenMediaViewerActivity::class.java, Bundle().apply { putInt("pos", 0)
                        putString("feed_media", feedMediaList.toString()) })
                }
                photo2Frame.setOnClickListener{
                    Util.activityTransitionForward(context, FullScreenMediaViewerActivity::class.java, Bundle().apply { putInt("pos", 0)
                        putString("feed_media", feedMediaList.toString()) })
                }
                ivFeedPhoto2.setOnClickListener{
                    Util.activityTransitionForward(context, FullScreenMediaViewerActivity::class.java, Bundle().apply { putInt("pos", 1)
                        putString("feed_media", feedMediaList.toString()) })
                }
                photo3Frame.setOnClickListener{
                    Util.activityTransitionForward(context, FullScreenMediaViewerActivity::class.java, Bundle().apply { putInt("pos", 2)
                        putString("feed_media", feedMediaList.toString()) })
                }
                ivFeedShare.setOnClickListener{
                    Util.activityTransitionForward(context, FeedActivity::class.java, Bundle().apply
                        {
                            putString("feed_obj", obj.toString())
                            putBoolean("is_sharing_feed", true)
                            putString("group_id", groupId)
                        })
                }
                // This opens the feed to comment, not share. The comment section below opens the
                // same screen without "is_sharing_feed".
                ivFeedComment.setOnClickListener{
                    Util.activityTransitionForward(context, FeedActivity::class.java, Bundle().apply
                        {
                            putString("feed_obj", obj.toString())
                            putInt("position", position)
                            putBoolean("is_sharing_feed", false)
                            putString("group_id", groupId)
                        })
                }
                // The two like areas open the same screen and differ only in Util.feedLike: false
                // here, true below. The feed id is sent under the key "groupId".
                lllike.setOnClickListener{
                    Util.feedLike = false
                    Util.activityTransitionForward(context, FeedLikeActivity::class.java,
                        Bundle().apply { putString("groupId", feedId) })
                }
                ivFeedOptions.setOnClickListener{ Toast.makeText(context, "Dev In Pro", Toast.LENGTH_LONG).show() }
                llLike.setOnClickListener{
                    Util.feedLike = true
                    Util.activityTransitionForward(context, FeedLikeActivity::class.java,
                        Bundle().apply { putString("groupId", feedId) })
                }
                // The icon flips at once, before the like or unlike call. Its target comes from
                // the state before the tap: liked shows the plain icon, unliked the coloured one.
                ivLikeFeed?.setOnClickListener{
                    val likeIcon = if(Util.isFeedLiked(feedId)) R.drawable.like
                    else R.drawable.like_color
                    ivLikeFeed?.setImageBitmap(decodeResource(context.resources, likeIcon))

                    if(!Util.isFeedLiked(feedId)) {
                        // The item is read again by the position captured at bind time. The
                        // contains checks keep feedLikes free of duplicate ids.
                        Util.likeFeed(feedId, context, feedsList?.get(position))
                        if(!Util.feedLikes.contains(feedId)) Util.feedLikes.add(feedId)
                    } else {
                        Util.unLikeFeed(feedId, context, feedsList?.get(position))
                        if(Util.feedLikes.contains(feedId)) Util.feedLikes.remove(feedId)
                    }
                }
                // The shared author's name is sent as both "user_name" and "full_name".
                tvSfUserName.setOnClickListener {
                    Util.activityTransitionForward(context, ProfileProActivity::class.java, Bundle().apply {
                            putString("user_id", Util.getStringFromJsonObject(shareFeedObj, "user_id"))
                            putString("user_name", Util.getStringFromJsonObject(shareFeedObj, "full_name"))
                            putString("full_name", Util.getStringFromJsonObject(shareFeedObj, "full_name"))
                        })
                }
                sfUserPicContainer.setOnClickListener {
                    Util.activityTransitionForward(context, ProfileProActivity::class.java, Bundle().apply {
                            putString("user_id", Util.getStringFromJsonObject(shareFeedObj, "user_id"))
                            putString("user_name", Util.getStringFromJsonObject(shareFeedObj, "full_name"))
                            putString("full_name", Util.getStringFromJsonObject(shareFeedObj, "full_name"))
                        })
                }
                // The area name is passed as both district location and district name. The icon
                // path is read from the nested "rp_icon" object.
                cardCircularViewHolder.setOnClickListener{
                    Util.activityTransitionForward(context, DistrictActivity::class.java,
                        Bundle().apply {
                            putString("district_icon", Util.getStringFromJsData(areaInfoObj,
                                arrayListOf("rp_icon", "path")))
                            putString("district_category", Util.getStringFromJsonObject(areaInfoObj, "category"))
                            putString("district_location", Util.getStringFromJsonObject(areaInfoObj, "name"))
                            putString("district_name",
                                Util.getStringFromJsonObject(areaInfoObj,"name"))
                        })
                }
                postCommentSectionLayout.setOnClickListener{
                    Util.activityTransitionForward(context, FeedActivity::class.java,
                        Bundle().apply {
                            putString("feed_obj", obj.toString())
                            putString("group_id", groupId)
                            putInt("position", position)
                        }
                    )
                }

                // A profile opens only when logged in. Otherwise isLastActivityAfterLogin is set
                // before sign-in opens, so that flow can tell it was started from here.
                tvUserName.setOnClickListener{
                    if(Util.isLoggedIn(context)) {
                        Util.activityTransitionForward(context, ProfileProActivity::class.java,
                            Bundle().apply {
                                putString("user_id", Util.getStringFromJsonObject(obj, "user_id"))
                                putString("user_name", Util.getStringFromJsonObject(obj, "full_name"))
                                putString("full_name", Util.getStringFromJsonObject(obj, "full_name"))
                            })
                    } else {
                        Toast.makeText(context, Util.LOGIN_FIRST, Toast.LENGTH_SHORT).show()
                        Util.isLastActivityAfterLogin = true
                        Util.activityTransitionForward(context, LoginActivity::class.java)
                    }
                }
                // Both group labels open this adapter's group, whether or not the post is shared.
                tvGroupName.setOnClickListener{
                    Util.activityTransitionForward(context, GroupDetailActivity::class.java,
                        Bundle().apply { putString("group_id", groupId) })
                }
                tvSGroupName.setOnClickListener{
                    Util.activityTransitionForward(context, GroupDetailActivity::class.java,
                        Bundle().apply { putString("group_id", groupId) })
                }

                userPicFrame.setOnClickListener{
                    if(Util.isLoggedIn(context)) {
                        Util.activityTransitionForward(context, ProfileProActivity::class.java,
                            Bundle().apply {
                                putString("user_id", Util.getStringFromJsonObject(obj, "user_id"))
                                putString("user_name", Util.getStringFromJsonObject(obj, "full_name"))
                                putString("full_name", Util.getStringFromJsonObject(obj, "full_name"))
                            })
                    } else {
                        Toast.makeText(context, Util.LOGIN_FIRST, Toast.LENGTH_SHORT).show()
                        Util.isLastActivityAfterLogin = true
                        Util.activityTransitionForward(itemView.context, LoginActivity::class.java)
                    }
                }
                // Settings are applied before the transition so they are in place when
                // SuggestionActivity starts.
                tvViewAllSugg.setOnClickListener {
                    Util.setLeftMostActivitySettings(context)
                    Util.activityTransitionForward(context, SuggestionActivity::class.java)
                }

            } else {
                // No feed data yet: show the loader instead of the card
                feedCardLayout.visibility = View.GONE
                loading.visibility = View.VISIBLE
            }
        }
    }
    //====================================================================================
    // Inner ViewHolder Class End
    //====================================================================================

    companion object
}
