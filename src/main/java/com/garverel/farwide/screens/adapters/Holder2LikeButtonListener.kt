/*
 * Sends feedId, the position fixed at construction, and the holder's ivLikeFeed, llLikesEvent and
 * tvLike views to likeButtonClickCallback; it is skipped when that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class Holder2LikeButtonListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder2,
    private val feedId: String,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeButtonClickCallback?.invoke(feedId, holder.ivLikeFeed, position, holder.llLikesEvent, holder.tvLike)
    }
}
