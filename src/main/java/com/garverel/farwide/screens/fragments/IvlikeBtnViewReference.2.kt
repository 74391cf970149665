package com.garverel.farwide.screens.fragments

import android.widget.ImageView

/**
 * Reads and writes the fragment's ivlikeBtnView directly and holds no state of its own.
 */
var MyFeedPostsListFragment.ivlikeBtnViewReference: ImageView
    get() = ivlikeBtnView
    set(value) {
        ivlikeBtnView = value
    }
