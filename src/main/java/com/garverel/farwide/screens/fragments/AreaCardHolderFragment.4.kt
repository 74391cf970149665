package com.garverel.farwide.screens.fragments

import android.content.Context
import android.text.Html
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.AreaFeaturesCardViewAdapter
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import kotlinx.serialization.json.JsonObject

/**
 * Fills the area card views from card json and AreaCardHolderViewModel, and hides the hunting-only
 * sections. Every helper calls requireView(), so it must run only while the fragment's view
 * exists, or it throws IllegalStateException.
 */
class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {
    // Photos and videos shown in the area card slider
    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()
    private var appContext: Context? = null
    //Views required in the area card fragment layout
    private lateinit var photoVideoSlider: RecyclerView
    private lateinit var sharePhotoLayout: CardView
    private lateinit var seasonNamesTabLayout: TabLayout
    private lateinit var seasonDatesViewPager: ViewPager
    private lateinit var areaFeaturesRecyclerView: RecyclerView
    private lateinit var tvNoteContent: TextView
    private lateinit var tvNoteButtonCaption: TextView
    // The view model associated with this area card fragment
    internal lateinit var viewModel: AreaCardHolderViewModel

    //Hide hunting related area card data sections.
    private fun hideHuntingSections() {
        val tvSpecies = requireView().findViewById<TextView>(R.id.tvSpecies)
        tvSpecies.visibility = View.GONE

        val headerSeparator =
            requireView().findViewById<View>(R.id.areaCardHeaderSeparator)
        val headerSeparatorLayoutParams = headerSeparator.layoutParams as ConstraintLayout.LayoutParams
        val tvAreaName = requireView().findViewById<TextView>(R.id.tvAreaName)
        val layout = tvAreaName.layout
        // If tvAreaName has not been laid out yet, its layout is null and reading lineCount
        // throws. The catch swallows that, so none of the sections below get hidden on that call.
        try {
            // A wrapped area name pushes the header separator below the name. A single-line name
            // leaves it anchored below the image slider.
            if (layout.lineCount > 1) {
                headerSeparatorLayoutParams.topToBottom = R.id.tvAreaName
            } else {
                headerSeparatorLayoutParams.topToBottom = R.id.areaImageSliderLayout
            }

            //Season and Related-Date Tabs Layout
            seasonNamesTabLayout.visibility = View.GONE
            seasonDatesViewPager.visibility = View.GONE
            val datesSeparator = requireView().findViewById<View>(R.id.seasonDatesSeparator)
            datesSeparator.visibility = View.GONE

            val tabIndicator = requireView().findViewById<ImageButton>(R.id.tabIndicator)
            tabIndicator.visibility = View.GONE

            //Harvest Data Graph Section
            val harvestSection = requireView().findViewById<View>(R.id.harvestDataGraphLayout)
            harvestSection.visibility = View.GONE
            val harvestSeparator = requireView().findViewById<View>(R.id.harvestSeparator)
            harvestSeparator.visibility = View.GONE
            val harvestSectionTitle = requireView().findViewById<TextView>(R.id.tvHarvestSectionTitle)
            harvestSectionTitle.visibility = View.GONE

            //Associated Regulations Section titles, button layout & separator
            val associatedRegulationsTitle =
                requireView().findViewById<TextView>(R.id.tvAssociatedRegulationsTitle)
            associatedRegulationsTitle.visibility = View.GONE
            val btnViewAssociatedRegulations =
                requireView().findViewById<MaterialButton>(R.id.btnAssociatedRegulations)
            btnViewAssociatedRegulations.visibility = View.GONE
            val regulationsSectionSeparator =
                requireView().findViewById<View>(R.id.associatedRegulationsSeparator)
            regulationsSectionSeparator.visibility = View.GONE

            //Licensing Section titles, button layout & separator
            val licensingSectionTitle =
                requireView().findViewById<TextView>(R.id.tvLicensingTitle)
            licensingSectionTitle.visibility = View.GONE
            val btnViewOrApplyLicensing =
                requireView().findViewById<MaterialButton>(R.id.btnLicenseBuyApply)
            btnViewOrApplyLicensing.visibility = View.GONE
            val licensingSectionSeparator =
                requireView().findViewById<View>(R.id.licensingSeparator)
            licensingSectionSeparator.visibility = View.GONE
        } catch (e: Exception) {
            //If the text layout is not available yet, don't do anything
        }
    }

    // Populates the fishing area card layout from the card json and the view model
    private fun populateFishingAreaCardContent(cardInfo: JsonObject) {
        // Related area cards are filled before any fishing-specific section.
        populateRelatedAreaCardsFromJson()
        //Fishing Quality
        val quality = Util.getStringFromJsonObject(cardInfo, "qualitative")
        if (quality.isNotEmpty()) {
            // Each comma becomes an HTML line break, so "Good,Excellent" shows as two lines under
            // the bold label. The text is parsed as HTML, so any markup in the json value is
            // rendered too.
            var fishingQuality = quality.replace(",", "<br/>")
            val tvFishingQuality = requireView().findViewById<TextView>(R.id.tvFishingQuality)
            tvFishingQuality.text =
                Html.fromHtml("<b> Fishing Quality:</b><br/>$fishingQuality", Html.FROM_HTML_MODE_LEGACY)
            tvFishingQuality.visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.fishingQualitySeparator).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvFishingQuality).visibility = View.GONE
            requireView().findViewById<View>(R.id.fishingQualitySeparator).visibility = View.GONE
        }

        //Area Features
        if (viewModel.fetchAreaFeatures().isEmpty()) {
            requireView().findViewById<TextView>(R.id.tvAreaFeaturesTitle).visibility = View.GONE
            areaFeaturesRecyclerView.visibility = View.GONE
            requireView().findViewById<View>(R.id.areaFeaturesSeparator).visibility = View.GONE
        } else {
            // The feature cards scroll horizontally.
            val linearLayoutManager = LinearLayoutManager(appContext)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            areaFeaturesRecyclerView.layoutManager = linearLayoutManager
            areaFeaturesRecyclerView.adapter =
                AreaFeaturesCardViewAdapter(requireContext(), viewModel.fetchAreaFeatures())
        }

        //About The Area
        val aboutAreaContent = viewModel.aboutAreaContent
        // A whitespace-only about text counts as absent here. Articles below use isNotEmpty, so
        // whitespace-only articles are still shown.
        if (aboutAreaContent.isNotBlank()) {
            requireView().findViewById<TextView>(R.id.tvAboutArea).text = aboutAreaContent
            // The about text passes 2 as the line count to makeTextViewResizable, and the articles
            // pass 3.
            makeTextViewResizable(
                requireView().findViewById<TextView>(R.id.tvAboutArea), 2, "See More", true
            )
            requireView().findViewById<TextView>(R.id.tvAboutArea).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvAboutArea).visibility = View.GONE
        }

        //Articles
        if (viewModel.areaArticlesContent.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tvArticles).text =
                viewModel.areaArticlesContent
            makeTextViewResizable(
                requireView().findViewById<TextView>(R.id.tvArticles), 3, "See More", true
            )
            requireView().findViewById<TextView>(R.id.tvArticles).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvArticlesTitle).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.areaArticlesSeparator).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvArticles).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvArticlesTitle).visibility = View.GONE
            requireView().findViewById<View>(R.id.areaArticlesSeparator).visibility = View.GONE
        }

        //Photos & Videos
        if (viewModel.fetchPhotoVideoList().isEmpty()) {
            // Clearing on both branches stops photos from a previously shown area from staying in
            // the slider.
            areaCardPhotosList.clear()
            showNoAreaCardPhotosLayout()
        } else {
            areaCardPhotosList.clear()
            areaCardPhotosList.addAll(viewModel.fetchPhotoVideoList())
            // If the copied list is still empty, one placeholder drawable entry with no second
            // value keeps the slider from being empty.
            if (areaCardPhotosList.isEmpty()) {
                areaCardPhotosList.add(
                    PhotoVideoThumbNail(R.drawable.image, null)
                )
            }
            // The slider is made visible and the separator re-anchored before it is filled.
            showAreaCardPhotosAvailableLayout()
            populatePhotoVideoSlider()
        }
        //User Note
        val areaNote = viewModel.areaNote
        // An empty note hides the note section and sets the button caption to add. Otherwise the
        // note is shown and the caption becomes edit.
        if (areaNote.isEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout).visibility =
                View.GONE
            tvNoteButtonCaption.text = resources.getString(R.string.str_add_note)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout).visibility =
                View.VISIBLE
            tvNoteContent.text = areaNote
            tvNoteButtonCaption.text = resources.getString(R.string.str_edit_note)
        }
    }

    /**
     * No photos: the share-photo card replaces the slider, and the separator follows whichever of
     * the two is visible.
     */
    private fun showNoAreaCardPhotosLayout() {
        val separatorParams =
            requireView().findViewById<View>(R.id.photosVideosSeparator).layoutParams as ConstraintLayout.LayoutParams

        sharePhotoLayout.visibility = View.VISIBLE
        photoVideoSlider.visibility = View.GONE
        //Need to reset the layout params for the photos & videos header separator line
        separatorParams.topToBottom = R.id.sharePhotoLayout
        requireView().findViewById<View>(R.id.photosVideosSeparator).requestLayout()

        // Both the view elevation and the card elevation are zeroed so the share card draws
        // without a shadow.
        sharePhotoLayout.elevation = 0f
        sharePhotoLayout.cardElevation = 0f
        //Required to redraw the share photo card
        sharePhotoLayout.invalidate()
    }

    /**
     * Photos present: the slider replaces the share-photo card and the separator is anchored below
     * the slider.
     */
    private fun showAreaCardPhotosAvailableLayout() {
        val separatorParams =
            requireView().findViewById<View>(R.id.photosVideosSeparator).layoutParams as ConstraintLayout.LayoutParams

        sharePhotoLayout.visibility = View.GONE
        photoVideoSlider.visibility = View.VISIBLE
        //Need to reset the layout params for the photos & videos header separator line
        separatorParams.topToBottom = R.id.photoVideoSlider
        requireView().findViewById<View>(R.id.photosVideosSeparator).requestLayout()
    }

}
