/*
 * Passes the feed JsonObject captured at construction to the adapter's viewAllSuggestions callback
 * on tap, and does nothing if the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View2ViewAllSuggestionsClickListener19(
    private val holder: NewGroupFragAdapter.View2ViewHolder,
    private val feedData: JsonObject
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.viewAllSuggestions?.invoke(feedData)
    }
}
