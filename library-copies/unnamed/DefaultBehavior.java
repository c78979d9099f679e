/*
 * A concrete BaseBehavior with no additions, built either empty or from a BehaviorState.
 */
package unnamed;

public class DefaultBehavior extends BaseBehavior {
    public DefaultBehavior() {
    }

    public DefaultBehavior(BehaviorState state) {
        super(state);
    }
}
