/*
 * Shows the popup layout and registers its overlay frame and feed content layout through
 * Util.putKeyVal. It wires two close buttons that slide the popup bottom sheet out of view.
 * Closing acts on the fragment found in the activity's popUpFragment container, which is not
 * necessarily this fragment's own view.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.R
import com.garverel.farwide.Util

class PopupFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_popup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val closeBtn = view.findViewById<ImageView>(R.id.ivCloseBtn)
        val closeBtn1 = view.findViewById<ImageView>(R.id.ivCloseBtn1)
        val overlayPopupFrame = view.findViewById<FrameLayout>(R.id.overlayLayout)
        val feedPopupLayout = view.findViewById<ConstraintLayout>(R.id.feedPopupContentLayout)

        // Other code must look these views up with exactly these keys.
        Util.putKeyVal("overlayPopupFrame", overlayPopupFrame)
        Util.putKeyVal("feedPopupLayout", feedPopupLayout)
        closeBtn.setOnClickListener{
            closeCurrentScreen()
        }

        closeBtn1.setOnClickListener{
            closeCurrentScreen()
        }

    }

    private fun closeCurrentScreen() {
        // Animate the sheet down and then hide the sheet
        val currentActivity = requireActivity()
        val popUpFragment: Fragment? = currentActivity.supportFragmentManager.findFragmentById(R.id.popUpFragment)
        // BottomSheetBehavior.from throws when the view has no bottom sheet behavior, so it is
        // called only once a view exists; with no view, closing does nothing.
        val bottomSheet = if (popUpFragment?.view != null) BottomSheetBehavior.from(popUpFragment.requireView()) else null

        // Setting STATE_HIDDEN needs a hideable sheet, so isHideable is set first.
        bottomSheet?.isHideable = true
        bottomSheet?.state = BottomSheetBehavior.STATE_HIDDEN
    }
}
