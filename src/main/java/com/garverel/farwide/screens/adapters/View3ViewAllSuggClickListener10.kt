/*
 * Sends the same "ViewAllSugg" tag as the View1 listener, so the adapter's callback receives
 * identical arguments from either row type.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class View3ViewAllSuggClickListener10(private val holder: NewGroupFragAdapter.View3ViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.viewAllSuggClickCallback?.invoke("ViewAllSugg")
    }

}
