/*
 * Lists users, each a JsonObject with name and user_id, showing a profile picture or initials and
 * a follow button styled by the signed-in user and the followed ids. onBindViewHolder reads both
 * fields, sets the name and initials, requests the picture and wires the taps. The picture
 * container and the name go to profileClickCallback, and the button goes to btnClickCallback, each
 * with the row's JsonObject and the tapped view. followList is checked on every bind, so changes
 * to that list show after a rebind.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util

import kotlinx.serialization.json.JsonObject

class FeedLikesListRecyclerAdapter(
    private val context: Context,
    private val usersList: ArrayList<JsonObject>?,
    private val followList: ArrayList<String>,
    private val btnClickCallback: ((jObj: JsonObject, btnView: View) -> Unit)? = null,
    private val profileClickCallback: ((jObj: JsonObject, btnView: View) -> Unit)? = null
) : RecyclerView.Adapter<FeedLikesListRecyclerAdapter.ViewHolder>() {
    /**
     * Read once when the adapter is built, so a later change to Util.feedUserId does not reach
     * this adapter's rows.
     */
    private val loggedUserId = Util.feedUserId

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvUserName: TextView = view.findViewById(R.id.tvUserName)
        val btnFollowRemove: MaterialButton = view.findViewById(R.id.btnFollowRemove)
        val tvUserInitials: TextView = view.findViewById(R.id.tvUserInitials)
        val userPicContainer: CardView = view.findViewById(R.id.userPicContainer)
        val ivUserPic: ImageView = view.findViewById(R.id.ivUserPic)
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.follower_following_list_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null list shows no rows, and onBindViewHolder returns early in the same case.
        return usersList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = usersList?.get(position) ?: return
        val userName = Util.getStringFromJsonObject(item, "name")
        val userId = Util.getStringFromJsonObject(item, "user_id")

        holder.tvUserName.text = Util.fromHtml(userName)
        holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)
        // The picture is assumed first, and the initials appear only if the Glide request fails.
        holder.tvUserInitials.visibility = View.GONE
        holder.ivUserPic.visibility = View.VISIBLE

        val picUrl = "https://search.app.example/profilePic?mseq=$userId"
        if (picUrl.isNotEmpty()){
            loadUserProfilePic(picUrl,holder.ivUserPic,holder.tvUserInitials)
        }

        holder.userPicContainer.setOnClickListener {
            profileClickCallback?.invoke(item,it)
        }
        holder.tvUserName.setOnClickListener {
            profileClickCallback?.invoke(item,it)
        }

        holder.btnFollowRemove.setOnClickListener {
            btnClickCallback?.invoke(item,it)
        }
        // There are three button states. The signed-in user's own row hides the button. An id
        // found in followList gets the following styling with a white tint and grey text. Any
        // other id gets the follow styling with a green tint and white text. For example, with
        // followList ["42"], a row whose user_id is 42 shows the following state. Every branch
        // sets visibility, so a recycled row never keeps a stale state.
        if (userId.contentEquals(loggedUserId)){
            holder.btnFollowRemove.visibility = View.GONE
        }else if (followList.contains(userId)){
            holder.btnFollowRemove.visibility = View.VISIBLE
            holder.btnFollowRemove.text = context.getString(R.string.str_following)
            holder.btnFollowRemove.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.white))
            holder.btnFollowRemove.setTextColor(ContextCompat.getColor(context,R.color.farwideTextColorGrey))
        }else{
            holder.btnFollowRemove.visibility = View.VISIBLE
            holder.btnFollowRemove.text = context.getString(R.string.str_follow)
            holder.btnFollowRemove.backgroundTintList = ColorStateList.valueOf(context.getColor(R.color.fw_green_color))
            holder.btnFollowRemove.setTextColor(ContextCompat.getColor(context,R.color.white))
        }
    }

    private fun loadUserProfilePic(
        imageUrl: String,
        ivUserPic:ImageView,
        tvUserInitials: TextView
    ){

                // This is reset here too because a recycled view may still show the initials from
                // an earlier failure.
                ivUserPic.visibility = View.VISIBLE
                tvUserInitials.visibility = View.GONE

                // Fall back to the initials when the picture can't be loaded
                GlideApp.with(context).load(imageUrl).listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Glide calls this on failure, so the initials take the picture's place.
                        ivUserPic.visibility = View.GONE
                        tvUserInitials.visibility = View.VISIBLE
                        // Returning true marks the failure as handled, so Glide does not apply its
                        // own error handling to ivUserPic.
                        return true
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide set the loaded drawable on ivUserPic.
                        return false
                    }

                }).into(ivUserPic)
            }

    }
