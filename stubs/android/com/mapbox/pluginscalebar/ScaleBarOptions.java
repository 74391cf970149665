// Stand-in for the Mapbox scale bar plugin (used with the stand-in Mapbox Maps SDK renderer): its settings.
package com.mapbox.pluginscalebar;

import android.content.Context;

public class ScaleBarOptions {
    float textSize;
    int textColor;
    int primaryColor;
    float barHeight;
    float borderWidth;
    boolean metricUnit;
    int refreshInterval;
    float marginTop;
    float marginLeft;
    float textBarMargin;

    /**
     * The context is ignored and no defaults are loaded, so every field stays 0 or false (imperial
     * units) until its setter runs, unlike the plugin, which fills defaults here.
     */
    public ScaleBarOptions(Context context) {
    }

    public ScaleBarOptions setTextSize(float textSize) {
        this.textSize = textSize;
        return this;
    }

    /** A colour resource id. */
    public ScaleBarOptions setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /** A colour resource id. */
    public ScaleBarOptions setPrimaryColor(int primaryColor) {
        this.primaryColor = primaryColor;
        return this;
    }

    public ScaleBarOptions setBarHeight(float barHeight) {
        this.barHeight = barHeight;
        return this;
    }

    public ScaleBarOptions setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
        return this;
    }

    public ScaleBarOptions setMetricUnit(boolean metricUnit) {
        this.metricUnit = metricUnit;
        return this;
    }

    public ScaleBarOptions setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
        return this;
    }

    public ScaleBarOptions setMarginTop(float marginTop) {
        this.marginTop = marginTop;
        return this;
    }

    public ScaleBarOptions setMarginLeft(float marginLeft) {
        this.marginLeft = marginLeft;
        return this;
    }

    public ScaleBarOptions setTextBarMargin(float textBarMargin) {
        this.textBarMargin = textBarMargin;
        return this;
    }
}
