/*
 * Relays a like-count tap to the adapter's likeCountCallback with the stored feed id; the call is
 * skipped when unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

internal class LikeCountThirdClickListener(
    private val holder: FeedDetailsPostsAdapter.ViewHolder1,
    private val feedId: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.likeCountCallback?.invoke(feedId)
    }
}
