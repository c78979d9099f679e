/*
 * Handles a button of the crash report dialog, chosen by mode: mode 0 copies the report text to
 * the clipboard, any other mode shares the saved crash file by email. For email, the crash file is
 * copied into an outbox folder, turned into a FileProvider content URI and attached to a SEND
 * intent offered through a chooser. If no app can take the intent, the report text goes to the
 * clipboard instead. On each path that finishes, the stored crash report is deleted afterwards.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CrashReportClickListener implements DialogInterface.OnClickListener {
    /**
     * 0 selects the clipboard copy; every other value selects the email share.
     */
    public final int mode;
    public final MainActivity activity;
    /**
     * Text placed on the clipboard; the email attaches the crash file rather than this string.
     */
    public final String report;

    public CrashReportClickListener(MainActivity activity, String report, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.report = report;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String report = this.report;
        MainActivity activity = this.activity;
        switch (mode) {
            case 0: {
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("DorsaZa crash report", report));
                }
                // The report is deleted after copying even when no clipboard service was returned.
                Toast.makeText(activity, R.string.crash_copied, Toast.LENGTH_LONG).show();
                CrashReporter.deleteCrashReport(activity);
                return;
            }
            default: {
                File crashFile = CrashReporter.getCrashFile(activity);
                File attachment = null;
                // Without a crash file on disk the email goes out with no attachment.
                if (crashFile.isFile()) {
                    // The attachment is copied into an "outbox" folder beside the crash file,
                    // the folder the crashshare FileProvider serves.
                    File outboxDir = new File(crashFile.getParentFile(), "outbox");
                    // If the folder is missing and mkdirs fails, no attachment is made.
                    if (outboxDir.isDirectory() || outboxDir.mkdirs()) {
                        // Clear attachments left over from earlier reports
                        File[] staleFiles = outboxDir.listFiles();
                        if (staleFiles != null) {
                            for (File stale : staleFiles) {
                                // Files that can't be deleted now are scheduled for deletion when
                                // the VM exits.
                                if (!stale.delete()) {
                                    stale.deleteOnExit();
                                }
                            }
                        }
                        // A fixed name with append set to false, so each report overwrites the
                        // same outbox file.
                        File outboxFile = new File(outboxDir, "dorsaza-crash-4.0.0.txt");
                        attachment = outboxFile;
                        // Copies in 4096-byte chunks until read returns -1; any IOException leaves
                        // the email without an attachment.
                        try (FileInputStream fileInput = new FileInputStream(crashFile);
                             FileOutputStream fileOutput = new FileOutputStream(outboxFile, false)) {
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int read = fileInput.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                fileOutput.write(buffer, 0, read);
                            }
                        } catch (IOException ignored) {
                            attachment = null;
                        }
                    }
                }
                Intent intent = new Intent("android.intent.action.SEND");
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                intent.setType("message/rfc822");
                intent.putExtra("android.intent.extra.EMAIL", new String[]{"devs@support.example"});
                intent.putExtra("android.intent.extra.SUBJECT", activity.getString(R.string.crash_email_subject, "4.0.0"));
                intent.putExtra("android.intent.extra.TEXT", activity.getString(R.string.crash_email_body, AppUtils.getEnvironmentInfo()));
                if (attachment != null) {
                    // The provider maps files/crash/outbox (res/xml/crash_share_paths.xml) to a
                    // content URI; a file outside it throws IllegalArgumentException.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".crashshare", attachment);
                    intent.putExtra("android.intent.extra.STREAM", uri);
                    intent.setClipData(ClipData.newRawUri("DorsaZa crash report", uri));
                    // Together with the ClipData, this lets the chosen app read the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The report is deleted only after the chooser starts; if no activity can handle
                // it, the text is copied to the clipboard first and a toast explains why.
                try {
                    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.crash_email_chooser)));
                    CrashReporter.deleteCrashReport(activity);
                    return;
                } catch (ActivityNotFoundException ignored) {
                    ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (clipboardManager != null) {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("DorsaZa crash report", report));
                    }
                    Toast.makeText(activity, R.string.crash_email_no_app, Toast.LENGTH_LONG).show();
                    CrashReporter.deleteCrashReport(activity);
                    return;
                }
            }
        }
    }
}
