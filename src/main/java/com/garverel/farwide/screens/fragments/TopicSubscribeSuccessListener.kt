/*
 * Success listener for a topic subscription task; success does nothing.
 */
package com.garverel.farwide.screens.fragments

import com.google.android.gms.tasks.OnSuccessListener

internal object TopicSubscribeSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {

    }
}
