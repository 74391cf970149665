/*
 * Inflates fragment_associated_regulations without attaching it to the container, because the
 * fragment manager adds the returned view itself.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garverel.farwide.R
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel

/**
 * A simple [Fragment] subclass.
 */
class AssociatedRegulationsFragment : Fragment() {
    /**
     * lateinit, so reading it before it is assigned throws.
     */
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    /**
     * Both maps start empty; this one maps each String key to a HashMap from String keys to string
     * lists.
     */
    private var regulationsMap = mutableMapOf<String, HashMap<String, List<String>>>()
    private var regulationHeadingsMap = mutableMapOf<String, ArrayList<String>>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(R.layout.fragment_associated_regulations, container, false)
        return fragmentView
    }
}
