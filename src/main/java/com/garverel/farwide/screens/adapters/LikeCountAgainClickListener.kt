/*
 * Relays a tap on the like count to the adapter's likeCountCallback with the feed id; skipped if
 * unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

internal class LikeCountAgainClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedId: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeCountCallback?.invoke(feedId)
    }
}
