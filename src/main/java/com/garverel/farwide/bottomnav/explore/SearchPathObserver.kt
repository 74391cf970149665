/*
 * Turns each non-empty path into an event id and name and posts a deep-link runnable one second
 * later.
 */
package com.garverel.farwide.bottomnav.explore

import android.os.Handler
import androidx.lifecycle.Observer

internal class SearchPathObserver<T>(
    val fragment: ExploreNavFragment,
) : Observer<String> {
    override fun onChanged(value: String?) {

        if (value != null && value.isNotEmpty()) {

            try {
                // E.g. "/a/b/c/42/Trail" gives id 42 and name Trail; paths with fewer segments
                // throw here and are ignored.
                val eventId = value.split("/")[4]
                val eventName = value.split("/")[5]
                Handler().postDelayed(EventDeepLinkRunnable(this, eventId, eventName), 1000)
            } catch (e: Exception) {}
        }

    }
}
