/*
 * Lays out offline map packs in a RecyclerView, where an entry with an empty pack name becomes an
 * add-map slot instead of a pack card. onBindViewHolder switches each row between these two
 * sub-layouts and wires two taps. A tap on the whole row hands the entry and its position to
 * itemClickCallback, and a tap on the delete icon hands only the position to
 * itemDeleteClickCallback. Both callbacks are optional, and a null one makes its tap do nothing.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.screens.mapview.OfflineMapPackInfo

import java.util.ArrayList

class OfflineMapsRecyclerAdapter(
    private val context: Context,
    private val offlineMapsList: ArrayList<OfflineMapPackInfo>?,
    private val itemClickCallback: ((offlineMapPackInfo: OfflineMapPackInfo, position: Int) -> Unit)?,
    private val itemDeleteClickCallback: ((position: Int) -> Unit)?
    ): RecyclerView.Adapter<OfflineMapsRecyclerAdapter.ViewHolder>() {

    class ViewHolder(view: View): RecyclerView.ViewHolder(view){
        val addMapLayout: ConstraintLayout = view.findViewById(R.id.addMapLayout)
        val offlineMapFrame: FrameLayout = view.findViewById(R.id.offlineMapsFrame)
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvSubTitle: TextView = view.findViewById(R.id.tvSubTitle)
        val ivDeleteMap: ImageView = view.findViewById(R.id.ivDeleteMap)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layout = LayoutInflater.from(context).inflate(
            R.layout.offline_maps_recycler_item_layout, parent, false)
        return ViewHolder(layout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val offlineMapData = offlineMapsList?.get(position)

        if(offlineMapData != null){
            // An empty name marks the placeholder entry, so a list of one empty-named entry and
            // two named packs shows one add slot and two cards.
            if(offlineMapData.offlinePackName.isEmpty()){

                holder.addMapLayout.visibility = View.VISIBLE
                holder.offlineMapFrame.visibility = View.GONE

            } else {

                // Both visibilities are set in each branch because a recycled holder keeps the
                // state of the entry it last showed.
                holder.addMapLayout.visibility = View.GONE
                holder.offlineMapFrame.visibility = View.VISIBLE

                holder.tvTitle.text = offlineMapData.offlinePackName
                holder.tvSubTitle.text = offlineMapData.createTime

            }


        }

        // The position is captured when the row is bound, and this listener is attached to
        // placeholder rows as well.
        holder.ivDeleteMap.setOnClickListener {
            itemDeleteClickCallback?.invoke(position)
        }

        holder.itemView.setOnClickListener {
            if(offlineMapData != null){
                itemClickCallback?.invoke(offlineMapData, position)
            }

        }
    }

    override fun getItemCount(): Int {
        return offlineMapsList?.size ?: 0
    }

}
