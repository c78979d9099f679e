/*
 * Builds the analyzer screen entirely in code: a header with a back icon and a title, above a
 * scrolling body holding the speed-test section, a metrics text and two vertical containers for
 * flows and queries. onCreate only creates these views and keeps them in public fields; nothing in
 * this class writes to the result, metrics, flow or query views after creating them. onResume
 * posts refreshTask to the main-thread handler and onPause removes it, so no pending refresh stays
 * queued while the screen is paused. onDestroy cancels any speed test and stops the background
 * executor.
 */
package com.dorsaza.dns.psbdx.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.AnalyzerRefreshTask;
import unnamed.BaseActivity;
import unnamed.NetworkAnalyzerClickListener;
import unnamed.SpeedTestRunner;

/**
 * Network analyzer screen: a speed test plus sections for metrics, flows
 * and recent DNS queries, refreshed periodically while the screen is visible.
 */
public class NetworkAnalyzerActivity extends BaseActivity {

    public Button startButton;
    public TextView resultView;
    public TextView metricsView;
    public LinearLayout flowsContainer;
    public LinearLayout queriesContainer;
    public SpeedTestRunner speedTest;

    /**
     * Bound to the main looper, so anything posted here, refreshTask included, runs on the UI
     * thread where views may be touched.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread; shutdownNow in onDestroy interrupts running work, and any submission
     * after that is rejected.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    public final HashMap cache = new HashMap();
    public final AnalyzerRefreshTask refreshTask = new AnalyzerRefreshTask(this, 0);

    /**
     * Divides by 1024 until the value drops below 1024 or the last unit is reached. For example,
     * 1536 gives 1.5 KB and 5,000,000 gives 4882.8 and then 4.77, printed as 4.8 MB. Values below
     * 1024, negatives included, are returned as whole bytes.
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        double value = bytes;
        String[] units = { "KB", "MB", "GB", "TB" };
        int unit = -1;
        do {
            value /= 1024.0;
            unit++;
        } while (value >= 1024.0 && unit < units.length - 1);
        // The default locale decides the decimal separator, so the text can read 1,5 KB on some
        // devices.
        return String.format(Locale.getDefault(), "%.1f %s", value, units[unit]);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final float density = getResources().getDisplayMetrics().density;
        // 16dp converted to pixels; at density 2.0 this is 32 px.
        final int pad = (int) (16.0f * density);

        final LinearLayout root = new LinearLayout(this);
        // Header and scroll area stack top to bottom.
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(getColor(R.color.bg_dark));

        final LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        // Centres the back icon and title vertically within the header row.
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(getColor(R.color.bg_surface));
        header.setPadding(pad, pad, pad, pad);
        final ImageView back = new ImageView(this);
        back.setImageResource(R.drawable.ic_back);
        back.setColorFilter(getColor(R.color.text_primary));
        back.setContentDescription(getString(R.string.wizard_back));
        back.setOnClickListener(new NetworkAnalyzerClickListener(this, 0));
        final int backSize = (int) (32.0f * density);
        header.addView(back, new LinearLayout.LayoutParams(backSize, backSize));
        final TextView title = createText(getString(R.string.analyzer_title), 18, R.color.text_primary, true);
        title.setPadding(pad, 0, 0, 0);
        header.addView(title);
        root.addView(header);

        final ScrollView scroll = new ScrollView(this);
        final LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad, pad, pad);
        scroll.addView(body);
        // Full width, zero height with weight 1, so the scroll area takes all the height left
        // under the header instead of sizing to its content.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));

        body.addView(createText(getString(R.string.analyzer_intro), 12, R.color.text_secondary, false));

        body.addView(createSectionHeader(getString(R.string.analyzer_speed_title), density));
        body.addView(createText(getString(R.string.analyzer_speed_body), 12, R.color.text_secondary, false));
        startButton = new Button(this);
        startButton.setAllCaps(false);
        startButton.setText(R.string.analyzer_speed_start);
        // Same listener class as the back icon; the second argument, 1 here and 0 there, is the
        // only thing that sets the two apart.
        startButton.setOnClickListener(new NetworkAnalyzerClickListener(this, 1));
        body.addView(startButton);
        resultView = createText("", 14, R.color.text_primary, false);
        resultView.setTypeface(Typeface.MONOSPACE);
        body.addView(resultView);

        body.addView(createSectionHeader(getString(R.string.analyzer_metrics_title), density));
        metricsView = createText("", 13, R.color.text_primary, false);
        metricsView.setTypeface(Typeface.MONOSPACE);
        body.addView(metricsView);

        body.addView(createSectionHeader(getString(R.string.analyzer_flows_title), density));
        flowsContainer = new LinearLayout(this);
        flowsContainer.setOrientation(LinearLayout.VERTICAL);
        body.addView(flowsContainer);

        body.addView(createSectionHeader(getString(R.string.analyzer_queries_title), density));
        queriesContainer = new LinearLayout(this);
        queriesContainer.setOrientation(LinearLayout.VERTICAL);
        body.addView(queriesContainer);

        setContentView(root);
    }

    @Override
    public final void onDestroy() {
        // The null check covers the case where no speed test was ever assigned.
        if (speedTest != null) {
            speedTest.cancel();
        }
        backgroundExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Removes every pending post of refreshTask, so it cannot run while the screen is paused.
        mainHandler.removeCallbacks(refreshTask);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Posted rather than called directly, so the first refresh runs after onResume returns.
        mainHandler.post(refreshTask);
    }

    /**
     * Size is in sp, the unit setTextSize uses by default; bold keeps the current typeface
     * family.
     */
    public final TextView createText(final String text, final int sp, final int color, final boolean bold) {
        final TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(getColor(color));
        if (bold) {
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        }
        return tv;
    }

    public final TextView createSectionHeader(final String text, final float density) {
        final TextView tv = createText(text, 15, R.color.text_primary, true);
        // Adds 18dp above and 6dp below, separating each section from the one before it.
        tv.setPadding(0, (int) (18.0f * density), 0, (int) (6.0f * density));
        return tv;
    }
}
