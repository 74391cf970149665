package com.garverel.farwide.screens.activities

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Collections from the app's start (D3, D4): Explore's create button, then the new collection opened from Explore's list. */
@RunWith(RobolectricTestRunner::class)
class MainCollectionsTest {
    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    @Test
    fun createACollectionThenOpenIt() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val name = "Elk camp " + System.nanoTime() % 10000
        main.findViewById<View>(R.id.createCollectionBtnLayout).performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.CREATE_COLLECTION_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        val create = main.findViewById<View>(R.id.createCollectionFragment)
        create.findViewById<EditText>(R.id.etCollectionName).setText(name)
        create.findViewById<View>(R.id.tvCreateCollection).performClick()

        val list = main.findViewById<RecyclerView>(R.id.savedCollectionsRecycler)
        var row: View? = null
        TestBackend.waitUntil {
            list.measure(0, 0); list.layout(0, 0, 1000, 3000)
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvCollectionName).text.toString() == name }
            row != null
        }
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HALF_EXPANDED }
        row!!.performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HALF_EXPANDED }
        assertEquals(name, main.findViewById<View>(R.id.collectionViewFragment).findViewById<TextView>(R.id.tvCollectionName).text.toString())
    }
}
