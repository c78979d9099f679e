/*
 * Draws one stacked column per ChartBucket, scaling every column against the largest
 * allowed-plus-blocked total so that the busiest bucket fills the chart height. setBuckets copies
 * the new buckets into the shared list and starts a 600 ms animator. onDraw reads that list
 * together with progress, so the height of every column follows whatever progress holds at draw
 * time. onMeasure asks for a fixed 140 dp height and takes the width it is given.
 */
package com.dorsaza.dns.psbdx.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dorsaza.dns.psbdx.R;

import java.util.ArrayList;

import unnamed.AnimationUpdateListener;
import unnamed.ChartBucket;

/**
 * Bar chart of the developer statistics: one stacked bar per 15-minute bucket, allowed queries
 * below and blocked queries on top, with the bucket label under each bar. New data grows the bars
 * from 0 to full height while progress runs from 0 to 1 (AnimationUpdateListener).
 */
public final class TrafficChartView extends View {
    /**
     * Starts at 1, so buckets drawn before any animation appear at full height.
     */
    public float progress = 1f;
    public final ArrayList<ChartBucket> buckets = new ArrayList<>();
    private final Paint allowedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blockedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TrafficChartView(Context context) {
        this(context, null);
    }

    public TrafficChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        allowedPaint.setColor(context.getColor(R.color.colorAllowed));
        blockedPaint.setColor(context.getColor(R.color.colorBlocked));
        labelPaint.setColor(context.getColor(R.color.text_muted));
        labelPaint.setTextSize(10f * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Replaces the buckets and animates the bars in over 600 ms. */
    public void setBuckets(ArrayList buckets) {
        this.buckets.clear();
        for (Object bucket : buckets) {
            // Every element must be a ChartBucket; any other element throws here after the old
            // buckets were already cleared.
            this.buckets.add((ChartBucket) bucket);
        }
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(600L);
        animator.addUpdateListener(new AnimationUpdateListener(3, this));
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps 140 dp unless the parent demands an exact height or caps it lower.
        int height = (int) (140 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = buckets.size();
        if (n == 0) {
            return;
        }
        // Starting at 1 avoids dividing by zero when every bucket is empty; all heights then come
        // out 0.
        int max = 1;
        for (ChartBucket bucket : buckets) {
            max = Math.max(max, bucket.allowed + bucket.blocked);
        }
        // Reserves a label band of 1.6 times the text size: 10 dp at density 2 gives 20 px text
        // and a 32 px band.
        float labelHeight = labelPaint.getTextSize() * 1.6f;
        float chartHeight = getHeight() - getPaddingTop() - getPaddingBottom() - labelHeight;
        float slot = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / n;
        // Bars take 60 % of their slot and are centred: a 50 px slot gives a 30 px bar with 10 px
        // on each side.
        float barWidth = slot * 0.6f;
        float base = getPaddingTop() + chartHeight;
        for (int i = 0; i < n; i++) {
            ChartBucket bucket = buckets.get(i);
            float left = getPaddingLeft() + i * slot + (slot - barWidth) / 2f;
            // With chartHeight 200, allowed 30, blocked 10 and max 40, the segments are 150 and 50
            // px at progress 1, so this bucket's column fills the chart.
            float allowedHeight = chartHeight * bucket.allowed / max * progress;
            float blockedHeight = chartHeight * bucket.blocked / max * progress;
            canvas.drawRect(left, base - allowedHeight, left + barWidth, base, allowedPaint);
            // The blocked segment begins where the allowed segment ends, stacking it on top.
            canvas.drawRect(left, base - allowedHeight - blockedHeight, left + barWidth, base - allowedHeight, blockedPaint);
            canvas.drawText(bucket.label, left + barWidth / 2f, base + labelHeight * 0.8f, labelPaint);
        }
    }
}
