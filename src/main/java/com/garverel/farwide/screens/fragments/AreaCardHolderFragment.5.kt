package com.garverel.farwide.screens.fragments

import android.content.Context
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.AreaFeaturesCardViewAdapter
import com.garverel.farwide.screens.adapters.CustomDropDownAdapter
import com.garverel.farwide.screens.adapters.RelatedAreaCardsAdapter
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.HuntingHarvestData
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import kotlinx.serialization.json.JsonObject

/**
 * Bottom-sheet fragment for an area card. It fills the harvest, about, articles, photo,
 * related-area and note sections from AreaCardHolderViewModel.
 */
class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {
    private var appContext: Context? = null
    private lateinit var viewModel: AreaCardHolderViewModel
    private lateinit var areaDataSourceSpinner: Spinner
    private var harvestDataMap= mutableMapOf<String, MutableMap<String, HuntingHarvestData>>()
    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()
    private val relatedAreas = ArrayList<JsonObject>()
    private lateinit var areaFeaturesRecyclerView : RecyclerView
    private lateinit var relatedAreaCardsRecyclerView : RecyclerView
    private lateinit var tvNoteButtonCaption: TextView
    private lateinit var tvNoteContent: TextView

    private fun showHuntingAreaCardContent() {
        // Cleared first so seasons from a previously shown area don't stay in the spinner.
        harvestDataMap.clear()
        // Hunting cards never show fishing quality, so it is hidden whatever the data holds.
        requireView().findViewById<TextView>(R.id.tvFishingQuality).visibility=View.GONE
        requireView().findViewById<View>(R.id.fishingQualitySeparator).visibility=View.GONE
        //Show or hide harvest section in Hunting area cards
        if (viewModel._harvestDataMap.isNotEmpty()){
            requireView().findViewById<View>(R.id.harvestDataGraphLayout).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvHarvestSectionTitle).visibility=View.VISIBLE
            requireView().findViewById<View>(R.id.harvestSeparator).visibility=View.VISIBLE
            //Show data source(Area's seasons) spinner
            harvestDataMap.putAll(viewModel._harvestDataMap)
            // Spinner entries are the season keys in the map's iteration order. mutableMapOf keeps
            // the order in which putAll copied them.
            areaDataSourceSpinner.adapter= CustomDropDownAdapter(requireActivity().applicationContext,harvestDataMap.keys.toTypedArray())
        }
        else {
            requireView().findViewById<View>(R.id.harvestDataGraphLayout).visibility=View.GONE
            requireView().findViewById<TextView>(R.id.tvHarvestSectionTitle).visibility=View.GONE
            requireView().findViewById<View>(R.id.harvestSeparator).visibility=View.GONE
        }
        setupAreaSeasonsSlider()
        populateRelatedAreaCardsFromJson()
        areaFeaturesRecyclerView.layoutManager=LinearLayoutManager(appContext).apply {
            orientation=LinearLayoutManager.HORIZONTAL
        }
        areaFeaturesRecyclerView.adapter=AreaFeaturesCardViewAdapter(requireContext(),viewModel.fetchAreaFeatures())
        if (viewModel.aboutAreaContent.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tvAboutArea).text =
                viewModel.aboutAreaContent
            // About collapses after 2 lines, articles after 3. Both get the same "See More"
            // caption.
            makeTextViewResizable(requireView().findViewById<TextView>(R.id.tvAboutArea), 2, "See More", true)
            requireView().findViewById<TextView>(R.id.tvAboutArea).visibility= View.VISIBLE

        }
        else{
            requireView().findViewById<TextView>(R.id.tvAboutArea).visibility= View.GONE
        }
        if (viewModel.areaArticlesContent.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tvArticles).text =
                viewModel.areaArticlesContent
            makeTextViewResizable(requireView().findViewById<TextView>(R.id.tvArticles), 3, "See More", true)
            requireView().findViewById<TextView>(R.id.tvArticles).visibility= View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvArticlesTitle).visibility= View.VISIBLE
            requireView().findViewById<View>(R.id.areaArticlesSeparator).visibility=View.VISIBLE
        }
        else{
            requireView().findViewById<TextView>(R.id.tvArticles).visibility= View.GONE
            requireView().findViewById<TextView>(R.id.tvArticlesTitle).visibility= View.GONE
            requireView().findViewById<View>(R.id.areaArticlesSeparator).visibility=View.GONE
        }

        if (viewModel.fetchPhotoVideoList().isEmpty()) {
            //Show No Photo Block In Carousel Block
            showNoAreaCardPhotosLayout()
        }
        else {
            //Show Photos or Videos (or both) in Carousel
            areaCardPhotosList.clear()
            areaCardPhotosList.addAll(viewModel.fetchPhotoVideoList())
            // fetchPhotoVideoList is called a second time here. If that call comes back empty, a
            // placeholder image keeps the carousel from being empty.
            if(areaCardPhotosList.isEmpty()){
                areaCardPhotosList.add(PhotoVideoThumbNail(R.drawable.image,null))
            }

            showAreaCardPhotosAvailableLayout()
            populatePhotoVideoSlider()
        }

        val note = viewModel.getAreaNote()
        // An empty note hides the note section and the button offers to add one. Otherwise the
        // button offers to edit.
        if (note.isEmpty()){
            requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout).visibility=View.GONE
            tvNoteButtonCaption.text= resources.getString(R.string.str_add_note)
        }
        else{
            requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout).visibility=View.VISIBLE
            tvNoteContent.text=note
            tvNoteButtonCaption.text= resources.getString(R.string.str_edit_note)

        }
    }

    private fun expandAreaCardFragment(){
        // Opened with the same arguments as the associated map layers sheet.
        Util.showBottomSheet(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName,
                1, 3,
                Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE)
        // INVISIBLE rather than GONE, so the content keeps its place in the layout.
        requireView().findViewById<ConstraintLayout>(R.id.areaCardContentLayout).visibility=View.INVISIBLE
    }

    private fun populateRelatedAreaCardsFromJson() {
        // Cleared so the adapter sees only this area's related cards.
        relatedAreas.clear()
        relatedAreas.addAll(viewModel.fetchRelatedAreaCardsList())
        if(relatedAreas.isEmpty()){
            relatedAreaCardsRecyclerView.visibility=View.GONE
            requireView().findViewById<TextView>(R.id.tvRelatedAreasTitle).visibility=View.GONE
        }
        else{
            relatedAreaCardsRecyclerView.visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvRelatedAreasTitle).visibility=View.VISIBLE
            relatedAreaCardsRecyclerView.layoutManager=LinearLayoutManager(appContext).apply{
                orientation=LinearLayoutManager.HORIZONTAL
            }
            relatedAreaCardsRecyclerView.adapter=RelatedAreaCardsAdapter(requireContext(), relatedAreas){
                    clickedAreaCard ->
                val areaUid = Util.getStringFromJsonObject(clickedAreaCard, "uid")
                Util.addRecentlyViewedCardToSharedPrefSet(requireActivity(), areaUid, clickedAreaCard.toString(), "recently-viewed-areas")
                viewModel.setClickedAreaCardInfo(clickedAreaCard)
            }
        }
    }

    private fun showAssociatedMapLayers() {
        // The flag is set and the area card sheet pushed before the layers sheet is shown.
        viewModel.setAssociatedMapLayersFlag(true)
        Util.pushScreen(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName)
        Util.showBottomSheet(Util.FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET.sheetName,
                1, 3,
                Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE)
    }
}
