/*
 * Each load parses the whole stored array and each save rewrites it. A caller therefore edits the
 * list by loading it, changing it and saving it back; there is no update of a single entry.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/** Keeps the proxy subscriptions as one JSON array in the "proxy_subscriptions" preferences. */
public final class SubscriptionStore {
    public final SharedPreferences prefs;

    public SubscriptionStore(Context context) {
        // Uses the application context, so the store does not hold on to an activity.
        this.prefs = context.getApplicationContext().getSharedPreferences("proxy_subscriptions", Context.MODE_PRIVATE);
    }

    /** The saved list in saved order; a damaged entry is skipped, a damaged file reads as empty. */
    public final ArrayList<ProxySubscription> load() {
        ArrayList<ProxySubscription> list = new ArrayList<>();
        try {
            // A missing key reads as "[]", which gives an empty list.
            JSONArray array = new JSONArray(prefs.getString("subscriptions_json", "[]"));
            for (int i = 0; i < array.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, and that entry is
                // skipped like one without an id or url.
                JSONObject o = array.optJSONObject(i);
                if (o == null || o.optString("id").isEmpty() || o.optString("url").isEmpty()) {
                    continue;
                }
                // A missing name becomes an empty string and a missing createdAt becomes 0.
                list.add(new ProxySubscription(o.optString("id"), o.optString("name"), o.optString("url"), o.optLong("createdAt")));
            }
        } catch (JSONException e) {
            // handled as an empty list
        }
        return list;
    }

    public final void save(ArrayList list) {
        JSONArray array = new JSONArray();
        try {
            for (Object item : list) {
                ProxySubscription sub = (ProxySubscription) item;
                array.put(new JSONObject().put("id", sub.id).put("name", sub.name).put("url", sub.url).put("createdAt", sub.createdAt));
            }
        } catch (JSONException e) {
            // put is declared to throw JSONException; it is rethrown unchecked, so the caller sees
            // a failure rather than a partial save.
            throw new IllegalStateException(e);
        }
        // commit writes synchronously, and its result is ignored.
        prefs.edit().putString("subscriptions_json", array.toString()).commit();
    }
}
