/*
 * A tap invokes the adapter's myGroupClickCallback with a fixed string tag; a null callback
 * ignores it.
 */
package com.garverel.farwide.screens.adapters

import android.view.View

class MyGroupClick(private val holder: NewGroupFragAdapter.View1ViewHolder) : View.OnClickListener {
    override fun onClick(view: View?) {
        holder.adapter.myGroupClickCallback?.invoke("MyGroup")
    }
}
