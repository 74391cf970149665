/*
 * Rebuilds the group "About" screen each time the observed flag turns true. It reads the selected
 * group's JSON from the view model and sorts admin_info entries into the fragment's admin and
 * owner ID lists. Those lists then decide which controls the current user sees. It then fills the
 * header texts and posts GroupCreatedAgoRunnable. Finally it walks the members array to fill the
 * member list adapter, the joined date and the Leave button. The ID lists and the adapter are
 * fragment state shared with other code, so they are cleared before each rebuild.
 */
package com.garverel.farwide.screens.fragments

import android.os.Handler
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.util.Calendar
import kotlin.jvm.internal.Ref

class UserGroupInfoObserver(val fragment: FeedGroupAboutFragment) : Observer<Boolean> {

    override fun onChanged(it: Boolean?) {
        // Only a true value triggers a rebuild, and false leaves the screen as it is.
        if (it!!) {
            fragment.detected = false
            // Any exception from parsing or view updates is swallowed by the catch below. The
            // views are left however far the update got.
            try {
                val data = fragment.feedViewModel.getSelectedGroupInfo()
                // Everything is reset first so a repeated emission rebuilds from scratch rather
                // than appending to the previous IDs and rows. The views are shown again below
                // only when the data calls for it.
                fragment.allAdminsID.clear()
                fragment.allOwnersID.clear()
                fragment.allMembersID.clear()
                fragment.btnLeaveGroup.visibility = View.GONE
                fragment.tvEdit.visibility = View.GONE
                fragment.llMemberReqContainer.visibility = View.GONE
                fragment.ivRequestIndicator.visibility = View.GONE
                fragment.adapter.clear()
                if (!data.isNullOrEmpty()) {
                    val dataObject = Util.convertStringToJson(data)
                    val dataJson = Util.getJsonObjectFromJsData(dataObject, "data")
                    val adminsJsArray = Util.getJsonArrayFromJsData(dataJson, "admin_info")
                    // Flags are compared as the string "true", so one entry can land in both
                    // lists. An entry missing a flag yields "" and is added to neither list.
                    for (i in 0..adminsJsArray.size - 1) {
                        val adminID = Util.getStringFromJsData(adminsJsArray[i].jsonObject, arrayListOf("user_id"), "")
                        val isAdmin = Util.getStringFromJsData(adminsJsArray[i].jsonObject, arrayListOf("isAdmin"), "")
                        val isOwner = Util.getStringFromJsData(adminsJsArray[i].jsonObject, arrayListOf("isOwner"), "")
                        if (isAdmin == "true") {
                            fragment.allAdminsID.add(adminID)
                        }
                        if (isOwner == "true") {
                            fragment.allOwnersID.add(adminID)
                        }
                        // Any admin_info entry matching the current user shows the member request
                        // panel, even if both of its flags are false.
                        if (adminID.contentEquals(fragment.getUserDataFromSharedPref())) {
                            fragment.llMemberReqContainer.visibility = View.VISIBLE
                            fragment.ivRequestIndicator.visibility = View.VISIBLE
                        }
                        // Checked inside the loop, so a later entry can turn Edit on but never
                        // off. Edit appears once the user is in either list built so far.
                        if (fragment.allOwnersID.contains(fragment.getUserDataFromSharedPref())) {
                            fragment.tvEdit.visibility = View.VISIBLE
                        } else if (fragment.allAdminsID.contains(fragment.getUserDataFromSharedPref()) || fragment.allOwnersID.contains(fragment.getUserDataFromSharedPref())) {
                            fragment.tvEdit.visibility = View.VISIBLE
                        }
                    }

                    val groupName = Util.fromHtml(Util.getStringFromJsData(dataJson, arrayListOf("name"), ""))
                    val groupId = Util.getStringFromJsData(dataJson, arrayListOf("_id"), "")
                    val totalMembers = Util.getStringFromJsData(dataJson, arrayListOf("total_members"), "")
                    val totalPosts = Util.getStringFromJsData(dataJson, arrayListOf("total_posts"), "")
                    val privacy = Util.getStringFromJsData(dataJson, arrayListOf("privacy"), "")
                    val description = Util.getStringFromJsData(dataJson, arrayListOf("description"), "")
                    val memberRequest = Util.getStringFromJsData(dataJson, arrayListOf("member_request"), "")
                    val lastWeekPost = Util.getStringFromJsData(dataJson, arrayListOf("last_week_post"), "")
                    val createTime = Util.getStringFromJsData(dataJson, arrayListOf("create_time"), "")
                    val yearsSinceCreated = Ref.IntRef()
                    // Calendar-year difference only. GroupCreatedAgoRunnable corrects it with a
                    // day count. A create_time shorter than four characters or not starting with
                    // digits throws here.
                    yearsSinceCreated.element = Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(createTime.substring(0, 4))

                    // A nested key path, reading member_invites inside group_config.
                    val enableMemberInvitation = Util.getStringFromJsData(dataJson, arrayListOf("group_config", "member_invites"), "")

                    if (enableMemberInvitation == "true") {
                        fragment.btnInviteMember.visibility = View.VISIBLE
                    } else fragment.btnInviteMember.visibility = View.GONE
                    fragment.groupId = groupId
                    // The title lives in the fragment's root view. A null view throws here and
                    // ends the update.
                    fragment.view!!.findViewById<TextView>(R.id.tvTitle).text = groupName
                    fragment.tvFollowersCount.text = totalMembers
                    fragment.tvGroupMembersCount.text = "- $totalMembers"
                    fragment.tvGroupPrivacy.text = "$privacy Group"
                    fragment.tvMemReqCount.text = "- $memberRequest"

                    // Handler() binds to the calling thread's Looper. The caption is written one
                    // second later and reads the fragment's views at that time.
                    val handler = Handler()
                    handler.postDelayed(
                        GroupCreatedAgoRunnable(this,
                            yearsSinceCreated, createTime
                        ), 1000)

                    // The literal string "null" is treated the same as a missing description.
                    if (!description.isNullOrEmpty() && description != "null") {
                        fragment.tvAboutGroup.text = description
                    } else fragment.tvAboutGroup.text = ""

                    fragment.tvPostsCount.text = totalPosts
                    fragment.tvLastWeekPosts.text = lastWeekPost
                    val membersJsArray = Util.getJsonArrayFromJsData(dataJson, "members")
                    // Each member's ID is recorded and the member gets one row, built with the
                    // total member count.
                    for (j in 0..membersJsArray.size - 1) {
                        val userID = Util.getStringFromJsData(membersJsArray[j].jsonObject, arrayListOf("user_id"), "")
                        fragment.allMembersID.add(userID)
                        if (j < membersJsArray.size) {
                            // Only entries flagged as both admin and owner trigger a profile
                            // request and getAdminMemberData.
                            if (membersJsArray[j].jsonObject.let { it1 -> Util.getBooleanFromJsonObject(it1, "isAdmin") }
                                && membersJsArray[j].jsonObject.let { it1 -> Util.getBooleanFromJsonObject(it1, "isOwner") }) {
                                fragment.feedViewModel.sendGetUserFeedProfileDataRequestToServer(userID)
                                fragment.getAdminMemberData(membersJsArray[j])
                            }
                            fragment.adapter.add(fragment.MembersGroupieClass(membersJsArray[j], membersJsArray.size))
                        } else if (membersJsArray.size > 8) {
                            fragment.adapter.add(fragment.MembersGroupieClass(membersJsArray[j - 1], membersJsArray.size))
                        }
                        // The current user's own entry supplies the joined date from that member's
                        // create_time.
                        if (userID.contentEquals(fragment.getUserDataFromSharedPref())) {
                            // User exists in members list.
                            val createTime = Util.getStringFromJsData(membersJsArray[j].jsonObject, arrayListOf("create_time"), "")
                            // Admins never see the joined info. Other members see it only when
                            // create_time is non-empty, though the caption text is set either way.
                            if (fragment.allAdminsID.contains(fragment.getUserDataFromSharedPref())) {
                                fragment.joinedInfoContainer.visibility = View.GONE
                            } else if (!createTime.isNullOrEmpty()) {
                                fragment.joinedInfoContainer.visibility = View.VISIBLE
                            }
                            fragment.tvJoinedDate.text = Util.getFeedTimeCaption(createTime)
                        }
                        // Only plain members get the Leave button, never admins or owners. Because
                        // allMembersID grows during the loop, the check passes from the user's own
                        // iteration onward.
                        if (fragment.allMembersID.contains(fragment.getUserDataFromSharedPref()) && !fragment.allAdminsID.contains(
                                fragment.getUserDataFromSharedPref()) && !fragment.allOwnersID.contains(
                                fragment.getUserDataFromSharedPref())) {
                            fragment.btnLeaveGroup.visibility = View.VISIBLE
                        }
                    }
                    // The adapter is reattached and refreshed after all rows are added so the list
                    // shows the rebuilt rows.
                    fragment.groupMembersRecycler.adapter = fragment.adapter
                    fragment.groupMembersRecycler.adapter?.notifyDataSetChanged()
                    fragment.getUserMappingList()
                }
                // This runs even when the group data is empty, and it overrides the member_invites
                // setting.
                if (fragment.navigatedFromInvitationScreen) {
                    fragment.btnInviteMember.visibility = View.GONE
                }
            } catch (ignore: Exception) {
            }
        }
    }
}
