/*
 * Routes every button click in several screens through one listener class: onClick picks a handler
 * by actionId and casts the two stored references, target and payload, to whatever types that
 * handler expects. The handlers copy text to the clipboard, rewrite the upstream DNS preferences
 * and cycle the service, spend a retry, open dialogs, toggle a section, or edit the trusted app
 * and domain sets in AllowListStore and then refresh the owning activity. Nothing is checked when
 * a listener is built. A listener whose objects don't match its actionId fails with
 * ClassCastException only when it is clicked. The fields are final, so one instance always runs
 * the same handler on the same objects.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.ConnectionCheckActivity;
import com.dorsaza.dns.psbdx.ui.MainActivity;
import com.dorsaza.dns.psbdx.ui.ProxySetupActivity;
import com.dorsaza.dns.psbdx.ui.TrustedListActivity;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A reusable {@link View.OnClickListener} that dispatches on an integer {@link #actionId}
 * and works on the two captured references {@link #target} and {@link #payload}.
 */
public final class ButtonClickListener implements View.OnClickListener {

    /**
     * Any value without a case, including 11 and negatives, falls to the default branch and runs
     * onClick_add.
     */
    public final int    actionId;
    /**
     * Its role changes per case: case 1 reads the address from target, while case 3 reads the
     * retry budget from payload.
     */
    public final Object target;
    public final Object payload;        // second captured reference


    /**
     * Payload comes first here, unlike the three-argument constructor, so callers must match the
     * order to the constructor they use.
     */
    public ButtonClickListener(Object payload, Object target, int actionId, boolean flag) {
        this.actionId = actionId;
        this.payload  = payload;
        this.target   = target;
    }

    public ButtonClickListener(Object target, int actionId, Object payload) {
        this.actionId = actionId;
        this.target   = target;
        this.payload  = payload;
    }

    @Override public void onClick(View v) {
        // Casts run at click time, not at construction, so a wrong pairing surfaces only on the
        // first click of that button.
        switch (actionId) {
            case 0: onClick_pickDnsWizardServer((ItemHolder) target, (DnsServerCheck) payload); break;
            case 1: onClick_copyAddressToClipboard((String) target, (Activity) payload); break;
            case 2: onClick_copyErrorToClipboard((ConnectionCheckActivity) target, (AppContextHolder) payload); break;
            case 3: onClick_decrementAndRerun((int[]) payload, (WizardStepUpdater) target); break;
            case 4: onClick_showEntryActions((Context) target, (ListEntry) payload); break;
            // Cases 5, 13 and 14 don't use target directly: they read a field from the adapter
            // stored there (listener or tag), so those adapters must have it set before the click.
            case 5: onClick_openLogDetail((ActivityRef) ((MultiViewAdapter) target).listener, (LogEntry) payload); break;
            case 6: onClick_copyVerboseMessage((MainActivity) payload, (LogEntry) target); break;
            // Any object works here because only toString() is used, but a null target throws
            // NullPointerException.
            case 7: onClick_copyDomainToClipboard((MainActivity) payload, target.toString()); break;
            case 8: onClick_applyUrlPickDialog((int[]) payload, (MainActivity) target); break;
            case 9: onClick_openHelpLink((ProxySetupActivity) target, (String) payload); break;
            case 10: onClick_revealProxyAdvancedSection((TextView) target, (View) payload); break;
            case 12: onClick_applyHostnameRule(((SessionHolder) target).activityRef, (DomainDecision) payload); break;
            case 13: onClick_removeTrustedAppHandler((TrustedListHolder) ((MultiViewAdapter) target).listener, (String) payload); break;
            case 14: onClick_removeTrustedDomain((TrustedListHolder) ((DomainListAdapter) target).tag, (String) payload); break;
            default: onClick_add((EditText) payload, (TrustedListActivity) target); break;
        }
    }

    /** Switches the upstream to the picked DoH server and restarts the service if it is running. */
    private static void onClick_pickDnsWizardServer(
            ItemHolder holder, DnsServerCheck server) {
        ActivityRef ref = holder.activity;
        // A cleared activity reference aborts before any preference is written.
        if (ref == null) return;
        MainActivity main = ref.activity;
        // Both keys go in one edit, so mode and URL change together; apply() persists
        // asynchronously.
        main.prefs.edit().putString("upstream_mode", "DOH").putString("doh_url", server.url).apply();
        TextView urlText = main.dohUrlInput;
        // Each view is checked separately, so the preference change still happens when some views
        // are null.
        if (urlText != null) {
            urlText.setText(server.url);
        }
        CompoundButton dohToggle = main.dohToggle;
        if (dohToggle != null) {
            dohToggle.setChecked(true);
        }
        Toast.makeText(main, main.getString(R.string.toast_upstream_changed, server.name), Toast.LENGTH_SHORT).show();
        TextView trafficUpstream = main.trafficUpstreamText;
        if (trafficUpstream != null) {
            trafficUpstream.setText(main.getString(R.string.traffic_upstream_doh, server.name));
        }
        // Runs only while the service state is nonzero: stop it, record state 0, refresh the
        // status UI, then post UiTask code 9 on the main handler 600 ms later.
        if (ActivityUtils.serviceState != 0) {
            PrefsHelper.stopService(main);
            PrefsHelper.setServiceState(main, 0);
            main.refreshStatus();
            main.mainHandler.postDelayed(new UiTask(main, 9), 600L);
        }
    }

    /** Copies the error text to the clipboard. */
    private static void onClick_copyErrorToClipboard(ConnectionCheckActivity activity, AppContextHolder errHolder) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast appears.
        if (cm != null) {
            // The errorLog field is cast to String, so any other stored type throws
            // ClassCastException here.
            cm.setPrimaryClip(ClipData.newPlainText("DorsaZa error", (String) errHolder.errorLog));
            Toast.makeText(activity, R.string.toast_error_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /** Re-runs the step while retries remain. */
    private static void onClick_decrementAndRerun(int[] budget, WizardStepUpdater stepUpdater) {
        // The one-element array is shared state that survives between clicks. Starting from {2},
        // two clicks each rerun the step and leave 1 and then 0, and a third click does nothing.
        if (budget[0] > 0) {
            budget[0]--;        // use up one retry before re-running
            stepUpdater.run();
        }
    }

    /** Shows the edit/delete action list for a list entry. */
    private static void onClick_showEntryActions(Context ctx, ListEntry entry) {
        String[] actions = {
            ctx.getString(R.string.list_detail_edit),
            ctx.getString(R.string.list_detail_delete)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(entry.value);
        // Item positions follow the actions array, 0 for edit and 1 for delete, and
        // DialogClickListener action 5 receives the same context and entry.
        builder.setItems(actions, new DialogClickListener(ctx, entry, 5, false));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /** Toggles the advanced proxy section and updates the toggle label. */
    private static void onClick_revealProxyAdvancedSection(TextView toggle, View section) {
        // Example: a visible section becomes GONE and the label switches to the show text. A GONE
        // or INVISIBLE section becomes VISIBLE with the hide text.
        boolean visible = section.getVisibility() == View.VISIBLE;
        section.setVisibility(visible ? View.GONE : View.VISIBLE);
        toggle.setText(visible ? R.string.proxy_advanced_show : R.string.proxy_advanced_hide);
    }

    /** Trusted-apps list "remove" button — removes the app, persists the set and refreshes. */
    private static void onClick_removeTrustedAppHandler(TrustedListHolder holder, String pkg) {
        if (holder == null) return;
        TrustedListActivity activity = holder.activity;
        AllowListStore store = activity.store;
        ConcurrentHashMap.KeySetView<String, Boolean> apps = store.allowedApps;
        // A null package skips both the remove and the save, but the list is still refreshed.
        if (pkg != null) {
            apps.remove(pkg);
            store.save("trusted_apps_json", apps);
        }
        activity.refreshApps();
    }

    /** Trusted-domains "remove" button — removes the normalized domain, persists the set and refreshes. */
    private static void onClick_removeTrustedDomain(TrustedListHolder holder, String domain) {
        if (holder == null) return;
        TrustedListActivity activity = holder.activity;
        AllowListStore store = activity.store;
        // Lowercasing with Locale.ROOT keeps the result independent of the device language. "
        // Example.COM " is removed as "example.com", while the toast shows the argument as given.
        // A null domain throws NullPointerException here.
        store.allowedDomains.remove(domain.trim().toLowerCase(Locale.ROOT));
        // The whole set is saved even when the domain was not in it.
        store.save("trusted_domains_json", store.allowedDomains);
        activity.refreshDomains();
        Toast.makeText(activity, activity.getString(R.string.toast_removed, domain),
            Toast.LENGTH_SHORT).show();
    }

    /** Applies a WHITE or BLOCK rule to the domain, depending on the callback kind. */
    private static void onClick_applyHostnameRule(ActivityRef ref, DomainDecision decision) {
        if (ref == null) return;

        // Kind 2 applies WHITE and every other kind applies BLOCK. Each then posts a
        // SwitchRunnable (12 or 13) with the same reference after 300 ms.
        switch (ref.kind) {
            case 2: {
                MainActivity main = ref.activity;
                MainActivity.applyRule(main, decision.domain, "WHITE",
                    null);
                main.mainHandler.postDelayed(new SwitchRunnable(12, ref), 300L);
                break;
            }
            default: {
                MainActivity main = ref.activity;
                MainActivity.applyRule(main, decision.domain, "BLOCK",
                    null);
                main.mainHandler.postDelayed(new SwitchRunnable(13, ref), 300L);
                break;
            }
        }
    }

    /** Applies the captured pair of choices. */
    private static void onClick_applyUrlPickDialog(int[] which, MainActivity self) {
        // The array is read at click time, so it must hold at least two values by then.
        self.applyChoice(which[0], which[1]);
    }

    /** Copies the local DNS server address to the clipboard. */
    private static void onClick_copyAddressToClipboard(String address, Activity activity) {
        ClipboardManager cm =
            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("Local DNS Server", address));
        Toast.makeText(activity, activity.getString(R.string.coexist_address_copied, address), Toast.LENGTH_SHORT).show();
    }

    /** Monitor log-list click — opens the detail dialog for the entry. */
    private static void onClick_openLogDetail(ActivityRef ref, LogEntry entry) {
        if (ref == null) return;
        MainActivity.showLogDetail(ref.activity, entry);
    }

     /** Trusted-domain list "add" button — adds the trimmed input, clears it and refreshes. */
    private static void onClick_add(EditText inputView, TrustedListActivity activity) {
        // Input is only trimmed here, not lowercased. Whitespace-only text counts as empty and
        // leaves the field as it was.
        String host = inputView.getText().toString().trim();
        if (host.isEmpty()) {
            Toast.makeText(activity, R.string.toast_enter_a_domain_first, Toast.LENGTH_SHORT).show();
            return;
        }
        activity.store.addDomain(host);
        // The field is cleared only after addDomain returns, so an exception from the store leaves
        // the typed text in place.
        inputView.setText("");
        activity.refreshDomains();
    }

    /** Copies the text (a log row's domain) to the clipboard. */
    private static void onClick_copyDomainToClipboard(MainActivity self, String text) {
        ClipboardManager clip = (ClipboardManager) self.getSystemService(Context.CLIPBOARD_SERVICE);
        // Silent return: with no clipboard there is neither a copy nor a toast.
        if (clip == null) return;
        clip.setPrimaryClip(ClipData.newPlainText("DorsaZa", text));
        Toast.makeText(self, R.string.log_detail_copied, Toast.LENGTH_SHORT).show();
    }

    /** Detail-dialog "copy" button — copies the entry's message to the clipboard. */
    private static void onClick_copyVerboseMessage(MainActivity main, LogEntry entry) {
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clip == null) return;
        clip.setPrimaryClip(ClipData.newPlainText("DorsaZa", entry.message));
        Toast.makeText(main, R.string.log_detail_copied, Toast.LENGTH_SHORT).show();
    }

    /** Opens the given link, or the default help page when none is set. */
    private static void onClick_openHelpLink(ProxySetupActivity self, String link) {
        // Only null falls back to the fixed help page. An empty string is passed through as given.
        PrefsHelper.openLink(self, link == null ? "https://wiki.example/category/dns-resolver" : link);
    }
}
