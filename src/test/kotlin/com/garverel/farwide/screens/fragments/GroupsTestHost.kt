package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import android.widget.ImageView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import org.robolectric.Robolectric

/** A bare FragmentActivity holding one groups screen, with the activity-scoped feed view model. */
class GroupsHost(fragment: Fragment) {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get().apply {
        setTheme(R.style.AppTheme)
        // the map was last centred on Gunnison, Colorado
        ViewModelProvider(this)[SearchResultViewModel::class.java].setLastLocationValues(
            LatLng(38.6, -106.8), LatLng(38.4, -107.0), LatLng(38.5458, -106.9253), 10.0)
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }
    val feed: FeedViewModel = ViewModelProvider(activity)[FeedViewModel::class.java]

    init {
        Util.putKeyVal(Util.NAV_VIEW_KEY, BottomNavigationView(activity))
        Util.putKeyVal(Util.MYFARWIDE_BOTTOMNAV_BUTTON, ImageView(activity))
    }

    /** Registers the named bottom sheet, as MainActivity does, so screens can open it. */
    fun sheet(sheet: Util.FarwideBottomSheets): CustomBottomSheet =
        CustomBottomSheet(activity, null).also { Util.putKeyVal(sheet.sheetName, it) }

    /** Lays the list out on a tall screen so its rows exist. */
    fun layout(list: RecyclerView): RecyclerView {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 20000)
        return list
    }
}
