/*
 * Passes the feed JsonObject to the same feed group-name callback as
 * View2FeedGroupNameClickListener16, so both produce identical calls.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View2FeedGroupNameClickListener17(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedData: JsonObject
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.feedGroupNameClickCallback?.invoke(feedData)
    }
}
