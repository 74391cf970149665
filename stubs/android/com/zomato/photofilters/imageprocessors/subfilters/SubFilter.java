// Stand-in for Zomato photofilters (com.zomato.photofilters), which is not served here: one step of a filter.
package com.zomato.photofilters.imageprocessors.subfilters;

import android.graphics.Bitmap;

public interface SubFilter {
    Bitmap process(Bitmap inputImage);

    Object getTag();

    void setTag(Object tag);
}
