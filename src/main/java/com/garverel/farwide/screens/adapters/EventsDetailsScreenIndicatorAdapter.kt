/*
 * Draws a row of indicator dots, one per item up to dotCount, marking the current snap position
 * and, in the big-size mode, an upcoming position. All inputs are fixed constructor values, so
 * moving the highlight means building a new adapter.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R

/**
 * An upcomingPosition of 0 counts as no upcoming dot.
 */
class EventsDetailsScreenIndicatorAdapter(
    private val context: Context,
    private val dotCount: Int,
    private val snapPosition: Int,
    private val upcomingPosition: Int,
    private val bigSize: Boolean,
) : RecyclerView.Adapter<EventsDetailsScreenIndicatorAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.custom_photos_event_details_indicator, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return dotCount
    }

    // Picks the dot style from the current snap position and the upcoming one
    override fun onBindViewHolder(holderEvents: ViewHolder, position: Int) {
        // With bigSize, a snapped second-to-last dot gets the black border, and any other snapped
        // dot is borderless. For example, dotCount 5, snapPosition 3 and bigSize true give the
        // black-bordered circle at position 3.
        if (position == snapPosition) {
            if (position == dotCount - 2 && bigSize) {
                holderEvents.ivInd.setImageDrawable(
                    context.resources.getDrawable(R.drawable.circle_with_black_border)
                )
            } else {
                holderEvents.ivInd.setImageDrawable(
                    context.resources.getDrawable(R.drawable.circle_without_border)
                )
            }
        } else if (upcomingPosition != 0 && position ==(upcomingPosition) && bigSize) {
            // An upcoming last dot is drawn borderless, and any earlier upcoming dot gets the
            // black border.
            if (position == dotCount - 1) {
                holderEvents.ivInd.setImageDrawable(
                    context.resources.getDrawable(R.drawable.circle_without_border)
                )
            } else {
                holderEvents.ivInd.setImageDrawable(
                    context.resources.getDrawable(R.drawable.circle_with_black_border)
                )
            }
        } else {
            // Every dot that matches neither rule uses the bordered circle.
            holderEvents.ivInd.setImageDrawable(
                context.resources.getDrawable(R.drawable.circle_with_border)
            )
        }
    }

    // Each position gets its own view type
    override fun getItemViewType(position: Int): Int {
        // The layout is the same for every type, so this only keeps a separate holder pool per dot
        // position.
        return position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var ivInd = view.findViewById<ImageView>(R.id.ivInd)
    }
}
