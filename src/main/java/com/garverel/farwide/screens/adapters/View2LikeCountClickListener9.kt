/*
 * Passes only the feed id to the same like-count callback as View2LikeCountClickListener7, so both
 * produce identical calls.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class View2LikeCountClickListener9(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedId: String
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.likeCountCallback?.invoke(feedId)
    }
}
