/*
 * Builds ViewPager pages that show photos from photosList, loaded by Picasso into an image view
 * with rounded top corners. Close-button taps and long presses are reported back to the owner with
 * the page's position. Each page is inflated fresh, added to the container and removed again in
 * destroyItem.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.Outline
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.squareup.picasso.Picasso
import com.garverel.farwide.R
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

import java.util.ArrayList

class AreaCardPhotosViewPagerSliderAdapter(private val context: Context, private val photosList:ArrayList<PhotoVideoThumbNail>,
                                           private val closeButtonClickCallback:((Int) -> Unit),
                                           private val longPressCallback:((Int) -> Unit)): PagerAdapter() {

    /**
     * Reassigned on every instantiateItem call; it only holds the most recent inflater.
     */
    private var inflater: LayoutInflater? = null

    override fun getCount(): Int {
        return photosList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView: View = inflater!!.inflate(R.layout.user_photos_slider_item, null)

        val photoData = photosList[position]
        var imageUrl = photoData.imageUrl!!
        if (!imageUrl.startsWith("https:")) {
            imageUrl = "https:$imageUrl"
        }

        val imageView: ImageView = itemView.findViewById(R.id.ivAlbumPhoto)
        val tvCaption1: TextView = itemView.findViewById(R.id.tvImageCaption1)
        // Both caption views are hidden, so photo pages never show captions.
        tvCaption1.visibility = View.INVISIBLE
        val tvCaption2: TextView = itemView.findViewById(R.id.tvImageCaption2)
        tvCaption2.visibility = View.INVISIBLE

        Picasso.get().load(imageUrl).into(imageView)

        // The outline reaches past the view's bottom by the radius, so only the top corners look
        // rounded: a 300px-high view gets a 340px rect with radius 40, and its lower corners fall
        // outside the clip.
        val curvedRadius = 40.0f
        imageView.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View?, outline: Outline?) {
                // This function is used to draw corner radius on image view
                outline?.setRoundRect(0, 0, view!!.width, (view.height + curvedRadius).toInt(), curvedRadius)
            }
        }
        imageView.clipToOutline = true

        // The callback receives the position captured when the page was built, so it matches the
        // list only while pages are rebuilt after each change.
        itemView.findViewById<ImageView>(R.id.ivCloseButton).setOnClickListener {
            closeButtonClickCallback(position)
        }

        // Returning true consumes the long press, so no click follows it.
        imageView.setOnLongClickListener {
            longPressCallback(position)
            true
        }

        (container as ViewPager).addView(itemView, 0)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }

    override fun getItemPosition(`object`: Any): Int {
        // Forces the pager to recreate its pages when the data set changes.
        return POSITION_NONE
    }

}
