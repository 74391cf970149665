// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.1.0 API), which is not served here:
// a chart with x and y axes; draws its bars, lines and points simply, scaled into the content area.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.AxisRenderer;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected XAxisRenderer mXAxisRenderer;
    protected boolean mDrawGridBackground = false;
    protected boolean mPinchZoomEnabled = false;
    protected boolean mDoubleTapToZoomEnabled = true;
    protected boolean mScaleXEnabled = true;
    protected boolean mScaleYEnabled = true;
    protected boolean mHighlightFullBarEnabled = false;
    protected boolean mDrawBarShadow = false;
    protected Paint mGridBackgroundPaint;
    protected Paint mRenderPaint;
    protected Paint mLabelPaint;
    private int mMaxVisibleCount = 100;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer xAxisRenderer) {
        mXAxisRenderer = xAxisRenderer;
    }

    public XAxisRenderer getRendererXAxis() {
        return mXAxisRenderer;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundPaint.setColor(color);
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public boolean isPinchZoomEnabled() {
        return mPinchZoomEnabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public boolean isDoubleTapToZoomEnabled() {
        return mDoubleTapToZoomEnabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    /** Layers in drawing order. */
    protected CombinedChart.DrawOrder[] drawOrder() {
        return new CombinedChart.DrawOrder[]{CombinedChart.DrawOrder.BAR, CombinedChart.DrawOrder.LINE, CombinedChart.DrawOrder.SCATTER};
    }

    protected float barWidth() {
        if (mData instanceof BarData) return ((BarData) mData).getBarWidth();
        if (mData instanceof CombinedData && ((CombinedData) mData).getBarData() != null) {
            return ((CombinedData) mData).getBarData().getBarWidth();
        }
        return 0f;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) return;
        mData.notifyDataChanged();
        calcMinMax();
        List<LegendEntry> entries = new ArrayList<>();
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            // One legend entry per data set, in the set's first colour; MPAndroidChart instead
            // adds an entry per colour or stack label for sets with several colours.
            entries.add(new LegendEntry(set.getLabel(), Legend.LegendForm.DEFAULT, Float.NaN, Float.NaN, null, set.getColor()));
        }
        mLegend.setEntries(entries);
        // Offsets and pixel matrices are rebuilt only at the next onDraw here, while
        // MPAndroidChart recalculates them at once, so pixel conversions made before the next draw
        // still use the old layout.
        mOffsetsCalculated = false;
        invalidate();
    }

    protected void calcMinMax() {
        // The x range is always padded by half a bar width, which MPAndroidChart's BarChart does
        // only after setFitBars(true).
        float half = barWidth() / 2f;
        mXAxis.calculate(mData.getXMin() - half, mData.getXMax() + half);
        float[] left = yRange(YAxis.AxisDependency.LEFT);
        float[] right = yRange(YAxis.AxisDependency.RIGHT);
        if (left == null) left = right;
        if (right == null) right = left;
        if (left == null) left = right = new float[]{0f, 0f};
        mAxisLeft.calculate(left[0], left[1]);
        mAxisRight.calculate(right[0], right[1]);
    }

    private float[] yRange(YAxis.AxisDependency dependency) {
        float[] range = null;
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            if (set.getAxisDependency() != dependency || set.getEntryCount() == 0) continue;
            if (range == null) range = new float[]{set.getYMin(), set.getYMax()};
            range[0] = Math.min(range[0], set.getYMin());
            range[1] = Math.max(range[1], set.getYMax());
        }
        return range;
    }

    @Override
    protected void calculateOffsets() {
        if (mData == null) return;
        mXAxisRenderer.computeAxis(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, false);
        float offsetLeft = 0f;
        float offsetRight = 0f;
        float offsetTop = 0f;
        float offsetBottom = 0f;
        if (mLegend.isEnabled() && !mLegend.isDrawInsideEnabled()) {
            float legendHeight = legendRows(getWidth()).size() * legendLineHeight() + mLegend.getYOffset();
            // The legend only ever reserves space at the top or bottom; a vertical legend aligned
            // left or right gets a side offset in MPAndroidChart but none here, and a CENTER
            // vertical alignment reserves nothing.
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) offsetTop += legendHeight;
            else if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) offsetBottom += legendHeight;
        }
        if (drawsYLabelsOutside(mAxisLeft)) offsetLeft += yLabelWidth(mAxisLeft);
        if (drawsYLabelsOutside(mAxisRight)) offsetRight += yLabelWidth(mAxisRight);
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            float xLabelHeight = mXAxis.mLabelRotatedHeight + mXAxis.getYOffset();
            XAxis.XAxisPosition position = mXAxis.getPosition();
            if (position == XAxis.XAxisPosition.BOTTOM || position == XAxis.XAxisPosition.BOTH_SIDED) offsetBottom += xLabelHeight;
            if (position == XAxis.XAxisPosition.TOP || position == XAxis.XAxisPosition.BOTH_SIDED) offsetTop += xLabelHeight;
        }
        offsetTop += getExtraTopOffset();
        offsetRight += getExtraRightOffset();
        offsetBottom += getExtraBottomOffset();
        offsetLeft += getExtraLeftOffset();
        float minOffset = Utils.convertDpToPixel(15f);
        mViewPortHandler.restrainViewPort(Math.max(minOffset, offsetLeft), Math.max(minOffset, offsetTop),
                Math.max(minOffset, offsetRight), Math.max(minOffset, offsetBottom));
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisRight.mAxisRange, mAxisRight.mAxisMinimum);
        mXAxisRenderer.computeAxis(mXAxis.mAxisMinimum, mXAxis.mAxisMaximum, false);
        yRenderer(mAxisLeft).computeAxis(mAxisLeft.mAxisMinimum, mAxisLeft.mAxisMaximum, false);
        yRenderer(mAxisRight).computeAxis(mAxisRight.mAxisMinimum, mAxisRight.mAxisMaximum, false);
    }

    private boolean drawsYLabelsOutside(YAxis axis) {
        return axis.isEnabled() && axis.isDrawLabelsEnabled() && axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
    }

    private AxisRenderer yRenderer(YAxis axis) {
        return new AxisRenderer(mViewPortHandler, getTransformer(axis.getAxisDependency()), axis) {
        };
    }

    private float yLabelWidth(YAxis axis) {
        yRenderer(axis).computeAxis(axis.mAxisMinimum, axis.mAxisMaximum, false);
        mLabelPaint.setTextSize(axis.getTextSize());
        mLabelPaint.setTypeface(axis.getTypeface());
        float width = 0f;
        for (int i = 0; i < axis.mEntryCount; i++) width = Math.max(width, mLabelPaint.measureText(axis.getFormattedLabel(i)));
        return width + axis.getXOffset() * 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) return;
        if (!mOffsetsCalculated) {
            calculateOffsets();
            mOffsetsCalculated = true;
        }
        if (mDrawGridBackground) canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        mXAxisRenderer.renderGridLines(canvas);
        drawYGridLines(canvas, mAxisLeft);
        drawYGridLines(canvas, mAxisRight);
        int saveId = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        float barWidth = barWidth();
        for (CombinedChart.DrawOrder order : drawOrder()) {
            for (DataSet<? extends Entry> set : mData.getDataSets()) {
                if (!set.isVisible() || set.getEntryCount() == 0) continue;
                Transformer trans = getTransformer(set.getAxisDependency());
                if (order == CombinedChart.DrawOrder.BAR && set instanceof BarDataSet) drawBars(canvas, (BarDataSet) set, barWidth, trans);
                else if (order == CombinedChart.DrawOrder.LINE && set instanceof LineDataSet) drawLine(canvas, (LineDataSet) set, trans);
                else if (order == CombinedChart.DrawOrder.SCATTER && set instanceof ScatterDataSet) drawScatter(canvas, (ScatterDataSet) set, trans);
            }
        }
        canvas.restoreToCount(saveId);
        drawValues(canvas);
        mXAxisRenderer.renderAxisLine(canvas);
        mXAxisRenderer.renderAxisLabels(canvas);
        drawYAxis(canvas, mAxisLeft);
        drawYAxis(canvas, mAxisRight);
        drawLegend(canvas);
        drawDescription(canvas);
        // Highlighted entries get no highlight shading or crosshair lines here, unlike
        // MPAndroidChart, which draws them before the values.
        drawMarkers(canvas);
    }

    private void drawYGridLines(Canvas c, YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawGridLinesEnabled()) return;
        mRenderPaint.setStyle(Paint.Style.STROKE);
        // Grid lines are always one pixel wide and never dashed here, where MPAndroidChart uses
        // the axis's grid line width and dash effect.
        mRenderPaint.setStrokeWidth(1f);
        mRenderPaint.setColor(axis.getGridColor());
        Transformer trans = getTransformer(axis.getAxisDependency());
        for (int i = 0; i < axis.mEntryCount; i++) {
            float[] pts = {mXAxis.mAxisMinimum, axis.mEntries[i]};
            trans.pointValuesToPixel(pts);
            c.drawLine(mViewPortHandler.contentLeft(), pts[1], mViewPortHandler.contentRight(), pts[1], mRenderPaint);
        }
    }

    private void drawYAxis(Canvas c, YAxis axis) {
        if (!axis.isEnabled()) return;
        boolean left = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        float lineX = left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
        if (axis.isDrawAxisLineEnabled()) {
            mRenderPaint.setStyle(Paint.Style.STROKE);
            // The axis line is always one pixel wide here, unlike MPAndroidChart, which uses the
            // axis's line width setting.
            mRenderPaint.setStrokeWidth(1f);
            mRenderPaint.setColor(axis.getAxisLineColor());
            c.drawLine(lineX, mViewPortHandler.contentTop(), lineX, mViewPortHandler.contentBottom(), mRenderPaint);
        }
        if (!axis.isDrawLabelsEnabled()) return;
        boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
        mLabelPaint.setTextSize(axis.getTextSize());
        mLabelPaint.setTypeface(axis.getTypeface());
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextAlign(left == outside ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left == outside ? lineX - axis.getXOffset() : lineX + axis.getXOffset();
        Transformer trans = getTransformer(axis.getAxisDependency());
        float half = Utils.calcTextHeight(mLabelPaint, "A") / 2f;
        for (int i = 0; i < axis.mEntryCount; i++) {
            float[] pts = {mXAxis.mAxisMinimum, axis.mEntries[i]};
            trans.pointValuesToPixel(pts);
            c.drawText(axis.getFormattedLabel(i), x, pts[1] + half + axis.getYOffset(), mLabelPaint);
        }
    }

    private void drawBars(Canvas c, BarDataSet set, float barWidth, Transformer trans) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int j = 0; j < set.getEntryCount(); j++) {
            BarEntry e = set.getEntryForIndex(j);
            float left = e.getX() - barWidth / 2f;
            float right = e.getX() + barWidth / 2f;
            if (mDrawBarShadow) {
                mRenderPaint.setColor(set.getBarShadowColor());
                drawValueRect(c, trans, left, mAxisLeft.mAxisMaximum, right, mAxisLeft.mAxisMinimum);
            }
            float[] vals = e.getYVals();
            if (vals == null) {
                mRenderPaint.setColor(set.getColor(j));
                drawValueRect(c, trans, left, e.getY(), right, 0f);
                continue;
            }
            float positive = 0f;
            float negative = 0f;
            for (int k = 0; k < vals.length; k++) {
                mRenderPaint.setColor(set.getColor(k));
                if (vals[k] >= 0) {
                    drawValueRect(c, trans, left, positive + vals[k], right, positive);
                    positive += vals[k];
                } else {
                    drawValueRect(c, trans, left, negative, right, negative + vals[k]);
                    negative += vals[k];
                }
            }
        }
    }

    private void drawValueRect(Canvas c, Transformer trans, float left, float top, float right, float bottom) {
        float[] pts = {left, top, right, bottom};
        trans.pointValuesToPixel(pts);
        c.drawRect(Math.min(pts[0], pts[2]), Math.min(pts[1], pts[3]), Math.max(pts[0], pts[2]), Math.max(pts[1], pts[3]), mRenderPaint);
    }

    private void drawLine(Canvas c, LineDataSet set, Transformer trans) {
        float[] pts = pixels(set, trans);
        Path path = new Path();
        // Points are always joined by straight segments with no area fill, where MPAndroidChart
        // can draw cubic or stepped lines and fills.
        for (int i = 0; i < pts.length; i += 2) {
            if (i == 0) path.moveTo(pts[i], pts[i + 1]);
            else path.lineTo(pts[i], pts[i + 1]);
        }
        mRenderPaint.setStyle(Paint.Style.STROKE);
        mRenderPaint.setStrokeWidth(set.getLineWidth());
        mRenderPaint.setColor(set.getColor());
        c.drawPath(path, mRenderPaint);
        if (!set.isDrawCirclesEnabled()) return;
        // Circles take the line colour and have no hole here; MPAndroidChart uses the set's circle
        // colours and by default punches a hole in each.
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < pts.length; i += 2) c.drawCircle(pts[i], pts[i + 1], set.getCircleRadius(), mRenderPaint);
    }

    private void drawScatter(Canvas c, ScatterDataSet set, Transformer trans) {
        float[] pts = pixels(set, trans);
        float half = set.getScatterShapeSize() / 2f;
        mRenderPaint.setColor(set.getColor());
        mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        for (int i = 0; i < pts.length; i += 2) {
            float x = pts[i];
            float y = pts[i + 1];
            Path path = new Path();
            switch (set.getScatterShape()) {
                case CIRCLE:
                    mRenderPaint.setStyle(Paint.Style.FILL);
                    c.drawCircle(x, y, half, mRenderPaint);
                    continue;
                case TRIANGLE:
                    path.moveTo(x, y - half);
                    path.lineTo(x + half, y + half);
                    path.lineTo(x - half, y + half);
                    path.close();
                    break;
                case CROSS:
                    path.moveTo(x - half, y);
                    path.lineTo(x + half, y);
                    path.moveTo(x, y - half);
                    path.lineTo(x, y + half);
                    break;
                case X:
                    path.moveTo(x - half, y - half);
                    path.lineTo(x + half, y + half);
                    path.moveTo(x + half, y - half);
                    path.lineTo(x - half, y + half);
                    break;
                case CHEVRON_UP:
                    path.moveTo(x - half, y + half / 2f);
                    path.lineTo(x, y - half / 2f);
                    path.lineTo(x + half, y + half / 2f);
                    break;
                case CHEVRON_DOWN:
                    path.moveTo(x - half, y - half / 2f);
                    path.lineTo(x, y + half / 2f);
                    path.lineTo(x + half, y - half / 2f);
                    break;
                default:
                    path.addRect(x - half, y - half, x + half, y + half, Path.Direction.CW);
                    break;
            }
            ScatterChart.ScatterShape shape = set.getScatterShape();
            boolean filled = shape == ScatterChart.ScatterShape.TRIANGLE || shape == ScatterChart.ScatterShape.SQUARE;
            mRenderPaint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            c.drawPath(path, mRenderPaint);
        }
    }

    private float[] pixels(DataSet<? extends Entry> set, Transformer trans) {
        float[] pts = new float[set.getEntryCount() * 2];
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            pts[2 * i] = e.getX();
            pts[2 * i + 1] = e.getY();
        }
        trans.pointValuesToPixel(pts);
        return pts;
    }

    /** Writes each value above its point, only while there are fewer entries than the visible-value limit. */
    private void drawValues(Canvas c) {
        // The limit is compared with the raw entry count, whereas MPAndroidChart multiplies it by
        // the current x zoom scale, so zooming in never brings values back here.
        if (mData.getEntryCount() >= mMaxVisibleCount) return;
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTypeface(null);
        mLabelPaint.setTextSize(Utils.convertDpToPixel(9f));
        // Size, colour and typeface of value text are fixed here instead of coming from each data
        // set, and the set's value formatter is not used.
        mLabelPaint.setColor(Color.rgb(63, 63, 63));
        float gap = Utils.convertDpToPixel(4.5f);
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            if (!set.isVisible() || !set.isDrawValuesEnabled()) continue;
            float[] pts = pixels(set, getTransformer(set.getAxisDependency()));
            for (int i = 0; i < pts.length; i += 2) {
                if (!mViewPortHandler.isInBoundsX(pts[i])) continue;
                Entry e = set.getEntryForIndex(i / 2);
                // Text always sits above the point, even for negative bars, which MPAndroidChart
                // labels below the bar end.
                c.drawText(formatValue(e.getY()), pts[i], pts[i + 1] - gap, mLabelPaint);
            }
        }
    }

    private static String formatValue(float value) {
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }

    private float legendLineHeight() {
        mLabelPaint.setTextSize(mLegend.getTextSize());
        mLabelPaint.setTypeface(mLegend.getTypeface());
        Paint.FontMetrics metrics = mLabelPaint.getFontMetrics();
        return metrics.descent - metrics.ascent + Utils.convertDpToPixel(mLegend.getYEntrySpace());
    }

    private float legendEntryWidth(LegendEntry entry) {
        float formSize = Utils.convertDpToPixel(Float.isNaN(entry.formSize) ? mLegend.getFormSize() : entry.formSize);
        float text = entry.label == null ? 0f : mLabelPaint.measureText(entry.label);
        return formSize + Utils.convertDpToPixel(mLegend.getFormToTextSpace()) + text;
    }

    /** The legend entries split into rows that fit the width (one row without word wrap or when vertical, one per entry). */
    private List<List<LegendEntry>> legendRows(float width) {
        List<List<LegendEntry>> rows = new ArrayList<>();
        mLabelPaint.setTextSize(mLegend.getTextSize());
        mLabelPaint.setTypeface(mLegend.getTypeface());
        float space = Utils.convertDpToPixel(mLegend.getXEntrySpace());
        float available = width - 2 * mLegend.getXOffset();
        List<LegendEntry> row = new ArrayList<>();
        float rowWidth = 0f;
        for (LegendEntry entry : mLegend.getEntries()) {
            float w = legendEntryWidth(entry);
            boolean newRow = mLegend.getOrientation() == Legend.LegendOrientation.VERTICAL
                    || mLegend.isWordWrapEnabled() && !row.isEmpty() && rowWidth + space + w > available;
            if (newRow && !row.isEmpty()) {
                rows.add(row);
                row = new ArrayList<>();
                rowWidth = 0f;
            }
            rowWidth += (row.isEmpty() ? 0f : space) + w;
            row.add(entry);
        }
        if (!row.isEmpty()) rows.add(row);
        return rows;
    }

    private void drawLegend(Canvas c) {
        if (!mLegend.isEnabled()) return;
        List<List<LegendEntry>> rows = legendRows(getWidth());
        float lineHeight = legendLineHeight();
        float space = Utils.convertDpToPixel(mLegend.getXEntrySpace());
        float formToText = Utils.convertDpToPixel(mLegend.getFormToTextSpace());
        mLabelPaint.setColor(mLegend.getTextColor());
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics metrics = mLabelPaint.getFontMetrics();
        float y;
        switch (mLegend.getVerticalAlignment()) {
            case TOP:
                y = mLegend.getYOffset() + (mLegend.isDrawInsideEnabled() ? mViewPortHandler.contentTop() : 0f);
                break;
            case CENTER:
                y = (getHeight() - rows.size() * lineHeight) / 2f;
                break;
            default:
                y = (mLegend.isDrawInsideEnabled() ? mViewPortHandler.contentBottom() : getHeight()) - mLegend.getYOffset() - rows.size() * lineHeight;
                break;
        }
        for (List<LegendEntry> row : rows) {
            float rowWidth = 0f;
            for (LegendEntry entry : row) rowWidth += legendEntryWidth(entry);
            rowWidth += space * (row.size() - 1);
            float x;
            switch (mLegend.getHorizontalAlignment()) {
                case CENTER:
                    x = (getWidth() - rowWidth) / 2f;
                    break;
                case RIGHT:
                    x = getWidth() - mLegend.getXOffset() - rowWidth;
                    break;
                default:
                    x = mLegend.getXOffset();
                    break;
            }
            float centerY = y + lineHeight / 2f;
            for (LegendEntry entry : row) {
                float formSize = Utils.convertDpToPixel(Float.isNaN(entry.formSize) ? mLegend.getFormSize() : entry.formSize);
                Legend.LegendForm form = entry.form == Legend.LegendForm.DEFAULT ? mLegend.getForm() : entry.form;
                mRenderPaint.setColor(entry.formColor);
                mRenderPaint.setStyle(Paint.Style.FILL);
                if (form == Legend.LegendForm.CIRCLE || form == Legend.LegendForm.DEFAULT) {
                    c.drawCircle(x + formSize / 2f, centerY, formSize / 2f, mRenderPaint);
                } else if (form == Legend.LegendForm.SQUARE) {
                    c.drawRect(x, centerY - formSize / 2f, x + formSize, centerY + formSize / 2f, mRenderPaint);
                } else if (form == Legend.LegendForm.LINE) {
                    mRenderPaint.setStrokeWidth(Utils.convertDpToPixel(3f));
                    c.drawLine(x, centerY, x + formSize, centerY, mRenderPaint);
                }
                if (entry.label != null) {
                    c.drawText(entry.label, x + formSize + formToText, centerY - (metrics.ascent + metrics.descent) / 2f, mLabelPaint);
                }
                x += legendEntryWidth(entry) + space;
            }
            y += lineHeight;
        }
    }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        if (mData == null || highlight.getDataSetIndex() < 0 || highlight.getDataSetIndex() >= mData.getDataSets().size()) return null;
        DataSet<? extends Entry> set = mData.getDataSets().get(highlight.getDataSetIndex());
        // The first entry with a matching x wins, while MPAndroidChart also matches the
        // highlight's y, so sets holding several entries at one x can resolve to a different entry
        // here.
        for (Entry e : set.getValues()) if (e.getX() == highlight.getX()) return e;
        return null;
    }

    /** The entry nearest the tap along x; on a stacked bar, the part under the tap. */
    @Override
    public Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null) return null;
        Entry nearest = null;
        int dataSetIndex = -1;
        float touchedX = mLeftAxisTransformer.getValueForPixelX(x);
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            if (!sets.get(i).isHighlightEnabled()) continue;
            for (Entry e : sets.get(i).getValues()) {
                // Only x distance decides, with ties going to the earlier set; MPAndroidChart also
                // weighs the touch's y and the maximum highlight distance.
                if (nearest == null || Math.abs(e.getX() - touchedX) < Math.abs(nearest.getX() - touchedX)) {
                    nearest = e;
                    dataSetIndex = i;
                }
            }
        }
        if (nearest == null) return null;
        if (!(nearest instanceof BarEntry) || !((BarEntry) nearest).isStacked() || mHighlightFullBarEnabled) {
            return new Highlight(nearest.getX(), nearest.getY(), dataSetIndex);
        }
        Transformer trans = getTransformer(sets.get(dataSetIndex).getAxisDependency());
        float touchedY = trans.getValueForPixelY(y);
        float[] vals = ((BarEntry) nearest).getYVals();
        int stackIndex = vals.length - 1;
        float positive = 0f;
        // Only non-negative parts are tried: for values {2, 3}, touched y 4 passes 2 and stops at
        // 5, giving index 1; for {-2, 3}, touched y -1 also gives 1, the positive part, where
        // MPAndroidChart would pick the negative part 0.
        for (int k = 0; k < vals.length; k++) {
            if (vals[k] < 0) continue;
            positive += vals[k];
            if (touchedY <= positive) {
                stackIndex = k;
                break;
            }
        }
        return new Highlight(nearest.getX(), nearest.getY(), dataSetIndex, stackIndex);
    }

    @Override
    protected float[] getMarkerPosition(Highlight high) {
        Entry e = getEntryForHighlight(high);
        float y = e == null ? high.getY() : e.getY();
        if (e instanceof BarEntry && high.isStacked() && ((BarEntry) e).getYVals() != null) {
            float[] vals = ((BarEntry) e).getYVals();
            y = 0f;
            for (int k = 0; k <= high.getStackIndex() && k < vals.length; k++) if (vals[k] >= 0) y += vals[k];
        }
        DataSet<? extends Entry> set = mData.getDataSets().get(high.getDataSetIndex());
        float[] pts = {high.getX(), y};
        getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
        high.setDraw(pts[0], pts[1]);
        return pts;
    }
}
