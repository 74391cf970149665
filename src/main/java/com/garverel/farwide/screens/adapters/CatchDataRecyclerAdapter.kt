/*
 * Binds a list of catch records, each a JSON object, into RecyclerView rows that show location,
 * name, notes, a time caption, a photo and a type label. onCreateViewHolder inflates one row
 * layout and ViewHolder caches its views. onBindViewHolder fills those views from the record at
 * that position and sets two click listeners. Each listener hands the record back through an
 * optional callback, and the options area also passes the position. A null list shows zero rows.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class CatchDataRecyclerAdapter(private val context: Context,
                               private val catchList:ArrayList<JsonObject>?,
                               private val catchItemClickCallback:((catchData:JsonObject)->Unit)?,
                               private val catchOptionsClickCallback:((catchData:JsonObject,position: Int)->Unit)?)
    :RecyclerView.Adapter<CatchDataRecyclerAdapter.ViewHolder>(){

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCatchLocation: TextView = itemView.findViewById(R.id.tvCatchLocation)
        val tvCatchName: TextView = itemView.findViewById(R.id.tvCatchName)
        val tvCatchType: TextView = itemView.findViewById(R.id.tvCatchType)
        val tvNotes: TextView = itemView.findViewById(R.id.tvNotes)
        val tvCatchDateTime: TextView = itemView.findViewById(R.id.tvCatchDateTime)
        val ivCatchPic: ImageView = itemView.findViewById(R.id.ivCatchPic)
        /**
         * This view is nullable, so when the layout has no such view the options listener below is
         * simply not set.
         */
        val llCatchOptions: LinearLayout? = itemView.findViewById(R.id.llCatchOptions)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(context).inflate(R.layout.custom_catch_data_listitem, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return catchList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val catchData: JsonObject? = catchList?.get(position)
        if (catchData != null) {
            // City and state are read from the nested "location" object, empty parts are dropped
            // and the rest are joined. For example, "Austin" and "" give "Austin", both present
            // give "Austin, TX", and both empty give "".
            val catchLocation = listOf("city", "state").map { Util.getStringFromJsData(catchData, arrayListOf("location", it), "") }
                .filter { it.isNotEmpty() }.joinToString(", ")
            holder.tvCatchLocation.text = catchLocation
            holder.tvCatchName.text = Util.getStringFromJsonObject(catchData, "catch_name")
            holder.tvNotes.text = Util.getStringFromJsonObject(catchData, "notes")
            holder.tvCatchDateTime.text = Util.getCatchTimeCaption(Util.getStringFromJsonObject(catchData, "catch_date"))
            val image = Util.getStringFromJsonObject(catchData, "images")
            val imgURL = if (image.isNotEmpty()) {
                if(!image.startsWith("https:", true))"https:$image" else image
            }
            else ""
            // An empty URL is turned into null so Picasso gets no path to fetch. error_outline is
            // shown when a load fails.
            Picasso.get().load(imgURL.ifEmpty { null })
                .error(R.drawable.error_outline).into(holder.ivCatchPic)
            // Only the codes "F" and "H" set the type label and its colour. Any other code clears
            // the label text.
            if(Util.getStringFromJsonObject(catchData,"catch_type") == "F")
            {
            holder.tvCatchType.text = "Fishing"
            holder.tvCatchType.setTextColor(
                ResourcesCompat.getColor(context.resources, R.color.fishingThemeColor, null)
            )
            }
            else if(Util.getStringFromJsonObject(catchData,"catch_type") == "H")
            {
                holder.tvCatchType.text = "Hunting"
                holder.tvCatchType.setTextColor(
                    ResourcesCompat.getColor(context.resources, R.color.fw_green_color, null)
                )
            }
            else holder.tvCatchType.text = ""
            Timber.e("creating feed entry $position")

        }
        // The listener is reassigned on every bind and captures this bind's record, so a recycled
        // row does not report its previous record. When the record is null, a tap does nothing.
        holder.itemView.setOnClickListener {
            if (catchData != null) catchItemClickCallback?.invoke(catchData)
        }
        holder.llCatchOptions?.setOnClickListener {
            // The position reported is the one captured when the row was bound.
            if (catchData != null) catchOptionsClickCallback?.invoke(catchData, position)
        }
    }

}
