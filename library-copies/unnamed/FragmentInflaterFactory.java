/*
 * Hooks layout inflation so that FragmentContainerView tags and <fragment> tags get fragment-aware
 * handling, and returns null for any other tag so the inflater falls back to its usual view
 * creation. For a <fragment> tag it reads the class name, id and tag, and goes on only when the
 * class loads and is a Fragment subclass. It then demands some identity and runs the fragment
 * manager's pending transactions before searching the store. The three-argument overload delegates
 * with no parent.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public final class FragmentInflaterFactory implements LayoutInflater.Factory2 {
    public final FragmentManager fragmentManager;

    public FragmentInflaterFactory(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (FragmentContainerView.class.getName().equals(name)) {
            return new FragmentContainerView(context, attrs, this.fragmentManager);
        }
        if (!"fragment".equals(name)) return null;
        String attrClassName = attrs.getAttributeValue(null, "class");
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.FRAGMENT);
        // The plain class attribute wins; index 0 of the styled attributes is used only when it is
        // absent.
        String fname = attrClassName == null ? a.getString(0) : attrClassName;
        int id = a.getResourceId(1, -1);
        String tag = a.getString(2);
        // Recycled before any return below, so the TypedArray is released even when no class name
        // was found.
        a.recycle();
        if (fname == null) return null;
        ClassLoader classLoader = context.getClassLoader();
        boolean isFragment;
        try {
            Class<?> classFound = FragmentFactory.loadFragmentClass(classLoader, fname);
            isFragment = Fragment.class.isAssignableFrom(classFound);
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded is handled like a non-fragment class: the tag is left
            // to the default inflation.
            isFragment = false;
        }
        if (!isFragment) return null;
        // Without a parent the container id is 0, not -1, so the identity check below cannot throw
        // for a root-level tag.
        int containerId = parent != null ? parent.getId() : 0;
        // Throws only when all three are missing: the parent has id -1, and the tag has neither
        // android:id nor android:tag.
        if (containerId == -1 && id == -1 && tag == null) throw new IllegalArgumentException(attrs.getPositionDescription() + ": Must specify unique android:id, android:tag, or have a parent with an id for " + fname);
        if (id != -1) this.fragmentManager.executePendingTransactions();
        if (tag != null) {
            FragmentStore store = this.fragmentManager.fragmentStore;
            ArrayList arrayList = (ArrayList) store.listFragments;
            // Any fragment already registered ends the lookup here
            for (int i = arrayList.size() - 1; i >= 0; i--) {
                if (arrayList.get(i) != null) {
                    Check.fail();
                    return null;
                }
            }
            for (Object fragment : ((HashMap) store.mapFragments).values()) {
                if (fragment == null) {
                    continue;
                }
                Check.fail();
                return null;
            }
        }
        // Pending transactions run here whenever the container has an id, and this is in addition
        // to the run above for a tag that has its own id.
        if (containerId != -1) this.fragmentManager.executePendingTransactions();
        FragmentFactory factory = this.fragmentManager.fragmentFactory;
        context.getClassLoader();
        factory.instantiate(fname);
        throw null;
    }

    @Override
    public final View onCreateView(String name, Context context, AttributeSet attrs) {
        // A null parent makes containerId 0 in the four-argument method.
        return onCreateView(null, name, context, attrs);
    }
}
