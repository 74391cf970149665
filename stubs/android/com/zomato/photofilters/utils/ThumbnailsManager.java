// Stand-in for Zomato photofilters (com.zomato.photofilters), which is not served here:
// collects filter previews and runs each item's filter on its own copy of its image.
package com.zomato.photofilters.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public final class ThumbnailsManager {
    private static final List<ThumbnailItem> filterThumbs = new ArrayList<>(10);
    private static final List<ThumbnailItem> processedThumbs = new ArrayList<>(10);

    private ThumbnailsManager() {
    }

    public static void addThumb(ThumbnailItem thumbnailItem) {
        filterThumbs.add(thumbnailItem);
    }

    public static List<ThumbnailItem> processThumbs(Context context) {
        for (ThumbnailItem thumb : filterThumbs) {
            if (thumb.image != null) {
                thumb.image = thumb.image.copy(Bitmap.Config.ARGB_8888, true);
                if (thumb.filter != null) thumb.image = thumb.filter.processFilter(thumb.image);
            }
            processedThumbs.add(thumb);
        }
        filterThumbs.clear();
        return processedThumbs;
    }

    public static void clearThumbs() {
        filterThumbs.clear();
        processedThumbs.clear();
    }
}
