package com.garverel.farwide.screens.fragments

/**
 * One comment of a feed. Top-level comments have an empty parentCommentId; replies carry the id of
 * the comment they answer and are kept in its children.
 */
data class FeedComment(
    val commentId: String,
    val parentCommentId: String,
    val userId: String,
    val userName: String,
    val commentText: String,
    val createTime: String,
    val updateTime: String,
    val totalLikes: Int,
    val children: ArrayList<FeedComment>
)
