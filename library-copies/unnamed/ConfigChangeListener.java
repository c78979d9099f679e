package unnamed;

/**
 * Every type leads to the same delegate refresh, so the type value changes nothing in accept.
 */
public final class ConfigChangeListener implements ResultConsumer {
    public final int type;
    public final BaseActivity target;

    public ConfigChangeListener(BaseActivity target, int type) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        // Configuration changes (0) and new intents both refresh the delegate.
        switch (this.type) {
            case 0:
                this.target.delegate.refresh();
                break;
            default:
                this.target.delegate.refresh();
        }

    }
}
