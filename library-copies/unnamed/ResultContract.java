/*
 * Implements four activity-result contracts chosen by mode. Mode 0 requests several permissions
 * and returns a name-to-granted map, mode 1 requests one permission and returns a Boolean, and
 * mode 2 passes an Intent through; any other mode launches an IntentSender request. Modes 2 and
 * above both return the raw code and data. For each mode, createIntent builds the outgoing Intent,
 * getSynchronousResult may finish at once when permissions are already held, and parseResult turns
 * the returned code and Intent into the result type.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ResultContract extends ActivityUtils {
    /**
     * Fixed at construction; every method switches on it, so an instance must only be given the
     * input type its mode expects.
     */
    public final int mode;

    public ResultContract(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public final Object parseResult(int resultCode, Intent intent) {
        boolean anyGranted = false;
        switch (this.mode) {
            case 0:
                // -1 is Activity.RESULT_OK; a cancelled result, a missing Intent or a missing
                // extra all yield the empty map.
                if (resultCode == -1 && intent != null) {
                    String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
                    int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                    if (grantResults != null && permissions != null) {
                        // A grant result of 0 (PackageManager.PERMISSION_GRANTED) becomes true,
                        // and any other value becomes false.
                        ArrayList granted = new ArrayList<>(grantResults.length);
                        for (int result : grantResults) {
                            granted.add(Boolean.valueOf(result == 0));
                        }
                        ArrayList names = ArrayUtils.toList(permissions);
                        Iterator nameIterator = names.iterator();
                        Iterator grantIterator = granted.iterator();
                        // Names and results are zipped pairwise and the shorter list decides the
                        // length; for example, three names with two results give two pairs, and
                        // the third name is dropped.
                        ArrayList pairs = new ArrayList<>(Math.min(CollectionUtils.sizeOrDefault(names), CollectionUtils.sizeOrDefault(granted)));
                        while (nameIterator.hasNext() && grantIterator.hasNext()) {
                            Object name = nameIterator.next();
                            Object isGranted = grantIterator.next();
                            pairs.add(new ValuePair(name, isGranted));
                        }
                        return MapUtils.toMap(pairs);
                    }
                }
                return EmptyMaps.INSTANCE;
            case 1: {
                Boolean result;
                if (intent != null && resultCode == -1) {
                    int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                    if (grantResults != null) {
                        // The single request counts as granted if any returned entry is granted;
                        // the loop stops at the first one.
                        for (int grant : grantResults) {
                            if (grant == 0) {
                                anyGranted = true;
                                break;
                            }
                        }
                    }
                    result = anyGranted;
                } else {
                    result = Boolean.FALSE;
                }
                return result;
            }
            case 2:
                return new ResultData(resultCode, intent);
            default:
                return new ResultData(resultCode, intent);
        }
    }

    @Override
    public final Intent createIntent(BaseActivity activity, Object input) {
        switch (this.mode) {
            case 0: {
                String[] permissions = (String[]) input;
                return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                        .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
            }
            case 1: {
                // The single permission is wrapped in a one-element array, so mode 1 uses the same
                // request action and extra as mode 0.
                String[] permissions = {(String) input};
                return new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                        .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", permissions);
            }
            case 2:
                return (Intent) input;
            default: {
                SenderRequest request = (SenderRequest) input;
                // A sender request travels inside a generic wrapper Intent under the action and
                // extra key that the result launcher reads.
                Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST");
                Intent fillIn = request.intent;
                if (fillIn != null) {
                    // An options bundle found on the fill-in Intent is moved onto the wrapper and
                    // removed from the fill-in, so it is not carried by both.
                    Bundle bundleExtra = fillIn.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                    if (bundleExtra != null) {
                        intent.putExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE", bundleExtra);
                        fillIn.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
                        // When the fill-in also carries the fragment flag, the request is rebuilt
                        // without its fill-in Intent, keeping the sender and both flag values.
                        if (fillIn.getBooleanExtra("androidx.fragment.extra.ACTIVITY_OPTIONS_BUNDLE", false)) {
                            IntentSender sender = request.sender;
                            int valueFlags = request.valueFlags;
                            int maskFlags = request.maskFlags;
                            request = new SenderRequest(sender, null, maskFlags, valueFlags);
                        }
                    }
                }
                intent.putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", request);
                if (LogUtils.isLoggable(2)) {
                    intent.toString();
                }
                return intent;
            }
        }
    }

    @Override
    public MultiTypeWrapper getSynchronousResult(BaseActivity activity, Object input) {
        MultiTypeWrapper result = null;
        switch (this.mode) {
            case 0: {
                String[] permissions = (String[]) input;
                // Every requested permission must already be held; the first one whose check is
                // nonzero returns null, so the normal launch path runs.
                if (permissions.length != 0) {
                    for (String permission : permissions) {
                        if (DialogFactory.checkPermission(activity, permission) != 0) {
                            return result;
                        }
                    }
                    int capacity = MapUtils.capacityFor(permissions.length);
                    // Capacity has a floor of 16, so even a two-permission map starts with 16
                    // slots; the LinkedHashMap keeps the input order.
                    int initialCapacity = capacity < 16 ? 16 : capacity;
                    Map granted = new LinkedHashMap<>(initialCapacity);
                    for (String permission : permissions) {
                        granted.put(permission, Boolean.TRUE);
                    }
                    return new MultiTypeWrapper(4, granted);
                }
                // An empty request completes at once with an empty map and launches nothing.
                result = new MultiTypeWrapper(4, EmptyMaps.INSTANCE);
                return result;
            }
            case 1:
                // An already held single permission completes at once with true; otherwise null
                // lets the launch go ahead.
                return DialogFactory.checkPermission(activity, (String) input) == 0 ? new MultiTypeWrapper(4, Boolean.TRUE) : result;
            default:
                // Pass-through and sender modes leave the synchronous answer to the superclass.
                return super.getSynchronousResult(activity, input);
        }
    }
}
