/*
 * Shows groups as rows built from the shared member layout, each with the group's name, its
 * initials and an optional profile picture. A tap on the row header is reported through the
 * optional callback. onBindViewHolder reads the name and image path from each JSON object. When a
 * path exists, it calls loadUserProfilePic, which switches from the initials view to the image
 * view, and the Glide listener switches back if loading fails. Null entries in the list leave
 * their rows unfilled and without a click listener.
 */
package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

class ChooseAGroupFragAdapter(
    private val context: Context,
    private val groupsList: ArrayList<JsonObject?>,
    private val groupClickCallback: ((groupData: JsonObject) -> Unit)?
) : RecyclerView.Adapter<ChooseAGroupFragAdapter.ViewHolder>() {

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvAddres: TextView = v.findViewById(R.id.tvAddres)
        val ivFeedOptions: ImageView = v.findViewById(R.id.ivFeedOptions)
        val ivUserPic: ImageView = v.findViewById(R.id.ivUserPic)
        val tvUserName: TextView = v.findViewById(R.id.tvUserName)
        val tvUserInitials: TextView = v.findViewById(R.id.tvUserInitials)
        val feedCardHeaderLayout: ConstraintLayout = v.findViewById(R.id.feedCardHeaderLayout)
    }

    /**
     * Each position becomes its own view type. RecyclerView pools holders by type, so a holder is
     * only reused for the same position. onCreateViewHolder ignores the type and inflates the same
     * layout every time.
     */
    override fun getItemViewType(position: Int): Int = position

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        val v: View =
            LayoutInflater.from (context)
                .inflate(R.layout.custom_members_layout, parent, false)

        return ViewHolder(v)
    }

    override fun getItemCount() = groupsList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val groupData = groupsList[position]
        if(groupData != null) {
            // The name may contain HTML, so it is converted before it is used both as the title
            // and as the source of the initials.
            val groupName = Util.fromHtml(Util.getStringFromJsData(groupData, arrayListOf("name"), ""))
            val groupId = Util.getStringFromJsData(groupData, arrayListOf("_id"), "")
            val imageUrl = Util.getStringFromJsData(groupData, arrayListOf("profile_img"), "" )
            // The member layout is reused for groups, so its address line is hidden and its
            // options icon is replaced with a forward arrow.
            holder.tvAddres.visibility = View.GONE
            holder.ivFeedOptions.setImageResource(R.drawable.forward_arrow)
            holder.tvUserName.text = groupName
            holder.tvUserInitials.text = Util.getUserShortNameForProfilePicView(groupName)
            if (!imageUrl.isNullOrEmpty()) {
                val userImgURL = if(!imageUrl.startsWith("https:")) "https:$imageUrl" else imageUrl
                loadUserProfilePic(userImgURL, holder.ivUserPic, holder.tvUserInitials)
            }

            holder.feedCardHeaderLayout.setOnClickListener {
                // groupData is known to be non-null inside this block, so the callback always
                // receives a real object.
                groupClickCallback?.invoke(groupData)
            }
        }
    }

    /**
     * The image view is made visible and the initials hidden before the request starts, so the
     * picture slot shows while Glide loads. Only a failed load reverses this.
     */
    private fun loadUserProfilePic(
        imageUrl: String?,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ){
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        GlideApp.with(context)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // fall back to the initials view
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true tells Glide the failure is handled, so it does not pass the
                    // failure on to the target; the initials view has already replaced the image.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide place the loaded drawable into ivUserPic as
                    // usual.
                    return false
                }
            })
            .into(ivUserPic)
    }

}
