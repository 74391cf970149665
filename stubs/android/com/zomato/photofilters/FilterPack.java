// Stand-in for Zomato photofilters (com.zomato.photofilters), which is not served here: a few ready-made filters.
package com.zomato.photofilters;

import android.content.Context;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter;
import com.zomato.photofilters.imageprocessors.subfilters.SubFilter;

import java.util.ArrayList;
import java.util.List;

public class FilterPack {
    private FilterPack() {
    }

    /**
     * The context is not used, and the eight filters and their subfilters are fixed here; their
     * names and settings differ from the library's own pack.
     */
    public static List<Filter> getFilterPack(Context context) {
        List<Filter> filters = new ArrayList<>();
        filters.add(filter("Bright", new BrightnessSubFilter(30), new ContrastSubFilter(1.1f)));
        filters.add(filter("Punch", new ContrastSubFilter(1.4f), new SaturationSubfilter(1.3f)));
        filters.add(filter("Vivid", new SaturationSubfilter(1.7f)));
        filters.add(filter("Mono", new SaturationSubfilter(0f), new ContrastSubFilter(1.2f)));
        filters.add(filter("Faded", new ContrastSubFilter(0.7f), new SaturationSubfilter(0.6f), new BrightnessSubFilter(20)));
        filters.add(filter("Warm", new ColorOverlaySubFilter(40, 0.9f, 0.5f, 0.1f)));
        filters.add(filter("Cool", new ColorOverlaySubFilter(40, 0.1f, 0.4f, 0.9f)));
        filters.add(filter("Dusk", new BrightnessSubFilter(-25), new ColorOverlaySubFilter(30, 0.6f, 0.2f, 0.5f)));
        return filters;
    }

    private static Filter filter(String name, SubFilter... subFilters) {
        Filter filter = new Filter();
        filter.setName(name);
        for (SubFilter subFilter : subFilters) filter.addSubFilter(subFilter);
        return filter;
    }
}
