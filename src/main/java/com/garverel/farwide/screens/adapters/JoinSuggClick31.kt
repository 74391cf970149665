/*
 * On tap, passes the stored suggestion JsonObject to the adapter's btnJoinSuggClickCallback; if
 * that callback is null, the tap does nothing.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class JoinSuggClick31(private val holder: NewGroupFragAdapter.View1ViewHolder, private val suggData: JsonObject) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.btnJoinSuggClickCallback?.invoke(suggData)
    }
}
