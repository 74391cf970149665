/*
 * Pages through photos stored as JSON strings, building one page per position with the image, a
 * caption, an address, rounded corners and a close button. The close button and a long press on
 * the image each report the page position to a callback. instantiateItem adds the page to the
 * ViewPager and returns the view itself as the page key. destroyItem removes that view, and
 * isViewFromObject matches it by identity.
 */
package com.garverel.farwide.screens.adapters

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Outline
import android.os.Build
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

import org.json.JSONObject

class UserPhotosViewPagerSliderAdapter(
    private val context: Context,
    private val photosList : ArrayList<String>,
    private val closeButtonClickCallback: (position: Int) -> Unit,
    private val longPressCallback: (position: Int)->Unit
) : PagerAdapter() {

    private var inflater: LayoutInflater? = null


    override fun getCount(): Int {
        return photosList.size
    }


    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val imageLayout = inflater!!.inflate(R.layout.user_photos_slider_item, null)


        // Each page parses its string again; getString throws JSONException when "url",
        // "media_caption" or "media_address" is missing.
        val photoData = JSONObject(photosList[position])
        var url = photoData.getString("url")
        url = "https:$url"

        val photoView = imageLayout.findViewById<ImageView>(R.id.ivAlbumPhoto)
        val tvCaption1 = imageLayout.findViewById<TextView>(R.id.tvImageCaption1)
        tvCaption1.text = photoData.getString("media_caption")
        val tvImgAddress = imageLayout.findViewById<TextView>(R.id.tvImageCaption2)
        tvImgAddress.text = photoData.getString("media_address")

        Picasso.get().load(url).into(photoView)


        val curveRadius = 40.0F
        // The outline extends curveRadius past the bottom edge, so only the top corners look
        // rounded. For example, on a 300px-high view the rect spans 0 to 340, which puts the lower
        // curves outside the view.
        photoView.outlineProvider = object : ViewOutlineProvider() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun getOutline(view: View?, outline: Outline?) {
                outline?.setRoundRect(
                    0,
                    0,
                    view!!.width,
                    (view.height + curveRadius).toInt(),
                    curveRadius
                )
            }
        }


        // Without clipping, the outline would only shape the shadow and the image would draw
        // square corners.
        photoView.clipToOutline = true


        val closeButton = imageLayout.findViewById<ImageView>(R.id.ivCloseButton)
        closeButton.setOnClickListener {
            closeButtonClickCallback.invoke(position)
        }

        photoView.setOnLongClickListener {
            longPressCallback.invoke(position)
            true
        }

        // The returned view is the page key that destroyItem and isViewFromObject receive later.
        val vp = container as ViewPager
        vp.addView(imageLayout, 0)

        return imageLayout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }


    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }


    override fun getItemPosition(`object`: Any): Int {
        // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so removals
        // from photosList show up.
        return POSITION_NONE
    }


}
