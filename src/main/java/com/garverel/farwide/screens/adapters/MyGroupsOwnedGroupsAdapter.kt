/*
 * Lists the groups the user owns, one row per JsonObject in groupsList, with each row inflated
 * from custom_mygroups_layout. A row created in onCreateViewHolder keeps its views in ViewHolder.
 * onBindViewHolder fills those views from the group's name, member count, privacy and picture
 * fields, and hands the group's object to itemClick when the row is tapped. The avatar area shows
 * either the group picture, fetched by loadUserProfilePic through Glide, or a text of initials
 * when there is no picture or the fetch fails. groupsList is only read here, never modified.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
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

class MyGroupsOwnedGroupsAdapter(private val context: Context, private val groupsList: java.util.ArrayList<JsonObject>, private val itemClick: (JsonObject) -> Unit) : RecyclerView.Adapter<MyGroupsOwnedGroupsAdapter.ViewHolder>() {

    /**
     * Finds the six row views once when the row is created, so binding only assigns values to
     * them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvMembers = view.findViewById<TextView>(R.id.tvMembers)
        val ivGroupPic = view.findViewById<ImageView>(R.id.ivMyGroupPic)
        val ivPrivacy= view.findViewById<ImageView>(R.id.ivPrivacy)
        val tvGrpName = view.findViewById<TextView>(R.id.tvGrpName)
        val rlParent = view.findViewById<RelativeLayout>(R.id.rlParent)
        val tvGroupInitials = view.findViewById<TextView>(R.id.tvMyGroupInitials)
    }

    override fun getItemCount(): Int {
        return groupsList.size
    }

    /**
     * Using the position as the view type gives each row its own type, so RecyclerView only reuses
     * a holder for the same position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.custom_mygroups_layout, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val js = groupsList[position]
        if(js != null){
            // Fields are read with a single-key path and "" as the default passed to Util.
            val name = Util.getStringFromJsData(js, java.util.ArrayList<String>(listOf("name")), "")
            val id = Util.getStringFromJsData(js, java.util.ArrayList<String>(listOf("_id")), "")
            val profilepic = Util.getStringFromJsData(js, java.util.ArrayList<String>(listOf("profile_img")), "")
            val members = Util.getStringFromJsData(js, java.util.ArrayList<String>(listOf("total_members")), "")
            val privacy = Util.getStringFromJsData(js, java.util.ArrayList<String>(listOf("privacy")), "")

            holder.tvGroupInitials.text = Util.getUserShortNameForProfilePicView(
                Util.fromHtml(
                    name
                )
            )
            holder?.tvGrpName?.text = Util.fromHtml(name)
            // For example, a total_members of "3" gives the text "3 Members".
            holder?.tvMembers?.text = "$members Members"
            // contentEquals needs an exact "public"; any other value, empty included, falls to the
            // private icon.
            if(privacy.contentEquals("public")){
                holder.ivPrivacy!!.setImageResource(R.drawable.ic_baseline_public_24)

            }else {
                holder.ivPrivacy!!.setImageResource(R.drawable.ic_private)
            }
            // Reassigned on each bind so the click carries the group currently shown in this
            // holder.
            holder?.rlParent?.setOnClickListener {
                itemClick(js)
            }
            holder.tvGroupInitials.text = Util.getUserShortNameForProfilePicView(
                Util.fromHtml(
                    name
                )
            )
            if(profilepic.isNotEmpty()) {
                var uri = profilepic

                if (!profilepic.startsWith("https:")) {
                    uri = "https:${profilepic}"
                }
                loadUserProfilePic(uri, holder.ivGroupPic, holder.tvGroupInitials)
            }
            else {
                // No picture means the initials are shown in place of the image; both views are
                // set explicitly since this holder may earlier have shown a loaded picture.
                holder.ivGroupPic?.visibility = View.GONE
                holder.tvGroupInitials?.visibility= View.VISIBLE
            }
        }
    }
    /**
     * Resets the avatar to the image state before each request, because a failed earlier load on
     * this holder may have hidden the image.
     */
    private fun loadUserProfilePic(imageUrl: String?, ivUserPic: ImageView, tvUserInitials: TextView) {
        ivUserPic.visibility=View.VISIBLE
        tvUserInitials.visibility=View.GONE
        GlideApp.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                // Returning true marks the failure as handled, so Glide does not pass it on to the
                // target; instead, the initials replace the hidden image.
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    ivUserPic.visibility=View.GONE
                    tvUserInitials.visibility=View.VISIBLE
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false leaves Glide to set the drawable into ivUserPic itself.
                    return false
                }
            })
            .into(ivUserPic)
    }


}
