/*
 * Inflates the licensing options layout and defines helpers for bottom sheets and button styling.
 * closeLicensingFragment looks up two BottomSheetBehaviors from Util by sheet name. It keeps the
 * area card sheet expanded and non-hideable, and hides the licensing sheet. toggleButtonColors
 * styles one MaterialButton as focused and another as normal.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.R
import com.garverel.farwide.Util

class LicensingOptionsFragment : Fragment() {
    /**
     * Dereferenced with !! in toggleButtonColors, so it must be non-null before that method runs.
     */
    private var appContext: Context? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_licensing_options, container, false)
    }

    private fun closeLicensingFragment(){
        // Util.getVal must return a BottomSheetBehavior for this name, or the cast throws
        // ClassCastException.
        val areaBottomSheetBehavior = Util.getVal(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName) as BottomSheetBehavior<View>
        areaBottomSheetBehavior.setHideable(false)
        areaBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)

        val licensingBottomSheetBehavior = Util.getVal(Util.FarwideBottomSheets.LICENSING_BOTTOMSHEET.sheetName) as BottomSheetBehavior<View>
        // The behavior has to be hideable before STATE_HIDDEN can take effect, so the flag is set
        // first.
        licensingBottomSheetBehavior.setHideable(true)
        licensingBottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN)
    }

    /**
     * colorId is a color resource id. The focused button gets it as background with white text;
     * the normal button gets farwideBGColor and farwideTextColorDark. Both take colorId as stroke,
     * so the pair shares one outline colour.
     */
    private fun toggleButtonColors(
        focusButton: MaterialButton,
        normalButton: MaterialButton,
        colorId: Int
    ) {
        focusButton.setBackgroundColor(ContextCompat.getColor(appContext!!, colorId))
        focusButton.setTextColor(ContextCompat.getColor(appContext!!, R.color.white))
        focusButton.setStrokeColorResource(colorId)

        normalButton.setBackgroundColor(ContextCompat.getColor(appContext!!, R.color.farwideBGColor))
        normalButton.setTextColor(ContextCompat.getColor(appContext!!, R.color.farwideTextColorDark))
        normalButton.setStrokeColorResource(colorId)
    }
}
