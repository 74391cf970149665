/*
 * On tap, passes the stored suggestion JsonObject to the adapter's tvSuggGroupNameClickCallback;
 * if that callback is null, nothing happens.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class SuggGroupNameClick30(private val holder: NewGroupFragAdapter.View1ViewHolder, private val suggData: JsonObject) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.tvSuggGroupNameClickCallback?.invoke(suggData)
    }
}
