/*
 * Shows a mixed list of photo and video entries as grid cells. A null entry stands for an item
 * that is still loading and shows only a spinner. For each real entry, onBindViewHolder resets the
 * recycled cell and hands it to loadPhotoThumbNail or loadVideoThumbNail, which fill in the image,
 * duration and selection state. It then attaches click and toggle listeners that pass the entry's
 * uri and its bind-time position to the optional callbacks. showToggleFlag is fixed at
 * construction and decides whether selection is shown by a toggle plus an overlay, or by the
 * overlay alone.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.aminography.redirectglide.GlideApp
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.GalleryPhotoVideoInfo

import java.util.concurrent.TimeUnit

/**
 * galleryVideosList is read by index and may hold null placeholders. Either callback may be null,
 * and then that kind of event is dropped.
 */
class GalleryPhotoVideosRecyclerAdapter(private val context: Context,
                                        private val galleryVideosList: ArrayList<GalleryPhotoVideoInfo?>,
                                        private val showToggleFlag: Boolean,
                                        private val itemClickCallback: ((Uri, View, Int) -> Unit)?,
                                        private val itemToggleCheckCallback: ((Uri, View, Int, Boolean) -> Unit)?) : RecyclerView.Adapter<GalleryPhotoVideosRecyclerAdapter.ViewHolder>() {


    override fun getItemCount(): Int {
        return galleryVideosList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mLayoutInflater = LayoutInflater.from(context)
        val view = mLayoutInflater.inflate(R.layout.gallery_photo_video_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val photoVideoData = galleryVideosList.get(position)
        if (photoVideoData == null) {
            // A null entry shows only the spinner and ignores clicks.
            holder.itemView.setOnClickListener(null)
            holder.imageHolderFrame.setVisibility(View.GONE)
            holder.mProgressBar.setVisibility(View.VISIBLE)
        } else {
            // Undo the loading state a recycled holder may still show
            holder.imageHolderFrame.setVisibility(View.VISIBLE)
            holder.mProgressBar.setVisibility(View.GONE)
            // Keep the previous binding's listener from firing on setChecked
            holder.mToggleButton.setOnCheckedChangeListener(null)

            // Only an image takes the photo path. Every other value, including unknown ones, is
            // bound as a video.
            if (photoVideoData.type == Util.MEDIA_TYPE_IMAGE) {
                loadPhotoThumbNail(holder, photoVideoData)
            } else {
                loadVideoThumbNail(holder, photoVideoData)
            }

            // Each bind sets a new listener in place of the previous binding's, so a recycled cell
            // never reports an older entry.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (itemClickCallback != null) {
                        // position is the value captured when this cell was bound; it is not read
                        // again at click time. An entry whose uri is null ignores the click.
                        photoVideoData.uri?.let { itemClickCallback.invoke(it, view, position) }
                    }
                }
            })

            // This listener is attached only after the load method has restored the checked state,
            // so that restore never reaches itemToggleCheckCallback. Only later changes do.
            holder.mToggleButton.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override public fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                    if (itemToggleCheckCallback != null) {
                        photoVideoData.uri?.let { itemToggleCheckCallback.invoke(it, holder.itemView, position, isChecked) }
                    }
                }
            })
        }
    }

    private fun loadPhotoThumbNail(holder: ViewHolder, photoVideoData: GalleryPhotoVideoInfo) {
        //Normal Photo
        holder.ivPlayButton.setVisibility(View.GONE)
        // Hides the play icon and duration, which a recycled video cell may still be showing.
        holder.tvDuration.setVisibility(View.GONE)
        try {
            // Glide fits the photo from its uri inside the view and shows the loader drawable as a
            // thumbnail until the full image is ready. An exception thrown while the request is
            // built or started is shown as a short toast, and the bind goes on.
            GlideApp.with(context)
                    .load(photoVideoData.uri)
                    .fitCenter()
                    .thumbnail(GlideApp.with(context)
                            .load(R.drawable.farwide_loader_s))
                    .into(holder.ivPhoto)
        } catch (exception: Exception) {
            Toast.makeText(context,exception.message,Toast.LENGTH_SHORT).show()
        }


        //Overlay or selection
        if (showToggleFlag) {
            // selectedFlag sets both the toggle and the overlay, so the two stay in step. The
            // overlay is cleared when the entry is unselected, because a recycled holder may still
            // carry one.
            if (photoVideoData.selectedFlag) {
                holder.mToggleButton.setChecked(true)
                holder.ivPhoto.setForeground(AppCompatResources.getDrawable(context, R.drawable.image_overlay))
            } else {
                holder.mToggleButton.setChecked(false);
                holder.ivPhoto.setForeground(null);
            }
        } else {
            // With toggles off, selection is shown by the overlay alone.
            holder.mToggleButton.setVisibility(View.GONE)
            holder.ivPhoto.setForeground(if (photoVideoData.selectedFlag) AppCompatResources.getDrawable(context, R.drawable.image_overlay) else null)
        }
    }

    private fun loadVideoThumbNail(holder: ViewHolder, photoVideoData: GalleryPhotoVideoInfo) {
        //Video thumbnails
        holder.ivPlayButton.setVisibility(View.VISIBLE)

        //video duration
        val milliseconds = photoVideoData.duration?.toLong()
        // A null duration hides the label, so a recycled cell does not keep another video's time.
        if (milliseconds != null) {
            holder.tvDuration.setVisibility(View.VISIBLE)
            // Shows whole minutes, then the leftover seconds, each padded to two digits. For
            // example, 125000 ms gives 2 minutes and 125 − 120 = 5 seconds, so "02:05". Minutes
            // are not capped, so 3725000 ms shows "62:05".
            holder.tvDuration.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds), TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))))
        } else {
            holder.tvDuration.setVisibility(View.GONE)
        }

        try {
            // Videos load from thumbNailBitmap rather than from the uri, with the same loader
            // placeholder and toast on error as photos.
            GlideApp.with(context)
                    .load(photoVideoData.thumbNailBitmap)
                    .fitCenter()
                    .thumbnail(GlideApp.with(context)
                            .load(R.drawable.farwide_loader_s))
                    .into(holder.ivPhoto)
        } catch (exception: Exception) {
            Toast.makeText(context,exception.message,Toast.LENGTH_SHORT).show()
        }

        //Overlay or selection
        if(showToggleFlag) {
            if(photoVideoData.selectedFlag){
                holder.mToggleButton.setChecked(true);
                holder.ivPhoto.setForeground(AppCompatResources.getDrawable(context,R.drawable.image_overlay));
            }else{
                holder.mToggleButton.setChecked(false);
                holder.ivPhoto.setForeground(null);
            }
        }else{
            holder.mToggleButton.setVisibility(View.GONE);
            holder.ivPhoto.setForeground(if (photoVideoData.selectedFlag) AppCompatResources.getDrawable(context, R.drawable.image_overlay) else null);
        }

    }

    /**
     * Looks up the cell's child views once, when the holder is created, so every later bind reuses
     * them. Each id is expected in the inflated gallery_photo_video_item layout.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val ivPhoto: ImageView
        val imageHolderFrame: FrameLayout
        val mProgressBar: ProgressBar
        val mToggleButton: ToggleButton
        val ivPlayButton : ImageView
        val tvDuration : TextView


        init {
            this.ivPhoto = mView.findViewById(R.id.ivPhoto)
            this.imageHolderFrame = mView.findViewById(R.id.imageHolderFrame)
            this.mProgressBar = mView.findViewById(R.id.loading)
            this.mToggleButton = mView.findViewById(R.id.selectionToggle)
            this.ivPlayButton = mView.findViewById(R.id.ivPlayButton)
            this.tvDuration = mView.findViewById(R.id.tvDuration)
        }
    }
}
