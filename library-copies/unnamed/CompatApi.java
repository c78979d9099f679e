/*
 * Static pass-throughs to newer platform calls: a Toolbar's back dispatcher, this app's own
 * PackageInfo, accessibility node queries, per-app locales and a PopupListView's selected-child
 * flag. The locale and back-callback methods take a plain Object and cast it to LocaleManager or
 * OnBackInvokedDispatcher, so callers can hold that object without naming its type; passing any
 * other object fails with ClassCastException. A CallbackAdapter registered on a dispatcher is
 * removed by calling unregisterBackCallback with the same dispatcher and adapter.
 */
package unnamed;

import android.app.LocaleManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.LocaleList;
import android.view.accessibility.AccessibilityNodeInfo;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.widget.Toolbar;

public abstract class CompatApi {
    public static OnBackInvokedDispatcher getBackDispatcher(Toolbar backDispatcher) {
        return backDispatcher.findOnBackInvokedDispatcher();
    }

    public static PackageInfo getOwnPackageInfo(PackageManager packageManager, Context context) throws PackageManager.NameNotFoundException {
        // Flags of zero ask for the basic PackageInfo only; a NameNotFoundException from
        // getPackageInfo goes to the caller.
        PackageManager.PackageInfoFlags flags = PackageManager.PackageInfoFlags.of(0L);
        return packageManager.getPackageInfo(context.getPackageName(), flags);
    }

    public static String getUniqueId(AccessibilityNodeInfo provider) {
        return provider.getUniqueId();
    }

    public static boolean isSelectedChildViewEnabled(PopupListView view) {
        return view.isSelectedChildViewEnabled();
    }

    public static boolean isTextSelectable(AccessibilityNodeInfo provider) {
        return provider.isTextSelectable();
    }

    public static LocaleList getApplicationLocales2(Object localeManager) {
        return ((LocaleManager) localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales2(Object localeManager, LocaleList localeList) {
        ((LocaleManager) localeManager).setApplicationLocales(localeList);
    }

    public static void setSelectedChildViewEnabled(PopupListView view, boolean selectedChildViewEnabled) {
        view.setSelectedChildViewEnabled(selectedChildViewEnabled);
    }

    public static void registerBackCallback(Object object, CallbackAdapter activity) {
        OnBackInvokedDispatcher back = (OnBackInvokedDispatcher) object;
        // The adapter is registered with priority 1000000, and the dispatcher offers a back event
        // to higher-priority callbacks before lower ones.
        back.registerOnBackInvokedCallback(1000000, activity);
    }

    public static void unregisterBackCallback(Object object, CallbackAdapter activity) {
        OnBackInvokedDispatcher back = (OnBackInvokedDispatcher) object;
        back.unregisterOnBackInvokedCallback(activity);
    }
}
