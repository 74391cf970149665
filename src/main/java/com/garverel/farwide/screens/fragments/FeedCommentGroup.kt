package com.garverel.farwide.screens.fragments

import android.content.Context
import android.view.View
import android.widget.ImageView

import com.xwray.groupie.ExpandableGroup

/**
 * A comment row with its replies under it. The header is a FeedCommentItem at the given depth;
 * each child comment becomes a nested group one level deeper, which knows this group as its parent.
 */
class FeedCommentGroup(
    context: Context,
    comment: FeedComment,
    commentClickCallback: ((FeedCommentItem, View) -> Unit)?,
    likeClickCallback: ((FeedComment, View, ImageView) -> Unit)?,
    replyClickCallback: ((FeedCommentItem, Int) -> Unit)?,
    likeCountClickCallback: ((FeedCommentItem, Int) -> Unit)?,
    profClickCallback: ((String) -> Unit)? = null,
    depth: Int = 0
) : ExpandableGroup(
    FeedCommentItem(
        context, comment, depth, commentClickCallback, likeClickCallback,
        replyClickCallback, likeCountClickCallback, profClickCallback
    )
) {
    var parentGroup: FeedCommentGroup? = null

    init {
        for (child in comment.children) {
            addWithRef(
                FeedCommentGroup(
                    context, child, commentClickCallback, likeClickCallback,
                    replyClickCallback, likeCountClickCallback, profClickCallback, depth + 1
                )
            )
        }
    }

    fun addWithRef(group: FeedCommentGroup) {
        group.parentGroup = this
        add(group)
    }
}
