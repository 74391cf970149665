/*
 * Passes the suggestion JsonObject from a View3 row to the adapter's suggested group-name callback
 * on tap, and does nothing if the callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View3SuggGroupNameClickListener1(
    private val holder: NewGroupFragAdapter.View3ViewHolder,
    private val suggData: JsonObject
    ) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.tvSuggGroupNameClickCallback?.invoke(suggData)
    }
}
