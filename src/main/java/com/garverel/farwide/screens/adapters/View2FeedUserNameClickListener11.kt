/*
 * Passes the shared-feed JsonObject captured at construction to the adapter's feed user-name
 * callback on tap, and does nothing if the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View2FeedUserNameClickListener11(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val sharedFeed: JsonObject
    ) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.feedUserNameClickCallback?.invoke(sharedFeed)
    }
}
