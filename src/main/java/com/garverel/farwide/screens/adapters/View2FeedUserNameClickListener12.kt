/*
 * Passes the shared-feed JsonObject to the same feed user-name callback as
 * View2FeedUserNameClickListener11, so both produce identical calls.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View2FeedUserNameClickListener12(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val sharedFeed: JsonObject
    ) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.adapter.feedUserNameClickCallback?.invoke(sharedFeed)
    }
}
