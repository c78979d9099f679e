/*
 * Handles clicks for one subscription row, with an action code fixed when the listener is built.
 * Code 0 loads the stored list, saves back only entries with a different id and refreshes the
 * screen. Code 1 sends the encoded URL as a deep link to one external app package. Any other code
 * puts the raw URL on the clipboard. Each path ends with a toast.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Toast;

import com.dorsaza.dns.psbdx.R;
import com.dorsaza.dns.psbdx.ui.VpnServersActivity;

import java.util.ArrayList;

/** Handles a subscription row's delete, open-in-v2rayNG and copy actions. */
public final class SubscriptionActionListener implements View.OnClickListener {
    public final int action;
    public final VpnServersActivity activity;
    public final ProxySubscription subscription;

    public SubscriptionActionListener(VpnServersActivity activity, ProxySubscription subscription, int action) {
        this.action = action;
        this.activity = activity;
        this.subscription = subscription;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                // Remove this subscription from the stored list and refresh the screen.
                SubscriptionStore store = activity.subscriptionStore;
                String id = subscription.id;
                ArrayList<ProxySubscription> kept = new ArrayList<>();
                ArrayList all = store.load();
                int size = all.size();
                for (int i = 0; i < size; i++) {
                    ProxySubscription item = (ProxySubscription) all.get(i);
                    // Matching is by id, so every entry sharing the id is dropped; if none match,
                    // the list is saved unchanged.
                    if (!item.id.equals(id)) {
                        kept.add(item);
                    }
                }
                store.save(kept);
                // Refresh runs after the save, so the screen reflects the stored list.
                activity.refreshSubscriptions();
                Toast.makeText(activity, R.string.proxy_sub_deleted, Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("v2rayng://install-sub?url=" + Uri.encode(subscription.url)));
                // Limiting the intent to one package makes startActivity throw
                // ActivityNotFoundException when that app is absent, which the catch turns into a
                // toast.
                intent.setPackage("com.v2ray.ang");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.proxy_sub_v2rayng_missing, Toast.LENGTH_LONG).show();
                }
                break;
            }
            default: {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The label comes from resources, while the clip text is the raw, unencoded URL.
                ClipData data = ClipData.newPlainText(activity.getString(R.string.proxy_sub_clip_label), subscription.url);
                // The extra is added only on API 33 and later; older versions copy the URL without
                // it.
                if (Build.VERSION.SDK_INT >= 33) {
                    // Mark the copied URL as sensitive so the system hides its preview.
                    PersistableBundle bundle = new PersistableBundle();
                    bundle.putBoolean("android.content.extra.IS_SENSITIVE", true);
                    data.getDescription().setExtras(bundle);
                }
                clipboard.setPrimaryClip(data);
                Toast.makeText(activity, R.string.proxy_sub_copied, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
