/*
 * Binds one search-result card to a fresh SearchResultRecyclerAdapter view holder and reads what
 * it shows: the season status line and the rows of the area season table. Each card is JSON text
 * parsed by Util.convertStringToJson, so each test changes only the season fields.
 */
package com.garverel.farwide.screens.adapters

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TableRow
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.garverel.farwide.R
import com.garverel.farwide.Util
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchResultRecyclerAdapterTest {

    private fun bind(card: String): SearchResultRecyclerAdapter.ViewHolder {
        // The themed wrapper lets the item layout resolve the app's theme attributes when it is
        // inflated.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val adapter = SearchResultRecyclerAdapter(context, arrayListOf(Util.convertStringToJson(card)), null, null)
        // A bare FrameLayout is the parent and 0 the view type. The holder is then bound to
        // position 0, the only card.
        val holder = adapter.onCreateViewHolder(FrameLayout(context), 0)
        adapter.onBindViewHolder(holder, 0)
        return holder
    }

    /**
     * Turns each table row into its TextView texts joined with " | ", so a row can be matched by
     * any cell.
     */
    private fun rowTexts(holder: SearchResultRecyclerAdapter.ViewHolder) =
        (0 until holder.areaSeasonTable.childCount).map { i ->
            val row = holder.areaSeasonTable.getChildAt(i) as TableRow
            (0 until row.childCount).joinToString(" | ") { (row.getChildAt(it) as TextView).text }
        }

    @Test
    fun openHuntingSeasonsAreListedByStartDate() {
        val holder = bind("""{"sub_type":"H","area_name":"GMU 54","stcd":"CO","species":"Elk","openSeasons":{
            "1":{"season_name":"Rifle","start_date":"2026-10-10","end_date":"2026-10-20"},
            "2":{"season_name":"Archery","start_date":"2026-08-28","end_date":"2026-09-26"},
            "3":{"season_name":"Muzzleloader","start_date":"2026-09-12","end_date":""}}}""")
        assertEquals("Season open", holder.tvSubTitle2.text.toString())
        // a season without a readable end date gets no row
        assertEquals(2, rowTexts(holder).size)
        assertEquals(true, rowTexts(holder)[0].contains("Archery"))
    }

    @Test
    fun aClosedSeasonWithoutANextDateSaysClosed() {
        val holder = bind("""{"sub_type":"H","area_name":"GMU 55","nextOpenSeason":{
            "1":{"season_name":"Rifle","start_date":"0000-00-00","end_date":"0000-00-00"}}}""")
        // Only nextOpenSeason is given, with all-zero dates, so no date can be read. The line says
        // closed and the table stays empty.
        assertEquals("Season closed", holder.tvSubTitle2.text.toString())
        assertEquals(View.VISIBLE, holder.tvSubTitle2.visibility)
        assertEquals(0, holder.areaSeasonTable.childCount)
    }
}
