/*
 * Click handler for a suggestion's join button that forwards the suggestion's JSON to the
 * adapter's join callback.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonObject

class View3SuggJoinClick3(
    private val holder: NewGroupFragAdapter.View3ViewHolder,
    private val suggData: JsonObject
) : View.OnClickListener {

    override fun onClick(view: View) {

        val groupId = Util.getStringFromJsData(suggData, arrayListOf("_id"), "")

        // The whole suggestion object is passed on, and the click does nothing when no callback is
        // set.
        holder.adapter.btnJoinSuggClickCallback?.invoke(suggData)

    }
}
