package com.garverel.farwide.screens.adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import timber.log.Timber

/**
 * context is used for every Glide request the adapter starts.
 */
class NewGroupFragAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {



    /**
     * Rearranges mediaContainer into a left column for photo1 and a right column with photo2 above
     * photo3.
     */
    fun loadPortraitView(holder: View) {

        // clone copies the container's current constraints first. Anything not reconnected below
        // keeps its existing value, and applyTo writes the whole set back.
        val constraintSet = ConstraintSet()

        constraintSet.clone(holder.findViewById<ConstraintLayout>(R.id.mediaContainer))

        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        // photo1 and photo2 point at each other horizontally, forming a chain that splits the
        // width between the two columns.
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.RIGHT, holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.LEFT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        // Top and bottom to parent give photo1 the full height of the container.
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.LEFT, holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.RIGHT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        // photo2 and photo3 point at each other vertically, so the right column is a two-item
        // vertical chain.
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.BOTTOM, holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.TOP, 0)

        // photo3 takes photo1's right edge as its left edge, the same edge photo2 uses, so the two
        // line up as one column.
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.LEFT, holder.findViewById<FrameLayout>(R.id.photo1Frame).id, ConstraintSet.RIGHT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.TOP, holder.findViewById<FrameLayout>(R.id.photo2Frame).id, ConstraintSet.BOTTOM, 0)
        constraintSet.connect(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)

        constraintSet.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo1Frame).id, 1f)
        // Equal weights of 0.5 on photo2 and photo3 share the chain's height half and half. Only
        // their ratio matters, not the values themselves.
        constraintSet.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo2Frame).id, 0.5f)
        constraintSet.setVerticalWeight(holder.findViewById<FrameLayout>(R.id.photo3Frame).id, 0.5f)

        // Nothing on screen changes until the set is applied back to the same container it was
        // cloned from.
        constraintSet.applyTo(holder.findViewById(R.id.mediaContainer))
        Timber.e("::Loading portrait view")
    }

    /**
     * The request is asynchronous, so onResourceReady may set aspectRatio and call
     * loadPortraitView after this method has returned.
     */
    private fun loadPhoto(iv: ImageView, photoUrl: String, imageIndex : Int, holder: View): String {
        var aspectRatio = "p"
        var url: String
        if (photoUrl.isNotEmpty()) {
            url = photoUrl
            if (!url.startsWith("https:", ignoreCase = true)) {
                url = "https:$url"
            }
        } else url = ""
        iv.visibility = View.VISIBLE
        // CENTER keeps the farwide_loader thumbnail at its own size while the real image loads.
        // The listener switches to CENTER_CROP once the real image is ready.
        iv.scaleType =
            ImageView.ScaleType.CENTER
        GlideApp.with(context)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide carry on with its default failure handling for
                    // the target.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                    // "l" for landscape images, "p" for portrait ones
                    if (resource != null) {
                        // Only a strictly wider image counts as landscape. A square image, or
                        // 600x800, gives "p", and 800x600 gives "l".
                        aspectRatio = if (resource.intrinsicWidth > resource.intrinsicHeight) "l" else "p"
                    }
                    // Only the first image's shape picks the layout, and only a portrait one
                    // rearranges the container. Landscape leaves the constraints as they were.
                    if (imageIndex == 0 && aspectRatio == "p") {
                        loadPortraitView(holder)
                    }
                    // Returning false lets Glide still put the drawable into iv; the listener only
                    // observes the result.
                    return false
                }
            })
            .thumbnail(GlideApp.with(context).load(R.drawable.farwide_loader))
            .diskCacheStrategy(DiskCacheStrategy.ALL).into(iv)

        return aspectRatio
    }

    /**
     * Every view is looked up once when the holder is built, so binding never searches the tree.
     * The layout has exactly three suggestion slots and three invitation slots, each with a fixed
     * id.
     */
    inner class View1ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var llGroupsParentContainer: LinearLayout = itemView.findViewById<LinearLayout>(R.id.llGroupsParentContainer)

        /**
         * These lateinit fields are all assigned in the init block below. Kotlin runs that block
         * during construction, so they are set before the holder is used.
         */
        private lateinit var createGroupContainer: ConstraintLayout
        private lateinit var myGroupsContainer: ConstraintLayout
        lateinit var tvViewAllSuggested: TextView
        private lateinit var tvInviteViewAll: TextView
        private lateinit var ivDiscoverGroups: ImageView
        private lateinit var ivAddNewPostGroup: ImageView

        private lateinit var tvGroupActivityTitle: TextView
        private lateinit var suggestionGroupsContainer: LinearLayout
        lateinit var btnCreateGroup: MaterialButton
        private lateinit var btnMyGroups: MaterialButton
        lateinit var btnAddNewPost: MaterialButton
        lateinit var llActivityNoPost: LinearLayout
        lateinit var llSuggesstions: LinearLayout
        private lateinit var llInvitationParentContainer :LinearLayout
        lateinit var llInvitationsParentContainer : LinearLayout
        lateinit var llInvitationsContainer: LinearLayout


        private val rlSug1 :RelativeLayout = itemView.findViewById(R.id.rlSug1)
        private val rlSug2 :RelativeLayout = itemView.findViewById(R.id.rlSug2)
        private val rlSug3 :RelativeLayout = itemView.findViewById(R.id.rlSug3)
        //suggestion 1
        private val tvGroupNameSugg1 :TextView = itemView.findViewById(R.id.customtvGroupNameSugg1)
        private val tvDescSugg1 :TextView = itemView.findViewById(R.id.customtvGroupInfoSugg1)
        private val tvGrpInitialsSugg1 :TextView = itemView.findViewById(R.id.tvGroupInitialsSugg1)
        private val ivProfPicSugg1 :ImageView = itemView.findViewById(R.id.customivUserPicSugg1)
        private val customUserPicContainerSugg1 :CardView = itemView.findViewById(R.id.customUserPicContainerSugg1G)
        private val viewDividerSugg1 :View = itemView.findViewById(R.id.viewDividerSugg1)
        private val btnJoinGrpSugg1 :MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg1)

        //suggestion 2
        private val tvGroupNameSugg2 :TextView = itemView.findViewById(R.id.customtvGroupNameSugg2)
        private val tvDescSugg2 :TextView = itemView.findViewById(R.id.customtvGroupInfoSugg2)
        private val tvGrpInitialsSugg2 :TextView = itemView.findViewById(R.id.tvGroupInitialsSugg2)
        private val ivProfPicSugg2 :ImageView = itemView.findViewById(R.id.customivUserPicSugg2)
        private val viewDividerSugg2 :View = itemView.findViewById(R.id.viewDividerSugg2)
        private val btnJoinGrpSugg2 :MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg2)
        private val customUserPicContainerSugg2 :CardView = itemView.findViewById(R.id.customUserPicContainerSugg2)

        //suggestion 3
        private val tvGroupNameSugg3 :TextView = itemView.findViewById(R.id.customtvGroupNameSugg3)
        private val tvDescSugg3 :TextView = itemView.findViewById(R.id.customtvGroupInfoSugg3)
        private val tvGrpInitialsSugg3 :TextView = itemView.findViewById(R.id.tvGroupInitialsSugg3)
        private val ivProfPicSugg3 :ImageView = itemView.findViewById(R.id.customivUserPicSugg3)
        private val viewDividerSugg3 :View = itemView.findViewById(R.id.viewDividerSugg3)
        private val btnJoinGrpSugg3 :MaterialButton = itemView.findViewById(R.id.btnJoinGrpSugg3)
        private val customUserPicContainerSugg3 :CardView = itemView.findViewById(R.id.customUserPicContainerSugg3)


        //invitations
        private val rlInv1 :RelativeLayout = itemView.findViewById(R.id.rlinv1)
        private val tvGroupNameInv1 :TextView = itemView.findViewById(R.id.tvGroupNameInv1)
        private val tvGrpLocationInv1 :TextView = itemView.findViewById(R.id.tvGrpLocationInv1)
        private val tvTimeInv1 :TextView = itemView.findViewById(R.id.tvTimeInv1)
        private val tvGrpInitialsInv1 :TextView = itemView.findViewById(R.id.tvGroupInitialsInv1)
        private val ivGroupPicInv1 :ImageView = itemView.findViewById(R.id.ivGroupPicInv1)
        private val tvUserNameInv1 :TextView = itemView.findViewById(R.id.tvUserNameInv1)
        private val btnJoinInviteInv1 :MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv1)
        private val ivCancelInviteInv1 :ImageView = itemView.findViewById(R.id.ivCancelInviteInv1)
        private val customUserPicContainerInv1 :CardView = itemView.findViewById(R.id.customUserPicContainerInv1)

        private val rlInv2 :RelativeLayout = itemView.findViewById(R.id.rlinv2)
        private val tvGroupNameInv2 :TextView = itemView.findViewById(R.id.tvGroupNameInv2)
        private val tvGrpLocationInv2 :TextView = itemView.findViewById(R.id.tvGrpLocationInv2)
        private val tvTimeInv2 :TextView = itemView.findViewById(R.id.tvTimeInv2)
        private val tvGrpInitialsInv2 :TextView = itemView.findViewById(R.id.tvGroupInitialsInv2)
        private val ivGroupPicInv2 :ImageView = itemView.findViewById(R.id.ivGroupPicInv2)
        private val tvUserNameInv2 :TextView = itemView.findViewById(R.id.tvUserNameInv2)
        private val btnJoinInviteInv2 :MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv2)
        private val ivCancelInviteInv2 :ImageView = itemView.findViewById(R.id.ivCancelInviteInv2)
        private val customUserPicContainerInv2 :CardView = itemView.findViewById(R.id.customUserPicContainerInv2)

        private val rlInv3:RelativeLayout = itemView.findViewById(R.id.rlinv3)
        private val tvGroupNameInv3 :TextView = itemView.findViewById(R.id.tvGroupNameInv3)
        private val tvGrpLocationInv3 :TextView = itemView.findViewById(R.id.tvGrpLocationInv3)
        private val tvTimeInv3 :TextView = itemView.findViewById(R.id.tvTimeInv3)
        private val tvGrpInitialsInv3 :TextView = itemView.findViewById(R.id.tvGroupInitialsInv3)
        private val ivGroupPicInv3 :ImageView = itemView.findViewById(R.id.ivGroupPicInv3)
        private val tvUserNameInv3 :TextView = itemView.findViewById(R.id.tvUserNameInv3)
        private val btnJoinInviteInv3 :MaterialButton = itemView.findViewById(R.id.btnJoinInviteInv3)
        private val ivCancelInviteInv3 :ImageView = itemView.findViewById(R.id.ivCancelInviteInv3)
        private val customUserPicContainerInv3 :CardView = itemView.findViewById(R.id.customUserPicContainerInv3)


        /**
         * Each holder keeps its own count, starting at 0, because holders are created per item
         * view.
         */
        var suggestionAddedIndex :Int = 0

        init {
            btnCreateGroup = itemView.findViewById(R.id.btnCreateGroup)
            btnMyGroups = itemView.findViewById(R.id.btnMyGroups)
            btnAddNewPost = itemView.findViewById(R.id.btnAddNewPost)
            tvViewAllSuggested = itemView.findViewById(R.id.tvViewAllSuggessted)
            llActivityNoPost = itemView.findViewById(R.id.llActivityNoPost)
            llSuggesstions = itemView.findViewById(R.id.llSuggesstionss)
            llInvitationsContainer = itemView.findViewById(R.id.llInvitationsContainer)
            // This and llInvitationParentContainer below use the same id, so both fields point to
            // one view.
            llInvitationsParentContainer = itemView.findViewById(R.id.llInvitationParentContainer)
            createGroupContainer = itemView.findViewById(R.id.createGroupContainer)
            myGroupsContainer = itemView.findViewById(R.id.myGroupsContainer)
            tvInviteViewAll = itemView.findViewById(R.id.tvInviteViewAll)
            ivDiscoverGroups = itemView.findViewById(R.id.ivDiscoverGroups)
            ivAddNewPostGroup = itemView.findViewById(R.id.ivAddNewPostGroup)
            tvGroupActivityTitle = itemView.findViewById(R.id.tvGroupActivityTitleG)
            suggestionGroupsContainer = itemView.findViewById(R.id.suggesstionGroupsContainerNew)
            llInvitationParentContainer = itemView.findViewById(R.id.llInvitationParentContainer)
        }



    }

}
