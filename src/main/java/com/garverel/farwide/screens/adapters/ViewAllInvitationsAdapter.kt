/*
 * Shows a list of invitations, each held as a JSON object, as rows with a group name, an inviter
 * name and picture, a location, and approve and reject buttons. The host supplies the list and
 * four optional callbacks. onBindViewHolder reads fields from each object, fills the row, and
 * routes each tap to its callback with the whole invitation object. A null entry in the list is
 * drawn as a spinner in place of the row content. The inviter picture is loaded through Glide,
 * which falls back to the inviter's initials if the load fails.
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.util.ArrayList
import kotlinx.serialization.json.JsonObject

/**
 * Every callback is nullable, so a tap on a view whose callback is null does nothing. The list is
 * held by reference, so the item count follows whatever the host puts into it.
 */
class ViewAllInvitationsAdapter (private val context: Context, private val invitationsList: ArrayList<JsonObject?>, private val groupNameClickCallback: ((JsonObject) -> Unit)?, private val btnApproveClickCallback: ((JsonObject) -> Unit)?, private val btnRejectClickCallback: ((JsonObject) -> Unit)?, private val memberNameClickCallback: ((JsonObject) -> Unit)?): RecyclerView.Adapter<ViewAllInvitationsAdapter.ViewHolder>() {
    /**
     * Looks up every child view once per inflated row, so binding can set them without repeated
     * findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val btnReject : MaterialButton
        val btnApprove : MaterialButton
        val tvMemberNameReq : TextView
        val tvGroupNameReq : TextView
        val tvLocation : TextView
        val tvRequestTime : TextView
        val requestInfoContainerLayout : ConstraintLayout
        val ivUserPic : ImageView
        val tvUserInitials : TextView
        val progressBarload : ProgressBar


        init {
            btnReject = view.findViewById(R.id.btnReject)
            btnApprove = view.findViewById(R.id.btnApprove)
            tvMemberNameReq = view.findViewById(R.id.tvMemberNameReqInvite)
            tvGroupNameReq = view.findViewById(R.id.tvGroupNameReqInvite)
            tvLocation = view.findViewById(R.id.tvLocation)
            tvRequestTime = view.findViewById(R.id.tvRequestTime)
            requestInfoContainerLayout = view.findViewById(R.id.requestInfoContainerLayout)
            ivUserPic = view.findViewById(R.id.ivUserPicInvite)
            tvUserInitials = view.findViewById(R.id.tvUserInitialsInvite)
            progressBarload = view.findViewById(R.id.progressBarload)
        }


    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_viewall_invitations, parent, false))

    }

    override fun getItemCount(): Int {
        return invitationsList.size
    }

    /**
     * Sets the spinner and the content container in both branches, so a holder never keeps the
     * other branch's state from an earlier bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val inviteData = invitationsList[position]
        if (inviteData != null) {
            // Each read passes a key path under group_rec and an empty-string fallback, so later
            // checks treat a missing field as an empty string.
            val name = Util.fromHtml(Util.getStringFromJsData(inviteData, arrayListOf("group_rec", "name"), ""))
            val groupId = Util.getStringFromJsData(inviteData, arrayListOf("group_rec", "id"), "")
            // The inviter's name and id both come from the first element of inviter_rec, and any
            // further elements are ignored.
            val inviterRec = Util.getJsonArrayFromJsData(inviteData, "inviter_rec")
            val inviterName =
                Util.fromHtml(Util.getStringFromJsData(inviterRec[0].jsonObject, arrayListOf("name"), ""))
            val invitationId = Util.getStringFromJsData(inviteData, arrayListOf("_id"), "")
            val inviterId = Util.getStringFromJsData(inviterRec[0].jsonObject, arrayListOf("user_id"), "")
            val loc_country = Util.getStringFromJsData(inviteData, arrayListOf("group_rec","location","country"), "")
            val loc_city = Util.getStringFromJsData(inviteData, arrayListOf("group_rec","location","city"), "")

            // Reaching this point means the data is present, so the spinner is hidden and the
            // content is shown.
            holder.progressBarload.visibility = View.GONE
            holder.requestInfoContainerLayout.visibility = View.VISIBLE

            // Initials are set before the picture request starts, so they are ready if the load
            // fails.
            holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(inviterName)
            val imageUrl = "https://search.app.example/profilePic?mseq=${inviterId}"
            loadUserProfilePic(imageUrl, holder.ivUserPic,holder.tvUserInitials)

            holder.tvGroupNameReq.text = Util.fromHtml(name)
            holder.tvMemberNameReq.text = Util.fromHtml(inviterName)
            holder.tvRequestTime.visibility = View.GONE
            holder.tvLocation.visibility = View.VISIBLE
            // City "Lyon" with country "France" shows "Lyon, France". An empty city with country
            // "France" shows only "France". If both are empty, the line is hidden.
            when {
                loc_city.length > 0 -> {
                    holder.tvLocation.text = "$loc_city, $loc_country"
                }

                loc_city.length == 0 && loc_country.length == 0 -> {
                    holder.tvLocation.visibility = View.GONE
                }

                else -> {
                    holder.tvLocation.text = loc_country
                }
            }
            // Listeners are replaced on every bind so that each tap passes the invitation now at
            // this position.
            holder.tvGroupNameReq.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    groupNameClickCallback?.invoke(inviteData)
                }
            })


            holder.tvMemberNameReq.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    memberNameClickCallback?.invoke(inviteData)
                }
            })
            holder.btnApprove.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    btnApproveClickCallback?.invoke(inviteData)
                }
            })
            holder.btnReject.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    btnRejectClickCallback?.invoke(inviteData)
                }
            })
        }else{
            // Null entries act as loading placeholders and show only the spinner.
            holder.requestInfoContainerLayout.visibility = View.GONE
            holder.progressBarload.visibility = View.VISIBLE
        }
    }
    /**
     * Shows the image view and hides the initials before every request, which undoes the swap left
     * by an earlier failed load on the same views.
     */
    private fun loadUserProfilePic(imageUrl:String, ivUserPic:ImageView, tvUserInitials:TextView){
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        GlideApp.with(context).load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                // On failure, fall back to showing the user's initials instead of the picture
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true tells Glide the failure was handled, so Glide does not put an
                    // error drawable into the target.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the loaded drawable into ivUserPic itself.
                    return false
                }

            }).into(ivUserPic)
    }

    /**
     * Each position gets its own view type. RecyclerView pools holders by view type, so a holder
     * is only reused for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
