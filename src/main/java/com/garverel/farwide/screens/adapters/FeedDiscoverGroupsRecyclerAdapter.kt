/*
 * Binds a list of group JSON objects into discover-group cards, and any null entry is shown as a
 * loading spinner row instead of a card. The caller owns groupsList, joinedGroups and
 * userPendingGroupActList, and every bind reads them again, so changes appear once the caller
 * notifies the adapter. Each bound card shows the group's name, initials, member count and
 * picture. loadUserProfilePic loads the picture and falls back to the initials when the URL is
 * empty or Glide fails. Button taps go to btnClickCallback, and taps on the info area or picture
 * go to groupClickCallback; both get the group object and the button so the caller can restyle it.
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

import kotlinx.serialization.json.JsonObject

class FeedDiscoverGroupsRecyclerAdapter(private val context: Context,
                                        private val groupsList: ArrayList<JsonObject?>,
                                        private val joinedGroups: ArrayList<String>,
                                        private val userPendingGroupActList: ArrayList<String>,
                                        private val btnClickCallback: ((JsonObject, MaterialButton)-> Unit)?,
                                        private val groupClickCallback: ((JsonObject, MaterialButton)-> Unit)?
) : RecyclerView.Adapter<FeedDiscoverGroupsRecyclerAdapter.ViewHolder>() {
    /**
     * Read once when the adapter is built and compared with each group's user_id, so the join
     * button is hidden on groups whose user_id matches.
     */
    private val loggedUserId = Util.feedUserId

    /**
     * Looks up every child view once per inflated row, so binds do not search the view tree again.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val tvGroupName: TextView = v.findViewById(R.id.tvGroupName)
        val btnJoinGroup: MaterialButton = v.findViewById(R.id.btnJoinGroup)
        val groupPicContainer: CardView = v.findViewById(R.id.groupPicContainer)
        val groupInfoContainer: ConstraintLayout = v.findViewById(R.id.groupInfoContainer)
        val tvGroupInitials: TextView = v.findViewById(R.id.tvGroupInitials)
        val ivGroupPic: ImageView = v.findViewById(R.id.ivGroupPic)
        val tvGroupMembersCount: TextView = v.findViewById(R.id.tvGroupMembersCount)
        val groupInfoContainerLayout: ConstraintLayout = v.findViewById(R.id.groupInfoContainerLayout)
        val progressBar: ProgressBar = v.findViewById(R.id.progressBar)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rv: View = LayoutInflater.from(context).inflate(R.layout.discover_groups_list_item_layout, parent, false)
        return ViewHolder(rv)
    }

    override fun getItemCount() = groupsList.size

    /**
     * Every position gets its own view type, so RecyclerView reuses a holder only for the same
     * position; onCreateViewHolder ignores viewType because all rows inflate the same layout.
     */
    override fun getItemViewType(position: Int) = position

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val groupData = groupsList[position]

        // A null slot is a placeholder that shows only the progress bar and gets no click
        // listeners.
        if(groupData!=null) {
            holder.groupInfoContainerLayout.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE
            val groupName = Util.getStringFromJsonObject(groupData, "name")
            val userId = Util.getStringFromJsonObject(groupData, "user_id")
            holder.tvGroupName.text = Util.fromHtml(groupName)
            holder.tvGroupInitials.text = Util.getUserShortNameForProfilePicView(groupName)
            // A missing total_members gives 0.
            val memberCount = Util.getIntFromJsData(groupData, "total_members", 0)
            // Only counts above 1 are plural, so 3 gives "3 Members" while 1 and 0 give "1 Member"
            // and "0 Member".
            holder.tvGroupMembersCount.text = "$memberCount ${if (memberCount > 1) "Members" else "Member"}"
            // The picture is shown before loading starts; loadUserProfilePic or the empty-URL
            // branch below switches back to the initials when needed.
            holder.tvGroupInitials.visibility = View.GONE
            holder.ivGroupPic.visibility = View.VISIBLE
            var profilePicUrl = Util.getStringFromJsonObject(groupData, "profile_img")
            if (profilePicUrl.isNotEmpty()) {
                // Protocol-relative URLs get an https: scheme
                profilePicUrl = if (profilePicUrl.startsWith("https:") || profilePicUrl.startsWith("http:")) {
                    profilePicUrl
                } else {
                    "https:$profilePicUrl"
                }
                loadUserProfilePic(profilePicUrl, holder.ivGroupPic, holder.tvGroupInitials)
            } else {
                holder.tvGroupInitials.visibility = View.VISIBLE
                holder.ivGroupPic.visibility = View.GONE
            }

            // Listeners are set again on every bind, so each one captures this row's groupData
            // rather than an earlier binding's.
            holder.btnJoinGroup.setOnClickListener {
                btnClickCallback?.invoke(groupData, holder.btnJoinGroup)
            }

            holder.groupInfoContainer.setOnClickListener {
                groupClickCallback?.invoke(groupData, holder.btnJoinGroup)
            }

            holder.groupPicContainer.setOnClickListener {
                groupClickCallback?.invoke(groupData, holder.btnJoinGroup)
            }

            // Joined and pending are matched by group name, not id, and joined wins when a name is
            // in both lists. A group in neither list keeps the button's existing text and colours.
            if(joinedGroups.contains(groupName)) {
                holder.btnJoinGroup.text = context.resources.getString(R.string.str_feed_visit)
                holder.btnJoinGroup.setTextColor(holder.btnJoinGroup.context.resources.getColor(R.color.black))
                holder.btnJoinGroup.setBackgroundColor(holder.btnJoinGroup.context.resources.getColor(R.color.farwideCommentBgColor))
            } else if(userPendingGroupActList.contains(groupName)) {
                holder.btnJoinGroup.text = "Pending"
                holder.btnJoinGroup.setTextColor(holder.btnJoinGroup.context.resources.getColor(R.color.colorAccent))
                holder.btnJoinGroup.setBackgroundColor(holder.btnJoinGroup.context.resources.getColor(R.color.farwideCommentBgColor))
            }
            // The button is set back to visible before the owner check, so a rebind starts from a
            // visible button.
            holder.btnJoinGroup.visibility = View.VISIBLE
            // contentEquals compares the characters of the two strings.
            if(userId.contentEquals(loggedUserId)) {
                holder.btnJoinGroup.visibility = View.GONE
            }
        } else {
            holder.groupInfoContainerLayout.visibility = View.GONE
            holder.progressBar.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the image view before the request starts. Glide then either puts the drawable into
     * ivUserPic or, through the listener, swaps back to the initials text on failure.
     */
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView) {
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
                    // Hides the broken image and shows the initials, which onBindViewHolder has
                    // already filled in.
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true tells Glide the failure is handled, so it does not apply its
                    // own error handling to the target.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide put the drawable into ivUserPic as usual.
                    return false
                }
            })
            .into(ivUserPic)
    }

}
