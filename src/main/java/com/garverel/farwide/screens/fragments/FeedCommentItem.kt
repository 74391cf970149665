/*
 * Renders one feed comment as a Groupie list row and hands user taps back to the callbacks its
 * owner supplies. bind first rebuilds the depth separators, then fills the name, text, initials,
 * like caption, time, like icon and reply visibility from the comment, and then attaches click
 * listeners that pass this item, the comment, the bound position or row views outward. The profile
 * picture loads through Glide, and the initials view replaces it only when the load fails. The
 * enclosing ExpandableGroup arrives through setExpandableGroup and has to be set before
 * getExpandableGroup is read.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.xwray.groupie.ExpandableGroup
import com.xwray.groupie.ExpandableItem
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

/**
 * A depth of 0 marks a top-level comment, and each level above that adds one separator. Every
 * callback is nullable, so a null one makes the matching tap do nothing.
 */
class FeedCommentItem(
    private val context: Context,
    val comment: FeedComment,
    val depth: Int,
    private val commentClickCallback: ((FeedCommentItem, View) -> Unit)?,
    private val likeClickCallback: ((FeedComment, View, ImageView) -> Unit)?,
    private val replyClickCallback: ((FeedCommentItem, Int) -> Unit)?,
    private val likeCountClickCallback: ((FeedCommentItem, Int) -> Unit)?,
    private val profClickCallback: ((String) -> Unit)?
) :
    Item<GroupieViewHolder>(), ExpandableItem {

    /**
     * Being lateinit, this throws UninitializedPropertyAccessException if it is read before
     * setExpandableGroup has stored a group.
     */
    internal lateinit var expandableGroup: ExpandableGroup

    override fun bind(viewHolder: GroupieViewHolder, position: Int) {

        // Separators are rebuilt on every bind because a recycled row view may still hold the
        // separators of an item at another depth.
        addingDepthViews(viewHolder)

        viewHolder.itemView.findViewById<TextView>(R.id.tvUserName).text =
            Util.fromHtml(comment.userName)

        viewHolder.itemView.findViewById<TextView>(R.id.tvCommentText).text =
            HtmlCompat.fromHtml(comment.commentText, HtmlCompat.FROM_HTML_MODE_LEGACY)

        viewHolder.itemView.findViewById<TextView>(R.id.tvUserInitials).text =
            Util.getUserShortNameForProfilePicView(comment.userName)

        // More than one like gives "3 Likes" for 3, exactly one gives "1 Like", and zero or a
        // negative count gives empty text. The empty branch also clears any caption left over from
        // a recycled row.
        if (comment.totalLikes > 1) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvCommentLikesCount).text =
                String.format(
                    "%s",
                    comment.totalLikes.toString() + " " + "Likes"
                )
        } else if (comment.totalLikes == 1) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvCommentLikesCount).text =
                comment.totalLikes.toString() + " " + "Like"
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvCommentLikesCount).text = ""
        }
        viewHolder.itemView.findViewById<TextView>(R.id.tvCommentPostTime).text =
            Util.getFeedTimeCaption(comment.updateTime)
        // The picture request is keyed only by the comment's userId, and loadUserProfilePic shows
        // the image view before the load starts.
        loadUserProfilePic(viewHolder, "https://profiles.example/profilePic?mseq=" + comment.userId)

        // Both branches set an icon explicitly, so a recycled row never keeps the liked state of a
        // previous comment.
        if (Util.isCommentLiked(comment.commentId)) {
            viewHolder.itemView.findViewById<ImageView>(R.id.ivLikeComment)
                .setImageResource(R.drawable.like_color)
        } else {
            viewHolder.itemView.findViewById<ImageView>(R.id.ivLikeComment)
                .setImageResource(R.drawable.like)
        }

        // Replies are offered only on top-level comments written by other users
        if (comment.userId.contentEquals(Util.feedUserId) ||
            depth > 0
        ) {
            viewHolder.itemView.findViewById<TextView>(R.id.tvReply).visibility = View.GONE
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tvReply).visibility = View.VISIBLE
        }

        // Listeners are replaced on each bind, so a reused view never fires the handlers of the
        // item it showed before.
        viewHolder.itemView.findViewById<ImageView>(R.id.ivLikeComment)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    likeClickCallback?.invoke(
                        comment, viewHolder.itemView.findViewById<ConstraintLayout>(
                            R.id.commentReactionViewContainer
                        ), viewHolder.itemView.findViewById<ImageView>(R.id.ivLikeComment)
                    )
                }
            })

        viewHolder.itemView.findViewById<ConstraintLayout>(R.id.commentTextContainer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    commentClickCallback?.invoke(
                        this@FeedCommentItem, viewHolder.itemView.findViewById<ConstraintLayout>(
                            R.id.commentReactionViewContainer
                        )
                    )
                }
            })

        viewHolder.itemView.findViewById<TextView>(R.id.tvReply)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The position passed here is the one captured when this row was bound, not
                    // one looked up at tap time.
                    replyClickCallback?.invoke(this@FeedCommentItem, position)
                }
            })

        viewHolder.itemView.findViewById<CardView>(R.id.userPicContainer)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    profClickCallback?.invoke(comment.userId)
                }

            })

        viewHolder.itemView.findViewById<TextView>(R.id.tvCommentLikesCount)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    likeCountClickCallback?.invoke(this@FeedCommentItem, position)
                }

            })

        viewHolder.itemView.findViewById<TextView>(R.id.tvUserName)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    profClickCallback?.invoke(comment.userId)
                }

            })
    }

    override fun getLayout(): Int {
        return R.layout.feed_comment_item_layout
    }


    /**
     * Groupie calls this with the group that owns this item, and the group is kept for
     * getExpandableGroup.
     */
    override fun setExpandableGroup(onToggleListener: ExpandableGroup) {
        expandableGroup = onToggleListener

    }

    fun getExpandableGroup(): ExpandableGroup {
        return expandableGroup
    }

    private fun loadUserProfilePic(viewHolder: GroupieViewHolder, imageUrl: String) {
        viewHolder.itemView.findViewById<TextView>(R.id.tvUserInitials).visibility = View.GONE
        viewHolder.itemView.findViewById<ImageView>(R.id.ivUserPic).visibility = View.VISIBLE

        GlideApp.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {

                    // Fall back to the user's initials when the picture can't be loaded
                    viewHolder.itemView.findViewById<ImageView>(R.id.ivUserPic).visibility =
                        View.GONE
                    viewHolder.itemView.findViewById<TextView>(R.id.tvUserInitials).visibility =
                        View.VISIBLE
                    // Returning true marks the failure as handled, so Glide skips its own failure
                    // handling on the target and the initials stay visible.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide place the loaded drawable into ivUserPic as
                    // usual.
                    return false
                }
            })
            .into(viewHolder.itemView.findViewById<ImageView>(R.id.ivUserPic))
    }

    /**
     * Depth 2 inflates two separator views into the container. Depth 0 hides the container, and
     * 1..0 is an empty range, so nothing is added.
     */
    private fun addingDepthViews(viewHolder: GroupieViewHolder) {
        viewHolder.itemView.findViewById<LinearLayout>(R.id.separatorContainer).removeAllViews()
        viewHolder.itemView.findViewById<LinearLayout>(R.id.separatorContainer).visibility =
            if (depth > 0) View.VISIBLE else View.GONE
        for (i in 1..depth) {
            val inflater = LayoutInflater.from(viewHolder.itemView.context)
            // The parent is passed with attachToRoot false so that the view gets LinearLayout
            // params, and the view is then added explicitly on the next line.
            val view: View = inflater.inflate(
                R.layout.layout_separator_view,
                viewHolder.itemView.findViewById<LinearLayout>(R.id.separatorContainer), false
            )
            viewHolder.itemView.findViewById<LinearLayout>(R.id.separatorContainer).addView(view)
        }
        // The comment text is asked to measure itself again after the separator row has changed.
        viewHolder.itemView.findViewById<TextView>(R.id.tvCommentText).requestLayout()
    }
}
