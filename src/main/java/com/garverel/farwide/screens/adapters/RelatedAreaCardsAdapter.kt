/*
 * Binds a list of related-area JSON objects to tiles showing their area_name and stcd fields. The
 * list is held as given and read by position, so changes to it need an adapter notification. Each
 * tile's listener captures the card object bound at that position.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

/**
 * Related area cards of an area card, one tile per card; a tap hands the card's json to onCardClick.
 */
class RelatedAreaCardsAdapter(
    private val context: Context,
    private val relatedAreas: ArrayList<JsonObject>,
    private val onCardClick: (JsonObject) -> Unit
) : RecyclerView.Adapter<RelatedAreaCardsAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvAreaName: TextView = view.findViewById(R.id.tvRelatedAreaName)
        val tvAreaState: TextView = view.findViewById(R.id.tvRelatedAreaState)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.related_area_card_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val card = relatedAreas[position]
        holder.tvAreaName.text = Util.getStringFromJsonObject(card, "area_name")
        // The stcd value is shown in the state field as stored.
        holder.tvAreaState.text = Util.getStringFromJsonObject(card, "stcd")
        // Hands back the JSON object itself, not its position.
        holder.itemView.setOnClickListener { onCardClick(card) }
    }

    override fun getItemCount(): Int = relatedAreas.size
}
