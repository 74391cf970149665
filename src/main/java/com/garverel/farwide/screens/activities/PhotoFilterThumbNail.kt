/*
 * Pairs a filter thumbnail with the selection flag the filter list shows.
 */
package com.garverel.farwide.screens.activities

import com.zomato.photofilters.utils.ThumbnailItem

data class PhotoFilterThumbNail(
    val thumbnailItem: ThumbnailItem,
    var isSelected: Boolean = false
)
