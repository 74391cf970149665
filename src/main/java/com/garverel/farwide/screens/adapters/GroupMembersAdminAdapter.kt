/*
 * Shows group member JSON objects as admin-view rows in a RecyclerView. Each bind reads the
 * member's id, name and the isAdmin and isOwner flags, then writes a role label. It shows the
 * options icon on every row except the signed-in user's, whose id is read from shared preferences
 * on each bind. Taps on the name, card or picture go to memberClickCallback. The options icon goes
 * to optionClickCallback along with the row's role label. The picture loads through Glide and
 * falls back to initials if the load fails.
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
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.util.ArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

/**
 * membersList is read only by index and size, so whoever changes it must call one of the adapter's
 * notify methods. The context must be a FragmentActivity, or the shared preference read throws
 * ClassCastException.
 */
class GroupMembersAdminAdapter(
    private val context: Context,
    private val membersList: ArrayList<JsonObject>,
    private val memberClickCallback: ((JsonObject) -> Unit)?,
    private val optionClickCallback: ((memberJson: JsonObject, tvMemberPosition: TextView ) -> Unit)?
) : RecyclerView.Adapter<GroupMembersAdminAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvMemberName: TextView = view.findViewById(R.id.tvMemberName) as TextView
        val tvMemberAddres: TextView = view.findViewById(R.id.tvMemberAddres) as TextView
        val ivFeedMemberOptions: ImageView = view.findViewById(R.id.ivFeedMemberOptions) as ImageView
        val ivMemberPic: ImageView = view.findViewById(R.id.ivMemberPic) as ImageView
        val cvProf: CardView = view.findViewById(R.id.cvProf) as CardView
        val tvMemberPosition: TextView = view.findViewById(R.id.tvMemberPosition) as TextView
        val tvMemberInitials: TextView = view.findViewById(R.id.tvMemberInitials) as TextView
    }


    /**
     * viewType is not used here. Every row inflates the same admin layout whatever type
     * getItemViewType reports.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.custom_group_admin_layout, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return membersList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val membersData = membersList[position]
        membersData?.let {
            // Each field is read by a one-key path list with "" as the last argument. The two
            // flags are then compared below as plain strings, not booleans.
            val  u_user_id= Util.getStringFromJsData(membersData, arrayListOf("user_id"),"")
            var member_isAdmin =  Util.getStringFromJsData(membersData, arrayListOf("isAdmin"),""
            )
            val  member_isOwner= Util.getStringFromJsData(membersData, arrayListOf("isOwner"),""
            )
            val  u_name= Util.fromHtml(Util.getStringFromJsData(membersData, arrayListOf("name"),""
            ))

            
            holder.tvMemberName.text= Util.fromHtml(u_name)
            holder.tvMemberAddres.text=""

            //set admin visibilty
            if (member_isAdmin == "true" && member_isOwner == "true"){
                holder.tvMemberPosition.text="Owner, Admin"
                holder.ivFeedMemberOptions.visibility = View.GONE
            } else {
                if (member_isAdmin == "true"){
                    // "Admin" is written whenever isOwner is not "true". Other rows get an empty
                    // label.
                    holder.tvMemberPosition.text="Admin"
                } else {
                    holder.tvMemberPosition.text=""
                }
            }

            //set clicklistener for the option button
            var u_mongoId = getUserDataFromSharedPref()
            // This runs after the role branch, so it decides the options icon's final visibility
            // on every row, owner rows included. Only the row whose user_id matches the stored id
            // loses the icon.
            if (u_user_id.contentEquals(u_mongoId)){
                holder.ivFeedMemberOptions.visibility = View.GONE
            } else {
                holder.ivFeedMemberOptions.visibility = View.VISIBLE
            }

            holder.ivFeedMemberOptions.setOnClickListener {
                // The role label view is handed over so the caller can rewrite this row's position
                // text in place after acting on the member.
                optionClickCallback?.invoke(membersData, holder.tvMemberPosition)
            }

            //set clicklistener for the whole bundle
            holder.tvMemberName.setOnClickListener {
                memberClickCallback?.invoke(membersData)
            }

            holder.cvProf.setOnClickListener {
                memberClickCallback?.invoke(membersData)
            }

            holder.ivMemberPic.setOnClickListener {
                memberClickCallback?.invoke(membersData)
            }

            //profile pic set
            holder.tvMemberInitials.text=Util.getUserShortNameForProfilePicView(u_name)
            val userPicLink = "https://search.members.example/profilePic?mseq="+u_user_id
            loadUserProfilePic(userPicLink, holder.ivMemberPic, holder.tvMemberInitials)
        }
    }

    /**
     * The picture is made visible and the initials hidden before every load. A rebound holder may
     * still show the fallback state left by an earlier failed load.
     */
    private fun loadUserProfilePic(imageUrl:String, ivUserPic: ImageView, tvUserInitials: TextView) {
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        GlideApp.with(context)
            .load(imageUrl)

            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning true marks the failure as handled, so Glide does not apply an
                    // error drawable to the target. The row shows the initials instead.
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the loaded drawable into ivUserPic as normal.
                    return false
                }
            })
            .into(ivUserPic)
    }

    /**
     * Reads and parses the "user-info" preference on every call, so each bind repeats this work.
     * It returns "" when the parsed object has no entries.
     */
    private fun getUserDataFromSharedPref(): String {
        val sharedStore = context as FragmentActivity

        val user_info = Util.getStringFromSharedPreferences(sharedStore, "user-info")
        var mongoID = ""

        val json = Json(JsonConfiguration.Stable).parseJson(user_info).jsonObject
        if(!json.isEmpty()) {
            mongoID = Util.getStringFromJsonObject(json, "mongo_id")
        }
        return  mongoID
    }


    /**
     * Returning the position gives every row its own view type. RecyclerView then reuses a holder
     * only for the same position, so holders are created per position rather than shared across
     * rows.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
