/*
 * Relays a like tap from a ViewHolder1 to likeButtonClickCallback with the feed id, stored
 * position, and the holder's like views as they are when clicked.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

internal class LikeButtonClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedId: String,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeButtonClickCallback?.invoke(feedId, holder.ivLikeFeed, position, holder.llLike, holder.tvLike)
    }
}
