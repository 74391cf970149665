/*
 * Binds a list of user JSON objects to follower/following rows in a RecyclerView. Each row shows
 * the user's name, a profile picture fetched by user id with the user's initials as a fallback,
 * and a follow/remove button. The button's label, colour and visibility depend on two things:
 * whether the row's "user_id" is in myFollowerFollowingList, and isListTypeFollower. The button is
 * hidden for the logged-in user, whose id is read from the "user-info" JSON in shared preferences.
 * Taps on the photo, the name and the button pass the row's JsonObject back through the
 * constructor callbacks, and the adapter never changes its lists itself.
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

/**
 * myFollowerFollowingList holds user ids compared against each row's "user_id". Either callback
 * may be null, in which case that tap does nothing.
 */
class FollowerFollowingRecyclerAdapter(
    private val context: Context,
    private val usersList: ArrayList<JsonObject>?,
    private val myFollowerFollowingList: ArrayList<String>,
    private val isListTypeFollower: Boolean,
    private val btnClickCallback: ((userObject: JsonObject, v: View) -> Unit)?,
    private val photoClickCallback: ((userObject: JsonObject, v: View) -> Unit)?
) :
    RecyclerView.Adapter<FollowerFollowingRecyclerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.follower_following_list_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        // A null usersList gives zero rows, so onBindViewHolder never calls get on it.
        return usersList?.size ?: 0
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val userObject = usersList?.get(position)

        if (userObject != null) {
            val userName = Util.getStringFromJsonObject(userObject, "name")
            val mongoUserId = Util.getStringFromJsonObject(userObject, "user_id")

            holder.tvUserName.text = Util.fromHtml(userName)

            // The picture address is built only from the row's "user_id", so every bind issues a
            // new Glide request for that id.
            val profilePicUrl = "https://search.social.example/profilePic?mseq=$mongoUserId"
            holder.tvUserInitials.visibility = View.GONE
            holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)

            holder.userPicContainer.setOnClickListener {
                photoClickCallback?.invoke(userObject, it)
            }

            holder.tvUserName.setOnClickListener {
                photoClickCallback?.invoke(userObject, it)
            }

            if (profilePicUrl.isNotEmpty()) {
                loadUserProfilePic(profilePicUrl, holder.ivUserPic, holder.tvUserInitials)
            }

            // Four outcomes: listed in a follower list shows "remove" in white; listed in a
            // following list shows "following" in white; unlisted in a follower list hides the
            // button; unlisted in a following list shows "follow" in green.
            if (myFollowerFollowingList.contains(mongoUserId)) {
                if (isListTypeFollower) {
                    holder.btnFollowRemove.text = context.getString(R.string.str_remove)
                } else {
                    holder.btnFollowRemove.text = context.getString(R.string.str_following)
                }
                holder.btnFollowRemove?.visibility = View.VISIBLE
                holder.btnFollowRemove?.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white))
                holder.btnFollowRemove?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.FarwideDarkGrey
                    )
                )
            } else {
                if (isListTypeFollower) {
                    // INVISIBLE rather than GONE keeps the button's space, so row layout matches
                    // rows that show it.
                    holder.btnFollowRemove?.visibility = View.INVISIBLE
                } else {
                    holder.btnFollowRemove.text = context.getString(R.string.str_follow)
                    holder.btnFollowRemove?.visibility = View.VISIBLE
                }
                // Every branch sets visibility, tint and text colour explicitly because recycled
                // holders keep whatever the previous row set, including GONE from the self check
                // below.
                holder.btnFollowRemove?.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fw_green_color))
                holder.btnFollowRemove?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.white
                    )
                )
            }

            holder.btnFollowRemove.setOnClickListener {
                btnClickCallback?.invoke(userObject, it)
            }

            // The logged-in user cannot follow or remove themselves
            if (mongoUserId == getLoggedInUserIDFromSharedPref(holder.tvUserName.context)) {
                // This runs after the branches above, so it overrides whatever visibility they
                // chose.
                holder.btnFollowRemove.visibility = View.GONE
            }
        }

    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvUserName = view.findViewById<TextView>(R.id.tvUserName)
        val btnFollowRemove = view.findViewById<MaterialButton>(R.id.btnFollowRemove)
        val tvUserInitials = view.findViewById<TextView>(R.id.tvUserInitials)
        val ivUserPic = view.findViewById<ImageView>(R.id.ivUserPic)
        val userPicContainer = view.findViewById<CardView>(R.id.userPicContainer)
    }

    /**
     * The context must be a FragmentActivity or the cast throws. The stored JSON is parsed again
     * on every bind. Returns an empty string when nothing is stored or the object is empty, which
     * then matches only rows whose "user_id" is also empty.
     */
    private fun getLoggedInUserIDFromSharedPref(context: Context?): String {
        val jsonStringUserData =
            Util.getStringFromSharedPreferences(context as FragmentActivity, "user-info")

        if (jsonStringUserData != null && jsonStringUserData.isNotEmpty()) {
            val jsonObject = Json(JsonConfiguration.Stable)
                .parseJson(jsonStringUserData).jsonObject
            if (jsonObject.isNotEmpty()) {
                return Util.getStringFromJsonObject(jsonObject, "mongo_id")
            }
        }
        return ""
    }

    private fun loadUserProfilePic(
        imageUrl: String,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ) {
        // The picture is shown optimistically, and the initials appear only if the load fails.
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE

        // The request is tied to the adapter's context, so Glide manages it with that context's
        // lifecycle.
        GlideApp.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                // Falls back to the initials when the picture cannot be loaded
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true tells Glide the failure is handled, so Glide does not apply
                    // any error drawable to the target.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the loaded drawable on ivUserPic as usual.
                    return false
                }

            })
            .into(ivUserPic)
    }
}
