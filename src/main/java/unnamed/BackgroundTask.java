/*
 * Runs one of several small jobs chosen by taskId, casting target and payload to the types that
 * job needs. Some jobs update the UI: a list adapter, speed test results and errors, the query
 * log, a splash pulse animation and a loaded apps list. Others run a speed test, submit terminal
 * commands or check for updates. Failures and results are handed back by posting another task: a
 * failed speed test posts id 2 to the main handler, and the update check runs a TaskRunnable on
 * the UI thread.
 */
package unnamed;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.NetworkAnalyzerActivity;
import com.dorsaza.dns.psbdx.ui.SplashActivity;
import com.dorsaza.dns.psbdx.ui.TerminalActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    public final int taskId;
    public final Object target;
    public final Object payload;

    public BackgroundTask(Object target, int taskId, Object payload) {
        this.taskId = taskId;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Sets the same fields as the first constructor, with payload first; marker only distinguishes
     * the signature and is not stored.
     */
    public BackgroundTask(Object payload, Object target, int taskId, boolean marker) {
        this.taskId = taskId;
        this.payload = payload;
        this.target = target;
    }

    @Override
    public final void run() {
        HttpURLConnection connection;
        Object result;
        JSONObject json;
        boolean validMeta;
        switch (this.taskId) {
            case 0:
                MultiViewAdapter adapter = (MultiViewAdapter) ((BackgroundTask2) this.target).payload;
                ArrayList items = (ArrayList) this.payload;
                // Clearing and then adding replaces the adapter's contents wholesale before
                // observers are notified.
                adapter.items.clear();
                adapter.items.addAll(items);
                adapter.notifyDataSetChanged();
                return;
            case 1:
                SpeedTestResult speedResult = (SpeedTestResult) this.payload;
                SpeedTest finishedTest = (SpeedTest) this.target;
                NetworkAnalyzerActivity activity = (NetworkAnalyzerActivity) finishedTest.activity;
                // Views are touched only while the speed test reports attached; otherwise the
                // result is dropped.
                if (SpeedTest.isAttached(finishedTest)) {
                    activity.speedTest = null;
                    activity.startButton.setText(R.string.analyzer_speed_start);
                    activity.resultView.setText(activity.getString(R.string.speed_result, speedResult.server, ProfileUtils.formatSpeedFigure(speedResult.download), ProfileUtils.formatSpeedFigure(speedResult.upload), ProfileUtils.formatSpeedFigure(speedResult.ping), ProfileUtils.formatSpeedFigure(speedResult.jitter)));
                    return;
                }
                return;
            case 2:
                SpeedTest failedTest = (SpeedTest) this.target;
                NetworkAnalyzerActivity localActivity = (NetworkAnalyzerActivity) failedTest.activity;
                // Uses the same attachment check as the result path. If attached, the error text
                // from case 5 fills the result line and the start button is reset.
                if (SpeedTest.isAttached(failedTest)) {
                    localActivity.speedTest = null;
                    localActivity.startButton.setText(R.string.analyzer_speed_start);
                    localActivity.resultView.setText(localActivity.getString(R.string.speed_error, (String) this.payload));
                    return;
                }
                return;
            case 3:
                NetworkAnalyzerActivity queriesActivity = ((AnalyzerRefreshTask) this.target).activity;
                // A finishing or destroyed activity is left untouched and the entries are dropped.
                if (queriesActivity.isFinishing() || queriesActivity.isDestroyed()) {
                    return;
                }
                ArrayList<LogEntry> entries = (ArrayList<LogEntry>) this.payload;
                queriesActivity.queriesContainer.removeAllViews();
                // The container is cleared first, so an empty list leaves only the no-queries
                // message.
                if (entries.isEmpty()) {
                    queriesActivity.queriesContainer.addView(queriesActivity.createText(queriesActivity.getString(R.string.analyzer_no_queries), 12, R.color.text_muted, false));
                    return;
                }
                DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
                int n = entries.size();
                for (int index = 0; index < n; index++) {
                    LogEntry logEntry = entries.get(index);
                    // Status is matched without regard to case, and a null status counts as not
                    // blocked. A null status is then shown as ALLOWED, and a null query type as A.
                    boolean blocked = "BLOCKED".equalsIgnoreCase(logEntry.status);
                    StringBuilder line = new StringBuilder();
                    // Each row reads time, type, domain and status. For example, a blocked query
                    // for example.com gives something like 10:15:30 AM  A  example.com  ·  BLOCKED
                    // in an English locale, drawn in the blocked color.
                    line.append(timeFormat.format(new Date(logEntry.timestamp)));
                    line.append("  ");
                    line.append(logEntry.queryType != null ? logEntry.queryType : "A");
                    line.append("  ");
                    line.append(logEntry.domain);
                    line.append("  ·  ");
                    line.append(logEntry.status != null ? logEntry.status : "ALLOWED");
                    TextView row = queriesActivity.createText(line.toString(), 12, blocked ? R.color.colorBlocked : R.color.text_primary, false);
                    row.setPadding(0, 4, 0, 4);
                    queriesActivity.queriesContainer.addView(row);
                }
                return;
            case 5:
                SpeedTest speedTest = (SpeedTest) this.payload;
                SpeedTestRunner runner = (SpeedTestRunner) this.target;
                ExecutorService speedExecutor = runner.executor;
                try {
                    // A cancellation ends silently. Any other exception becomes an error message
                    // posted to the main handler as task 2 for the same speed test.
                    SpeedTestRunner.run(runner, speedTest);
                    return;
                } catch (CancelledException ignored) {
                    return;
                } catch (Exception ex) {
                    // Exceptions without a message fall back to the class name, so a bare
                    // SocketTimeoutException reports SocketTimeoutException.
                    String message = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                    NetworkAnalyzerActivity errActivity = (NetworkAnalyzerActivity) speedTest.activity;
                    errActivity.mainHandler.post(new BackgroundTask(speedTest, 2, message));
                    return;
                } finally {
                    // Runs after success, cancellation and failure alike, so the runner's executor
                    // is shut down on every exit.
                    speedExecutor.shutdownNow();
                }
            case 6:
                View animView = (View) this.payload;
                SplashActivity splashActivity = (SplashActivity) this.target;
                // Skipped once the splash is finishing or marked finished, so no animator starts
                // for a screen that is going away.
                if (!splashActivity.isFinishing() && !splashActivity.finished) {
                    // Pivots at the view's center so the scale grows evenly from the middle. Each
                    // cycle scales from 1 to 1.35 while alpha fades from 0.55 to 0 over 1400 ms.
                    animView.setPivotX(animView.getWidth() / 2.0f);
                    animView.setPivotY(animView.getHeight() / 2.0f);
                    splashActivity.pendingAnimator = ObjectAnimator.ofPropertyValuesHolder(animView, PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.35f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.35f), PropertyValuesHolder.ofFloat(View.ALPHA, 0.55f, 0.0f));
                    splashActivity.pendingAnimator.setDuration(1400L);
                    // The pulse runs until the animator is stopped elsewhere.
                    splashActivity.pendingAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    splashActivity.pendingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    splashActivity.pendingAnimator.start();
                    return;
                }
                return;
            case 7:
                TerminalActivity terminalActivity = (TerminalActivity) this.target;
                List<String> commands = (List<String>) this.payload;
                CommandCallback cb = new CommandCallback(this, 2, this);
                // The command list is handed to the terminal's executor rather than run on the
                // calling thread.
                terminalActivity.executor.execute(new CommandTask(terminalActivity, commands, cb, 1));
                return;
            case 8:
                AppsLoadTask loadTask = (AppsLoadTask) this.target;
                loadTask.loadingView.setVisibility(View.GONE);
                AppsAdapter appsAdapter = loadTask.adapter;
                appsAdapter.packageManager = loadTask.context.getPackageManager();
                // The two-thread icon pool is created once and reused on later loads.
                if (appsAdapter.iconExecutor == null) {
                    appsAdapter.iconExecutor = Executors.newFixedThreadPool(2);
                }
                ArrayList apps = (ArrayList) this.payload;
                // filterFlag[0] chooses which saved selection marks apps as selected.
                appsAdapter.setApps(apps, loadTask.filterFlag[0] ? loadTask.primarySelection : loadTask.fallbackSelection);
                // If any selected app is a system app, the select-all box is checked; otherwise
                // the box is left as it was.
                if (appsAdapter.hasSelectedSystemApp()) {
                    loadTask.selectAllCheckBox.setChecked(true);
                    return;
                }
                return;
            default:
                SharedPreferences prefs = (SharedPreferences) this.payload;
                // Defaults to retrying in 15 minutes (900000 ms); only a valid response pushes
                // this to 12 hours (43200000 ms).
                long nextCheck = System.currentTimeMillis() + 900000L;
                connection = null;
                result = null;
                // Connect and fetch update check JSON
                try {
                    // update_url points the check elsewhere (a local server in runs and tests).
                    connection = (HttpURLConnection) new URL(prefs.getString("update_url", "https://api.updates.example/api/v1/public/json/com.dorsaza.dns.psbdx/stable/")).openConnection();
                    connection.setRequestProperty("Accept", "application/json");
                    // Ten-second connect and read timeouts limit how long a stalled server can
                    // hold this job.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        String body = UpdateChecker.readStream(connection.getInputStream());
                        // The body is parsed for delivery whether or not it passes the metadata
                        // check below.
                        result = UpdateChecker.parse(body);
                        validMeta = false;
                        try {
                            json = new JSONObject(body);
                            // Valid means ok is true and version_code is positive. A body like
                            // {"ok":true,"version_code":0}, or one that is not JSON, is not cached
                            // and keeps the 15-minute retry.
                            if (!json.optBoolean("ok", false)) {
                                validMeta = false;
                            } else {
                                int versionCode = json.optInt("version_code", 0);
                                validMeta = versionCode > 0;
                            }
                        } catch (Exception ignored) {
                            validMeta = false;
                        }
                        if (validMeta) {
                            prefs.edit().putString("update_cached_json", body).apply();
                            nextCheck = System.currentTimeMillis() + 43200000L;
                        }
                    } else {
                        Log.w("UpdateChecker", "Update check HTTP " + code);
                    }
                } catch (Exception ex) {
                    Log.w("UpdateChecker", "Update check failed", ex);
                } finally {
                    // This block always runs, so the next-check time is saved and the running flag
                    // is cleared even after an HTTP error or exception.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    prefs.edit().putLong("update_next_check_ms", nextCheck).apply();
                    UpdateChecker.running.set(false);
                }
                // A parsed result is delivered on the activity's UI thread through a TaskRunnable
                // with id 20. With no result, nothing is posted.
                if (result != null) {
                    ((ActivityRef) this.target).activity.runOnUiThread(new TaskRunnable(this.target, 20, result));
                }
                return;
        }
    }
}
