package com.garverel.farwide.screens.adapters

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import com.garverel.farwide.R

// Finds and keeps references to the child views of a group feed item and
// exposes the main ones through read-only properties.
class NewGroupFragAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every lookup runs once, when the holder is created, so binding a recycled item reuses these
     * references instead of searching the view tree again. Being inner, each holder also keeps a
     * reference to its adapter instance.
     */
    private inner class View2ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each property has a non-null type, so if the inflated layout lacks one of these ids,
         * building the holder fails with a NullPointerException before any bind happens. Every id
         * below must therefore exist in the item layout.
         */
        val feedCardLayout: ConstraintLayout = itemView.findViewById(R.id.feedCardLayout)
        /**
         * Holds the same root view as the holder's own itemView.
         */
        val itemview = itemView
        val sfUserPicContainer: CardView = itemView.findViewById(R.id.sfUserPicContainer)
        val tvViewAllSugg: TextView = itemView.findViewById(R.id.tvViewAllSugg)
        val tvUserName: TextView = itemView.findViewById(R.id.tvUserName)
        val tvSfUserName: TextView = itemView.findViewById(R.id.tvSfUserName)

        /**
         * Not the same view as llLike below: this one is found by R.id.lllike and that one by
         * R.id.llLikes. The two property names differ only in letter case.
         */
        val lllike: LinearLayout = itemView.findViewById(R.id.lllike)
        val tvSGroupName: TextView = itemView.findViewById(R.id.tvSGroupName)
        val ivArrowGrp: ImageView = itemView.findViewById(R.id.ivArrowGrp)
        val tvGroupName: TextView = itemView.findViewById(R.id.tvGroupName)
        val ivArrowNames: ImageView = itemView.findViewById(R.id.ivArrowNames)
        val photo1Frame: FrameLayout = itemView.findViewById(R.id.photo1Frame)
        val photo2Frame: FrameLayout = itemView.findViewById(R.id.photo2Frame)
        val photo3Frame: FrameLayout = itemView.findViewById(R.id.photo3Frame)
        val ivFeedPhoto1: ImageView = itemView.findViewById(R.id.ivFeedPhoto1)
        val ivFeedPhoto2: ImageView = itemView.findViewById(R.id.ivFeedPhoto2)
        val ivFeedPhoto3: ImageView = itemView.findViewById(R.id.ivFeedPhoto3)
        val ivPlayButton1: ImageView = itemView.findViewById(R.id.ivPlayButton1)
        val ivPlayButton2: ImageView = itemView.findViewById(R.id.ivPlayButton2)
        val ivPlayButton3: ImageView = itemView.findViewById(R.id.ivPlayButton3)
        /**
         * The id here does not follow the property name: this view is found by
         * exoplayer_feed_post.
         */
        val exoPlayerView: PlayerView = itemView.findViewById(R.id.exoplayer_feed_post)
        val sharedFeedCardSubHeaderLayout: ConstraintLayout = itemView.findViewById(R.id.sharedFeedCardSubHeaderLayout)
        val albumPhotosPreviewLayout: ConstraintLayout = itemView.findViewById(R.id.albumPhotosPreviewLayout)
        val tvPostText: TextView = itemView.findViewById(R.id.tvPostText)
        val tvPostTime: TextView = itemView.findViewById(R.id.tvPostTime)
        val tvSfPostTime: TextView = itemView.findViewById(R.id.tvSfPostTime)
        /**
         * Found by ivUserPicGroupFeed, not by an id matching the property name.
         */
        val ivUserPic: ImageView = itemView.findViewById(R.id.ivUserPicGroupFeed)
        val ivSfUserPic: ImageView = itemView.findViewById(R.id.ivSfUserPic)
        val tvUserInitials: TextView = itemView.findViewById(R.id.tvUserInitials)
        val tvSfUserInitials: TextView = itemView.findViewById(R.id.tvSfUserInitials)
        val tvLocation: TextView = itemView.findViewById(R.id.tvLocation)
        val tvSfLocation: TextView = itemView.findViewById(R.id.tvSfLocation)
        val tvLike: TextView = itemView.findViewById(R.id.tvLike)
        val llLike: LinearLayout = itemView.findViewById(R.id.llLikes)
        val tvLikeCount: TextView = itemView.findViewById(R.id.tvLikeCount)
        val ivFeedShare: ImageView = itemView.findViewById(R.id.ivFeedShare)
        val ivFeedOptions: ImageView = itemView.findViewById(R.id.ivFeedOptions)
        val ivFeedComment: ImageView = itemView.findViewById(R.id.ivFeedComment)
        val tvViewAllComments: TextView = itemView.findViewById(R.id.tvViewAllComments)
        val ivLikeFeed: ImageView = itemView.findViewById(R.id.ivLikeFeed)
        val tvViewAll: TextView = itemView.findViewById(R.id.tvViewAll)
        val tvState: TextView = itemView.findViewById(R.id.tvState)
        val feedHeaderTextLayout: ConstraintLayout = itemView.findViewById(R.id.feedHeaderTextLayout)
        val userPicFrame: FrameLayout = itemView.findViewById(R.id.userPicFrame)
        val sfUserPicFrame: FrameLayout = itemView.findViewById(R.id.sfUserPicFrame)
        val tvCaptionForNoImagePost: TextView = itemView.findViewById(R.id.tvCaptionForNoImagePost)
        val tvPostDescription: TextView = itemView.findViewById(R.id.tvPostDescription)
        val ivOverlayType: ImageView = itemView.findViewById(R.id.ivOverlayType)
        val cardCircularViewHolder: FrameLayout = itemView.findViewById(R.id.cardCircularViewHolder)

        //Comments
        val postCommentSectionLayout: ConstraintLayout = itemView.findViewById(R.id.postCommentSectionLayout)
        val tvCommentUser1: TextView = itemView.findViewById(R.id.tvCommentUser1)
        /**
         * From here on the references are private, so only code inside this holder can reach them.
         */
        private val tvCommentUser2: TextView = itemView.findViewById(R.id.tvCommentUser2)
        private val tvComment1: TextView = itemView.findViewById(R.id.tvComment1)
        private val tvComment2: TextView = itemView.findViewById(R.id.tvComment2)
        private val tvLikeUserName: TextView = itemView.findViewById(R.id.tvLikeUserName)
        private val albumPhotosCardLayout: CardView = itemView.findViewById(R.id.albumPhotosCardLayout)
        private val activityTypeIconContainer: CardView = itemView.findViewById(R.id.activityTypeIconContainer)
        private val ivActivityType: ImageView = itemView.findViewById(R.id.ivActivityType)

        /**
         * Both loader views use the Group-suffixed ids loadingGroup and ivLoaderGroup.
         */
        private val loading: FrameLayout = itemView.findViewById(R.id.loadingGroup)
        private val ivLoader: ImageView = itemView.findViewById(R.id.ivLoaderGroup)

    }
}
