package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garverel.farwide.R

/**
 * The sheet that holds the feed's child screens; MainActivity registers it as
 * FEED_CHILD_SCREENS_CONTAINER_BOTTOMSHEET.
 */
class FeedChildScreensContainerFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed_child_screens_container, container, false)
    }
}
