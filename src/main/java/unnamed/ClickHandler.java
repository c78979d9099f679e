/*
 * Handles the confirm click of a dialog that adds a proxy subscription. It validates the URL typed
 * into one field, rejects a URL already stored, and derives a display name from the second field
 * or from the URL host. It then appends a new subscription to the activity's store and refreshes
 * the activity's list. Each failure shows a short toast and returns with the dialog still open;
 * only success dismisses it.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.VpnServersActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public final class ClickHandler implements View.OnClickListener {
    public final int mode;
    public final View view;
    public final Object source;
    public Context context;
    public Object dialog;

    /**
     * The only constructor sets mode 1 and keeps the activity, both text fields and the dialog for
     * use on click.
     */
    public ClickHandler(VpnServersActivity activity, EditText input, EditText nameInput, AlertDialog dialog) {
        this.mode = 1;
        this.context = activity;
        this.view = input;
        this.source = nameInput;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The default branch serves every mode, including the 1 set by the constructor.
        switch (this.mode) {
            default:
                VpnServersActivity activity = (VpnServersActivity) this.context;
                EditText input = (EditText) this.view;
                EditText nameInput = (EditText) this.source;
                AlertDialog dialog = (AlertDialog) this.dialog;

                // Accepts only an https URL with a host, no whitespace or control characters, at most 2048 chars
                String url = null;
                String rawUrl = input.getText().toString();
                if (rawUrl != null) {
                    // Surrounding spaces are trimmed away before the checks, but any whitespace
                    // left inside, such as a space in the path, rejects the URL.
                    String trimmedUrl = rawUrl.trim();
                    if (!trimmedUrl.isEmpty() && trimmedUrl.length() <= 2048) {
                        boolean clean = true;
                        for (int i = 0; i < trimmedUrl.length(); i++) {
                            char ch = trimmedUrl.charAt(i);
                            if (Character.isWhitespace(ch) || Character.isISOControl(ch)) {
                                clean = false;
                                break;
                            }
                        }
                        if (clean) {
                            Uri uri = Uri.parse(trimmedUrl);
                            // The scheme test ignores case, so HTTPS is accepted like https; a URL
                            // with no scheme yields null and fails.
                            if ("https".equalsIgnoreCase(uri.getScheme())) {
                                String host = uri.getHost();
                                if (host != null && !host.isEmpty()) {
                                    url = trimmedUrl;
                                }
                            }
                        }
                    }
                }
                if (url == null) {
                    Toast.makeText(activity, R.string.proxy_sub_invalid, Toast.LENGTH_SHORT).show();
                    return;
                }

                ArrayList existing = activity.subscriptionStore.load();
                int count = existing.size();
                boolean duplicate = false;
                for (int index = 0; index < count; index++) {
                    ProxySubscription existingSub = (ProxySubscription) existing.get(index);
                    // Matching is exact string equality on the trimmed URL, so two URLs that
                    // differ only in the letter case of the host are both kept.
                    if (existingSub.url.equals(url)) {
                        duplicate = true;
                        break;
                    }
                }

                if (duplicate) {
                    Toast.makeText(activity, R.string.proxy_sub_duplicate, Toast.LENGTH_SHORT).show();
                    return;
                }

                SubscriptionStore subscriptionStore = activity.subscriptionStore;
                String rawName = nameInput.getText().toString();
                String name = "";
                if (rawName != null) {
                    rawName = rawName.trim();
                } else {
                    rawName = "";
                }
                // A blank name falls back to the URL host, and to subscription if no host is
                // returned.
                if (rawName.isEmpty()) {
                    String host = Uri.parse(url).getHost();
                    name = host != null ? host : "subscription";
                } else {
                    name = rawName;
                }

                // Each entry gets a random UUID id and the current time in milliseconds.
                ProxySubscription subscription = new ProxySubscription(UUID.randomUUID().toString(), name, url, System.currentTimeMillis());
                // The list is loaded again and saved whole, with the new entry appended at its
                // end.
                ArrayList subs = subscriptionStore.load();
                subs.add(subscription);
                subscriptionStore.save(subs);
                activity.refreshSubscriptions();
                Toast.makeText(activity, activity.getString(R.string.proxy_sub_saved, name), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
        }
    }

}
