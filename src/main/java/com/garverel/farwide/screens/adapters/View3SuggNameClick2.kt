/*
 * Forwards a click on a suggested group's name to tvSuggGroupNameClickCallback with the full
 * suggestion JSON, or does nothing if that callback is null.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View3SuggNameClick2(
    private val holder: NewGroupFragAdapter.View3ViewHolder,
    private val suggData: JsonObject
) : View.OnClickListener {

    override fun onClick(view: View) {

        holder.adapter.tvSuggGroupNameClickCallback?.invoke(suggData)

    }
}
