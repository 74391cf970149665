/*
 * Binds album media JSON objects to slider pages that show either a zoomable photo or a video
 * thumbnail. onBindViewHolder picks a photo URL based on the media type. It then hands the holder
 * to loadFeedPhoto or loadVideoThumbNailView, which toggle which views are visible and load the
 * image. photoFromServerFlag chooses between Picasso with an https: prefix for server URLs and
 * Glide for other paths. The caller gets the page position when the close button is tapped, and
 * the media object when a video thumbnail is tapped.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.aminography.redirectglide.GlideApp
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.garverel.farwide.R
import com.garverel.farwide.Util

import java.util.ArrayList

import kotlinx.serialization.json.JsonObject

class FeedAlbumSliderAdapter(private val context: Context,
                             private val imagesList:ArrayList<JsonObject>,
                             private val showCloseButtonFlag:Boolean,
                             private val photoFromServerFlag:Boolean,
                             private val closeButtonClickCallback: ((position: Int) -> Unit)?,
                             private val mediaClickCallback:((mediaObj: JsonObject) -> Unit)?):RecyclerView.Adapter<FeedAlbumSliderAdapter.ViewHolder>() {
    class ViewHolder(view: View):RecyclerView.ViewHolder(view){
        val ivFeedImage=view.findViewById<PhotoView>(R.id.ivFeedImage)
        val ivFeedVideo=view.findViewById<ImageView>(R.id.ivFeedVideo)
        val ivPlayButton=view.findViewById<ImageView>(R.id.ivPlayButton)
        val videoThumbNailContainer=view.findViewById<FrameLayout>(R.id.videoThumbNailContainer)
        val ivCloseBtn=view.findViewById<ImageView>(R.id.ivCloseBtn)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view=LayoutInflater.from(context).inflate(R.layout.feed_album_slider_item,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount() =imagesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val  feedMediaData=imagesList[position]

        // Visibility is set in both branches on every bind, so a recycled holder never keeps
        // another item's close button state.
        if (!showCloseButtonFlag){
            holder.ivCloseBtn.visibility=View.GONE
        }else{
            holder.ivCloseBtn.visibility=View.VISIBLE
        }
        val mediaType=Util.getStringFromJsonObject(feedMediaData,"type")
        val feedPhotoUrl=if (mediaType.contentEquals("I"))
            Util.getStringFromJsonObject(feedMediaData,"url")
        else  Util.getStringFromJsonObject(feedMediaData,"feed_photo_url")


        // No photo URL means the media is a video; show its thumbnail instead
        if (feedPhotoUrl.isEmpty()){
            val videoThumbnail=Util.getStringFromJsonObject(feedMediaData,"thumbnail")
            loadVideoThumbNailView(holder,videoThumbnail)

        }else{
            loadFeedPhoto(holder,feedPhotoUrl)
        }

        // Only the video container carries this listener, and loadFeedPhoto hides that container,
        // so taps on photos never reach mediaClickCallback.
        holder.videoThumbNailContainer.setOnClickListener {
           mediaClickCallback?.invoke(feedMediaData)
        }

        holder.ivCloseBtn.setOnClickListener {
            // Passes the position captured when this item was bound.
            closeButtonClickCallback?.invoke(position)
        }


    }


    /**
     * Shows the video container and hides the photo. The play button appears at once for local
     * paths, but for server images only after a successful Picasso load, so a failed load leaves
     * no play button.
     */
    private fun loadVideoThumbNailView(holder:ViewHolder, imagePath:String){
        holder.videoThumbNailContainer.visibility=View.VISIBLE
        holder.ivPlayButton.visibility=View.GONE
        holder.ivFeedImage.visibility=View.GONE
        if(photoFromServerFlag){
            // Only a missing https: scheme is added: a server value beginning with two slashes
            // becomes https: followed by that value, while one already starting with https: is
            // used as is.
            val picassoUrl=if (!imagePath.startsWith("https:"))
                "https:${imagePath}"
            else imagePath

            Picasso.get()
                .load(picassoUrl)
                .placeholder(R.drawable.farwide_loader_m)
                .into(holder.ivFeedVideo,object : Callback{
                    override fun onSuccess() {
                        holder.ivPlayButton.visibility=View.VISIBLE
                    }

                    override fun onError(e: Exception?) {

                    }

                })
        }else{
            holder.ivFeedVideo.scaleType=ImageView.ScaleType.CENTER
            holder.ivPlayButton.visibility=View.VISIBLE
            GlideApp.with(context).load(imagePath)
                .fitCenter()
                .thumbnail(GlideApp.with(context).load(R.drawable.farwide_loader))
                .into(holder.ivFeedVideo)

        }

    }

    private fun loadFeedPhoto(holder: ViewHolder, imagePath: String){
        holder.videoThumbNailContainer.visibility=View.GONE
        holder.ivFeedImage.visibility=View.VISIBLE
        holder.ivPlayButton.visibility=View.GONE
        if(photoFromServerFlag){

            val picassoUrl=if (!imagePath.startsWith("https:"))
                "https:${imagePath}"
            else imagePath
            // The placeholder is drawn at CENTER, and the success callback switches to FIT_CENTER
            // once the real photo is in place; on error the scale type stays CENTER.
            holder.ivFeedImage.scaleType=ImageView.ScaleType.CENTER
            Picasso.get().load(picassoUrl)
                .placeholder(R.drawable.farwide_loader_m)
                .into(holder.ivFeedImage,object : Callback{
                    override fun onSuccess() {
                        holder.ivFeedImage.scaleType=ImageView.ScaleType.FIT_CENTER
                    }

                    override fun onError(e: Exception?) {

                    }

                })
        }else{
            // For local paths Glide shows the loader drawable as a thumbnail request until the
            // full image arrives, while its fitCenter transform scales the bitmap itself.
            holder.ivFeedImage.scaleType=ImageView.ScaleType.CENTER
            GlideApp.with(context).load(imagePath)
                .fitCenter()
                .thumbnail(GlideApp.with(context).load(R.drawable.farwide_loader))
                .into(holder.ivFeedImage)
        }
    }

}
