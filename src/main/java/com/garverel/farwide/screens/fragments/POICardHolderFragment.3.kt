package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import kotlinx.serialization.json.JsonObject

class POICardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {
    // Controller used to send backend commands through the service.
    val apiController = BackendAPIController(service as BackendServiceInterface)
    // Backend UID for the station or POI card currently displayed.
    private var cardUid: String = ""
    // Card type code used to identify the rendered card variant (e.g. "OC").
    private var cardType: String = ""
    // Rendered POI card content area.
    private lateinit var poiCardContentLayout: ConstraintLayout
    // Loading overlay shown while card content and details are being fetched.
    lateinit var progressBar: FrameLayout
    // Bookmark/favorite icon shown in the save action button.
    private lateinit var ivSaveCard: ImageView
    // Label under the bookmark icon showing Save or Remove state.
    private lateinit var tvSaveCard: TextView
    // Optional website URL shown when the POI card has a website link.
    private lateinit var tvUrl: TextView
    // Primary card title text (POI, station, or title value from response).
    private lateinit var tvAreaName: TextView
    // Secondary title row, typically site number or subtitle fallback.
    private lateinit var tvSubtitle1: TextView
    // Tertiary subtitle row from subtitle_2.
    private lateinit var tvSubtitle2: TextView
    // Primary CTA for routing, shown only for point geometries.
    private lateinit var btnGetDirections: MaterialButton

    /**
     * Configures visibility and content for optional card rows and directional CTA based on payload values.
     * All non-empty optional fields are shown; empty fields are hidden.
     */
    private fun populateCardContent(geometryType: String, url: String, address: String, phone: String, email: String) {
        // Show the primary directions action for point geometries and hide it otherwise.
        if(geometryType.isNotEmpty() && geometryType.contains("point",true)) {
            // The match ignores case and checks for a substring, so both "Point" and "MultiPoint"
            // show the button.
            btnGetDirections.visibility = View.VISIBLE
            // This separator follows the directions button's visibility, so it never appears
            // without the button.
            this.requireView().findViewById<View>(R.id.poiCardOptionsSeparator).visibility = View.VISIBLE
        }
        else {
            btnGetDirections.visibility = View.GONE
            this.requireView().findViewById<View>(R.id.poiCardOptionsSeparator).visibility = View.GONE
        }

        // Track whether all optional sections are empty so the separator can be hidden.
        var hideSep = false

        // Populate website row only when url is provided.
        if(url.isNotEmpty()) {
            tvUrl.text = url
            this.requireView().findViewById<ImageView>(R.id.ivUrl).visibility = View.VISIBLE
            tvUrl.visibility = View.VISIBLE
            hideSep = false
        }
        else {
            tvUrl.visibility = View.GONE
            this.requireView().findViewById<ImageView>(R.id.ivUrl).visibility = View.GONE
            // Only an empty url sets hideSep to true, and any later non-empty row sets it back to
            // false. So the divider hides only when url, address, phone and email are all empty.
            // With url "" and phone "123", it stays visible.
            hideSep = true
        }

        // Populate address row only when address is provided.
        if(address.isNotEmpty()) {
            this.requireView().findViewById<TextView>(R.id.tvAddress).text  = address
            this.requireView().findViewById<TextView>(R.id.tvAddress).visibility = View.VISIBLE
            this.requireView().findViewById<ImageView>(R.id.ivAddress).visibility = View.VISIBLE
            hideSep = false
        }
        else {
            this.requireView().findViewById<ImageView>(R.id.ivAddress).visibility = View.GONE
            this.requireView().findViewById<TextView>(R.id.tvAddress).visibility = View.GONE
        }

        // Populate phone row only when phone is provided.
        if(phone.isNotEmpty()) {
            this.requireView().findViewById<TextView>(R.id.tvPhone).visibility = View.VISIBLE
            this.requireView().findViewById<ImageView>(R.id.ivPhone).visibility = View.VISIBLE
            this.requireView().findViewById<TextView>(R.id.tvPhone).text  = phone
            hideSep = false
        }
        else {
            this.requireView().findViewById<TextView>(R.id.tvPhone).visibility = View.GONE
            this.requireView().findViewById<ImageView>(R.id.ivPhone).visibility = View.GONE
        }

        // Populate email row only when email is provided.
        if(email.isNotEmpty()) {
            this.requireView().findViewById<TextView>(R.id.tvEmail).text  = email
            this.requireView().findViewById<TextView>(R.id.tvEmail).visibility = View.VISIBLE
            this.requireView().findViewById<ImageView>(R.id.ivEmail).visibility = View.VISIBLE
            hideSep = false
        }
        else {
            this.requireView().findViewById<TextView>(R.id.tvEmail).visibility = View.GONE
            this.requireView().findViewById<ImageView>(R.id.ivEmail).visibility = View.GONE
        }

        // Hide the divider row when all contact rows are hidden.
        if(hideSep) this.requireView().findViewById<View>(R.id.getDirectionsBtnSeparator).visibility = View.GONE
        else this.requireView().findViewById<View>(R.id.getDirectionsBtnSeparator).visibility = View.VISIBLE
    }

    /**
     * Extracts initial display values from the JS callback payload and kicks off backend card details fetch.
     * The title prefers the POI name, then the station, then the generic title; the subtitle prefers the site number.
     */
    private fun getCardDetailsFromJS(poiCardJsonData: JsonObject) {
        // UI updates are skipped until the fragment is attached to the host activity.
        if(!this.isAdded) return

        // The overlay is shown before any fields are filled, so partially populated text stays
        // covered while details load.
        progressBar.visibility = View.VISIBLE
        // Read the card_type field and default to "OC" when it is missing
        cardType = Util.getStringFromJsonObject(poiCardJsonData, "card_type")
        // Any payload without a non-empty card_type is treated as an "OC" card.
        if (cardType.isEmpty()) {
            cardType = "OC"
        }

        // Prefer POI-specific title, then station title, then a generic title fallback.
        var title = Util.getStringFromJsonObject(poiCardJsonData, "poi")
        // Each fallback runs only when the previous value is an empty string, so a present but
        // blank "poi" still falls through to "station".
        if(title.isEmpty()) {
            title = Util.getStringFromJsonObject(poiCardJsonData,"station")
        }
        if(title.isEmpty()) {
            title = Util.getStringFromJsonObject(poiCardJsonData,"title")
        }
        tvAreaName.text = title

        // Show site number first in the second title row and fall back to subtitle when empty.
        var subTitle = Util.getStringFromJsonObject(poiCardJsonData,"site_no")
        if(subTitle.isEmpty()) {
            subTitle = Util.getStringFromJsonObject(poiCardJsonData,"subtitle")
        }
        tvSubtitle1.text = subTitle

        tvAreaName.text = title

        // subtitle_2 has no fallback and is always written, so an empty value clears any text left
        // over from an earlier card.
        val subTitle2 = Util.getStringFromJsonObject(poiCardJsonData,"subtitle_2")
        tvSubtitle2.text = subTitle2

        // Set the favorite bookmark icon and label for payloads that provide an int favorite state.
        if(poiCardJsonData.containsKey("fav")) {
            // Only a value of exactly 1 counts as saved; any other value shows the Save state. If
            // neither fav nor isFav is present, the icon and label keep whatever they showed
            // before.
            if(Util.getIntFromJsData(poiCardJsonData,"fav",0) == 1)  {
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            }
            else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
        }

        // Set the favorite bookmark icon and label for payloads that provide a boolean favorite state.
        if(poiCardJsonData.containsKey("isFav")) {
            // This check runs after the fav check, so when a payload has both keys, isFav decides
            // the final icon and label.
            if(Util.getBooleanFromJsonObject(poiCardJsonData,"isFav")) {
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            }
            else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
        }

        // Capture card UID and load detailed card JSON from backend.
        cardUid = Util.getStringFromJsonObject(poiCardJsonData,"uid")
        // uid is tried before area_card_uid. If both are empty, the request still goes out with an
        // empty uid.
        if(cardUid.isEmpty()) cardUid = Util.getStringFromJsonObject(poiCardJsonData,"area_card_uid")
        // cardUid must be assigned before this call because its value is passed on to the request
        // and to the response handler.
        fetchCardDetailsFromServer(cardUid)
    }

    /**
     * Requests card details by UID and hands the response to the callback.
     */
    private fun fetchCardDetailsFromServer(cardUid: String) {
        // Build backend payload used by POI details API endpoint.
        val paramsMap = mutableMapOf(
            "cmd" to "getCardDetailsByUid",
            "uid" to cardUid)
        // Hide the card content while details are loading.
        poiCardContentLayout.visibility = View.INVISIBLE
        // Issue API request and forward the response to the callback.
        apiController.post("openapi", paramsMap,"poiCardDetails", CardDetailsResponseHandler(this, cardUid))
    }

}
