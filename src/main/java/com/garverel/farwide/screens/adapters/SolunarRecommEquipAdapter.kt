/*
 * Fills a RecyclerView with equipment cards, one per title, pairing each title with an image that
 * Picasso downloads into the card.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.garverel.farwide.R

/**
 * Shows one card per entry in equipmentTitles, so the item count always equals its size.
 */
class SolunarRecommEquipAdapter(
    private val context: Context,
    private val equipmentTitles: Array<String>
) :
    RecyclerView.Adapter<SolunarRecommEquipAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.solunar_home_equip_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return equipmentTitles.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.tvEquipTitle.text = equipmentTitles[position]
        // Every row requests the same fixed remote address, so the picture does not depend on the
        // title or position; Picasso loads it asynchronously into the ImageView.
        Picasso.get().load("https://picsum.photos/200").into(holder.ivEquip)
    }

    /**
     * Looks up the title and image views once per inflated card.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvEquipTitle = view.findViewById<TextView>(R.id.tvEquipTitle)
        val ivEquip = view.findViewById<ImageView>(R.id.ivEquip)
    }
}
