/*
 * Passes the feed id to the adapter's likeCountCallback when the like count is tapped; nothing
 * happens if unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

internal class LikeCountClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedId: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeCountCallback?.invoke(feedId)
    }
}
