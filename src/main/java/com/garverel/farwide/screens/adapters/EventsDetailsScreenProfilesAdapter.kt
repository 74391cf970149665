/*
 * Shows event member profiles as small cards. Only the first three cards get a picture and
 * initials, and any later card serves as a tap target for the rest. Binding sets fixed margins and
 * fills the first three positions from the user id and decoded name in each object. Card taps go
 * to itemClick for those three and to lastItemClick for any later position. Pictures load through
 * Glide and fall back to initials when a request fails.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

class EventsDetailsScreenProfilesAdapter(
    private val context: Context,
    private val profilesList: ArrayList<JsonObject>,
    private val itemClick: (JsonObject, CardView) -> Unit,
    private val lastItemClick: (JsonObject, CardView) -> Unit,
) : RecyclerView.Adapter<EventsDetailsScreenProfilesAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.custom_members_events_details_group, parent, false)
        return ViewHolder(itemView)

    }

    override fun getItemCount(): Int {
        return profilesList.size
    }

    override fun onBindViewHolder(holderEvents: ViewHolder, position: Int) {
        val userData = profilesList.get(position)
        // RecyclerView's own layout params extend MarginLayoutParams, so this cast holds for rows
        // attached to the list.
        val params = holderEvents.itemView.layoutParams as ViewGroup.MarginLayoutParams
        // setMargins takes pixels, so this spacing does not scale with screen density.
        params.setMargins(6, 2, 6, 2)
        holderEvents.itemView.layoutParams = params

        // Only the first three items show a profile picture
        if (position < 3) {
            // Positions 3 and up skip this block, so their picture and initials views keep
            // whatever the inflated layout shows.
            val userId = Util.getStringFromJsData(userData, arrayListOf("user_id"), "")
            val name = Util.fromHtml(Util.getStringFromJsData(userData, arrayListOf("name"), ""))
            holderEvents.tvInitialsMember.text = Util.getUserShortNameForProfilePicView(name)
            val profPicUrl = "https://search.example/profilePic?mseq=$userId"
            // Initials are set before the request so they are ready if the failure listener
            // reveals them.
            loadUserProfilePic(profPicUrl, holderEvents.ivGroupPic, holderEvents.tvInitialsMember)
        }
        holderEvents.customUserPicContainer.setOnClickListener {
            // The split uses the position captured at bind time, and both callbacks receive this
            // row's object and the tapped card.
            if (position < 3) {
                itemClick.invoke(userData, holderEvents.customUserPicContainer)
            } else {
                lastItemClick.invoke(userData, holderEvents.customUserPicContainer)
            }
        }
    }

    private fun loadUserProfilePic(url: String, ivUserPic: ImageView, tvInitialsMember: TextView) {
        // Visibility is reset to picture-first before each request, so a holder that fell back to
        // initials on an earlier bind gets a fresh attempt.
        ivUserPic.visibility = View.VISIBLE
        tvInitialsMember.visibility = View.GONE
        GlideApp.with(context)
            .load(url)
            .listener(object : RequestListener<Drawable?> {

                // Fall back to the initials view when the picture can't be loaded
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>,
                    isFirstResource: Boolean,
                ): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvInitialsMember.visibility = View.VISIBLE
                    // Returning true tells Glide the failure is handled, so it does not go on to
                    // the target's own failure handling.
                    return true
                }

                /** Handle a request success.  */
                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean,
                ): Boolean {
                    // Returning false lets Glide put the loaded drawable into ivUserPic as usual.
                    return false
                }
            }).into(ivUserPic)
    }

    // Each position gets its own view type
    override fun getItemViewType(position: Int): Int {
        // The layout is the same for every type, so a holder is only reused at its own position,
        // and a card at position 3 or later never inherits a picture loaded for an earlier one.
        return position
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivGroupPic: ImageView = view.findViewById(R.id.ivGroupPic)
        /**
         * The card is both the tap target and the view handed to the click callbacks.
         */
        val customUserPicContainer: CardView = view.findViewById(R.id.customUserPicContain)
        val tvInitialsMember: TextView = view.findViewById(R.id.tvInitialsMember)
    }
}
