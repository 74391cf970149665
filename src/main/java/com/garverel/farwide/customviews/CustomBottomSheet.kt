package com.garverel.farwide.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * A BottomSheetBehavior whose dragging can be switched off, so that a sheet showing a scrolling
 * screen stays where it was put. Set on a sheet with app:layout_behavior.
 */
class CustomBottomSheet(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<View>(context, attrs) {

    @set:JvmName("setSwipeEnabledValue")
    var swipeEnabled = true

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: View, event: MotionEvent): Boolean {
        return swipeEnabled && super.onInterceptTouchEvent(parent, child, event)
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: View, event: MotionEvent): Boolean {
        return swipeEnabled && super.onTouchEvent(parent, child, event)
    }

    override fun onStartNestedScroll(coordinatorLayout: CoordinatorLayout, child: View, directTargetChild: View,
                                     target: View, axes: Int, type: Int): Boolean {
        return swipeEnabled && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type)
    }

    // BottomSheetBehavior (1.4.0) takes the first nested-scrolling view in the sheet as the list a drag
    // scrolls, hidden or not: the hidden ones are left out while it looks, so the list shown scrolls.
    override fun onLayoutChild(parent: CoordinatorLayout, child: View, layoutDirection: Int): Boolean {
        val hidden = hiddenScrollingViews(child).onEach { it.isNestedScrollingEnabled = false }
        try {
            return super.onLayoutChild(parent, child, layoutDirection)
        } finally {
            hidden.forEach { it.isNestedScrollingEnabled = true }
        }
    }

    private fun hiddenScrollingViews(view: View): List<View> =
        (if (view.isNestedScrollingEnabled && !view.isShown) listOf(view) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { hiddenScrollingViews(g.getChildAt(it)) } } ?: emptyList())
}
