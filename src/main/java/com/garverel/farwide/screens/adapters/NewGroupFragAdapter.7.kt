package com.garverel.farwide.screens.adapters

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

/**
 * Drives one group screen from three lists: feeds, suggested groups and group invitations. Clicks
 * are reported through clickListener, and fragmentManager is used to reach the host fragment for
 * tab switches.
 */
class NewGroupFragAdapter(
    private val feedsList: ArrayList<JsonObject>,

    private val suggestionsList: ArrayList<JsonObject>,
    private val invitationList: ArrayList<JsonObject>,

    private val clickListener: ClickListener,
    val context: Context,
    private val fragmentManager: FragmentManager
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Every slot view is looked up once when the holder is created, and bind only fills the views
     * in and attaches listeners.
     */
    inner class View1ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {


        private lateinit var llSuggesstions: LinearLayout
        private lateinit var llInvitationParentContainer: LinearLayout
        private lateinit var llActivityNoPost: LinearLayout
        private lateinit var llGroupsParentContainer: LinearLayout

        private lateinit var tvViewAllSuggested: TextView
        private lateinit var tvInviteViewAll: TextView



        private lateinit var createGroupContainer: ConstraintLayout
        private lateinit var myGroupsContainer: ConstraintLayout



        private lateinit var btnAddNewPost: MaterialButton
        private lateinit var btnMyGroups: MaterialButton
        private lateinit var btnCreateGroup: MaterialButton

        private lateinit var ivAddNewPostGroup: ImageView
        private lateinit var ivDiscoverGroups: ImageView

        private lateinit var tvGroupActivityTitle: TextView



        /**
         * Containers for suggestion slots 2 and 3, hidden when fewer suggestions exist.
         */
        private val rlSug2 = itemView.findViewById<RelativeLayout>(R.id.rlSug2)
        private val rlSug3 = itemView.findViewById<RelativeLayout>(R.id.rlSug3)
        
        // Suggestion 1
        private val tvGroupNameSugg1 = itemView.findViewById<TextView>(R.id.tvGroupNameSugg1)
        private val tvDescSugg1 = itemView.findViewById<TextView>(R.id.tvDescSugg1)
        private val tvGrpInitialsSugg1 = itemView.findViewById<TextView>(R.id.tvGrpInitialsSugg1)
        private val ivProfPicSugg1 = itemView.findViewById<ImageView>(R.id.ivProfPicSugg1)
        private val customUserPicContainerSugg1 = itemView.findViewById<CardView>(R.id.customUserPicContainer)
        private val btnJoinGrpSugg1 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg1)
        
        // Suggestion 2
        private val tvGroupNameSugg2 = itemView.findViewById<TextView>(R.id.tvGroupNameSugg2)
        private val tvDescSugg2 = itemView.findViewById<TextView>(R.id.tvDescSugg2)
        private val tvGrpInitialsSugg2 = itemView.findViewById<TextView>(R.id.tvGrpInitialsSugg2)
        private val ivProfPicSugg2 = itemView.findViewById<ImageView>(R.id.ivProfPicSugg2)
        private val btnJoinGrpSugg2 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg2)
        private val customUserPicContainerSugg2 = itemView.findViewById<CardView>(R.id.customUserPicContainerSugg2)

        // Suggestion 3
        private val tvGroupNameSugg3 = itemView.findViewById<TextView>(R.id.tvGroupNameSugg3)
        private val tvDescSugg3 = itemView.findViewById<TextView>(R.id.tvDescSugg3)
        private val tvGrpInitialsSugg3 = itemView.findViewById<TextView>(R.id.tvGrpInitialsSugg3)
        private val ivProfPicSugg3 = itemView.findViewById<ImageView>(R.id.ivProfPicSugg3)
        private val btnJoinGrpSugg3 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg3)
        private val customUserPicContainerSugg3 = itemView.findViewById<CardView>(R.id.customUserPicContainerSugg3)

        // Invitation 1
        private val tvGroupNameInv1 = itemView.findViewById<TextView>(R.id.tvGroupNameInv1)
        private val tvGrpLocationInv1 = itemView.findViewById<TextView>(R.id.tvGrpLocationInv1)
        private val tvTimeInv1 = itemView.findViewById<TextView>(R.id.tvTimeInv1)
        private val tvGrpInitialsInv1 = itemView.findViewById<TextView>(R.id.tvGrpInitialsInv1)
        private val ivGroupPicInv1 = itemView.findViewById<ImageView>(R.id.ivGroupPicInv1)
        private val tvUserNameInv1 = itemView.findViewById<TextView>(R.id.tvUserNameInv1)
        private val btnJoinInviteInv1 = itemView.findViewById<MaterialButton>(R.id.btnJoinInviteInv1)
        private val ivCancelInviteInv1 = itemView.findViewById<ImageView>(R.id.ivCancelInviteInv1)
        private val customUserPicContainerInv1 = itemView.findViewById<CardView>(R.id.customUserPicContainerInv1)

        // Invitation 2
        private val rlInv2 = itemView.findViewById<RelativeLayout>(R.id.rlInv2)
        private val tvGroupNameInv2 = itemView.findViewById<TextView>(R.id.tvGroupNameInv2)
        private val tvGrpLocationInv2 = itemView.findViewById<TextView>(R.id.tvGrpLocationInv2)
        private val tvTimeInv2 = itemView.findViewById<TextView>(R.id.tvTimeInv2)
        private val tvGrpInitialsInv2 = itemView.findViewById<TextView>(R.id.tvGrpInitialsInv2)
        private val ivGroupPicInv2 = itemView.findViewById<ImageView>(R.id.ivGroupPicInv2)
        private val tvUserNameInv2 = itemView.findViewById<TextView>(R.id.tvUserNameInv2)
        private val btnJoinInviteInv2 = itemView.findViewById<MaterialButton>(R.id.btnJoinInviteInv2)
        private val ivCancelInviteInv2 = itemView.findViewById<ImageView>(R.id.ivCancelInviteInv2)
        private val customUserPicContainerInv2 = itemView.findViewById<CardView>(R.id.customUserPicContainerInv2)

        // Invitation 3
        private val rlInv3 = itemView.findViewById<RelativeLayout>(R.id.rlInv3)
        private val tvGroupNameInv3 = itemView.findViewById<TextView>(R.id.tvGroupNameInv3)
        private val tvGrpLocationInv3 = itemView.findViewById<TextView>(R.id.tvGrpLocationInv3)
        private val tvTimeInv3 = itemView.findViewById<TextView>(R.id.tvTimeInv3)
        private val tvGrpInitialsInv3 = itemView.findViewById<TextView>(R.id.tvGrpInitialsInv3)
        private val ivGroupPicInv3 = itemView.findViewById<ImageView>(R.id.ivGroupPicInv3)
        private val tvUserNameInv3 = itemView.findViewById<TextView>(R.id.tvUserNameInv3)
        private val btnJoinInviteInv3 = itemView.findViewById<MaterialButton>(R.id.btnJoinInviteInv3)
        private val ivCancelInviteInv3 = itemView.findViewById<ImageView>(R.id.ivCancelInviteInv3)
        private val customUserPicContainerInv3 = itemView.findViewById<CardView>(R.id.customUserPicContainerInv3)

        /**
         * Attaches listeners, binds up to three invitations, then up to three suggestions, and
         * finally sets the create / my groups section.
         */
        fun bind(position: Int) {

            // Set up click listeners
            btnCreateGroup.setOnClickListener { 
                // All four entry points call the same method with the same views, so they lead to
                // the same section state.
                showCreateMyGroupsSection(myGroupsContainer, createGroupContainer, llActivityNoPost, tvGroupActivityTitle, llSuggesstions)
            }
            btnMyGroups.setOnClickListener {
                showCreateMyGroupsSection(myGroupsContainer, createGroupContainer, llActivityNoPost, tvGroupActivityTitle, llSuggesstions)
            }

            ivAddNewPostGroup.setOnClickListener {
                showCreateMyGroupsSection(myGroupsContainer, createGroupContainer, llActivityNoPost, tvGroupActivityTitle, llSuggesstions)

            }

            ivDiscoverGroups.setOnClickListener {
                showCreateMyGroupsSection(myGroupsContainer, createGroupContainer, llActivityNoPost, tvGroupActivityTitle, llSuggesstions)

            }
            
            // Set up "View All" click listeners
            tvViewAllSuggested.setOnClickListener {
                // Switch to SUGGESTIONS tab in the main fragment
                (fragmentManager.findFragmentByTag("NEW_GROUP_CONTAINER") as? com.garverel.farwide.screens.fragments.NewGroupsScreenFragment)?.let { fragment ->
                    fragment.switchToTab("SUGGESTIONS")
                }
            }
            
            tvInviteViewAll.setOnClickListener {
                // Switch to INVITATIONS tab in the main fragment
                (fragmentManager.findFragmentByTag("NEW_GROUP_CONTAINER") as? com.garverel.farwide.screens.fragments.NewGroupsScreenFragment)?.let { fragment ->
                    fragment.switchToTab("INVITATIONS")
                }
            }

            // Set up add new post button
            btnAddNewPost.setOnClickListener {
                // Adding a post is left to the listener, and this holder takes no further action.
                clickListener.addNewPostFromGroups()
            }


            // The invitation block shows only when the list is non-empty. One invitation hides
            // slots 2 and 3, two hide slot 3, and three or more leave all three slots as they are.
            if (invitationList.isNotEmpty()) {
                    llInvitationParentContainer.visibility = View.VISIBLE
                    if (invitationList.size == 1) {
                        rlInv2.visibility = View.GONE
                        rlInv3.visibility = View.GONE
                    } else  if (invitationList.size == 2) {
                        rlInv3.visibility = View.GONE
                    } else  if (invitationList.size == 0) {
                        llInvitationParentContainer.visibility = View.GONE
                    } else  if (invitationList.size > 3) {
                        llInvitationParentContainer.visibility = View.VISIBLE
                    }

                    // At most three invitations are shown
                    for (invitationItem in invitationList.indices) {
                        // Stops at index 3 because the layout has only three invitation slots;
                        // with five invitations only indices 0 to 2 are bound.
                        if (invitationItem == 3) break
                        val invitationFeed = invitationList[invitationItem]
                        // An empty invitation object leaves its slot unbound, but it still uses up
                        // one of the three indices.
                        if (invitationFeed.isNotEmpty()) {
                            // A missing group_rec.name path yields the "" default, and
                            // Util.fromHtml turns HTML entities in the name into displayable text.
                            val groupName = Util.fromHtml(
                                Util.getStringFromJsData(
                                    invitationFeed,
                                    arrayListOf("group_rec", "name"),
                                    "",
                                )
                            )
                            // Missing paths in the group, inviter or location records fall back to
                            // "" instead of failing.
                            val groupId = Util.getStringFromJsData(
                                invitationFeed,
                                arrayListOf("group_rec", "id"),
                                ""
                            )

                            val inviterRec = Util.getJsonArrayFromJsData(invitationFeed, "inviter_rec")

                            // Only the first inviter is read, so inviter_rec must hold at least
                            // one entry for each non-empty invitation.
                            val userName = Util.fromHtml(
                                Util.getStringFromJsData(
                                    inviterRec[0].jsonObject,
                                    arrayListOf("name"),
                                    ""
                                )
                            )
                            val userMSeq = Util.getStringFromJsData(
                                inviterRec[0].jsonObject,
                                arrayListOf("user_id"),
                                ""
                            )
                            val countryInvites = Util.getStringFromJsData(
                                invitationFeed,
                                arrayListOf("group_rec", "location", "country"),
                                ""
                            )
                            val cityInvites = Util.getStringFromJsData(
                                invitationFeed,
                                arrayListOf("group_rec", "location", "city"),
                                ""
                            )
                            val userProfImage = Util.getStringFromJsData(
                                invitationFeed,
                                arrayListOf("_id"),
                                ""
                            )
                        
                            // The loop index picks which fixed set of slot views is filled; index
                            // 3 and above never gets here.
                            when (invitationItem) {
                                0 -> {
                                    // Load user profile picture
                                    val profileImageUrl = "https://search.groupsapp.example/profilePic?mseq=$userMSeq"
                                    loadUserProfilePic(
                                        imageUrl = profileImageUrl,
                                        ivUserPic = ivGroupPicInv1,
                                        tvUserInitials = tvGrpInitialsInv1
                                    )

                                    // The time field is hidden in every invitation slot, so no
                                    // time value is read.
                                    tvTimeInv1.visibility = View.GONE
                                    // Invitation initials come from the inviter's name, while
                                    // suggestion initials come from the group name.
                                    tvGrpInitialsInv1.text =
                                        Util.getUserShortNameForProfilePicView(userName)


                                    tvGroupNameInv1.text = groupName
                                    tvUserNameInv1.text = userName
                                    // With a city the location reads "city, country", for example
                                    // "Pune, India"; without one it shows the country alone, which
                                    // may also be empty.
                                    if (cityInvites.isNotEmpty()) {
                                        tvGrpLocationInv1.text = "$cityInvites, $countryInvites"
                                    } else {
                                        tvGrpLocationInv1.text = countryInvites
                                    }

                                    // Name, user, picture and join clicks hand the whole
                                    // invitation object to the listener, so the receiver reads
                                    // whatever fields it needs.
                                    tvGroupNameInv1.setOnClickListener {
                                        clickListener.inviteNameClick1(invitationFeed)
                                    }

                                    tvUserNameInv1.setOnClickListener {
                                        clickListener.inviteUserClick1(invitationFeed)
                                    }

                                   customUserPicContainerInv1.setOnClickListener {
                                        clickListener.invitePicClick1(invitationFeed)
                                    }


                                    btnJoinInviteInv1.setOnClickListener {
                                        clickListener.inviteJoinClick1(invitationFeed)
                                    }

                                    ivCancelInviteInv1.setOnClickListener {
                                        // Cancel passes the list index, not the invitation object;
                                        // because slots follow list order, index 0, 1 or 2 is also
                                        // the slot number.
                                        clickListener.inviteCancelClick1(invitationItem)
                                    }
                                }

                                1 -> {
                                    // Load user profile picture
                                    val profileImageUrl = "https://search.groupsapp.example/profilePic?mseq=$userMSeq"
                                    loadUserProfilePic(
                                        imageUrl = profileImageUrl,
                                        ivUserPic = ivGroupPicInv2,
                                        tvUserInitials = tvGrpInitialsInv2
                                    )

                                    tvTimeInv2.visibility = View.GONE

                                    tvGrpInitialsInv2.text =
                                        Util.getUserShortNameForProfilePicView(userName)


                                    tvGroupNameInv2.text = groupName
                                    tvUserNameInv2.text = userName
                                    if (cityInvites.isNotEmpty()) {
                                        tvGrpLocationInv2.text = "$cityInvites, $countryInvites"
                                    } else {
                                        tvGrpLocationInv2.text = countryInvites
                                    }


                                    tvGroupNameInv2.setOnClickListener {
                                        clickListener.inviteNameClick2(invitationFeed)
                                    }

                                    tvUserNameInv2.setOnClickListener {
                                        clickListener.inviteUserClick2(invitationFeed)
                                    }

                                    customUserPicContainerInv2.setOnClickListener {
                                        clickListener.invitePicClick2(invitationFeed)
                                    }


                                    btnJoinInviteInv2.setOnClickListener {
                                        clickListener.inviteJoinClick2(invitationFeed)
                                    }

                                    ivCancelInviteInv2.setOnClickListener {
                                        clickListener.inviteCancelClick2(invitationItem)
                                    }

                                }

                                2 -> {
                                    // Load user profile picture
                                    val profileImageUrl = "https://search.groupsapp.example/profilePic?mseq=$userMSeq"
                                    loadUserProfilePic(
                                        imageUrl = profileImageUrl,
                                        ivUserPic = ivGroupPicInv3,
                                        tvUserInitials = tvGrpInitialsInv3
                                    )

                                    tvTimeInv3.visibility = View.GONE

                                    tvGrpInitialsInv3.text =
                                        Util.getUserShortNameForProfilePicView(userName)


                                    tvGroupNameInv3.text = groupName
                                    tvUserNameInv3.text = userName
                                    if (cityInvites.isNotEmpty()) {
                                        tvGrpLocationInv3.text = "$cityInvites, $countryInvites"
                                    } else {
                                        tvGrpLocationInv3.text = countryInvites
                                    }


                                    tvGroupNameInv3.setOnClickListener {
                                        clickListener.inviteNameClick3(invitationFeed)
                                    }

                                    tvUserNameInv3.setOnClickListener {
                                        clickListener.inviteUserClick3(invitationFeed)
                                    }

                                    customUserPicContainerInv3.setOnClickListener {
                                        clickListener.invitePicClick3(invitationFeed)
                                    }


                                    btnJoinInviteInv3.setOnClickListener {
                                        clickListener.inviteJoinClick3(invitationFeed)
                                    }

                                    ivCancelInviteInv3.setOnClickListener {
                                        clickListener.inviteCancelClick3(invitationItem)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    llInvitationParentContainer.visibility = View.GONE
                }



            // Set up suggestion items
            if (suggestionsList.isNotEmpty() && feedsList.size == 1) {
                llSuggesstions.visibility = View.VISIBLE
                // One suggestion hides slots 2 and 3, and two hide slot 3; slot 1 has no container
                // toggled here.
                if (suggestionsList.size == 1) {
                    rlSug2.visibility = View.GONE
                    rlSug3.visibility = View.GONE
                } else  if (suggestionsList.size == 2) {
                    rlSug3.visibility = View.GONE
                } else  if (suggestionsList.size == 0) {
                    llSuggesstions.visibility = View.GONE
                } else  if (suggestionsList.size > 3) {
                    llSuggesstions.visibility = View.VISIBLE
                }
                // At most three suggestions are shown
                for (suggestItem in suggestionsList.indices) {
                    // Same cap as invitations: only the first three suggestions map to slots, and
                    // the rest are skipped.
                    if (suggestItem == 3) break
                    val suggestFeed = suggestionsList[suggestItem]
                    // Runs for each of up to three suggestion indices, including empty ones, and
                    // always sets the same colour.
                    llGroupsParentContainer.setBackgroundColor(context.resources.getColor(R.color.white))
                    // An empty suggestion object leaves its slot unbound, but it still counts
                    // toward the three-item cap.
                    if (suggestFeed.isNotEmpty()) {
                        // Declared var because the scheme prefix may be added inside the slot
                        // branches below.
                        var groupPic =
                            Util.getStringFromJsData(suggestFeed, arrayListOf("profile_img"), "")
                        val groupName = Util.fromHtml(
                            Util.getStringFromJsData(
                                suggestFeed,
                                arrayListOf("name"),
                                ""
                            )
                        )
                        val groupDesc = Util.getStringFromJsData(
                            suggestFeed,
                            arrayListOf("description"),
                            ""
                        )


                        when (suggestItem) {
                            0 -> {
                                // With no picture path, no image load is attempted and only the
                                // initials and text fields are set.
                                if (groupPic.isNotEmpty()) {
                                    if (!groupPic.startsWith("https:")) {
                                        groupPic = "https:" + groupPic
                                    }

                                    // Load profile picture if URL is available
                                    loadUserProfilePic(
                                        imageUrl = groupPic,
                                        ivUserPic = ivProfPicSugg1,
                                        tvUserInitials = tvGrpInitialsSugg1
                                    )
                                }
                                // Initials are set even when a picture loads, so the initials view
                                // always holds the group's short name.
                                tvGrpInitialsSugg1.text =
                                    Util.getUserShortNameForProfilePicView(groupName)
                                tvGroupNameSugg1.text = groupName
                                tvDescSugg1.text = groupDesc
                                tvGroupNameSugg1.setOnClickListener {
                                    clickListener.suggestionNameClick1(suggestFeed)
                                }
                                customUserPicContainerSugg1.setOnClickListener {
                                    clickListener.suggestionPicClick1(suggestFeed)
                                }
                                // Join clicks pass the whole suggestion object; the listener
                                // method number matches the slot.
                                btnJoinGrpSugg1.setOnClickListener {
                                    clickListener.suggestionJoinClick1(suggestFeed)
                                }
                            }

                            1 -> {
                                if (groupPic.isNotEmpty()) {
                                    if (!groupPic.startsWith("https:")) {
                                        groupPic = "https:" + groupPic
                                    }


                                    // Load profile picture if URL is available
                                    loadUserProfilePic(
                                        imageUrl = groupPic,
                                        ivUserPic = ivProfPicSugg2,
                                        tvUserInitials = tvGrpInitialsSugg2
                                    )


                                }
                                tvGrpInitialsSugg2.text =
                                    Util.getUserShortNameForProfilePicView(groupName)
                                tvGroupNameSugg2.text = groupName
                                tvDescSugg2.text = groupDesc

                                tvGroupNameSugg2.setOnClickListener {
                                    clickListener.suggestionNameClick2(suggestFeed)
                                }
                                customUserPicContainerSugg2.setOnClickListener {
                                    clickListener.suggestionPicClick2(suggestFeed)
                                }
                                btnJoinGrpSugg2.setOnClickListener {
                                    clickListener.suggestionJoinClick2(suggestFeed)
                                }
                            }

                            2 -> {
                                if (groupPic.isNotEmpty()) {
                                    if (!groupPic.startsWith("https:")) {
                                        groupPic = "https:" + groupPic
                                    }

                                    // Load profile picture if URL is available
                                    loadUserProfilePic(
                                        imageUrl = groupPic,
                                        ivUserPic = ivProfPicSugg3,
                                        tvUserInitials = tvGrpInitialsSugg3
                                    )

                                }
                                tvGrpInitialsSugg3.text =
                                    Util.getUserShortNameForProfilePicView(groupName)
                                tvGroupNameSugg3.text = groupName
                                tvDescSugg3.text = groupDesc
                                tvGroupNameSugg3.setOnClickListener {
                                    clickListener.suggestionNameClick3(suggestFeed)
                                }
                                customUserPicContainerSugg3.setOnClickListener {
                                    clickListener.suggestionPicClick3(suggestFeed)
                                }
                                btnJoinGrpSugg3.setOnClickListener {
                                    clickListener.suggestionJoinClick3(suggestFeed)
                                }
                            }
                        }


                    }
                }
            } else {
                llSuggesstions.visibility = View.GONE
            }

            // Initialize the state of the create / my groups section
            showCreateMyGroupsSection(myGroupsContainer, createGroupContainer, llActivityNoPost, tvGroupActivityTitle, llSuggesstions)

        }

    }

}
