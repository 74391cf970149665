package com.garverel.farwide.screens.adapters

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import kotlinx.serialization.json.JsonObject

class NewGroupFragAdapter
    (
    val context: Context,  //arraylist for groups feed list
    private val feedsList: ArrayList<JsonObject>?,  //view types of the feed rows
    private val viewTypeList: ArrayList<groupFeedItemType>,  //suggested groups list
    private val suggestionsList: ArrayList<JsonObject>,
    //adding invitation list
    private val invitationList: ArrayList<JsonObject>,
    //group joined list
    private val joinedGroupsList: ArrayList<JsonObject>,
    //group owner list
    private val ownedGroupsList: ArrayList<JsonObject>,
    //feedUserNameClickCallback callback - will be called whenever user name is clicked on the feed
    private val feedUserNameClickCallback: ((JsonObject) -> Unit)?,
    //likeButtonClickCallback
    private val likeButtonClickCallback: ((String, ImageView, Int, LinearLayout, TextView) -> Unit)?,
    //reportButtonClickCallback
    private val reportButtonClickCallback: ((JsonObject, ImageView) -> Unit)?,
    //areaCardClickCallback
    private val areaCardClickCallback: ((JsonObject) -> Unit)?,
    //likeCountCallback
    private val likeCountCallback: ((String) -> Unit)?,
    //feedShareCallback
    private val feedShareCallback: ((JsonObject) -> Unit)?,
    //photoClickCallback
    private val photoClickCallback: ((ArrayList<JsonObject>, Int) -> Unit)?,
    //viewAllCommentClickCallback
    private val viewAllCommentClickCallback: ((JsonObject, Int) -> Unit)?,
    //feedGroupNameClickCallback
    private val feedGroupNameClickCallback: ((JsonObject) -> Unit)?,
    //for suggestion group click
    private val groupJoinBtnOnClickCallback: ((JsonObject) -> Unit)?,
    //for view all suggestions
    private val viewAllSuggestions: ((JsonObject) -> Unit)?,
    //for remove icon click callback
    private val btnRemoveInviteClickCallback: ((pos: Int) -> Unit)?,
    //for suggestion group name button
    private val tvSuggGroupNameClickCallback: ((JsonObject) -> Unit)?,
    //for invitation group name
    private val tvInviteGroupNameClickCallback: ((JsonObject) -> Unit)?,
    //for invitation user name
    private val tvInviteUserNameClickCallback: ((JsonObject) -> Unit)?,
    //for join group
    private val btnJoinSuggClickCallback: ((JsonObject) -> Unit)?,
    //for accept invite
    private val btnAcceptInviteClickCallback: ((JsonObject) -> Unit)?,
    // for create group click
    private val createGroupClickCallback: ((btnName: String) -> Unit)?,
    // for add new post click
    private val addNewPostClickCallback: ((btnName: String) -> Unit)?,
    // for view all suggestions button click
    private val viewAllSuggClickCallback: ((btnName: String) -> Unit)?,
    // for view all invitation button click
    private val viewAllInviteClickCallback: ((btnName: String) -> Unit)?,
    // for btn click
    private val btnAddNewPostClickCallback: ((btnname: String) -> Unit)?,
    // for discover groups btn click
    private val discoverGroupsClickCallback: ((btnName: String) -> Unit)?,
    // for my group btn click
    private val myGroupClickCallback: ((btnName: String) -> Unit)?)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    //shows the create group section when the user has no groups, otherwise the my groups section
    private fun showCreateMyGroupsSection(myGroupsContainer: ConstraintLayout, createGroupContainer: ConstraintLayout, llActivityNoPost: LinearLayout, tvGroupActivityTitle: TextView, llSuggesstions: LinearLayout) {
        // With no owned and no joined groups, the create-group section replaces the my-groups
        // section and the return skips the feed-row handling below.
        if(ownedGroupsList.isEmpty() && joinedGroupsList.isEmpty()){
            myGroupsContainer.visibility = View.GONE
            createGroupContainer.visibility = View.VISIBLE
            // The suggestions row is only ever made visible here, never hidden, so it keeps
            // whatever state it already had when the list is empty.
            if(suggestionsList.isNotEmpty()){
                llSuggesstions.visibility = View.VISIBLE
            }
            return
        }
        myGroupsContainer.visibility = View.VISIBLE
        createGroupContainer.visibility = View.GONE
        // Throws if feedsList is null. When it holds exactly one row, the no-post notice is shown
        // under the activity title.
        if(feedsList!!.size == 1){
            if (suggestionsList.isNotEmpty()){
                llSuggesstions.visibility = View.VISIBLE
            }
            tvGroupActivityTitle.visibility = View.VISIBLE
            llActivityNoPost.visibility = View.VISIBLE
        }
        else{
            tvGroupActivityTitle.visibility = View.VISIBLE
            llActivityNoPost.visibility = View.GONE

        }
    }


    //decodes the resource, lowering the sample size while it runs out of memory
    private fun decodeResource(res: Resources, resId: Int): Bitmap? {
        var bitmap: Bitmap? = null
        val options = BitmapFactory.Options()
        options.inSampleSize = 1
        run {
            // The sample size grows by one per OutOfMemoryError, up to 32; a size of 2 halves
            // width and height. If every attempt fails, bitmap stays null and null is returned.
            while (options.inSampleSize <= 32) {
                try {
                    bitmap = BitmapFactory.decodeResource(res, resId, options)
                    break
                } catch (outOfMemoryError: OutOfMemoryError) {
                    options.inSampleSize++
                }
            }
        }
        return bitmap
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType == VIEW_TYPE_ONE)// it is a head item
            View1ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_group_feeds_screen_top_layout, parent, false))
        else if(viewType == VIEW_TYPE_TWO)//feed card item
            View2ViewHolder(LayoutInflater.from(context).inflate(R.layout.groups_feed_preview_card_layout, parent, false))
        else {
            // Every view type other than VIEW_TYPE_ONE and VIEW_TYPE_TWO gets the suggestions
            // layout.
            View3ViewHolder(LayoutInflater.from(context).inflate(R.layout.custom_suggesstions_new_group_feed, parent, false))
        }
    }

    override fun getItemCount(): Int {
        // A null feed list yields zero rows, so binding never runs.
        return if(feedsList != null) feedsList.size
        else
            0

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // viewTypeList is read by the same position as feedsList, so it must be at least as long
        // as feedsList. The holder type then always matches what getItemViewType returned.
        when(viewTypeList[position].viewType){
            //holds head layout
            VIEW_TYPE_ONE -> (holder as View1ViewHolder).bind(position)
            //holds feed card layout
            VIEW_TYPE_TWO -> (holder as View2ViewHolder).bind(position)
            else -> (holder as View3ViewHolder).bind(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return viewTypeList[position].viewType
    }

    private fun setPhotosContainerMaxHeight(albumPhotosCardLayout: CardView) {
        val photosLp = albumPhotosCardLayout.getLayoutParams() as ConstraintLayout.LayoutParams
        // When no screen height is stored, the layout params are reapplied unchanged.
        var appScreenHeight = Util.getVal("appScreenHeight") as Int?
        if (appScreenHeight != null) {
            // For a screen height of 2000 px, the minimum is 1600 px and the maximum 3820 px.
            photosLp.matchConstraintMinHeight = (0.80 * appScreenHeight).toInt() //80% of screen
            photosLp.matchConstraintMaxHeight = (1.91 * appScreenHeight).toInt() //191% of screen
        }
        albumPhotosCardLayout.setLayoutParams(photosLp)
    }

    // Any other viewType value falls through to the suggestions holder in onCreateViewHolder and
    // onBindViewHolder.
    companion object {
        const val VIEW_TYPE_ONE = 1
        const val VIEW_TYPE_TWO = 2
    }

}
