/*
 * Binds a list of post JSON objects, including null placeholders, to grid cells. Each bind resets
 * every view to hidden, then shows either the spinner for a null entry or a preview. The preview
 * is the first media of the post, or of the shared post it wraps, shown as an image, otherwise the
 * caption as text. The list is read live by position, so whoever adds the placeholder or a page
 * must notify the adapter.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

/**
 * Grid cells previewing posts: the first photo or video thumbnail, else the caption. A null entry
 * is the loading cell of an older page. A tap hands the cell's position to onItemClick.
 */
class MyFeedPreviewRecyclerAdapter(
    private val context: Context,
    private val feedsList: ArrayList<JsonObject?>,
    private val onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<MyFeedPreviewRecyclerAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val ivFeedPreview: ImageView = v.findViewById(R.id.ivFeedPreview)
        val ivVideoIcon: ImageView = v.findViewById(R.id.ivVideoIcon)
        val tvFeedCaption: TextView = v.findViewById(R.id.tvFeedCaption)
        val pbLoading: ProgressBar = v.findViewById(R.id.pbLoading)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.my_feed_preview_item, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount() = feedsList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val feed = feedsList[position]
        // The spinner shows only for the null placeholder.
        holder.pbLoading.visibility = if (feed == null) View.VISIBLE else View.GONE
        // Holders are recycled, so the preview, video icon and caption are hidden before this post
        // decides which to show.
        holder.ivFeedPreview.visibility = View.GONE
        holder.ivVideoIcon.visibility = View.GONE
        holder.tvFeedCaption.visibility = View.GONE
        // A placeholder stops here with only the spinner showing.
        if (feed == null) return

        // A shared post shows the media of the post it wraps.
        val sharedFeed = Util.getJsonObjectFromJsData(feed, "shared_feed")
        // An empty shared_feed object means the post is not a share, so its own feed_media is
        // used.
        val media = Util.getJsonArrayFromJsData(if (sharedFeed.isEmpty()) feed else sharedFeed, "feed_media")
        // A first element that is not a JSON object is treated like no media at all.
        val firstMedia = if (media.isEmpty()) null else media[0] as? JsonObject
        var url = ""
        if (firstMedia != null) {
            // Type "V" marks a video, whose preview comes from thumbnail. Any other type uses url.
            val isVideo = Util.getStringFromJsonObject(firstMedia, "type") == "V"
            url = Util.getStringFromJsonObject(firstMedia, if (isVideo) "thumbnail" else "url")
            // For either kind, feed_photo_url is tried when the first key is empty.
            if (url.isEmpty()) url = Util.getStringFromJsonObject(firstMedia, "feed_photo_url")
            // The video icon is set before the url check, so a video with no preview url shows the
            // icon over the caption.
            if (isVideo) holder.ivVideoIcon.visibility = View.VISIBLE
        }
        if (url.isNotEmpty()) {
            if (url.startsWith("//")) url = "https:$url"
            holder.ivFeedPreview.visibility = View.VISIBLE
            GlideApp.with(context).load(url).centerCrop().into(holder.ivFeedPreview)
        } else {
            // With no preview url, the caption is converted from HTML and shown instead.
            holder.tvFeedCaption.text = Util.fromHtml(Util.getStringFromJsonObject(feed, "caption"))
            holder.tvFeedCaption.visibility = View.VISIBLE
        }
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            // A cell removed while a click was pending has NO_POSITION, and that click is ignored.
            if (pos != RecyclerView.NO_POSITION) onItemClick(pos)
        }
    }
}
