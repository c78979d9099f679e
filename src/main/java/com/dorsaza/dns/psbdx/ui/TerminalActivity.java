/*
 * Runs a developer terminal inside the app: typed lines are split into words, and submitInput
 * handles clear, exit, stop and watch on the main thread. Every other command goes to a
 * single-thread executor as a CommandTask, and runCommand turns the words of one command into a
 * text reply. Replies and notices pass through appendOutput, which keeps a capped text buffer
 * shown in the TextView. The settings commands go through openPrefs, getSetting and putSetting,
 * which refuse files in HiddenSettings.privateFiles, and each set that saves pushes the old value
 * onto undoStack. The top command keeps per-thread CPU ticks and the last sample time between
 * calls, so it can report usage since the previous call.
 */
package com.dorsaza.dns.psbdx.ui;

import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.dorsaza.dns.psbdx.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BackgroundTask;
import unnamed.BaseActivity;
import unnamed.Check;
import unnamed.TerminalClickListener;
import unnamed.CommandTask;
import unnamed.CpuComparator;
import unnamed.DelayedAction;
import unnamed.EditorActionHandler;
import unnamed.HiddenSettings;
import unnamed.ThreadTicks;
import unnamed.Prefs;
import unnamed.UndoEntry;

/** A small, fully local developer terminal. Commands run only on this device. */
public class TerminalActivity extends BaseActivity {
    /**
     * Upper bound on the characters kept in outputBuffer; appendOutput drops the oldest text
     * beyond it.
     */
    private static final int MAX_OUTPUT_CHARS = 60_000;
    /**
     * A single thread, so commands sent here run one at a time in the order they were typed.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; the repeating watch task is removed from this handler when
     * watching stops.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ArrayList<String> history = new ArrayList<>();
    public final ArrayDeque<UndoEntry> undoStack = new ArrayDeque<>();
    public final StringBuilder outputBuffer = new StringBuilder();
    public TextView outputView;
    public ScrollView scrollView;
    public EditText inputView;
    /**
     * Set to history.size() after each command, one past the last entry.
     */
    public int historyIndex;
    /**
     * Elapsed-realtime milliseconds of the previous top sample; zero means top has not run yet.
     */
    public long lastSampleTime;
    /**
     * CPU ticks from the previous top sample, keyed by thread id (the directory name under
     * /proc/self/task).
     */
    public final HashMap<String, Long> lastCpuTicks = new HashMap<>();
    /**
     * The watch task currently repeating, or null; it is removed from handler before it is
     * replaced or cleared.
     */
    public BackgroundTask watchTask;

    /**
     * Closes at once unless the "developer" preferences have "enabled" set to true, returning
     * before setContentView, so the view fields stay null in that case. Otherwise it binds the
     * views, wires the back, run and previous buttons and the keyboard action, and prints the
     * greeting.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences developerPrefs = getSharedPreferences("developer", MODE_PRIVATE);
        // Missing flag defaults to false, so a fresh install never opens the terminal.
        if (!developerPrefs.getBoolean("enabled", false)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_terminal);

        outputView = findViewById(R.id.tv_terminal_output);
        scrollView = findViewById(R.id.sv_terminal);
        inputView = findViewById(R.id.et_terminal);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.terminal_root), new Check());

        findViewById(R.id.btn_back).setOnClickListener(new TerminalClickListener(this, 0));
        findViewById(R.id.btn_terminal_run).setOnClickListener(new TerminalClickListener(this, 1));
        findViewById(R.id.btn_terminal_previous).setOnClickListener(new TerminalClickListener(this, 2));
        inputView.setOnEditorActionListener(new EditorActionHandler(this));

        appendOutput("DorsaZa developer terminal. Type help.\n"
                + "Changing settings can break the app: use undo.");
    }

    @Override
    public final void onDestroy() {
        // shutdownNow also interrupts a command that is still running, not only queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onStop() {
        // Cancels any pending repeat of the watch, so it does not keep running while the screen is
        // hidden.
        if (watchTask != null) {
            handler.removeCallbacks(watchTask);
            watchTask = null;
        }
        super.onStop();
    }

    /**
     * Reads and clears the input, records it in history and echoes it with a "$ " prefix. Any
     * running watch is stopped first, so every new command, not only stop, ends a watch.
     */
    public final void submitInput() {
        String command = inputView.getText().toString().trim();
        // Blank or whitespace-only input is ignored and is not added to history.
        if (command.isEmpty()) {
            return;
        }
        inputView.setText("");
        history.add(command);
        historyIndex = history.size();
        if (watchTask != null) {
            handler.removeCallbacks(watchTask);
            watchTask = null;
        }
        appendOutput("\n$ " + command);

        HashSet<?> privateFiles = HiddenSettings.privateFiles;
        List<String> parts = splitCommand(command);
        // Input made only of quote marks still gives one empty word, so this return is rarely
        // reached.
        if (parts.isEmpty()) {
            return;
        }
        String name = parts.get(0);
        if ("clear".equals(name)) {
            // Emptying the buffer as well as the view keeps later appends from bringing the old
            // text back.
            outputBuffer.setLength(0);
            outputView.setText("");
        } else if ("exit".equals(name)) {
            finish();
        } else if ("stop".equals(name)) {
            // The watch was already stopped above.
        } else if ("watch".equals(name)) {
            List<String> watched = parts.subList(1, parts.size());
            // The first word after watch must match one of the five names in full; for example
            // "watch psx" or a bare "watch" prints the usage line.
            if (watched.isEmpty() || !watched.get(0).matches("ps|mem|top|net|threads")) {
                appendOutput("Use: watch ps, mem, top, net or threads");
                return;
            }
            appendOutput("Watching every 2 seconds. Type stop to end.");
            // Runs once immediately; removing it from handler elsewhere suggests it is posted
            // again to repeat.
            watchTask = new BackgroundTask(this, 7, watched);
            watchTask.run();
        } else {
            CommandTask task = new CommandTask(this, parts, null, 1);
            executor.execute(task);
        }
    }

    /**
     * Appends one line and trims the oldest characters past MAX_OUTPUT_CHARS. Example: a buffer at
     * 60,010 characters gives overflow 10, so the first 10 characters are deleted and the length
     * returns to 60,000.
     */
    public final void appendOutput(String text) {
        outputBuffer.append(text).append('\n');
        int overflow = outputBuffer.length() - MAX_OUTPUT_CHARS;
        if (overflow > 0) {
            outputBuffer.delete(0, overflow);
        }
        outputView.setText(outputBuffer);
        // The scroll is posted rather than done now, after the new text has been set.
        scrollView.post(new DelayedAction(10, this));
    }

    /**
     * Maps the first word to one command and returns its reply text. Wrong argument counts go
     * through checkOrReport, which throws IllegalArgumentException; set returns null after showing
     * a message for a bad boolean or a set-typed value; reading /proc or starting logcat can throw
     * IOException.
     */
    public final String runCommand(List<String> parts) throws IOException {
        String name = parts.get(0);
        // Index of the final word, so it equals the number of arguments after the command name.
        final int last = parts.size() - 1;
        switch (name) {
            case "help":
                return "help                      this list\n"
                        + "info                      version and device\n"
                        + "ps                        the app's process\n"
                        + "mem                       memory use\n"
                        + "top                       busiest threads\n"
                        + "threads [name]            Java threads\n"
                        + "trace <name>              what a thread is doing\n"
                        + "net                       data counted for the app\n"
                        + "log [lines] [text]        the app's own log\n"
                        + "watch <command>           repeat ps, mem, top, net or threads\n"
                        + "stop                      stop watching\n"
                        + "prefs [file]              settings files, or one file's settings\n"
                        + "get < file> <key>          read one setting\n"
                        + "set < file> <key> <value>  change one setting\n"
                        + "undo                      take back the last change\n"
                        + "history                   commands typed here\n"
                        + "clear                     empty the screen\n"
                        + "exit                      close the terminal";
            case "info":
                return Prefs.buildDebugReport(this);
            case "ps": {
                StringBuilder output = new StringBuilder(
                        "PID: " + android.os.Process.myPid() + "\nUID: " + android.os.Process.myUid());
                // Keeps only the State, Threads, VmRSS and VmSize lines of the kernel status file,
                // with runs of whitespace squeezed to single spaces.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/status"), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("State:") || line.startsWith("Threads:")
                                || line.startsWith("VmRSS:") || line.startsWith("VmSize:")) {
                            output.append('\n').append(line.replaceAll("\\s+", " "));
                        }
                    }
                }
                // Whole seconds since the process started; for example 3725 seconds prints as 1h
                // 2m 5s.
                long seconds = (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) / 1000;
                String[] descriptors = new File("/proc/self/fd").list();
                // getElapsedCpuTime is in milliseconds, hence the division by 1000.
                output.append("\nRunning for: ")
                        .append(seconds / 3600).append("h ")
                        .append(seconds / 60 % 60).append("m ")
                        .append(seconds % 60).append("s")
                        .append("\nCPU time used: ").append(android.os.Process.getElapsedCpuTime() / 1000).append("s")
                        .append("\nOpen files and sockets: ")
                        .append(descriptors == null ? "?" : descriptors.length);
                return output.toString();
            }
            case "mem": {
                Runtime runtime = Runtime.getRuntime();
                // Used heap is total minus free memory; Debug.getPss reports kilobytes, so it is
                // multiplied by 1024 before conversion.
                return "Java heap:   " + formatMegabytes(runtime.totalMemory() - runtime.freeMemory())
                        + " of " + formatMegabytes(runtime.maxMemory())
                        + "\nNative heap: " + formatMegabytes(Debug.getNativeHeapAllocatedSize())
                        + "\nTotal (PSS): " + formatMegabytes(Debug.getPss() * 1024);
            }
            case "top": {
                File[] tasks = new File("/proc/self/task").listFiles();
                if (tasks == null) {
                    return "Threads cannot be read on this phone";
                }
                // Compare with the last snapshot; the first one uses the process start time.
                long hertz = Os.sysconf(OsConstants._SC_CLK_TCK);
                long now = SystemClock.elapsedRealtime();
                boolean first = lastSampleTime == 0;
                // At least 1 ms, so the division below never divides by zero.
                double elapsedSeconds = Math.max(1, now
                        - (first ? android.os.Process.getStartElapsedRealtime() : lastSampleTime)) / 1000.0;
                ArrayList<String> ordered = new ArrayList<>();
                HashMap<String, Double> percent = new HashMap<>();
                for (File task : tasks) {
                    ThreadTicks stat;
                    try {
                        stat = HiddenSettings.parseStat(readFirstLine(new File(task, "stat")));
                        if (stat == null) {
                            continue;
                        }
                    } catch (IOException | NullPointerException ignored) {
                        // A thread can vanish while listing is in progress; skip it.
                        continue;
                    }
                    long ticks = stat.ticks;
                    Long stored = lastCpuTicks.put(task.getName(), ticks);
                    // On the first sample every thread counts from zero, so its figure is average
                    // use since process start; a thread with no stored value is treated the same
                    // way.
                    long previous = stored == null || first ? 0 : stored;
                    String label = task.getName() + "  " + (String) stat.name;
                    ordered.add(label);
                    // Example: 50 new ticks at 100 ticks per second over 2 seconds gives 50 * 100
                    // / 100 / 2 = 25.0 percent.
                    percent.put(label, (ticks - previous) * 100.0 / hertz / elapsedSeconds);
                }
                lastSampleTime = now;
                // Sorted by the percentages in the map, and only the first ten lines are printed.
                ordered.sort(new CpuComparator(percent));
                StringBuilder output = new StringBuilder(first ? "CPU%  TID  NAME (since start)" : "CPU%  TID  NAME");
                for (String line : ordered.subList(0, Math.min(10, ordered.size()))) {
                    output.append('\n').append(String.format(Locale.US, "%5.1f  ", percent.get(line))).append(line);
                }
                return output.toString();
            }
            case "trace": {
                // trace needs exactly one name and prints each matching thread with its stack
                // frames.
                checkOrReport("Use: trace <name>", parts.size() == 2);
                return dumpThreads(parts.get(1), true);
            }
            case "threads":
                // Without a name the empty filter matches every thread.
                return dumpThreads(parts.size() > 1 ? parts.get(1) : "", false);
            case "log": {
                int count = 50;
                int wordIndex = 1;
                // A first argument of one to four digits is the line count, clamped to 1..1000, so
                // "0" becomes 1 and "5000" becomes 1000; otherwise that word is the filter text.
                if (parts.size() > 1 && parts.get(1).matches("\\d{1,4}")) {
                    count = Math.max(1, Math.min(1_000, Integer.parseInt(parts.get(1))));
                    wordIndex = 2;
                }
                String wanted = parts.size() > wordIndex ? parts.get(wordIndex).toLowerCase(Locale.ROOT) : "";
                // -d dumps the buffered log and exits, and -t keeps only the last count lines;
                // stderr is merged so errors from logcat show up too.
                Process process = new ProcessBuilder("logcat", "-d", "-t", String.valueOf(count),
                        "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start();
                StringBuilder output = new StringBuilder();
                // The pid filter keeps only this app's own log lines.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Case-insensitive substring match; an empty filter keeps every line.
                        if (line.toLowerCase(Locale.ROOT).contains(wanted)) {
                            output.append(line).append('\n');
                        }
                    }
                }
                if (output.length() == 0) {
                    return "No matching lines";
                }
                return output.toString().trim();
            }
            case "net": {
                int uid = android.os.Process.myUid();
                // Byte counters for this app's uid, divided down to whole kilobytes.
                return "Received " + (TrafficStats.getUidRxBytes(uid) / 1024) + " KB"
                        + "\nSent     " + (TrafficStats.getUidTxBytes(uid) / 1024) + " KB"
                        + "\n(since the phone started)";
            }
            case "history":
                StringBuilder output = new StringBuilder();
                // Iterates over a copy, so adding to history while the loop runs cannot disturb
                // it.
                for (String command : new ArrayList<>(history)) {
                    output.append(command).append('\n');
                }
                return output.toString().trim();
            case "prefs":
                // With no file name, lists every settings file and marks the private ones instead
                // of opening one.
                if (last == 0) {
                    StringBuilder files = new StringBuilder();
                    for (String fileName : listSettingsFiles()) {
                        files.append(fileName)
                                .append(HiddenSettings.privateFiles.contains(fileName) ? "  (hidden)" : "").append('\n');
                    }
                    return files.toString().trim();
                }
                SharedPreferences preferences = openPrefs(parts.get(1));
                StringBuilder settings = new StringBuilder();
                // Copied into a TreeMap so settings print sorted by key.
                for (Map.Entry<String, ?> entry : new TreeMap<>(preferences.getAll()).entrySet()) {
                    settings.append(formatSetting(entry.getValue(), entry.getKey())).append('\n');
                }
                return settings.length() == 0 ? "This file is empty" : settings.toString().trim();
            case "get":
                checkOrReport("Use: get < file> <key>", last == 2);
                // get needs exactly a file and a key; a missing key throws inside getSetting.
                return formatSetting(getSetting(parts.get(1), parts.get(2)), parts.get(2));
            case "set": {
                checkOrReport("Use: set < file> <key> <value>  (put text with spaces in \"quotes\")",
                        last == 3);
                String file = parts.get(1);
                String key = parts.get(2);
                String text = parts.get(3);
                // Keys matching hiddenPattern (checked in lower case) are refused before anything
                // is read.
                checkOrReport(key + " is private and cannot be changed here",
                        !HiddenSettings.hiddenPattern.matcher(key.toLowerCase(Locale.ROOT)).find());
                // The stored value's type decides how the text is parsed, so a setting keeps its
                // type; a missing key throws here.
                Object current = getSetting(file, key);
                Object replacement;
                if (current instanceof Boolean) {
                    // Only the exact lower-case words true and false are accepted.
                    if (!"true".equals(text) && !"false".equals(text)) {
                        Check.showMessage("Use true or false");
                        return null;
                    }
                    replacement = Boolean.valueOf(text);
                } else {
                    try {
                        if (current instanceof Integer) {
                            replacement = Integer.valueOf(text);
                        } else if (current instanceof Long) {
                            replacement = Long.valueOf(text);
                        } else if (current instanceof Float) {
                            replacement = Float.valueOf(text);
                        } else if (current instanceof String) {
                            replacement = text;
                        } else {
                            Check.showMessage("Sets cannot be changed here");
                            return null;
                        }
                    } catch (NumberFormatException e) {
                        // A bad number is rethrown with the expected type named; for example "abc"
                        // for an int setting.
                        throw new IllegalArgumentException(
                                "Not a valid " + HiddenSettings.typeName(current) + ": " + text);
                    }
                }
                // Saved before the undo entry is pushed; putSetting throws when the commit fails,
                // so a failed save leaves nothing to undo.
                putSetting(file, key, replacement);
                undoStack.push(new UndoEntry(file, key, current));
                // Reads the value back from the file, so the reply shows what was actually stored.
                return "Saved: " + formatSetting(getSetting(file, key), key)
                        + "\nIf nothing changes, turn protection off and on, or restart the app.";
            }
            case "undo": {
                // push and poll both work at the head of the deque, so the most recent change is
                // undone first.
                UndoEntry undo = undoStack.poll();
                if (undo == null) {
                    return "Nothing to undo. Only changes made since the terminal was opened can be undone.";
                }
                // Writes the old value with its own type; undoing does not add a new entry, so
                // undo cannot be undone.
                putSetting(undo.file, undo.key, undo.value);
                return "Restored: " + formatSetting(undo.value, undo.key);
            }
            default:
                return "Unknown command: " + name + ". Type help.";
        }
    }

    /** Splits on spaces, keeping a "quoted part" together as one word. */
    static List<String> splitCommand(String command) {
        ArrayList<String> parts = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        boolean hasWord = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                hasWord = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (hasWord) {
                    parts.add(word.toString());
                    word.setLength(0);
                    hasWord = false;
                }
            } else {
                word.append(c);
                hasWord = true;
            }
        }
        if (hasWord) {
            parts.add(word.toString());
        }
        return parts;
    }

    /**
     * A missing key comes back from the map as null, which is reported and thrown rather than
     * returned.
     */
    public final Object getSetting(String name, String key) {
        Object value = openPrefs(name).getAll().get(key);
        checkOrReport("No setting called " + key + " in " + name, value != null);
        return value;
    }

    /**
     * The private check comes first, so a hidden file reports itself as hidden even though it
     * exists. The existence check makes a mistyped name an error instead of opening an empty file.
     */
    public final SharedPreferences openPrefs(String name) {
        checkOrReport(name + " holds private data and is hidden",
                !HiddenSettings.privateFiles.contains(name));
        checkOrReport("No settings file called " + name + ". Type prefs.",
                listSettingsFiles().contains(name));
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /** Every settings file this app has, sorted by name. */
    public final ArrayList<String> listSettingsFiles() {
        ArrayList<String> files = new ArrayList<>();
        // Files live in the app's data directory under shared_prefs; a null list, when it cannot
        // be read, yields an empty result.
        String[] names = new File(getApplicationInfo().dataDir, "shared_prefs").list();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".xml")) {
                    // Strips the 4-character ".xml" suffix, so "settings.xml" lists as "settings";
                    // other file names are skipped.
                    files.add(name.substring(0, name.length() - 4));
                }
            }
        }
        Collections.sort(files);
        return files;
    }

    /** Writes one setting with the type of the given value. */
    public final void putSetting(String name, String key, Object value) {
        // The else branch casts any other value to String, so callers pass only booleans, ints,
        // longs, floats or strings.
        SharedPreferences.Editor editor = openPrefs(name).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously and returns false on failure, which is reported and thrown.
        checkOrReport("The setting could not be saved", editor.commit());
    }

    /**
     * Callers rely on the exception to abort the command; the message is both shown and carried by
     * the exception.
     */
    public static void checkOrReport(String message, boolean condition) {
        if (condition) {
            return;
        }
        Check.showMessage(message);
        throw new IllegalArgumentException(message);
    }

    public static String formatMegabytes(long bytes) {
        // Divides by 2^20; for example 3,145,728 bytes prints as "3.0 MB".
        return String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0);
    }

    /** Reads the first line of a small kernel file, as shown in /proc. */
    public static String readFirstLine(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            return reader.readLine();
        }
    }

    /**
     * Takes a snapshot of all live Java threads and keeps those whose name contains the filter,
     * ignoring case; withFrames adds one "at" line per stack frame.
     */
    public static String dumpThreads(String substring, boolean withFrames) {
        StringBuilder output = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> stack : Thread.getAllStackTraces().entrySet()) {
            Thread thread = stack.getKey();
            if (!thread.getName().toLowerCase(Locale.ROOT).contains(substring.toLowerCase(Locale.ROOT))) {
                continue;
            }
            output.append(thread.getName()).append("  ").append(thread.getState()).append('\n');
            if (withFrames) {
                for (StackTraceElement frame : stack.getValue()) {
                    output.append("    at ").append(frame).append('\n');
                }
            }
        }
        return output.length() == 0 ? "No thread matches " + substring : output.toString().trim();
    }

    /**
     * Shows key, type name and value, but prints "(hidden)" instead of the value when the
     * lower-cased key matches hiddenPattern.
     */
    public static String formatSetting(Object value, String key) {
        return key + " (" + HiddenSettings.typeName(value) + ") = "
                + (HiddenSettings.hiddenPattern.matcher(key.toLowerCase(Locale.ROOT)).find()
                        ? "(hidden)" : String.valueOf(value));
    }
}
