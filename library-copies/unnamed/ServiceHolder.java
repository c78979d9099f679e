package unnamed;

/**
 * Volatile fields make a value set on one thread visible to readers on others.
 */
public final class ServiceHolder {
    public volatile AllowListStore primary;
    public volatile Dispatcher secondary;
    public final ServiceFactory factory;

    public ServiceHolder(ServiceFactory factory) {
        this.factory = factory;
    }
}
