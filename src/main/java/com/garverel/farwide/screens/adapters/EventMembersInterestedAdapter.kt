/*
 * Binds event members into rows that show each member's name, with a profile picture or initials
 * in place of the picture. Each non-null JsonObject entry supplies a name and user id from its
 * nested "user_rec" object. The id keys a Glide image request, and a failed load swaps the picture
 * for the initials. Taps on the name or the card pass the entry to memberClickCallback. Null
 * entries show a loading row and get no listeners.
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
 * Lists the members of an event. A null entry in membersList is drawn as a loading row, with the
 * progress bar shown and the member header hidden. Both callbacks are optional and receive the
 * entry's JsonObject.
 */
class EventMembersInterestedAdapter(
    private val context: Context,
    private val membersList: ArrayList<JsonObject?>,
    private val memberClickCallback: 
    ((
        feedData: JsonObject
    )
    -> Unit)?,

        private val optionClickCallback: ((
        feedData: JsonObject,
        tvOption: TextView
    ) -> Unit)?
    
    ) :
    RecyclerView.Adapter<EventMembersInterestedAdapter.ViewHolder>() {

    /**
     * Looks up the row's views once per inflated layout, so each bind reuses these references
     * instead of searching the view tree again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvMemberName: TextView
        val ivMemberPic: ImageView
        val cvMem: CardView
        val tvMemberInitials: TextView
        val progressBar: FrameLayout
        val memCardHeaderLayout: LinearLayout

        init {
            tvMemberName = view.findViewById(R.id.tvMemberName)
            ivMemberPic = view.findViewById(R.id.ivMemberPic)
            cvMem = view.findViewById(R.id.cvMem)
            tvMemberInitials = view.findViewById(R.id.tvMemberInitials)
            progressBar = view.findViewById(R.id.progressBar)
            memCardHeaderLayout = view.findViewById(R.id.memCardHeaderLayout)

        }
    }

    /**
     * Each position reports its own view type, so RecyclerView hands a recycled holder back only
     * to the position that created it, never to another member's row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
            LayoutInflater.from(context).inflate(R.layout.custom_events_members_layout, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return membersList.size
    }


    /**
     * The entry at position decides the mode: a JsonObject gives a member row, and null gives a
     * loading row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val membersData = membersList[position]

        if (membersData != null) {

            // Both visibilities are set on every bind, so a row first bound as loading and later
            // rebound with data switches back to the member header.
            holder.memCardHeaderLayout.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE

            // Both values are read through the "user_rec" path and default to "" when a key is
            // missing. The decoded name feeds both the label and the initials, so they always
            // agree.
            var userId = Util.getStringFromJsData(membersData, arrayListOf("user_rec","user_id"), "")
            var name_raw = Util.getStringFromJsData(membersData, arrayListOf("user_rec","name"), "")
            var name_decoded  = Util.fromHtml(name_raw)
            holder.tvMemberName.setText(name_decoded)

            // The name and the whole card trigger the same callback with the same entry. When
            // memberClickCallback is null, the safe call makes taps do nothing.
            holder.tvMemberName.setOnClickListener {

                memberClickCallback?.invoke(
                    membersData
                )
            }


            holder.cvMem.setOnClickListener {

                memberClickCallback?.invoke(
                    membersData
                )
            }


            // The initials are filled in now but stay hidden until loadUserProfilePic reports a
            // failed load.
            var shortUsername = Util.getUserShortNameForProfilePicView(name_decoded)
            holder.tvMemberInitials.text = shortUsername


            // The request is keyed by user_id. When the id is missing, the query value is empty
            // and the request is still sent, so such rows normally end up showing the initials.
            loadUserProfilePic("https://search.app.example/profilePic?mseq=${userId}",holder.ivMemberPic,holder.tvMemberInitials)

        } else {

            // A null entry keeps whatever text and click listeners the holder last had, but they
            // sit inside the hidden header.
            holder.memCardHeaderLayout.visibility = View.GONE
            holder.progressBar.visibility = View.VISIBLE

        }

    }


    /**
     * The picture is shown and the initials hidden before the request starts, so the failure
     * callback's swap is the last visibility change. A cached or successful load leaves the
     * picture in place.
     */
    private fun loadUserProfilePic(imageUrl: String, ivMemberPic: ImageView, tvMemberInitials: TextView) {

        ivMemberPic.visibility = View.VISIBLE
        tvMemberInitials.visibility = View.GONE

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
                    // These two lines undo the optimistic visibility set at the start of the
                    // method.
                    ivMemberPic.visibility = View.GONE
                    tvMemberInitials.visibility = View.VISIBLE
                    // Returning true marks the failure as handled, so Glide does not apply an
                    // error drawable to ivMemberPic. The initials replace it.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the loaded drawable into ivMemberPic.
                    return false
                }
            })
            .into(ivMemberPic)

    }


    private fun getUserDataFromSharedPref(): String {

        var userProfileImage = ""

        var userDataStr: String =
            Util.getStringFromSharedPreferences(context as FragmentActivity, "user-info")

        val userDataJsonObj = Json(
            JsonConfiguration.Stable
        ).parseJson(userDataStr).jsonObject


        if (!(userDataJsonObj.isEmpty())) {
            userProfileImage = Util.getStringFromJsonObject(userDataJsonObj, "mongo_id")

        }

        return userProfileImage

    }

}
