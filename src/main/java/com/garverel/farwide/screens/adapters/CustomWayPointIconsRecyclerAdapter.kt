/*
 * Shows a list of WayPointIcon entries as rows, each with its description, its drawable and a
 * tinted frame behind the icon. Selected entries get bold dark text and the others regular grey
 * text, so the caller changes isSelected on the objects and notifies the adapter to restyle. A tap
 * captures the tinted frame as a bitmap and builds a name from the icon's API name and its
 * background color string. It then hands the entry, position, bitmap and name to the callback.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.WayPointIcon

import java.util.Locale

/**
 * The click callback is nullable; with null, taps still capture the bitmap and build the name, but
 * nothing receives them.
 */
class CustomWayPointIconsRecyclerAdapter(private val context: Context, private val iconsList: List<WayPointIcon>, private val itemClickCallback: ((wayPointIcon: WayPointIcon, position: Int, bmpdrawable: Bitmap, iconName: String) -> Unit)?) : RecyclerView.Adapter<CustomWayPointIconsRecyclerAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvWayPointType = view.findViewById(R.id.tvWayPointType) as TextView
         val wayPointIconFrame = view.findViewById(R.id.wayPointIconFrame) as FrameLayout
        val ivWayPointIcon = view.findViewById(R.id.ivWayPointIcon) as ImageView
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemsListItem = LayoutInflater.from(context).inflate(R.layout.waypoint_icons_list_item, parent, false)
        return ViewHolder(itemsListItem)
    }

    override fun getItemCount(): Int {
        return iconsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val openSansBold = ResourcesCompat.getFont(this.context, R.font.opensans_bold)
        val openSansRegular = ResourcesCompat.getFont(this.context, R.font.opensans_regular)

        val wayPoint = iconsList[position]

        // Putting each word on its own line means "Camp Site" shows as two stacked lines under the
        // icon.
        val newTextValue = wayPoint.iconDescription.replace(" ", "\r\n")
        holder.tvWayPointType.text = newTextValue

        holder.ivWayPointIcon.setImageDrawable(ContextCompat.getDrawable(context, wayPoint.iconId))

        // Both branches set the color and the typeface, because a recycled holder keeps the
        // styling of the row it showed before.
        if (wayPoint.isSelected) {
            holder.tvWayPointType.setTextColor(ContextCompat.getColor(context,R.color.farwideTextColorDark))
            holder.tvWayPointType.typeface = openSansBold
        } else {
            holder.tvWayPointType.setTextColor(ContextCompat.getColor(context,R.color.farwideTextColorGrey))
            holder.tvWayPointType.typeface = openSansRegular
        }

        // bgColor holds a color resource id, and 0 means no color was chosen, so the frame falls
        // back to dark grey; the click handler below uses the same fallback.
        if (wayPoint.bgColor != 0)
            holder.wayPointIconFrame.backgroundTintList = ColorStateList.valueOf(context.getColor(wayPoint.bgColor!!))
        else
            holder.wayPointIconFrame.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.FarwideDarkGrey))

        holder.itemView.setOnClickListener {

            // The snapshot is taken at click time, so it holds the frame with its tint and icon
            // exactly as laid out on screen.
            val bmp = getBitmap(holder.wayPointIconFrame)

            // Color resources read as "#ffRRGGBB"; the alpha prefix is dropped for the API icon name
            val colorName : String = this.context.resources.getString(if (wayPoint.bgColor != 0) wayPoint.bgColor!! else R.color.FarwideDarkGrey)

            // For example, an API name "camp site" and a color string "#ff3366cc" give
            // "camp_site_#3366cc".
            val newName = colorName.replace("#ff","#").toLowerCase(Locale.getDefault())
            val apiIconName = wayPoint.iconNameInApiResult.replace(" ","_")+"_"+ newName
            itemClickCallback?.invoke(wayPoint,position, bmp,apiIconName)
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size; Bitmap.createBitmap throws
     * if width or height is 0, so the view must already be laid out.
     */
    private fun getBitmap(view: FrameLayout): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        return bitmap
    }


}
