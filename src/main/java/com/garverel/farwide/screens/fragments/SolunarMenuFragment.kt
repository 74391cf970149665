/*
 * Shows the solunar menu: the close and cast buttons go back, while settings, calendar and catch
 * log each open a new fragment on top of this one. The data list comes in through newInstance and
 * is passed to the calendar screen when it is opened. Every opened screen goes onto the back
 * stack, so pressing back removes it and shows this menu again.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.garverel.farwide.R
import kotlinx.serialization.json.JsonObject

private const val ARG_PARAM1 = "param1"

class SolunarMenuFragment : Fragment() {
    /**
     * Set only by newInstance, not through the arguments bundle, and passed unchanged to the
     * calendar screen; it keeps its default null when the fragment is created any other way.
     */
    private var solunarDataList: ArrayList<JsonObject>? = null
    private lateinit var appContext: Context

    private lateinit var ivClose: ImageView
    private lateinit var btnCalender: TextView
    private lateinit var btnSettings: TextView
    private lateinit var btnCatchlog: TextView
    private lateinit var btnFariwideCast: TextView

    private lateinit var backPressedCallback: OnBackPressedCallback

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.solunar_menu_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        appContext = requireActivity().applicationContext

        ivClose = view.findViewById(R.id.ivClose)
        btnFariwideCast = view.findViewById(R.id.btnFariwideCast)
        btnCalender = view.findViewById(R.id.btnCalender)
        btnCatchlog = view.findViewById(R.id.btnCatchlog)
        btnSettings = view.findViewById(R.id.btnSettings)


        // Close and the cast button both go back through the activity; the `?.` call makes a click
        // do nothing when the fragment has no activity.
        ivClose.setOnClickListener {
            activity?.onBackPressed()
        }

        btnFariwideCast.setOnClickListener {
            activity?.onBackPressed()
        }

        // Settings and catch log get an empty string argument; the calendar gets the list from
        // newInstance, which may be null.
        btnSettings.setOnClickListener {
            replaceFragment(SolunarSettingsFragment.newInstance(""))
        }

        btnCalender.setOnClickListener {
            replaceFragment(SolunarCalendarFragment.newInstance(solunarDataList))
        }

        btnCatchlog.setOnClickListener {
            replaceFragment(CatchLogFragment.newInstance(""))
        }

    }

    /**
     * Uses add rather than replace, so this menu stays in the container under the new fragment,
     * which is tagged "solunar". The back-stack entry lets a back press remove the added fragment
     * and show the menu again.
     */
    fun replaceFragment(fragment: Fragment) {
        requireActivity().supportFragmentManager.beginTransaction().also {
            it.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            it.add(
                androidx.navigation.ui.R.id.container, fragment,
                "solunar",
            )
            it.addToBackStack(null)
        }.commit()
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment SolunarMenuFragment.
         */
        @JvmStatic
        fun newInstance(param1: ArrayList<JsonObject>) =
            SolunarMenuFragment().apply {
                solunarDataList = param1
                // The arguments bundle stays empty; the list itself is kept only in the field.
                arguments = Bundle()
            }
    }
}
