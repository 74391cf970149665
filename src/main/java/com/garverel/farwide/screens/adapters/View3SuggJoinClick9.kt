/*
 * Forwards a click on a suggestion's join button, with the suggestion's JSON, to the adapter's
 * optional join callback.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import kotlinx.serialization.json.JsonObject

class View3SuggJoinClick9(
    private val holder: NewGroupFragAdapter.View3ViewHolder,
    private val suggData: JsonObject
) : View.OnClickListener {

    override fun onClick(view: View) {

        holder.adapter.btnJoinSuggClickCallback?.invoke(suggData)

    }
}
