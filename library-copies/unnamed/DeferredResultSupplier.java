/*
 * Produces a value on demand: each invoke reads the owner's prefs at call time and asks them to
 * create a result from the current key and the holder's current state value.
 */
package unnamed;

public final class DeferredResultSupplier extends LambdaBase implements BackCallback {
    public final PrefsOwner owner;
    public final KeySource keySource;
    public final Holder holder;

    public DeferredResultSupplier(PrefsOwner owner, KeySource keySource, Holder holder) {
        super(0);
        this.owner = owner;
        this.keySource = keySource;
        this.holder = holder;
    }

    @Override
    public final Object invoke() {
        Prefs prefs = this.owner.prefs;
        return prefs.create(this.keySource.get(), this.holder.state.value);
    }
}
