/*
 * A tap invokes the adapter's addNewPostClickCallback with a fixed string tag; a null callback
 * ignores it.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class AddNewPostClick(private val holder: NewGroupFragAdapter.View1ViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.addNewPostClickCallback?.invoke("AddNewPostG")
    }
}
