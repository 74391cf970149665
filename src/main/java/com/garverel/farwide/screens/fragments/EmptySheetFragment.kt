package com.garverel.farwide.screens.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

/**
 * A sheet of activity_main with no screen of its own (create collection, feed child screens),
 * also standing in for sheet fragments not yet in the build: MainActivity registers the
 * behaviour of every sheet's view.
 */
class EmptySheetFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return FrameLayout(inflater.context).apply { setBackgroundColor(Color.WHITE) }
    }
}
