package com.garverel.farwide.screens.adapters

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.util.ArrayList
import kotlinx.serialization.json.JsonObject

/**
 * Adapter for a group screen. View3ViewHolder fills up to three fixed suggestion slots from
 * suggestionsList, and View2ViewHolder caches the views of a feed card.
 */
class NewGroupFragAdapter(
    private val rvSuggestions: RecyclerView,
    private val context: Activity,
    private val isMemberOfGroup: Boolean,
    private val Heading: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val suggestionsList: ArrayList<JsonObject> = ArrayList()

    /**
     * Holder for the suggestions row. Every id here ends in "Mid", so the inflated layout must
     * provide all of them.
     */
    inner class View3ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var llSuggesstions = itemView.findViewById<LinearLayout>(R.id.llSuggesstionsMid)
        val tvViewAllSuggesstedMid = itemView.findViewById<TextView>(R.id.tvViewAllSuggesstedMid)

        val tvGroupNameSugg1 = itemView.findViewById<TextView>(R.id.customtvGroupNameSugg1Mid)
        val tvDescSugg1 = itemView.findViewById<TextView>(R.id.customtvGroupInfoSugg1Mid)

        val rlSug1 = itemView.findViewById<RelativeLayout>(R.id.rlSugg1)

        val ivProfPicSugg1 = itemView.findViewById<ImageView>(R.id.customivUserPicSugg1Mid)

        val viewDividerSugg1 = itemView.findViewById<View>(R.id.viewDividerSugg1Mid)
        val btnJoinGrpSugg1 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg1Mid)
        val tvGrpInitialsSugg1 = itemView.findViewById<TextView>(R.id.tvGroupInitialsSugg1Mid)

        val tvGroupNameSugg2 = itemView.findViewById<TextView>(R.id.customtvGroupNameSugg2Mid)
        val tvDescSugg2 = itemView.findViewById<TextView>(R.id.customtvGroupInfoSugg2Mid)
        val ivProfPicSugg2 = itemView.findViewById<ImageView>(R.id.customivUserPicSugg2Mid)
        val viewDividerSugg2 = itemView.findViewById<View>(R.id.viewDividerSugg2Mid)
        val btnJoinGrpSugg2 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg2Mid)
        val tvGrpInitialsSugg2 = itemView.findViewById<TextView>(R.id.tvGroupInitialsSugg2Mid)

        val tvGroupNameSugg3 = itemView.findViewById<TextView>(R.id.customtvGroupNameSugg3Mid)
        val tvDescSugg3 = itemView.findViewById<TextView>(R.id.customtvGroupInfoSugg3Mid)
        val ivProfPicSugg3 = itemView.findViewById<ImageView>(R.id.customivUserPicSugg3Mid)
        val viewDividerSugg3 = itemView.findViewById<View>(R.id.viewDividerSugg3Mid)
        val btnJoinGrpSugg3 = itemView.findViewById<MaterialButton>(R.id.btnJoinGrpSugg3Mid)
        val tvGrpInitialsSugg3 = itemView.findViewById<TextView>(R.id.tvGroupInitialsSugg3Mid)

        val rlSug2 = itemView.findViewById<RelativeLayout>(R.id.rlSugg2)
        val rlSug3 = itemView.findViewById<RelativeLayout>(R.id.rlSugg3)

        val customUserPicContainerSugg1 = itemView.findViewById<CardView>(R.id.customUserPicContainerSugg1Mid)
        val customUserPicContainerSugg2 = itemView.findViewById<CardView>(R.id.customUserPicContainerSugg2Mid)
        val customUserPicContainerSugg3 = itemView.findViewById<CardView>(R.id.customUserPicContainerSugg3Mid)


        // position is not used. Every View3ViewHolder shows the same first three entries of
        // suggestionsList, whatever row it is bound to.
        fun bind(position: Int) {

            if(suggestionsList.isNotEmpty()) {

                // Slots are hidden by count: one suggestion hides slots 2 and 3, two suggestions
                // hide slot 3, and three or more hide none here.
                if(suggestionsList.size==1){

                    rlSug2.visibility=View.GONE
                    rlSug3.visibility=View.GONE

                }else if(suggestionsList.size==2){

                    rlSug3.visibility=View.GONE

                }else if(suggestionsList.size==0){
                    llSuggesstions.visibility=View.GONE

                }else if(suggestionsList.size>3){
                    llSuggesstions.visibility=View.VISIBLE
                }

                llSuggesstions.visibility=View.VISIBLE

                // At most the first three suggestions are shown
                for((i,groupSugg:JsonObject) in suggestionsList.withIndex()){

                    // Stops after index 2, so a list of five shows only indices 0, 1 and 2. The
                    // others are reached through "View all".
                    if(i==3){
                        break
                    }

                    // A null or empty JsonObject is skipped. Its slot keeps whatever text, picture
                    // and listeners it had before.
                    if (!groupSugg.isNullOrEmpty()) {

                        val tvGroupNameKey = arrayListOf("name")
                        val pictureKey = arrayListOf("profile_img")
                        val descriptionKey = arrayListOf("description")

                        var pictureUrl = Util.getStringFromJsData(groupSugg, pictureKey, "")
                        var tempGrpName = Util.getStringFromJsData(groupSugg, tvGroupNameKey, "")
                        // The name goes through Util.fromHtml before display. The converted value
                        // is also what the initials at 121 are derived from.
                        var groupNamee=Util.fromHtml(tempGrpName)
                        var description = Util.getStringFromJsData(groupSugg, descriptionKey, "")

                        when(i){
                            0->{

                                // With an empty picture value no image load is started. The
                                // initials below are still filled in.
                                if (pictureUrl.isNotEmpty()) {

                                    if (!pictureUrl.startsWith("https:")) {
                                        pictureUrl = "https:$pictureUrl"
                                    }

                                    loadUserProfilePic(pictureUrl, ivProfPicSugg1, tvGrpInitialsSugg1)
                                }

                                // The initials are set on every bind, with or without a picture.
                                // loadUserProfilePic is also handed this view, so the two share
                                // one slot.
                                tvGrpInitialsSugg1.text=Util.getUserShortNameForProfilePicView(groupNamee)
                                tvGroupNameSugg1.text=groupNamee
                                tvDescSugg1.text=description


                                // All three click targets of a slot open GroupProfileActivity with
                                // the same extras. Each lambda captures this iteration's
                                // groupSugg, so a later bind replaces the target rather than
                                // adding one.
                                tvGroupNameSugg1.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }

                                customUserPicContainerSugg1.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }
                                // Like the name and the picture, this button only opens
                                // GroupProfileActivity. It does not change membership itself.
                                btnJoinGrpSugg1.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }

                            }
                            // Slot 2 works the same as slot 0, using the Sugg2 views.
                            1->{
                                if (pictureUrl.isNotEmpty()) {

                                    if (!pictureUrl.startsWith("https:")) {
                                        pictureUrl = "https:$pictureUrl"
                                    }

                                    loadUserProfilePic(pictureUrl, ivProfPicSugg2, tvGrpInitialsSugg2)

                                }
                                tvGrpInitialsSugg2.text=Util.getUserShortNameForProfilePicView(groupNamee)
                                tvGroupNameSugg2.text=groupNamee
                                tvDescSugg2.text=description

                                tvGroupNameSugg2.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }

                                customUserPicContainerSugg2.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }
                                btnJoinGrpSugg2.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }
                            }
                            // Slot 3 works the same as slot 0, using the Sugg3 views.
                            2->{
                                if (pictureUrl.isNotEmpty()) {

                                    if (!pictureUrl.startsWith("https:")) {
                                        pictureUrl = "https:$pictureUrl"
                                    }

                                    loadUserProfilePic(pictureUrl, ivProfPicSugg3, tvGrpInitialsSugg3)

                                }
                                tvGrpInitialsSugg3.text=Util.getUserShortNameForProfilePicView(groupNamee)
                                tvGroupNameSugg3.text=groupNamee
                                tvDescSugg3.text=description

                                tvGroupNameSugg3.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }

                                customUserPicContainerSugg3.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }
                                btnJoinGrpSugg3.setOnClickListener{
                                    context.startActivity(Intent(context, GroupProfileActivity::class.java)
                                        .putExtra(Constants.KEY_GROUP_ID, Util.getStringFromJsData(groupSugg, arrayListOf("id"), ""))
                                        .putExtra(Constants.KEY_PICTUREURLPROFILE, Util.getStringFromJsData(groupSugg, arrayListOf("profile_img"), ""))
                                        .putExtra(Constants.KEY_JSONOBJECT_SERIALIZED_GROUP_ADAPTER, Util.convertToSerializedString(groupSugg)))
                                }
                            }
                        }

                    }

                } //group loop ends


            }else{
                // An empty list hides the whole suggestions block, including the "View all" link.
                llSuggesstions.visibility=View.GONE
            }


            // The listener is set whether or not the list is empty. The heading passed on is the
            // fixed text "Suggested for you", not the Heading given to the adapter.
            tvViewAllSuggesstedMid.setOnClickListener{
                context.startActivity(
                    Intent(context, AllJsonObject::class.java)
                        .putExtra(Constants.KEY_ALL_SUGGESTIONS, Util.convertJsonArrayToString(suggestionsGroupsArr))
                        .putExtra(Constants.KEY_HEADING, "Suggested for you")
                )
            }
        }
    }

/**
 * The views are looked up once when the holder is built, so later binds do not repeat
 * findViewById. Each val is non-null and is assigned from a platform-typed lookup, so a layout
 * without any one of these ids fails when the holder is created.
 */
inner class View2ViewHolder(private val itemview: View) : RecyclerView.ViewHolder(itemview) {
    val feedCardLayout: ConstraintLayout
    val tvUserName: TextView
    val tvSfUserName: TextView
    val tvState: TextView
    val tvLocation: TextView
    val tvSfLocation: TextView
    val tvGroupName: TextView
    val tvUserInitials: TextView
    val tvSGroupName: TextView
    val tvPostText: TextView
    val tvPostTime: TextView
    val tvSfPostTime: TextView
    val tvLikeCount: TextView
    val tvSfUserInitials: TextView
    val tvLike: TextView
    val tvViewAll: TextView
    val tvLikeUserName: TextView
    val ivUserPic: ImageView
    val ivSfUserPic: ImageView
    val ivFeedPhoto1: ImageView
    val ivFeedPhoto2: ImageView
    val ivFeedPhoto3: ImageView
    val ivFeedComment: ImageView
    val ivFeedOptions: ImageView
    val ivFeedShare: ImageView
    val ivLikeFeed: ImageView
    val tvViewAllSugg: TextView
    val llLike: LinearLayout
    val lllike: LinearLayout
    val photo1Frame: FrameLayout
    val photo2Frame: FrameLayout
    val photo3Frame: FrameLayout
    val cardCircularViewHolder: FrameLayout
    val userPicFrame: FrameLayout
    val sfUserPicFrame: FrameLayout
    val sharedFeedCardSubHeaderLayout: ConstraintLayout
    val albumPhotosPreviewLayout: ConstraintLayout
    val feedHeaderTextLayout: ConstraintLayout
    val tvCaptionForNoImagePost: TextView
    val tvPostDescription: TextView
    val ivPlayButton1: ImageView
    val ivPlayButton2: ImageView
    val ivPlayButton3: ImageView
    val ivOverlayType: ImageView
    val postCommentSectionLayout: ConstraintLayout
    val tvCommentUser1: TextView
    val tvCommentUser2: TextView
    val tvComment1: TextView
    val tvComment2: TextView
    val tvViewAllComments: TextView
    val ivArrowGrp: ImageView
    val ivArrowNames: ImageView
    val albumPhotosCardLayout: CardView
    val sfUserPicContainer: CardView
    val activityTypeIconContainer: CardView
    val exoPlayerView: PlayerView
    val ivActivityType: ImageView
    val loading: FrameLayout
    val ivLoader: ImageView

    init {
        cardCircularViewHolder = itemview.findViewById(R.id.cardCircularViewHolder)
        sharedFeedCardSubHeaderLayout = itemview.findViewById(R.id.sharedFeedCardSubHeaderLayout)
        albumPhotosPreviewLayout = itemview.findViewById(R.id.albumPhotosPreviewLayout)
        feedCardLayout = itemview.findViewById(R.id.feedCardLayout)
        feedHeaderTextLayout = itemview.findViewById(R.id.feedHeaderTextLayout)
        postCommentSectionLayout = itemview.findViewById(R.id.postCommentSectionLayout)
        ivOverlayType = itemview.findViewById(R.id.ivOverlayType)
        ivActivityType = itemview.findViewById(R.id.ivActivityType)
        tvState = itemview.findViewById(R.id.tvState)
        ivArrowGrp = itemview.findViewById(R.id.ivArrowGroup)
        ivArrowNames = itemview.findViewById(R.id.ivArrowNameUser)
        tvViewAll = itemview.findViewById(R.id.tvViewAll)
        tvUserName = itemview.findViewById(R.id.tvUserName)
        tvSfUserName = itemview.findViewById(R.id.tvSfUserName)
        tvLike = itemview.findViewById(R.id.tvLike)
        tvPostTime = itemview.findViewById(R.id.tvPostTime)
        tvSfPostTime = itemview.findViewById(R.id.tvSfPostTime)
        tvPostDescription = itemview.findViewById(R.id.tvPostDescription)
        tvLikeUserName = itemview.findViewById(R.id.tvLikeUserName)
        tvLikeCount = itemview.findViewById(R.id.tvLikeCount)
        tvLocation = itemview.findViewById(R.id.tvLocation)
        ivUserPic = itemview.findViewById(R.id.ivUserPic)
        ivSfUserPic = itemview.findViewById(R.id.ivSfUserPic)
        tvUserInitials = itemview.findViewById(R.id.tvUserInitials)
        tvSfUserInitials = itemview.findViewById(R.id.tvSfUserInitials)
        tvPostText = itemview.findViewById(R.id.tvPostText)
        tvSfLocation=itemview.findViewById(R.id.tvSfLocation)
        llLike = itemview.findViewById(R.id.llLike)
        // lllike is bound to R.id.llLink, a different view from llLike above.
        lllike = itemview.findViewById(R.id.llLink)
        loading=itemview.findViewById(R.id.loading)
        ivLoader=itemview.findViewById(R.id.ivLoader)

        photo1Frame = itemview.findViewById(R.id.photo1Frame)
        photo2Frame = itemview.findViewById(R.id.photo2Frame)
        photo3Frame = itemview.findViewById(R.id.photo3Frame)

        ivLikeFeed = itemview.findViewById(R.id.ivLikeFeed)
        tvViewAllSugg = itemview.findViewById(R.id.tvViewAllSugg)

        tvGroupName = itemview.findViewById(R.id.tvGroupName)
        // tvSGroupName is bound to the id tvSfGroupName.
        tvSGroupName = itemview.findViewById(R.id.tvSfGroupName)
        ivFeedComment = itemview.findViewById(R.id.ivFeedComment)
        ivFeedShare = itemview.findViewById(R.id.ivFeedShare)
        ivFeedOptions = itemview.findViewById(R.id.ivFeedOptions)
        sfUserPicContainer = itemview.findViewById(R.id.sfUserPicContainer)
        activityTypeIconContainer = itemview.findViewById(R.id.activityTypeIconContainer)
        albumPhotosCardLayout = itemview.findViewById(R.id.albumPhotosCardLayout)

        ivPlayButton1 = itemview.findViewById(R.id.play_button1)
        ivPlayButton2 = itemview.findViewById(R.id.play_button2)
        ivPlayButton3 = itemview.findViewById(R.id.play_button3)

        ivFeedPhoto1 = itemview.findViewById(R.id.ivFeedPhoto1)
        ivFeedPhoto2 = itemview.findViewById(R.id.ivFeedPhoto2)
        ivFeedPhoto3 = itemview.findViewById(R.id.ivFeedPhoto3)
        exoPlayerView = itemview.findViewById(R.id.exoplayerview)
        userPicFrame = itemview.findViewById(R.id.user_pic_frame)
        sfUserPicFrame = itemview.findViewById(R.id.sf_user_pic_frame)

        // The id is spelled tvCommmentUser1, with three m's, and must match the layout exactly.
        // tvCommentUser2 uses the usual spelling.
        tvCommentUser1 = itemview.findViewById(R.id.tvCommmentUser1)
        tvCommentUser2 = itemview.findViewById(R.id.tvCommentUser2)
        tvComment1 = itemview.findViewById(R.id.tvComment1)
        tvComment2 = itemview.findViewById(R.id.tvComment2)
        tvViewAllComments = itemview.findViewById(R.id.tvViewAllComments)
        // This field is bound to R.id.tvCaptionForNoPostImage, whose name differs from the
        // field's.
        tvCaptionForNoImagePost = itemview.findViewById(R.id.tvCaptionForNoPostImage)

    }

}

}
