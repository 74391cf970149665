/*
 * A stateless success listener for a result-less Task; onSuccess takes no action.
 */
package com.garverel.farwide.bottomnav.explore

import com.google.android.gms.tasks.OnSuccessListener

internal object TopicSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(taskSnapshot: Void?) {
    }
}
