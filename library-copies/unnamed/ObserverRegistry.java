/*
 * Indexes reflected observer methods by lifecycle event and calls them on a host object. The
 * constructor keeps the given map from each ObserverMethodInfo to its LifecycleEvent as
 * observerMethods and inverts it into handlersByState, one list of methods per event.
 * invokeObservers is static and takes any such list together with the host to call on.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ObserverRegistry {
    public final HashMap observerMethods;
    public final HashMap handlersByState;

    public ObserverRegistry(HashMap hashMap) {
        this.observerMethods = hashMap;
        this.handlersByState = new HashMap();
        for (Map.Entry entry : (Set<Map.Entry>) hashMap.entrySet()) {
            LifecycleEvent lifecycleEvent = (LifecycleEvent) entry.getValue();
            // An event's list is created on its first method, so handlersByState holds only events
            // that some method maps to. List order follows the HashMap's iteration order.
            List list = (List) this.handlersByState.get(lifecycleEvent);
            if (list == null) {
                list = new ArrayList();
                this.handlersByState.put(lifecycleEvent, list);
            }
            list.add((ObserverMethodInfo) entry.getKey());
        }
    }

    public static void invokeObservers(List list, LifecycleOwner lifecycleOwner, LifecycleEvent lifecycleEvent, ObserverHost realOwner) {
        if (list != null) {
            // Walks from the last index down, so the method added last for an event is called
            // first; a null list does nothing.
            for (int size = list.size() - 1; size >= 0; size--) {
                ObserverMethodInfo observerMethodInfo = (ObserverMethodInfo) list.get(size);
                Method method = observerMethodInfo.method;
                try {
                    int i = observerMethodInfo.callType;
                    // callType picks the arguments: 0 passes none, 1 the lifecycle owner, 2 the
                    // owner and the event; any other value calls nothing.
                    if (i == 0) {
                        method.invoke(realOwner, null);
                    } else if (i != 1) {
                        if (i == 2) {
                            method.invoke(realOwner, lifecycleOwner, lifecycleEvent);
                        }
                    } else {
                        method.invoke(realOwner, lifecycleOwner);
                    }
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so the RuntimeException carries the
                    // observer's own exception as its cause.
                    throw new RuntimeException("Failed to call observer method", e.getCause());
                } catch (IllegalAccessException e2) {
                    throw new RuntimeException(e2);
                }
            }
        }
    }
}
