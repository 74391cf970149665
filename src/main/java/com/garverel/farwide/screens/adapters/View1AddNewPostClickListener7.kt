/*
 * Sends the fixed tag "AddNewPost" to the adapter's add-post callback when tapped, and does
 * nothing if that callback is unset.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class View1AddNewPostClickListener7(private val holder: NewGroupFragAdapter.View1ViewHolder) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.adapter.btnAddNewPostClickCallback?.invoke("AddNewPost")
    }
}
