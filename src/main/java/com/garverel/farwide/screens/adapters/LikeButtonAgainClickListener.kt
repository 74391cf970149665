/*
 * Relays a like tap to likeButtonClickCallback with the feed id, stored position, and the holder's
 * like icon, container and label views read at click time.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

internal class LikeButtonAgainClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder2,
    private val feedId: String,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeButtonClickCallback?.invoke(feedId, holder.ivLikeFeed, position, holder.llLike, holder.tvLike)
    }
}
