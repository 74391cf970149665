/*
 * On tap, reads "_id" from the suggestion JsonObject and then passes the whole object to the
 * adapter's btnJoinSuggClickCallback.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonObject

class JoinSuggClick28(private val holder: NewGroupFragAdapter.View1ViewHolder, private val suggData: JsonObject) : View.OnClickListener {
    override fun onClick(view: View?) {
        // Group id lookup; the result is not used
        Util.getStringFromJsData(suggData, arrayListOf("_id"), "")
        // The callback is read from the adapter on each click, so one set after binding still
        // applies; a null callback is skipped.
        holder.adapter.btnJoinSuggClickCallback?.invoke(suggData)
    }
}
