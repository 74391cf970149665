/*
 * Passes only the feed id to the adapter's like-count callback on tap, and does nothing if the
 * callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class View2LikeCountClickListener7(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedId: String
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.likeCountCallback?.invoke(feedId)
    }
}
