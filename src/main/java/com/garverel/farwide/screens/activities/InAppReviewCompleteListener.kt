/*
 * Handles completion of a Play in-app review info request: only a successful task has its
 * ReviewInfo result read, and a failed task is ignored.
 */
package com.garverel.farwide.screens.activities

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task

internal object InAppReviewCompleteListener : OnCompleteListener<ReviewInfo> {
    override fun onComplete(task: Task<ReviewInfo>) {
        if (task.isSuccessful) {
            // We can get the ReviewInfo object
            val reviewInfo = task.result
            reviewInfo.describeContents()
            reviewInfo.toString()
        }
    }
}
