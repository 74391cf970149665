/*
 * Sends the fixed tag "ViewAllSugg" to the adapter's view-all-suggestions callback from a View1
 * row, and does nothing if that callback is unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class View1ViewAllSuggClickListener5(private val holder: NewGroupFragAdapter.View1ViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.viewAllSuggClickCallback?.invoke("ViewAllSugg")
    }

}
