/*
 * Renders an event's content blocks in a RecyclerView, with every kind of row using the same
 * layout. onBindViewHolder gets the row kind from getItemViewType, which indexes typeList, so
 * typeList must be at least as long as contentData. Each bind first resets the title, image and
 * View All, then fills the text and the optional image for that kind. Images go through loadImage,
 * which loads them with Glide and wires the tap to onMediaClick, while the gallery's View All goes
 * to onViewAllClick.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The event's content blocks, one row per event_info entry; typeList holds the row kinds
 * (1 text, 2 gallery, 3 image, 4 contact, 5 sponsor) in the same order as contentData.
 */
class EventsDetailsContentAdapter(
    private val context: Context,
    private val contentData: ArrayList<JsonObject>,
    private val typeList: ArrayList<groupFeedItemType>,
    private val onViewAllClick: () -> Unit,
    private val onMediaClick: (JsonArray, Int) -> Unit
) : RecyclerView.Adapter<EventsDetailsContentAdapter.ViewHolder>() {

    /**
     * The view type is the viewType of the groupFeedItemType at the same index in typeList.
     */
    override fun getItemViewType(position: Int): Int = typeList[position].viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.custom_event_content_item, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int = contentData.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val data = contentData[position]
        val title = Util.getStringFromJsData(data, arrayListOf("title"), "")
        holder.tvTitle.text = title
        // An empty title hides the title view rather than leaving a blank line.
        holder.tvTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        // Holders are reused across row kinds, so the image and View All are hidden up front. The
        // branches below only switch them back on.
        holder.ivContent.visibility = View.GONE
        holder.tvViewAll.visibility = View.GONE
        when (getItemViewType(position)) {
            1 -> holder.tvText.text = Util.getStringFromJsData(data, arrayListOf("text"), "")
            2 -> {
                val images = Util.getJsonArrayFromJsData(data, "images")
                // A gallery row shows no body text. Its image is the first entry's url, and the
                // whole images array is passed on so a tap opens the full set.
                holder.tvText.text = ""
                if (images.isNotEmpty()) {
                    loadImage(holder, Util.getStringFromJsData(images[0] as JsonObject, arrayListOf("url"), ""), images)
                    holder.tvViewAll.visibility = View.VISIBLE
                    holder.tvViewAll.setOnClickListener { onViewAllClick.invoke() }
                }
            }
            3 -> {
                val url = Util.getStringFromJsData(data, arrayListOf("url"), "")
                holder.tvText.text = Util.getStringFromJsData(data, arrayListOf("caption"), "")
                // A single image is wrapped in a one-item array of {"url": url}, so onMediaClick
                // receives the same shape as it does for a gallery.
                loadImage(holder, url, JsonArray(listOf(JsonObject(mapOf("url" to JsonPrimitive(url))))))
            }
            // Joins whichever of name, email and phone are non-empty, one per line. For example,
            // name A and phone B with no email give "A\nB".
            4 -> holder.tvText.text = listOf("name", "email", "phone")
                .map { Util.getStringFromJsData(data, arrayListOf(it), "") }
                .filter { it.isNotEmpty() }
                .joinToString("\n")
            5 -> {
                val logo = Util.getStringFromJsData(data, arrayListOf("url"), "")
                // A sponsor shows its name as the text, and its logo, read from the url key, as
                // the image.
                holder.tvText.text = Util.getStringFromJsData(data, arrayListOf("name"), "")
                if (logo.isNotEmpty()) loadImage(holder, logo, JsonArray(listOf(JsonObject(mapOf("url" to JsonPrimitive(logo))))))
            }
        }
    }

    private fun loadImage(holder: ViewHolder, url: String, media: JsonArray) {
        // An empty url leaves the image hidden, as reset in onBindViewHolder.
        if (url.isEmpty()) return
        holder.ivContent.visibility = View.VISIBLE
        GlideApp.with(context).load(if (url.startsWith("//")) "https:$url" else url).into(holder.ivContent)
        // The media array is always opened at index 0.
        holder.ivContent.setOnClickListener { onMediaClick.invoke(media, 0) }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvContentTitle)
        val tvText: TextView = itemView.findViewById(R.id.tvContentText)
        val ivContent: ImageView = itemView.findViewById(R.id.ivContentImage)
        val tvViewAll: TextView = itemView.findViewById(R.id.tvContentViewAll)
    }
}
