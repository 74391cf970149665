package com.garverel.farwide.screens.adapters

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R

/**
 * Adapter for the groups screen. [View1ViewHolder] keeps references to the group,
 * suggestion and invitation widgets of the first view type.
 */
class NewGroupFragAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Being inner, each holder keeps a reference to its adapter, so one can only be built from an
     * adapter instance. All lookups below run once when the holder is created, not on every bind.
     */
    inner class View1ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These widget fields start as null and are not looked up here, so code that reads them
         * has to handle null.
         */
        var ivDiscoverGroups: ImageView? = null
        var ivAddNewPostGroup: ImageView? = null
        var llInvitationParentContainer: LinearLayout? = null
        var llInvitationsParentContainer: LinearLayout? = null
        var myGroupsContainer: ConstraintLayout? = null
        var createGroupContainer: ConstraintLayout? = null
        var tvGroupActivityTitle: TextView? = null
        var btnMyGroups: MaterialButton? = null
        var suggestionGroupsContainer: LinearLayout? = null
        var tvInviteViewAll: TextView? = null
        //suggestions
        val rlSug1: RelativeLayout = itemView.findViewById(R.id.rlSug1)
        /**
         * Every val here is typed non-null. If the inflated layout lacks any of these ids,
         * findViewById returns null and building the holder throws. Any layout used for this view
         * type must therefore contain all three suggestion slots and all three invitation slots.
         */
        val rlSug2: RelativeLayout = itemView.findViewById(R.id.rlSug2)
        val rlSug3: RelativeLayout = itemView.findViewById(R.id.rlSug3)
        val tvGroupNameSugg1: TextView = itemView.findViewById(R.id.tvGroupNameSugg1)
        val tvDescSugg1: TextView = itemView.findViewById(R.id.tvDescSugg1)
        val tvGrpInitialsSugg1: TextView = itemView.findViewById(R.id.tvGrpInitialsSugg1)
        val ivProfPicSugg1: ImageView = itemView.findViewById(R.id.ivProfPicSugg1)
        val customUserPicContainerSugg1: CardView = itemView.findViewById(R.id.customUserPicContainerSugg1)
        val viewDividerSugg1: View = itemView.findViewById(R.id.viewDividerSugg1)
        val btnJoinGrpSugg1: MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg1)
        val tvGroupNameSugg2: TextView = itemView.findViewById(R.id.tvGroupNameSugg2)
        val tvDescSugg2: TextView = itemView.findViewById(R.id.tvDescSugg2)
        val tvGrpInitialsSugg2: TextView = itemView.findViewById(R.id.tvGrpInitialsSugg2)
        val ivProfPicSugg2: ImageView = itemView.findViewById(R.id.ivProfPicSugg2)
        val viewDividerSugg2: View = itemView.findViewById(R.id.viewDividerSugg2)
        val btnJoinGrpSugg2: MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg2)
        val customUserPicContainerSugg2: CardView = itemView.findViewById(R.id.customUserPicContainerSugg2)
        val tvGroupNameSugg3: TextView = itemView.findViewById(R.id.tvGroupNameSugg3)
        val tvDescSugg3: TextView = itemView.findViewById(R.id.tvDescSugg3)
        val tvGrpInitialsSugg3: TextView = itemView.findViewById(R.id.tvGrpInitialsSugg3)
        val ivProfPicSugg3: ImageView = itemView.findViewById(R.id.ivProfPicSugg3)
        val viewDividerSugg3: View = itemView.findViewById(R.id.viewDividerSugg3)
        val btnJoinGrpSugg3: MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg3)
        val customUserPicContainerSugg3: CardView = itemView.findViewById(R.id.customUserPicContainerSugg3)

        //invitations
        val rlInv1: RelativeLayout = itemView.findViewById(R.id.rlInv1)
        /**
         * The invitation widgets use the same numbering as the suggestions. The suffix 1, 2 or 3
         * ties each widget to the slot with that number, so a change to one slot's ids has to be
         * made in the layout and here together.
         */
        val tvGroupNameInv1: TextView = itemView.findViewById(R.id.tvGroupNameInv1)
        val tvGrpLocationInv1: TextView = itemView.findViewById(R.id.tvGrpLocationInv1)
        val tvTimeInv1: TextView = itemView.findViewById(R.id.tvTimeInv1)
        val tvGrpInitialsInv1: TextView = itemView.findViewById(R.id.tvGrpInitialsInv1)
        val ivGroupPicInv1: ImageView = itemView.findViewById(R.id.ivGroupPicInv1)
        val tvUserNameInv1: TextView = itemView.findViewById(R.id.tvUserNameInv1)
        val btnJoinInviteInv1: MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv1)
        val ivCancelInviteInv1: ImageView = itemView.findViewById(R.id.ivCancelInviteInv1)
        val customUserPicContainerInv1: CardView = itemView.findViewById(R.id.customUserPicContainerInv1)


        val rlInv2: RelativeLayout = itemView.findViewById(R.id.rlInv2)
        val tvGroupNameInv2: TextView = itemView.findViewById(R.id.tvGroupNameInv2)
        val tvGrpLocationInv2: TextView = itemView.findViewById(R.id.tvGrpLocationInv2)
        val tvTimeInv2: TextView = itemView.findViewById(R.id.tvTimeInv2)
        val tvGrpInitialsInv2: TextView = itemView.findViewById(R.id.tvGrpInitialsInv2)
        val ivGroupPicInv2: ImageView = itemView.findViewById(R.id.ivGroupPicInv2)
        val tvUserNameInv2: TextView = itemView.findViewById(R.id.tvUserNameInv2)
        val btnJoinInviteInv2: MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv2)
        val ivCancelInviteInv2: ImageView = itemView.findViewById(R.id.ivCancelInviteInv2)
        val customUserPicContainerInv2: CardView = itemView.findViewById(R.id.customUserPicContainerInv2)

        val rlInv3: RelativeLayout = itemView.findViewById(R.id.rlInv3)
        val tvGroupNameInv3: TextView = itemView.findViewById(R.id.tvGroupNameInv3)
        val tvGrpLocationInv3: TextView = itemView.findViewById(R.id.tvGrpLocationInv3)
        val tvTimeInv3: TextView = itemView.findViewById(R.id.tvTimeInv3)
        val tvGrpInitialsInv3: TextView = itemView.findViewById(R.id.tvGrpInitialsInv3)
        val ivGroupPicInv3: ImageView = itemView.findViewById(R.id.ivGroupPicInv3)
        val tvUserNameInv3: TextView = itemView.findViewById(R.id.tvUserNameInv3)
        val btnJoinInviteInv3: MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv3)
        val ivCancelInviteInv3: ImageView = itemView.findViewById(R.id.ivCancelInviteInv3)
        val customUserPicContainerInv3: CardView = itemView.findViewById(R.id.customUserPicContainerInv3)

    }
}
