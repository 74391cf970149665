/*
 * Fills the custom-area card from the server's getUserCustomArea response, which
 * CustomAreaObserver requests after showing the card from the observed JSON. The response string
 * is parsed first. If errorCode is not "0" or there is no data, only the subtitle is reset from
 * the observed create_time and nothing else changes. Otherwise data is normalized into one
 * JsonObject, and that object drives the shared fragment fields (createDate, customAreaJs,
 * customMarkerType, customMarkerNote, customAreaPhotosList), the card's views and the map camera.
 * It ends by hiding the progress bar and showing the content holder.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

/**
 * observer gives access to the fragment whose fields and views are updated; marker is the JSON the
 * observer received, used here only for the displayed name.
 */
internal class CustomAreaJsonCallback(private val observer:CustomAreaObserver<*>, private val marker:JsonObject):Function1<String, Unit> {
    override fun invoke(response: String) {
        val respJs = Util.convertStringToJson(jsonString = response)
        val errorCode = Util.getStringFromJsonObject(jsonObject = respJs , "errorCode")
        // errorCode is compared as a string, so any value other than "0" ends the update here and
        // leaves customAreaJs as the observed value set by the observer.
        if (errorCode != "0") {
            val tvSubtitle1 = observer.fragment.requireView().findViewById<TextView>(R.id.tvSubtitle1)
            tvSubtitle1.text = observer.fragment.getString(R.string.str_created_on) + " " + Util.getStringFromJsonObject(jsonObject = observer.fragment.customAreaDeepLinkJs  , "create_time")
            return
        }
        if (!respJs.containsKey("data")) {
            val tvSubtitle1 = observer.fragment.requireView().findViewById<TextView>(R.id.tvSubtitle1)
            tvSubtitle1.text = observer.fragment.getString(R.string.str_created_on) + " " + Util.getStringFromJsonObject(jsonObject = observer.fragment.customAreaDeepLinkJs  , "create_time")
            return
        }

        // Data may come as an array, an object or something else. For example, data [] gives an
        // empty object, [{"create_time":"x"}] gives that first element, and a plain string gives
        // an empty object. All later lookups read this one object.
        val customAreaData = when {
                            respJs["data"] is JsonArray -> {
                                 val jsArray = Util.getJsonArrayFromJsData(respJs, "data")
                                 if(!jsArray.isEmpty()) {
                                     // Only the first array element is used, and a first element
                                     // that is not an object is treated like no data.
                                     if(jsArray[0] is JsonObject){
                                         jsArray[0].jsonObject
                                     } else {
                                         JsonObject(emptyMap())
                                     }
                                } else {
                                    JsonObject(emptyMap())
                                }
                            }
                            respJs["data"] is JsonObject -> {
                                Util.getJsonObjectFromJsData(respJs, "data")
                            }
                            else -> {
                                JsonObject(emptyMap())
                            }
        }

        observer.fragment.createDate = Util.getStringFromJsonObject(jsonObject = customAreaData, "create_time")
        // An empty createDate leaves the subtitle as the observer last set it.
        if (observer.fragment.createDate.isNotEmpty()) {
            try {
                // If parsing with inputDateFormatter or formatting fails, the catch shows the raw
                // createDate string after the "created on" text.
                val date = LocalDate.parse(observer.fragment.createDate, observer.fragment.inputDateFormatter)
                // Any literal "%2C" in the formatted text is turned into a comma before display.
                val formattedDate = date.format(observer.fragment.outputFormatter).replace("%2C", ",")
                val tvSubtitle1 = observer.fragment.requireView().findViewById<TextView>(R.id.tvSubtitle1)
                tvSubtitle1.text = observer.fragment.getString(R.string.str_created_on) + " " + formattedDate
            } catch (e:Exception) {
                val tvSubtitle1 = observer.fragment.requireView().findViewById<TextView>(R.id.tvSubtitle1)
                tvSubtitle1.text = observer.fragment.getString(R.string.str_created_on) + " " + observer.fragment.createDate
            }
        }

        // This overwrites the observed JSON that the observer stored in customAreaJs, so the
        // camera moves to the fetched area data.
        observer.fragment.customAreaJs = customAreaData
        observer.fragment.mapViewModel.setMoveCameraToSelectedCustomArea(customAreaJs = observer.fragment.customAreaJs)
        val tvCustomAreaName = observer.fragment.requireView().findViewById<TextView>(R.id.tvCustomAreaName)
        // The name comes from the observed marker JSON, not from the response data.
        tvCustomAreaName.text = Util.getStringFromJsonObject(jsonObject = marker, "marker_name")

        //marker_type
        observer.fragment.customMarkerType = Util.getStringFromJsonObject(jsonObject = customAreaData, "marker_type")

        // Only the exact value "line" selects the line icon and the length title. Any other type,
        // including empty, gets the shape icon and the area title, which replaces what the
        // observer chose from the observed JSON.
        if (observer.fragment.customMarkerType.contentEquals("line")) {
            observer.fragment.ivCustomAreaIcon.setImageResource(R.drawable.drawline)
            val tvAreaSizeTitle = observer.fragment.requireView().findViewById<TextView>(R.id.tvAreaSizeTitle)
            tvAreaSizeTitle.text = observer.fragment.getString(R.string.str_total_length)
        } else {
            observer.fragment.ivCustomAreaIcon.setImageResource(R.drawable.draw_shape)
            val tvAreaSizeTitle = observer.fragment.requireView().findViewById<TextView>(R.id.tvAreaSizeTitle)
            tvAreaSizeTitle.text = observer.fragment.getString(R.string.str_total_area)
        }

        observer.fragment.customMarkerNote = Util.getStringFromJsonObject(jsonObject = customAreaData, "note")
        if (observer.fragment.customMarkerNote.isNotEmpty()) {
            try {
                // A note that parses as a JSON object is replaced by the value looked up with keys
                // "note" and "note_txt", defaulting to empty. If parsing fails, or the result is
                // not an object, the exception is dropped and the raw note text is kept.
                val noteObject = observer.fragment.jsonParser.parseJson(observer.fragment.customMarkerNote).jsonObject
                observer.fragment.customMarkerNote = Util.getStringFromJsData(jsonData = noteObject, keysArray = arrayListOf("note", "note_txt"), defVal = "")
            } catch (e:Exception)  {
            }
        }
        // Non-empty note: the note section is shown and the button reads "edit note". Empty note:
        // the section is hidden and the button reads "add note".
        if(observer.fragment.customMarkerNote.isNotEmpty()) {
            val customAreaNoteSectionLayout =
                observer.fragment.requireView().findViewById<ConstraintLayout>(R.id.customAreaNoteSectionLayout)
            customAreaNoteSectionLayout.visibility = View.VISIBLE
            val tvNoteContent = observer.fragment.requireView().findViewById<TextView>(R.id.tvNoteContent)
            tvNoteContent.text = observer.fragment.customMarkerNote
            observer.fragment.tvNoteButtonCaption.setText(observer.fragment.getString(R.string.str_edit_note))
        } else {
            observer.fragment.tvNoteButtonCaption.setText(observer.fragment.getString(R.string.str_add_note))
            val customAreaNoteSectionLayout =
                observer.fragment.requireView().findViewById<ConstraintLayout>(R.id.customAreaNoteSectionLayout)
            customAreaNoteSectionLayout.visibility = View.GONE
        }

        // meta_info holds a JSON string. If it is empty or fails to parse, the result is an empty
        // object and tvAreaSize keeps the value the observer set.
        if (customAreaData.containsKey("meta_info")) {
            val meta_infoObject = try {
                val meta_info = Util.getStringFromJsonObject(jsonObject = customAreaData, key = "meta_info")
                if (meta_info.isNotEmpty()) {
                    observer.fragment.jsonParser.parseJson(string = meta_info).jsonObject
                } else {
                    JsonObject(emptyMap())
                }
            } catch (e:Exception) {
                JsonObject(emptyMap())
            }

            if (meta_infoObject.isNotEmpty()) {
                if (meta_infoObject.containsKey("total_area")) {
                    val area = Util.getStringFromJsonObject(jsonObject = meta_infoObject, "total_area")
                    val tvAreaSize = observer.fragment.requireView().findViewById<TextView>(R.id.tvAreaSize)
                    // An empty total_area shows "0.0" with no unit, unlike the observer's "0.0 sq
                    // mi" default.
                    tvAreaSize.text = if (area.isNotEmpty()) area else "0.0"
                }
            }
        }

        // media_json is parsed as an array, and each element's content may itself hold several
        // URLs. For example, the content ["a.jpg","b.jpg"] splits on commas into ["a.jpg" and
        // "b.jpg"], and stripping brackets, quotes and backslashes leaves a.jpg and b.jpg.
        val mediaJson = Util.getStringFromJsonObject(jsonObject = customAreaData, "media_json")
        if (mediaJson.isNotEmpty()) {
            val mediaJsonList = Util.convertStringToJsonArray(jsonString = mediaJson)
            mediaJsonList.forEach {
                val mediaUrl = it.content
                val mediaUrlList = mediaUrl.split(',')
                mediaUrlList.forEach {singleMediaUrl ->
                    val pureMediaUrl = singleMediaUrl.replace("[","").replace("]","").replace("\"", "").replace("\\","")
                    observer.fragment.customAreaPhotosList.add(PhotoVideoThumbNail(icon = 0, imageUrl = pureMediaUrl, null))
                }
            }
            // The observer cleared customAreaPhotosList before sending the request, so the check
            // below sees only the URLs added from this response.
            if (observer.fragment.customAreaPhotosList.isNotEmpty()) {
                observer.fragment.populatePhotoVideoSlider()
            } else {
                observer.fragment.showNoPhotosLayout()
            }
        } else {
            observer.fragment.showNoPhotosLayout()
        }

        // Runs only on the success path; the early returns leave visibility as the observer set
        // it.
        observer.fragment.progressBar.visibility = View.GONE
        observer.fragment.customWayPointContentHolder.visibility = View.VISIBLE
    }
}
