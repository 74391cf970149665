/*
 * Binds JSON notification objects to rows of a RecyclerView, filling in the author name, action
 * text, time, author photo and post image for each row. onBindViewHolder reads fields through Util
 * helpers, picks an end icon for the action text from the "type" field, and starts Glide loads
 * whose listeners hide a view when its image fails. The author photo goes through
 * loadUserProfilePic, which shows the image view first and switches to the initials text only if
 * the load fails. The new-item dot depends on the shared Util.newNotificationsCount, which is read
 * again on every bind. Taps pass the row's JsonObject and its bind-time position to the optional
 * callback.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonObject

class FeedNotificationAdapter(
    private val context: Context,
    private val notificationsList: ArrayList<JsonObject>?,
    private val notificationClickCallback: ((selectedNotification: JsonObject, index: Int) -> Unit)?
) :
    RecyclerView.Adapter<FeedNotificationAdapter.ViewHolder>() {
    /**
     * Copy of Util.newNotificationsCount, refreshed at the start of each bind; rows whose position
     * is below it show the new-item dot.
     */
    private var newNotificationCount = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.feed_notification_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list gives zero rows, so RecyclerView binds nothing.
        return notificationsList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Read again on each bind, so a changed global count shows on rows as they are rebound.
        newNotificationCount = Util.newNotificationsCount
        val notification = notificationsList?.get(position)

        if (notification != null) {
            val userName =
                Util.getStringFromJsData(notification, arrayListOf("author", "name"), "")
            val authorUserId =
                Util.getStringFromJsData(notification, arrayListOf("author", "user_id"), "")
            // With an empty author id, no photo request is made and the initials text is not set
            // on this bind.
            if (authorUserId.isNotEmpty()) {
                holder.ivUserPic.scaleType = ImageView.ScaleType.CENTER_CROP
                loadUserProfilePic(
                    "https://search.app.example/profilePic?mseq=" + authorUserId,
                    holder.ivUserPic, holder.tvUserInitials
                )
                // Initials are set while the photo loads; they stay hidden unless the failure path
                // in loadUserProfilePic shows them.
                holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)
            }
            if (userName.isNotEmpty()) {
                // The name goes through Util.fromHtml before display, and an empty name collapses
                // the view instead.
                holder.tvUserName.text = Util.fromHtml(userName)
                holder.tvUserName.visibility = View.VISIBLE
            } else holder.tvUserName.visibility = View.GONE
            // The first newNotificationCount entries are the unseen ones
            if (position < newNotificationCount) {
                // For example, with a count of 3, positions 0 to 2 show the dot and position 3
                // onward hides it.
                holder.ivNewNotificationIndicator.visibility = View.VISIBLE
            } else {
                holder.ivNewNotificationIndicator.visibility = View.GONE
            }
            holder.tvNotificationText.text = Util.getStringFromJsonObject(notification, "action_text")
            val type = Util.getStringFromJsonObject(notification, "type")
            // The post image is shown by default; the NF branch, an empty feed_img or a failed
            // load hides it again.
            holder.ivPostPic.visibility = View.VISIBLE
            // Only the seven listed type codes change the action text's end icon: CC and CF share
            // the comments icon, and LC and LF share the like icon. Other codes leave the compound
            // drawables untouched.
            when {
                type.contentEquals("CC") -> {
                    holder.tvNotificationText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.comments,
                        0
                    )
                }
                type.contentEquals("CF") -> {
                    holder.tvNotificationText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.comments,
                        0
                    )
                }
                type.contentEquals("LC") -> {
                    holder.tvNotificationText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.like,
                        0
                    )
                }
                type.contentEquals("LF") -> {
                    holder.tvNotificationText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.like,
                        0
                    )
                }
                type.contentEquals("FU") -> {
                    holder.tvNotificationText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.ic_following_icon_1,
                        0
                    )
                }
                type.contentEquals("SF") -> {
                    holder.tvNotificationText.setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        R.drawable.share,
                        0
                    )
                }
                type.contentEquals("NF") -> {
                    holder.tvNotificationText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    // Clearing Glide first cancels any earlier photo request for this recycled
                    // view, so that request cannot overwrite the fixed new-post icon set next.
                    GlideApp.with(context).clear(holder.ivUserPic)
                    holder.ivUserPic.setImageResource(R.drawable.ic_newpost)
                    holder.ivUserPic.visibility = View.VISIBLE
                    holder.ivUserPic.scaleType = ImageView.ScaleType.CENTER
                    holder.tvUserInitials.visibility = View.GONE
                    holder.ivPostPic.visibility = View.GONE
                }
            }

            val time = Util.getStringFromJsonObject(notification, "create_time")
            if (time.isNotEmpty()) {
                // Util.getFeedTimeCaption turns the raw create_time string into the caption shown.
                holder.tvNotificationTime.text = Util.getFeedTimeCaption(time)
                holder.tvNotificationTime.visibility = View.VISIBLE
            } else holder.tvNotificationTime.visibility = View.GONE
            val feedImg = Util.getStringFromJsonObject(notification, "feed_img")
            if (feedImg.isNotEmpty()) {
                // Adds the https: scheme when the value lacks it, so a scheme-relative value
                // starting with // becomes a full https address. A value already starting with
                // https: is used unchanged.
                val picUrl = if (!feedImg.startsWith("https:")) "https:$feedImg" else feedImg
                GlideApp.with(context)
                    .load(picUrl)
                    .listener(object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            holder.ivPostPic.visibility = View.GONE
                            // Returning true tells Glide the failure is handled, so the error is
                            // not passed on to the target; hiding the view is the only visible
                            // result.
                            return true
                        }

                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide place the loaded drawable into ivPostPic
                            // as usual.
                            return false
                        }
                    })
                    .into(holder.ivPostPic)
            } else holder.ivPostPic.visibility = View.GONE
            // The lambda captures this bind's position, so the callback gets the index the row had
            // when it was last bound.
            holder.itemView.setOnClickListener { notificationClickCallback?.invoke(notification, position) }
        }
    }

    /**
     * Shows the photo view and hides the initials up front, then reverses that only if Glide
     * fails, so initials appear only as a fallback.
     */
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView) {
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        GlideApp.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // As with the post image, true marks the failure as handled, so Glide sets
                    // nothing on ivUserPic.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    return false
                }
            }).into(ivUserPic)
    }

    /**
     * Looks up each child view once per inflated row, so later binds reuse these references
     * instead of searching the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvUserName: TextView = view.findViewById(R.id.tvUserName)
        val tvUserInitials: TextView = view.findViewById(R.id.tvUserInitials)
        val ivUserPic: ImageView = view.findViewById(R.id.ivUserPic)
        val tvNotificationText: TextView = view.findViewById(R.id.tvNotificationText)
        val ivPostPic: ImageView = view.findViewById(R.id.ivPostPic)
        val ivNewNotificationIndicator: ImageView =
            view.findViewById(R.id.ivNewNotificationIndicator)
        val tvNotificationTime: TextView = view.findViewById(R.id.tvNotificationTime)
    }
}
