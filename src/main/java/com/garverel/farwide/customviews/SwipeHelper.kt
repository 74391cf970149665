/*
 * Adds swipe-to-reveal buttons to RecyclerView rows through ItemTouchHelper's swipe callback.
 * onChildDraw paints a row's buttons in the space uncovered as it slides left and stops the slide
 * at their total width. onSwiped records that row as the open one and keeps its button list. A
 * touch listener on the RecyclerView then tests each finger-up against the rectangles those
 * buttons saved when drawn. swipedPosition and buttons are shared by these paths, and
 * recoverSwipedItem resets both.
 */
package com.garverel.farwide.customviews

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Swipe a row to the left to uncover the buttons instantiateUnderlayButton gives for it; a tap on a
 * button runs its listener. With closeAfterClick the row slides back after the tap.
 */
@SuppressLint("ClickableViewAccessibility")
abstract class SwipeHelper(private val recyclerView: RecyclerView, private val closeAfterClick: Boolean) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * -1 means no row is open; otherwise it is the adapter position of the row whose buttons take
     * taps.
     */
    private var swipedPosition = -1
    private var buttons: List<UnderlayButton> = emptyList()

    init {
        recyclerView.setOnTouchListener { _, event ->
            if (swipedPosition >= 0 && event.action == MotionEvent.ACTION_UP) {
                // Only a finger-up while a row is open is checked, against the rectangles saved by
                // UnderlayButton.draw, so a button not yet drawn can't be hit.
                val clicked = buttons.firstOrNull { it.contains(event.x, event.y) }
                if (clicked != null) {
                    clicked.clickListener.onClick()
                    if (closeAfterClick) recoverSwipedItem()
                    // Returning true consumes the tap so the list doesn't handle it too; every
                    // other touch returns false and passes through.
                    return@setOnTouchListener true
                }
            }
            false
        }
    }

    abstract fun instantiateUnderlayButton(position: Int): List<UnderlayButton>

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val position = viewHolder.adapterPosition
        // Swiping a different row closes the open one first, so at most one row holds tappable
        // buttons.
        if (swipedPosition != position) recoverSwipedItem()
        swipedPosition = position
        // Buttons are made once per swipe and reused by onChildDraw for the open row, so taps are
        // tested on the same objects that were drawn.
        buttons = instantiateUnderlayButton(position)
    }

    /**
     * A row counts as swiped once dragged past half its width.
     */
    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder) = 0.5f

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val position = viewHolder.adapterPosition
        // A row without an adapter position (-1) is not drawn at all.
        if (position < 0) return
        val itemView = viewHolder.itemView
        var translationX = dX
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            // Rows other than the open one get a fresh button list on each frame, used only for
            // drawing.
            val rowButtons = if (position == swipedPosition) buttons else instantiateUnderlayButton(position)
            val width = rowButtons.size * BUTTON_WIDTH
            // dX is negative when moving left, so maxOf caps the slide at the buttons' width: with
            // two buttons the width is 480, and a dX of -700 is drawn as -480.
            translationX = maxOf(dX, -width)
            var right = itemView.right.toFloat()
            for (button in rowButtons) {
                // Buttons are laid from the row's right edge leftwards, the first in the list
                // rightmost, each BUTTON_WIDTH pixels wide and as tall as the row.
                button.draw(c, RectF(right - BUTTON_WIDTH, itemView.top.toFloat(), right, itemView.bottom.toFloat()))
                right -= BUTTON_WIDTH
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive)
    }

    private fun recoverSwipedItem() {
        // Asks the adapter to redraw the open row before the position is forgotten.
        if (swipedPosition >= 0) recyclerView.adapter?.notifyItemChanged(swipedPosition)
        swipedPosition = -1
        buttons = emptyList()
    }

    interface UnderlayButtonClickListener {
        fun onClick()
    }

    class UnderlayButton(
        private val context: Context,
        private val title: String,
        private val textSize: Float,
        private val colorRes: Int,
        val clickListener: UnderlayButtonClickListener
    ) {
        /**
         * Set on each draw and null before the first one, so contains is false until then.
         */
        private var bounds: RectF? = null

        fun draw(canvas: Canvas, rect: RectF) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = ContextCompat.getColor(context, colorRes)
            canvas.drawRect(rect, paint)
            paint.color = android.graphics.Color.WHITE
            // textSize is taken in sp and scaled with scaledDensity.
            paint.textSize = textSize * context.resources.displayMetrics.scaledDensity
            paint.textAlign = Paint.Align.CENTER
            // Text is drawn from its baseline, so a third of the text size is added to the centre
            // y to bring it roughly to the middle.
            canvas.drawText(title, rect.centerX(), rect.centerY() + paint.textSize / 3, paint)
            bounds = rect
        }

        fun contains(x: Float, y: Float) = bounds?.contains(x, y) ?: false
    }

    companion object {
        /**
         * In pixels, so the buttons' width does not follow screen density.
         */
        private const val BUTTON_WIDTH = 240f
    }
}
