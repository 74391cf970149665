/*
 * Shows a list of photos as grid cells. A null entry stands for an item that is still loading and
 * shows only a spinner. onBindViewHolder loads each real photo's uri through Glide and restores
 * its selection, as a checked toggle plus an overlay or, when showToggleFlag is false, as the
 * overlay alone. It then attaches click and toggle listeners. Those listeners look up the holder's
 * current position and entry when they fire, and pass the uri, view and position to the optional
 * callbacks.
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
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView

import com.aminography.redirectglide.GlideApp
import com.garverel.farwide.R
import com.garverel.farwide.screens.activities.GalleryPhoto

class GalleryPhotosAdapter(private val context: Context, items: ArrayList<GalleryPhoto?>,
                           private val showToggleFlag: Boolean,
                           private val itemClickCallback: ((Uri, View, Int) -> Unit)?,
                           private val itemToggleCheckCallback: ((Uri, View, Int, Boolean) -> Unit)?) : RecyclerView.Adapter<GalleryPhotosAdapter.ViewHolder>() {


    /**
     * Keeps a reference to the caller's list itself under a read-only type, so changes the caller
     * makes to that list are seen on the next count, bind or click.
     */
    private val mValues: List<GalleryPhoto?> = items

    override fun getItemCount(): Int {
        return mValues.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val mLayoutInflater = LayoutInflater.from(context)
        val view = mLayoutInflater.inflate(R.layout.photo_recycler_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        if (mValues[position] == null) {
            holder.mImageHolderFrame.setVisibility(View.GONE)
            holder.mProgressBar.setVisibility(View.VISIBLE)
        } else {
            // Undo the loading state a recycled holder may still show
            holder.mImageHolderFrame.setVisibility(View.VISIBLE)
            holder.mProgressBar.setVisibility(View.GONE)
            // Keep the previous binding's listener from firing on setChecked
            holder.mToggleButton.setOnCheckedChangeListener(null)

            try {
                // The photo is fitted inside the view, and the loader drawable is shown as a
                // thumbnail until it arrives. An exception thrown while the request is built or
                // started becomes a short toast instead of ending the bind.
                GlideApp.with(context)
                        .load(mValues[position]?.uri)
                        .fitCenter()
                        .thumbnail(GlideApp.with(context)
                                .load(R.drawable.farwide_loader_s))
                        .into(holder.mImageView)
            } catch (exception: Exception) {
                Toast.makeText(context,exception.message,Toast.LENGTH_SHORT).show()
            }

            // The checked state is set here while no toggle listener is attached, so restoring
            // selection never calls itemToggleCheckCallback.
            if(showToggleFlag) {
                if(mValues[position]!=null && mValues[position]!!.selectedFlag){
                    holder.mToggleButton.setChecked(true);
                    holder.mImageView.setForeground(AppCompatResources.getDrawable(context,R.drawable.image_overlay));
                }else{
                    holder.mToggleButton.setChecked(false);
                    holder.mImageView.setForeground(null);
                }
            }else{
                // With toggles off, selection is shown by the overlay alone. The overlay is
                // cleared for an unselected entry, since a recycled holder may still carry one.
                holder.mToggleButton.setVisibility(View.GONE);
                holder.mImageView.setForeground(if (mValues[position]!=null && mValues[position]!!.selectedFlag) AppCompatResources.getDrawable(context, R.drawable.image_overlay) else null);
            }

            // The entry is read again from mValues at click time, so it reflects list changes made
            // after binding. The position is the holder's current adapter position. Entries that are
            // null or lack a uri ignore the click.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // adapterPosition is NO_POSITION when the holder no longer maps to an item,
                    // such as after its item was removed. A click at that point is dropped.
                    val pos = holder.adapterPosition
                    if (itemClickCallback != null && pos != RecyclerView.NO_POSITION) {
                        if (mValues[pos] != null)
                            mValues[pos]!!.uri?.let { itemClickCallback.invoke(it, view, pos) }

                    }
                }
            })

            // Attached after the checked state is restored. Like the click listener, it reads the
            // position and entry when the event fires and drops events at NO_POSITION or for
            // entries without a uri.
            holder.mToggleButton.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override public fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                    val pos = holder.adapterPosition
                    if (itemToggleCheckCallback != null && pos != RecyclerView.NO_POSITION) {
                        if (mValues[pos] != null)
                            mValues[pos]!!.uri?.let { itemToggleCheckCallback.invoke(it, holder.itemView, pos, isChecked) }

                    }
                }
            })
        }
    }

    /**
     * Looks up the cell's child views once per holder, so binds reuse them. Each id is expected in
     * the inflated photo_recycler_item_layout.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        val mImageView: ImageView
        val mImageHolderFrame: FrameLayout
        val mProgressBar: ProgressBar
        val mToggleButton: ToggleButton

        init {
            this.mImageView = mView.findViewById(R.id.ivPhoto)
            this.mImageHolderFrame = mView.findViewById(R.id.imageHolderFrame)
            this.mProgressBar = mView.findViewById(R.id.loading)
            this.mToggleButton = mView.findViewById(R.id.selectionToggle)
        }
    }
}
