/*
 * Handles the reply to a comment deletion by parsing the JSON string and reading its errorCode.
 */
package com.garverel.farwide.screens.viewmodels

import com.garverel.farwide.Util

internal class DeleteCommentResponseHandler(private val commentId: String) : (String) -> Unit {
    override fun invoke(response: String) {
        val js = Util.convertStringToJson(response)
        // -1 is passed as the default, so any code other than 0 leaves the likes list untouched.
        val errorCode = Util.getIntFromJsData(js, "errorCode", -1)
        when (errorCode) {
            0 -> {
                Util.removeCommentIdFromLikesList(commentId)
            }
        }

    }
}
