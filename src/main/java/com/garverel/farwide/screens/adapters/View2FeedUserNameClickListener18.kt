/*
 * Passes the feed JsonObject to the same feed user-name callback as
 * View2FeedUserNameClickListener15, so both produce identical calls.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View2FeedUserNameClickListener18(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedData: JsonObject
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.feedUserNameClickCallback?.invoke(feedData)
    }
}
