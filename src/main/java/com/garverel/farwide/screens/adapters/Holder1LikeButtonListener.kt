/*
 * Sends feedId, the position fixed at construction, and the holder's ivLikeFeed, llLike and tvLike
 * views to likeButtonClickCallback; it is skipped when that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class Holder1LikeButtonListener (
    private val holder: FeedsListRecyclerAdapter.ViewHolder1,
    private val feedId: String,
    private val position: Int
): View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeButtonClickCallback?.invoke(feedId, holder.ivLikeFeed, position, holder.llLike, holder.tvLike)
    }
}
