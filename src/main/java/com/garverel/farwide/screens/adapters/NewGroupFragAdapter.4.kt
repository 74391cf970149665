package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.ui.PlayerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.util.ArrayList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import timber.log.Timber

class NewGroupFragAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView){
        // The picture is shown optimistically before loading, and onLoadFailed switches back to
        // the initials.
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        // Decodes at 50x50 px whatever the view size, which keeps bitmaps small for the avatar.
        val requestOptions = RequestOptions().override(50, 50)
        GlideApp.with(context)
                .load(imageUrl)
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                        // Fall back to the initials when the picture can't be loaded
                        ivUserPic.visibility = View.GONE
                        tvUserInitials.visibility = View.VISIBLE
                        // Returning false lets Glide carry on with its normal failure handling.
                        // This listener only swaps the picture for the initials.
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        // Returning false lets Glide put the drawable into ivUserPic itself.
                        return false
                    }
                })
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivUserPic)
    }

    private fun populateAssociatedAreaCardView(jsonObject: JsonObject, holder: View){
        // Without an area card uid the whole circular card is hidden and nothing else is bound.
        if (Util.getStringFromJsonObject(jsonObject, "area_card_uid").length == 0) {
            holder.findViewById<FrameLayout>(R.id.cardCircularViewHolder).visibility = View.GONE
            return
        }
        val stateStr = Util.getStringFromJsonObject(jsonObject, "stcd")
        holder.findViewById<TextView>(R.id.tvState).text = stateStr
        holder.findViewById<TextView>(R.id.tvState).visibility = View.VISIBLE
        holder.findViewById<ImageView>(R.id.ivOverlayType).visibility = View.GONE
        // Only "H" and "F" keep the state text. Any other sub_type shows a layer icon instead and
        // returns before the tint is applied.
        val itemColorResource = if (Util.getStringFromJsonObject(jsonObject, "sub_type").contentEquals("H")) {
            R.color.fw_green_color //Text View background color
        } else if (Util.getStringFromJsonObject(jsonObject, "sub_type").contentEquals("F")) {
            R.color.fishingThemeColor //Text View background color
        } else {
            val layerName = Util.getStringFromJsonObject(jsonObject, "layer")
            // An empty layer name falls back to the generic circle icon.
            val drawableResId = if (layerName.isEmpty()) {
                R.drawable.icon_11_circle
            } else {
                Util.getLayerIconFromLayerName(layerName)
            }
            holder.findViewById<TextView>(R.id.tvState).visibility = View.GONE
            holder.findViewById<ImageView>(R.id.ivOverlayType).visibility = View.VISIBLE
            val layerIcon = decodeResource(context.resources, drawableResId)
            holder.findViewById<ImageView>(R.id.ivOverlayType).setImageBitmap(layerIcon)
            return
        }

        // The tint is reached only for the "H" and "F" sub types, where tvState is visible.
        holder.findViewById<TextView>(R.id.tvState).backgroundTintList = ColorStateList.valueOf(context.getColor(itemColorResource))
    }

    private fun loadVideoView(ivFeedPhoto: ImageView, ivPlayButton: ImageView, exoFeedVideo: PlayerView){
        ivFeedPhoto.foreground = ContextCompat.getDrawable(context, R.drawable.video_overlay)
    }

    private fun loadPhotoView(ivFeedPhoto: ImageView, ivPlayButton: ImageView, exoPlayerView: PlayerView){
        // Clears any overlay left on this image, such as the video overlay.
        ivFeedPhoto.foreground = null
        ivPlayButton.visibility = View.GONE
        exoPlayerView.visibility = View.GONE
    }

    private fun loadFeedMediaInImageView(feedMediaJsonObject: JsonObject, ivFeedPhoto: ImageView, ivPlayButton: ImageView, photoIndex: Int, holder: View):String{
        var photoUrl = ""
        var imageViewTag = ""
        // A non-empty "type" decides the kind. "I" is an image read from "url", and every other
        // type is treated as video and shows its "thumbnail".
        if(Util.getStringFromJsonObject(feedMediaJsonObject, "type").isNotEmpty()){
            if(Util.getStringFromJsonObject(feedMediaJsonObject, "type").contentEquals("I")){
                photoUrl = Util.getStringFromJsonObject(feedMediaJsonObject, "url")
                imageViewTag = loadPhoto(ivFeedPhoto, photoUrl, photoIndex, holder)
                loadPhotoView(ivFeedPhoto, ivPlayButton, holder.findViewById(R.id.exoplayer_feed_post))
            }
            else{
                photoUrl = Util.getStringFromJsonObject(feedMediaJsonObject, "thumbnail")
                imageViewTag = loadPhoto(ivFeedPhoto, photoUrl, photoIndex, holder)
                loadVideoView(ivFeedPhoto, ivPlayButton, holder.findViewById(R.id.exoplayer_feed_post))
            }
        }
        else{
            // Without a "type", a "feed_photo_url" means a photo, and otherwise the item is
            // treated as video through its "thumbnail".
            if(Util.getStringFromJsonObject(feedMediaJsonObject, "feed_photo_url").isNotEmpty()){
                photoUrl = Util.getStringFromJsonObject(feedMediaJsonObject, "feed_photo_url")
                imageViewTag = loadPhoto(ivFeedPhoto, photoUrl, photoIndex, holder)
                loadPhotoView(ivFeedPhoto, ivPlayButton, holder.findViewById(R.id.exoplayer_feed_post))

            }
            else{
                photoUrl = Util.getStringFromJsonObject(feedMediaJsonObject, "thumbnail")
                imageViewTag = loadPhoto(ivFeedPhoto, photoUrl, photoIndex, holder)
                loadVideoView(ivFeedPhoto, ivPlayButton, holder.findViewById(R.id.exoplayer_feed_post))
            }
        }
        return imageViewTag
    }

    private fun loadFeedMediaView(holder: View, feedMediaList: ArrayList<JsonObject>){
        // Hidden before the empty check, so an empty list leaves no media frame showing.
        holder.findViewById<FrameLayout>(R.id.photo1Frame).visibility = View.GONE
            if (feedMediaList.isEmpty()) return
        holder.findViewById<FrameLayout>(R.id.photo1Frame).visibility = View.VISIBLE
        // Frames 2 and 3 are reset here so each branch below only turns on the frames it fills.
        holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.GONE
        holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.GONE

            // Size 0 has already returned, so the else branch covers three or more items.
            when(feedMediaList.size){
                1 -> {  //Only one photo or video
                    holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.GONE
                    holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.GONE
                    loadFeedMediaInImageView(feedMediaList[0].jsonObject, holder.findViewById(R.id.ivFeedPhoto1), holder.findViewById(R.id.ivPlayButton1), -1, holder)
                    loadPortraitView(holder)
                }
                2 ->{ //Two photo/video
                    holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.VISIBLE

                    loadFeedMediaInImageView(feedMediaList[0].jsonObject, holder.findViewById(R.id.ivFeedPhoto1), holder.findViewById(R.id.ivPlayButton1), -1, holder)
                    loadFeedMediaInImageView(feedMediaList[1].jsonObject, holder.findViewById(R.id.ivFeedPhoto2), holder.findViewById(R.id.ivPlayButton2), -1, holder)

                    loadPortraitView(holder)
                }
                else->{ //More than 2 photos/videos
                            val photo1JsonObject = feedMediaList[0].jsonObject
                            // Only the first photo of a three-or-more layout passes index 0. All
                            // other calls pass -1.
                            loadFeedMediaInImageView(photo1JsonObject, holder.findViewById(R.id.ivFeedPhoto1), holder.findViewById(R.id.ivPlayButton1), 0, holder)

                            val photo2JsonObject = feedMediaList[1].jsonObject
                            loadFeedMediaInImageView(photo2JsonObject, holder.findViewById(R.id.ivFeedPhoto2), holder.findViewById(R.id.ivPlayButton2), -1, holder)

                            val photo3JsonObject = feedMediaList[2].jsonObject
                            loadFeedMediaInImageView(photo3JsonObject, holder.findViewById(R.id.ivFeedPhoto3), holder.findViewById(R.id.ivPlayButton3), -1, holder)

                            holder.findViewById<FrameLayout>(R.id.photo2Frame).visibility = View.VISIBLE
                            holder.findViewById<FrameLayout>(R.id.photo3Frame).visibility = View.VISIBLE
            }
        }

        // Only the first three items are shown. With four or more, "view all" appears over the
        // third frame.
        if(feedMediaList.size > 3){
            holder.findViewById<TextView>(R.id.tvViewAll).visibility = View.VISIBLE

            //Overlay the photo in the third frame
            holder.findViewById<ImageView>(R.id.ivFeedPhoto3).foreground = ContextCompat.getDrawable(context, R.drawable.image_overlay)
        }
    }

    //Use top photo view for the landscape view i.e change the photo frame orientation
    internal fun loadLandscapeView(holder: View) {
        // Cloning copies the layout's current constraints, so only the connections set below
        // change.
        val mConstraintSet1 = ConstraintSet()
        mConstraintSet1.clone(holder.findViewById<ConstraintLayout>(R.id.feedConstraintLayout))

        // photo1Frame spans the full width on top, and its bottom meets the top of photo2Frame.
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.BOTTOM, holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.TOP, 0)

        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        // photo2Frame and photo3Frame sit side by side in the bottom row, each touching the
        // other's edge.
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.RIGHT, holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.LEFT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.TOP, holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.BOTTOM, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.LEFT, holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.RIGHT, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        // photo3Frame hangs from photo1Frame's bottom like photo2Frame, so both bottom frames
        // start at the same height.
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.TOP, holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.BOTTOM, 0)
        mConstraintSet1.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        // photo1Frame and photo2Frame form a vertical chain, so equal weights split the height
        // evenly between the top frame and the bottom row when their heights are match-constraint.
        // For example, a 300 px layout gives 150 px to each.
        mConstraintSet1.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, 1.0F)
        mConstraintSet1.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, 1.0F)
        mConstraintSet1.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, 1.0F)
        mConstraintSet1.applyTo(holder.findViewById<ConstraintLayout>(R.id.feedConstraintLayout))

        Timber.e("::Loading landscape view")
    }

}
