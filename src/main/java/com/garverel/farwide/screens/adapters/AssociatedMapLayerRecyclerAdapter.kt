/*
 * Shows a list of map-layer entries held as JSON elements, one row per entry, with a bookmark
 * icon, a layer icon, an area name and a file name. onCreateViewHolder inflates a row and
 * ViewHolder looks up its five views once. onBindViewHolder then reads the entry at the row's
 * position and fills those views. Taps go out through two callbacks given by the caller, one for
 * the whole row and one for the bookmark icon.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonElement
import timber.log.Timber

class AssociatedMapLayerRecyclerAdapter(
    private val context: Context,
    private val areaCardsList: ArrayList<JsonElement>?,
    private val itemClickCallback: ((JsonElement) -> Unit)?,
    private val itemFavClickCallback: ((JsonElement, Int, View) -> Unit)?) :
    RecyclerView.Adapter<AssociatedMapLayerRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.associated_map_layer_recycler_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The list must be non-null here, or this throws.
        return areaCardsList!!.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mapLayerIconFrame: FrameLayout = view.findViewById(R.id.mapLayerIconFrame)
        val ivMapLayerIcon: ImageView = view.findViewById(R.id.ivMapLayerIcon)
        val ivFavorite: ImageView = view.findViewById(R.id.ivFavorite)
        val tvOverlayType: TextView = view.findViewById(R.id.tvOverlayType)
        val tvAreaName: TextView = view.findViewById(R.id.tvAreaName)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Any exception while binding, such as an entry that is not a JSON object, is caught
            // below and logged, so the row's views keep whatever they already held.
            val mapLayerData = areaCardsList!![position].jsonObject

            val favValue = Util.getStringFromJsonObject(mapLayerData, "fav")
            var isFav = 0
            try {
                // A value that is not an integer throws here and is ignored, so isFav stays 0.
                // Example: "1" or "2" gives the filled bookmark, while "0", "yes" or an empty
                // value gives the outline one.
                isFav = favValue.toInt()
            } catch (e: Exception) {
            }

            if (favValue.isNotEmpty() && isFav != 0) holder.ivFavorite.setImageResource(R.drawable.bookmark_fill_1) else holder.ivFavorite.setImageResource(R.drawable.bookmark_1)

            val layerName = Util.getStringFromJsonObject(mapLayerData, "layer_name")
            var layerIcon = Util.getLayerWhiteIconFromLayerName(layerName)
            // 0 means no icon matched the layer name, so the default drawable is shown instead.
            if (layerIcon == 0) {
                layerIcon = R.drawable.and_default
            }

            var areaName = Util.getStringFromJsonObject(mapLayerData, "title")
            // An entry with an empty title falls back to its station name field.
            if (areaName.isEmpty()) areaName = Util.getStringFromJsonObject(mapLayerData, "station_nm")
            val overLayType = Util.getStringFromJsonObject(mapLayerData, "file_name")

            holder.tvAreaName.text = areaName
            holder.tvOverlayType.text = overLayType
            holder.ivMapLayerIcon.setImageResource(layerIcon)

            holder.itemView.setOnClickListener {
                itemClickCallback!!(mapLayerData)
            }

            holder.ivFavorite.setOnClickListener {
                // Passes the entry, the position this row was bound at, and the whole row view.
                itemFavClickCallback!!(areaCardsList[position], position, holder.itemView)
            }

        } catch (e: Exception) {
            Timber.e("%s",e.message)
        }
    }
}
