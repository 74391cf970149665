/*
 * Shows group join requests, each a JSON record, as RecyclerView rows with the member's name, the
 * group's name and location, and a profile picture. onBindViewHolder reads each field by key path
 * with an empty-string default, fills the cached views of a ViewHolder and attaches click
 * listeners. Those listeners pass the request id and group id, or the user id, to the optional
 * callbacks given to the constructor. A null or empty record shows only the row's progress bar.
 * loadUserProfilePic shows the picture and switches to the initials text when loading fails.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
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

class MembersRequestsFragAdapter(
    private val context: Context, private val requestsList: ArrayList<JsonObject?>,
    private val groupNameClickCallback: ((reqId: String, grpId: String) -> Unit)?,
    private val acceptReqClickCallback: ((reqId: String, grpId: String) -> Unit)?,
    private val profClickCallback: ((userId: String) -> Unit)?,
    private val rejectReqClickCallback: ((reqId: String, grpId: String) -> Unit)?
) :
    RecyclerView.Adapter<MembersRequestsFragAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvMemberName: TextView = view.findViewById(R.id.tvMemberNameReqInvite)
        val tvUserInitials: TextView = view.findViewById(R.id.tvUserInitialsInvite)
        val ivUserPic: ImageView = view.findViewById(R.id.ivUserPicInvite)
        val tvGroupName: TextView = view.findViewById(R.id.tvGroupNameReqInvite)
        val btnApprove: MaterialButton = view.findViewById(R.id.btnApprove)
        val btnReject: MaterialButton = view.findViewById(R.id.btnReject)
        val progressBar: ProgressBar = view.findViewById(R.id.progressBarload)
        val tvLocation: TextView = view.findViewById(R.id.tvLocation)
        val cvProf: CardView = view.findViewById(R.id.cvProfile)
        /**
         * Looks up the same id as tvMemberName, so both fields hold one TextView and the profile
         * listener set on this field belongs to that view.
         */
        val tvMemberNameReqInvite: TextView = view.findViewById(R.id.tvMemberNameReqInvite)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.group_join_requests_list_item_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return requestsList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dataObject = requestsList[position]
        if (!dataObject.isNullOrEmpty()) {
            val userId = Util.getStringFromJsData(
                dataObject,
                arrayListOf("user_rec", "user_id"), ""
            )
            val memberName =
                Util.fromHtml(
                    Util.getStringFromJsData(
                        dataObject,
                        arrayListOf("user_rec", "name"), ""
                    )
                )
            val groupName =
                Util.fromHtml(
                    Util.getStringFromJsData(
                        dataObject,
                        arrayListOf("group_rec", "name"), ""
                    )
                )
            val groupId =
                Util.getStringFromJsData(dataObject, arrayListOf("group_rec", "id"), "")
            val reqId = Util.getStringFromJsData(dataObject, arrayListOf("_id"), "")
            val city = Util.getStringFromJsData(
                dataObject,
                arrayListOf("group_rec", "location", "city"), ""
            )
            val country = Util.getStringFromJsData(
                dataObject,
                arrayListOf("group_rec", "location", "country"), ""
            )

            // A recycled row may have been showing a loading record, so the spinner is hidden on
            // every real bind.
            holder.progressBar.visibility = View.GONE

            holder.tvMemberName.text = Util.fromHtml(memberName)
            holder.tvGroupName.text = groupName
            holder.btnApprove.text = context.resources.getString(R.string.str_approve)

            // Visibility is reset to VISIBLE first because the recycled row may have had it set to
            // GONE.
            holder.tvLocation.visibility = View.VISIBLE
            // With city "Oslo" and country "Norway" the text is "Oslo, Norway", with only a city
            // it is "Oslo", and with only a country it is "Norway". When both are empty the view
            // is hidden and its old text stays.
            if (city.isNotEmpty()) holder.tvLocation.text = if (country.isNotEmpty()) "$city, $country" else city
            else if (city.isEmpty() && country.isEmpty()) holder.tvLocation.visibility = View.GONE
            else holder.tvLocation.text = country
            // Each listener captures the ids read for this position, and binding the row again
            // replaces it.
            holder.btnApprove.setOnClickListener { acceptReqClickCallback?.invoke(reqId, groupId) }
            holder.cvProf.setOnClickListener { profClickCallback?.invoke(userId) }

            holder.tvMemberNameReqInvite.setOnClickListener { profClickCallback?.invoke(userId) }
            holder.btnReject.setOnClickListener { rejectReqClickCallback?.invoke(reqId, groupId) }
            holder.tvGroupName.setOnClickListener { groupNameClickCallback?.invoke(reqId, groupId) }
            // The initials are set on every bind but are only seen when the image load fails.
            holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(memberName)
            loadUserProfilePic(
                "https://search.sample-app.example/profilePic?mseq=$userId",
                holder.ivUserPic,
                holder.tvUserInitials
            )
        } else {
            // Only the spinner changes here; the row's text and listeners are left as they were.
            holder.progressBar.visibility = View.VISIBLE
        }
    }


    private fun loadUserProfilePic(
        imageUrl: String,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ) {
        // The picture is shown and the initials hidden before each load, because a recycled row
        // may still show initials from an earlier failure.
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        GlideApp.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true stops Glide from passing the failure to the ImageView target,
                    // so no error drawable replaces the switch to initials.
                    return true // true indicates we have handled the error
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the loaded drawable into ivUserPic.
                    return false
                }
            })
            .into(ivUserPic)
    }

    override fun getItemViewType(position: Int): Int {
        // Each position gets its own view type, so a row is only recycled for the same position.
        return position
    }
}
