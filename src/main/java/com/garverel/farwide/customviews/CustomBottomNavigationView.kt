/*
 * Extends BottomNavigationView with a call that, before each draw, sets the top padding to zero on
 * the views with the given item ids. Every call adds a new listener and none is ever removed, so
 * the work repeats on each pre-draw pass.
 */
package com.garverel.farwide.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Toast
import com.google.android.material.bottomnavigation.BottomNavigationView

class CustomBottomNavigationView(context: Context, attrs: AttributeSet?) :
    BottomNavigationView(context, attrs) {

    fun removeLabels(vararg menuItemIds: Int) {
        viewTreeObserver.addOnPreDrawListener(ViewTreeObserver.OnPreDrawListener{
            for(itemId in menuItemIds){
                // Each id must resolve to a ViewGroup. A missing view or a view of another type
                // makes this cast throw.
                val item = this.findViewById<View>(itemId)
                val iconView = item as ViewGroup
                iconView.setPadding(
                    iconView.paddingLeft,
                    0,
                    iconView.paddingRight,
                    iconView.paddingBottom
                )
                Toast.makeText(context,"Called",Toast.LENGTH_SHORT).show()
            }
            // Returning true lets the current draw go ahead.
            return@OnPreDrawListener true
        })
    }

}
