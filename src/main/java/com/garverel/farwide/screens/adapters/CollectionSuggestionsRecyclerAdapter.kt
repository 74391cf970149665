/*
 * Binds search-result cards, given as JSON elements, to rows of the recently viewed item layout.
 * Each bind picks the add-state icon by looking up the card's uid in collectionUIDs. The heading
 * is the first non-empty value among area_name, title and station. Cards of sub_type H or F show a
 * coloured state badge and a subheading; every other card shows a layer icon and its header field.
 * A tap passes the card and the row view to itemClickCallback.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonElement

/**
 * Search results offered for a collection. Cards whose uid is already in the collection show the
 * "add" icon, the others "plus"; a tap passes the card and its row to itemClickCallback.
 */
class CollectionSuggestionsRecyclerAdapter(
    private val context: Context,
    private val searchResultList: List<JsonElement>,
    private val collectionUIDs: Set<String>,
    private val itemClickCallback: (JsonElement, View) -> Unit
) : RecyclerView.Adapter<CollectionSuggestionsRecyclerAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAddToCollection: ImageView = view.findViewById(R.id.ivAddToCollection)
        val ivOverlayIcon: ImageView = view.findViewById(R.id.ivOverlayType)
        val tvState: TextView = view.findViewById(R.id.tvState)
        val tvHeading: TextView = view.findViewById(R.id.tvHeading)
        val tvSubHeading: TextView = view.findViewById(R.id.tvSubHeading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.recently_viewed_list_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = searchResultList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = searchResultList[position]
        // jsonObject throws if the element is not a JSON object, so every entry of the list must
        // be one.
        val cardJson = item.jsonObject
        holder.ivAddToCollection.setImageResource(
            if (Util.getStringFromJsonObject(cardJson, "uid") in collectionUIDs) R.drawable.add else R.drawable.plus
        )
        val subType = Util.getStringFromJsonObject(cardJson, "sub_type")
        var stateName = Util.getStringFromJsonObject(cardJson, "region_code")
        // The state falls back from region_code to stcd when region_code is empty.
        if (stateName.isEmpty()) stateName = Util.getStringFromJsonObject(cardJson, "stcd")
        var heading = Util.getStringFromJsonObject(cardJson, "area_name")
        if (heading.isEmpty()) heading = Util.getStringFromJsonObject(cardJson, "title")
        if (heading.isEmpty()) heading = Util.getStringFromJsonObject(cardJson, "station")
        holder.tvHeading.text = heading
        // H and F share one layout: H gets the green badge and display_name, F gets the fishing
        // colour and reg_authority.
        if (subType == "H" || subType == "F") {
            holder.tvState.visibility = View.VISIBLE
            holder.tvState.backgroundTintList = ColorStateList.valueOf(
                context.getColor(if (subType == "H") R.color.fw_green_color else R.color.fishingThemeColor))
            holder.tvState.text = stateName
            holder.tvSubHeading.text = Util.getStringFromJsonObject(cardJson, if (subType == "H") "display_name" else "reg_authority")
            // Each branch sets the visibility of both the badge and the icon, because recycled
            // rows keep whatever the previous bind set.
            holder.ivOverlayIcon.visibility = View.GONE
        } else {
            holder.tvState.visibility = View.GONE
            holder.ivOverlayIcon.visibility = View.VISIBLE
            holder.tvSubHeading.text = Util.getStringFromJsonObject(cardJson, "header")
            val layerName = Util.getStringFromJsonObject(cardJson, "layer")
            // An empty layer name gets the plain circle icon; otherwise Util maps the name to an
            // icon.
            holder.ivOverlayIcon.setImageResource(
                if (layerName.isEmpty()) R.drawable.icon_11_circle else Util.getLayerIconFromLayerName(layerName))
        }
        // The listener is set again on every bind, so it holds this position's card and not one
        // from an earlier use of the row.
        holder.itemView.setOnClickListener { itemClickCallback(item, it) }
    }
}
