/*
 * Holds the state of one spring-style animation of a property on a ViewHolderState target: current
 * and end value, start and end listener lists, and a minimum visible change. That change is chosen
 * at construction by comparing the property against six shared IndexedProperty constants.
 * getAnimationHandler gives each thread its own lazily created FrameScheduler. doAnimationFrame
 * writes a new value through the property and then checks the end listener list.
 */
package unnamed;

import java.util.ArrayList;

public final class SpringAnimator {

    public static final IndexedProperty FRACTION_THRESHOLD;
    public static final IndexedProperty FINE_PRECISION_THRESHOLD;
    public static final IndexedProperty LOW_PRECISION_THRESHOLD;
    public static final IndexedProperty ROTATION_THRESHOLD;
    public static final IndexedProperty SCALE_THRESHOLD;
    public static final IndexedProperty TRANSLATION_THRESHOLD;

    static {
        FRACTION_THRESHOLD = new IndexedProperty(0);
        LOW_PRECISION_THRESHOLD = new IndexedProperty(1);
        FINE_PRECISION_THRESHOLD = new IndexedProperty(2);
        SCALE_THRESHOLD = new IndexedProperty(3);
        ROTATION_THRESHOLD = new IndexedProperty(4);
        TRANSLATION_THRESHOLD = new IndexedProperty(5);
    }

    public final float minVisibleChange;
    public final ViewHolderState target;
    public final PrefsHelper property;
    public final ArrayList startListeners = new ArrayList();
    public final ArrayList endListeners = new ArrayList();
    public SpringSpec springForce;
    public float lastSpringedValue;
    public float endValue;
    public boolean started;
    public float value;
    public boolean inProgress = false;
    public long lastUpdateTime;

    public SpringAnimator(ViewHolderState target, PrefsHelper property) {
        this.value = 0.0f;
        this.endValue = Float.MAX_VALUE;
        this.started = false;
        this.lastUpdateTime = 0L;
        this.target = target;
        this.property = property;

        // Matched by identity, so only these exact constants count. Scale, rotation and
        // translation give 0.1, fraction gives 1/256, and the two precision constants give 0.002.
        // Any other property, including null, gives 1.0.
        if (property == SCALE_THRESHOLD
                || property == ROTATION_THRESHOLD
                || property == TRANSLATION_THRESHOLD) {
            this.minVisibleChange = 0.1f;
        } else if (property == FRACTION_THRESHOLD) {
            this.minVisibleChange = 0.00390625f; // 1f / 256f
        } else if (property == LOW_PRECISION_THRESHOLD
                || property == FINE_PRECISION_THRESHOLD) {
            this.minVisibleChange = 0.002f;
        } else {
            this.minVisibleChange = 1.0f;
        }
        this.springForce = null;
        this.lastSpringedValue = Float.MAX_VALUE;
        this.inProgress = false;
    }

    public static FrameScheduler getAnimationHandler() {
        ThreadLocal local = FrameScheduler.THREAD_INSTANCE;
        if (local.get() == null) {
            // Created on the first call on each thread and kept in the ThreadLocal, so later calls
            // on that thread return the same scheduler and other threads get their own.
            FrameScheduler handler = new FrameScheduler(new FrameTicker(2));
            local.set(handler);
        }
        return (FrameScheduler) local.get();
    }

    public final void doAnimationFrame(float newValue) {
        this.property.setValue(this.target, newValue);
        // The first non-null end listener makes the method call Logger.report and return at once,
        // skipping the cleanup below. An empty list, or one holding only nulls, falls through.
        for (int i = 0; i < this.endListeners.size(); i++) {
            if (this.endListeners.get(i) != null) {
                Logger.report();
                return;
            }
        }
        // Walks backwards so removing an entry does not shift indexes not yet visited; since only
        // nulls remain here, every entry is removed.
        for (int i = this.endListeners.size() - 1; i >= 0; i--) {
            if (this.endListeners.get(i) == null) {
                this.endListeners.remove(i);
            }
        }
    }
}
