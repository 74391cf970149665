/*
 * Passes the feed id and position fixed at construction, plus the like icon, container and text
 * views read from the holder at tap time, to the adapter's like callback.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class View2LikeButtonClickListener10(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedId: String,
    private val position: Int,
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.likeButtonClickCallback?.invoke(feedId, holder.ivLikeFeed, position, holder.llLike, holder.tvLike)
    }
}
