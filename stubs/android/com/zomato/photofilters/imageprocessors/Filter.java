// Stand-in for Zomato photofilters (com.zomato.photofilters), which is not served here: a named chain of sub-filters.
package com.zomato.photofilters.imageprocessors;

import android.graphics.Bitmap;

import com.zomato.photofilters.imageprocessors.subfilters.SubFilter;

import java.util.ArrayList;
import java.util.List;

public class Filter {
    private final List<SubFilter> subFilters = new ArrayList<>();
    private String name;

    public Filter() {
    }

    public Filter(Filter filter) {
        subFilters.addAll(filter.subFilters);
        name = filter.name;
    }

    public void addSubFilter(SubFilter subFilter) {
        subFilters.add(subFilter);
    }

    public List<SubFilter> getSubFilters() {
        return subFilters;
    }

    public void clearSubFilters() {
        subFilters.clear();
    }

    /** Runs every sub-filter in turn; a mutable bitmap is changed in place, an immutable one is copied first. */
    public Bitmap processFilter(Bitmap inputImage) {
        Bitmap outputImage = inputImage;
        if (outputImage != null) {
            for (SubFilter subFilter : subFilters) outputImage = subFilter.process(outputImage);
        }
        return outputImage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
