/*
 * Writes the latest crash to one file under the app's files directory, replacing any earlier
 * report, and deletes it on request. The report is a header, the thread name and the stack trace
 * with quoted text and IPv4-looking addresses masked, capped at 12000 characters.
 */
package unnamed;

import android.content.Context;

import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

public abstract class CrashReporter {

    public static final java.util.regex.Pattern QUOTED_PATTERN =
            java.util.regex.Pattern.compile("\"[^\"\\n]*\"");
    public static final java.util.regex.Pattern IP_PATTERN =
            java.util.regex.Pattern.compile("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b");

    public static void writeCrashReport(Context context, Thread thread, Throwable crash) throws IOException {
        File target = getCrashFile(context);
        File parent = target.getParentFile();
        // If the crash directory cannot be created, the report is skipped quietly instead of
        // letting the file write throw.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return;
        }

        String threadName = thread == null ? "unknown" : thread.getName();

        StringWriter stackTrace = new StringWriter();
        crash.printStackTrace(new PrintWriter(stackTrace));

        StringBuilder payload = new StringBuilder();
        payload.append(AppUtils.crashReportHeader())
                .append("Thread: ").append(threadName).append("\n\n");

        // Strip sensitive data line-by-line before writing
        StringBuilder scrubbed = new StringBuilder();
        for (String line : stackTrace.toString().split("\n", -1)) {
            // Lines that start with "at " after trimming keep their quoted text, and every other
            // line has each double-quoted run replaced; the IP mask below still runs on all lines.
            line = line.trim().startsWith("at ")
                    ? line
                    : QUOTED_PATTERN.matcher(line).replaceAll("\"<removed>\"");
            line = IP_PATTERN.matcher(line).replaceAll("<ip>");
            scrubbed.append(line).append('\n');
        }
        // Collapse the trailing newlines left by the loop above into one
        payload.append(scrubbed.toString().replaceAll("\\n+$", "\n"));

        // The cut counts UTF-16 characters, so a 15000-character payload keeps its first 12000 and
        // gains the 7-character marker, ending at 12007.
        if (payload.length() > 12000) {
            payload = new StringBuilder(payload.substring(0, 12000)).append("\n[cut]\n");
        }

        // append=false truncates any earlier report, so only the newest crash is kept.
        try (FileOutputStream out = new FileOutputStream(target, false)) {
            out.write(payload.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static File getCrashFile(Context context) {
        File crashDir = new File(context.getFilesDir(), "crash");
        return new File(crashDir, "last-crash.txt");
    }

    public static void deleteCrashReport(MainActivity activity) {
        File f = getCrashFile(activity);
        // When immediate deletion fails, removal is scheduled for JVM exit instead.
        if (f.exists() && !f.delete()) {
            f.deleteOnExit();
        }
    }
}
