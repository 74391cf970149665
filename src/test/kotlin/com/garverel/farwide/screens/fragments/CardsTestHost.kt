package com.garverel.farwide.screens.fragments

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric

/**
 * A bare FragmentActivity holding one card fragment, with the activity-scoped card view model; the
 * sheet holder and peek height MainActivity registers are registered here, and Picasso's provider
 * the manifest names is started.
 */
internal class CardHost(fragment: Fragment) {
    init {
        if (!picassoStarted) Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        picassoStarted = true
    }

    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().apply {
        setTheme(R.style.AppTheme)
        Util.putKeyVal(Util.SLIDING_FRAGMENTS_HOLDER_LAYOUT, CoordinatorLayout(this))
        Util.putKeyVal("BottomSheetPeekHeight", 100)
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }
    val cards: AreaCardHolderViewModel = ViewModelProvider(activity)[AreaCardHolderViewModel::class.java]

    private companion object {
        var picassoStarted = false
    }
}
