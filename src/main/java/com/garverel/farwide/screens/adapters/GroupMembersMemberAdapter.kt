/*
 * Shows group member JSON objects as plain member rows in a RecyclerView. It reads the same fields
 * as the admin view but hides the role label on every row. Each bind looks up the signed-in user's
 * id from shared preferences and hides the options icon on that user's own row. Taps on the name,
 * picture or card go to memberClickCallback, and the options icon goes to optionClickCallback. The
 * picture loads through Glide and switches to initials when the load fails.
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
 * The list is only read, by index and size. The context is later cast to FragmentActivity, so
 * passing any other Context makes the first bind throw.
 */
class GroupMembersMemberAdapter(
    private val context: Context,
    private val membersList: ArrayList<JsonObject>,
    private val memberClickCallback: ((memberJson: JsonObject) -> Unit)?,
    private val optionClickCallback: ((memberJson: JsonObject,tvMemberPosition: TextView) -> Unit)?
) : RecyclerView.Adapter<GroupMembersMemberAdapter.ViewHolder>() {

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
     * The member layout is inflated for every row. The viewType, which equals the position, is
     * ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.custom_group_members_layout, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return membersList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val membersData = membersList[position]
        membersData?.let {
             val  u_user_id= Util.getStringFromJsData(membersData, arrayListOf("user_id"),"")
             // The isAdmin and isOwner values are read but nothing in this bind uses them.
             val member_isAdmin =  Util.getStringFromJsData(membersData, arrayListOf("isAdmin"),""
            )
             val member_isOwner= Util.getStringFromJsData(membersData, arrayListOf("isOwner"),""
            )
             val  u_name= Util.fromHtml(Util.getStringFromJsData(membersData, arrayListOf("name"),""
            ))


            holder.tvMemberName.text= Util.fromHtml(u_name)
            holder.tvMemberAddres.text=""

            // The role label is hidden on every row, but the view is still passed to
            // optionClickCallback, so a caller can fill it and show it.
            holder.tvMemberPosition.visibility = View.GONE

            //set clicklistener for the option button
            var u_mongoId = getUserDataFromSharedPref()
            // If both ids are "" they compare equal, so a member without user_id also loses the
            // options icon when no "mongo_id" is stored.
            if (u_user_id.contentEquals(u_mongoId)){
                holder.ivFeedMemberOptions.visibility = View.GONE
            } else {
                holder.ivFeedMemberOptions.visibility = View.VISIBLE
            }

            holder.ivFeedMemberOptions.setOnClickListener {
                optionClickCallback?.invoke(membersData, holder.tvMemberPosition)
            }


            //set clicklistener for the whole bundle
            holder.tvMemberName.setOnClickListener {
                memberClickCallback?.invoke(membersData)
            }

            holder.ivMemberPic.setOnClickListener {
                memberClickCallback?.invoke(membersData)
            }

            holder.cvProf.setOnClickListener {
                memberClickCallback?.invoke(membersData)
            }


            //profile pic set
            holder.tvMemberInitials.text=Util.getUserShortNameForProfilePicView(u_name)
            // The member id is appended unencoded to the picture request, so an empty id still
            // produces a request, which then fails and shows the initials.
            val userPicLink = "https://search.members.example/profilePic?mseq="+u_user_id
            loadUserProfilePic(userPicLink, holder.ivMemberPic, holder.tvMemberInitials)
        }
    }

    private fun loadUserProfilePic(imageUrl:String, ivUserPic: ImageView, tvUserInitials: TextView) {
        // The visibility is reset before each load so a rebound row starts on the picture, not on
        // a fallback left by an earlier failure.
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
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true stops Glide from putting an error drawable into the target.
                    // The initials view then stands in for the picture.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false leaves it to Glide to display the drawable in ivUserPic.
                    return false
                }
            })
            .into(ivUserPic)
    }

    /**
     * The stored JSON is parsed on every bind. The result is "" when the parsed object is empty,
     * otherwise the "mongo_id" value.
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
     * Each position becomes its own view type, so a holder is never recycled into a different row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

}
