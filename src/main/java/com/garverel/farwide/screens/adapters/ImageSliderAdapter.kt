/*
 * Feeds a ViewPager the welcome slides from a fixed list, built once from string and drawable
 * resources. instantiateItem inflates one of two layouts depending on the slide's class, adds the
 * view to the container and returns that view as the page key. isViewFromObject then matches keys
 * by identity, and destroyItem removes the same view.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.garverel.farwide.R

/**
 * Welcome slides shown before sign-in: one text slide, then one slide per picture.
 */
class ImageSliderAdapter(private val context: Context) : PagerAdapter() {

    /**
     * Typed as List<Any> so it can hold both slide classes. instantiateItem tells them apart with
     * an is check, so an element of any other class would throw at the cast in the else branch.
     */
    private val slides: List<Any> = listOf(
        SliderTextData(context.getString(R.string.slider_welcome_heading), context.getString(R.string.slider_welcome_caption)),
        SliderImageData(R.drawable.slider_maps, context.getString(R.string.slider_maps_heading), context.getString(R.string.slider_maps_caption)),
        SliderImageData(R.drawable.slider_feed, context.getString(R.string.slider_feed_heading), context.getString(R.string.slider_feed_caption)),
        SliderImageData(R.drawable.slider_solunar, context.getString(R.string.slider_solunar_heading), context.getString(R.string.slider_solunar_caption))
    )

    override fun getCount(): Int {
        return slides.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The key returned by instantiateItem is the page view itself, so a reference comparison
        // is enough.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(context)
        val slide = slides[position]
        val itemView: View
        // Image slides use image_slider_item, with a picture, heading and caption. Text slides use
        // image_slider_text_item, with only a heading and caption.
        if (slide is SliderImageData) {
            itemView = inflater.inflate(R.layout.image_slider_item, container, false)
            itemView.findViewById<ImageView>(R.id.ivSliderImage).setImageResource(slide.imageId)
            itemView.findViewById<TextView>(R.id.tvCaptionHeading).text = slide.captionHeading
            itemView.findViewById<TextView>(R.id.tvCaption).text = slide.caption
        } else {
            slide as SliderTextData
            itemView = inflater.inflate(R.layout.image_slider_text_item, container, false)
            itemView.findViewById<TextView>(R.id.tvCaptionHeading).text = slide.captionHeading
            itemView.findViewById<TextView>(R.id.tvCaption).text = slide.caption
        }
        // PagerAdapter expects instantiateItem to attach the page to the container itself.
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The key is the view that instantiateItem added, so it is removed directly.
        container.removeView(`object` as View)
    }
}
