/*
 * Shows event members as cards from a list of JSON objects, where a null entry stands for a row
 * that is still loading and shows only a progress indicator. For a non-null entry, it reads the
 * name and user id from the nested user_rec object, shows the name and its initials, and loads a
 * profile picture keyed by the user id through Glide. If the picture fails to load, the initials
 * replace it. A tap on the name or the card passes the member's JSON to memberClickCallback.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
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

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

/**
 * Both callbacks are nullable, so a null memberClickCallback makes taps do nothing.
 */
class EventMembersAdapter(private val context: Context, private val membersList: ArrayList<JsonObject?>, private val memberClickCallback: ((membersData : JsonObject) -> Unit)?, private val optionClickCallback: ((membersData : JsonObject, tvMemberOptions: TextView) -> Unit)?) : RecyclerView.Adapter<EventMembersAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvMemberName = view.findViewById(R.id.tvMemberName) as TextView
        val cvMem = view.findViewById(R.id.cvMem) as CardView
        val ivMemberPic = view.findViewById<ImageView>(R.id.ivMemberPic)
        val tvMemberInitials = view.findViewById<TextView>(R.id.tvMemberInitials)
        val progressBar = view.findViewById<FrameLayout>(R.id.progressBar)
        val memCardHeaderLayout = view.findViewById<LinearLayout>(R.id.memCardHeaderLayout)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val memSectionItem = LayoutInflater.from(context).inflate(R.layout.custom_events_members_layout, parent, false)

        return ViewHolder(memSectionItem)
    }

    override fun getItemCount(): Int {
        return membersList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val membersData = membersList[position]

        // Visibility is set both ways in each branch because a holder may be rebound after showing
        // a loading row or a member row.
        if (membersData != null){

            holder.memCardHeaderLayout.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE

            // Both lookups pass an empty string as the third argument. The user id goes only into
            // the picture URL, and the name also feeds the initials.
            val userId = Util.getStringFromJsData(membersData, arrayListOf("user_rec","user_id"), "")
            val userName = Util.fromHtml(Util.getStringFromJsData(membersData, arrayListOf("user_rec","name"), ""))
            holder.tvMemberName.text = userName

            // The name and the card forward the same JSON, so a tap anywhere on a visible member
            // card acts the same.
            holder.tvMemberName.setOnClickListener {
                memberClickCallback?.invoke(membersData)
            }
            holder.cvMem.setOnClickListener {
                memberClickCallback?.invoke(membersData)
            }

            // The initials are filled in before the picture loads, so the failure path below has
            // text ready to show.
            holder.tvMemberInitials.text = Util.getUserShortNameForProfilePicView(userName)

            val profilePicUrl = "https://search.memberdirectory.example/profilePic?mseq="+userId
            loadUserProfilePic(profilePicUrl, holder.ivMemberPic, holder.tvMemberInitials)

        }else {
            holder.memCardHeaderLayout.visibility = View.GONE
            holder.progressBar.visibility = View.VISIBLE
        }

    }

    /**
     * Each call first shows the image view and hides the initials, which undoes a fallback left on
     * a recycled holder. Returning true from onLoadFailed tells Glide the failure is handled, so
     * no error drawable is set on the target. Returning false from onResourceReady lets Glide put
     * the loaded drawable into the ImageView as usual.
     */
    private fun loadUserProfilePic(imageUrl : String, ivUserPic : ImageView, tvUserInitials : TextView) {
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        GlideApp.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    // Fall back to the initials when the picture can't be loaded
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    return true
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    return false
                }
            }).into(
                ivUserPic
            )
    }

    /**
     * Parses the "user-info" preference string as JSON and returns its mongo_id, or an empty
     * string when the object has no entries. The context must be a FragmentActivity, because the
     * cast throws otherwise.
     */
    private fun getUserDataFromSharedPref(): String {

        var userMongoId =""
        val userData = Util.getStringFromSharedPreferences(context as FragmentActivity, "user-info")

        val jsUserData: JsonObject =
            Json(JsonConfiguration.Stable).parseJson(userData).jsonObject

        if (jsUserData.isNotEmpty()){
            userMongoId = Util.getStringFromJsonObject(jsUserData, "mongo_id")
        }

        return userMongoId
    }

    /**
     * With the position as the view type, every row is its own type, so RecyclerView never reuses
     * a holder from one position at another. Each position inflates its own layout the first time
     * it is shown.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }


}
