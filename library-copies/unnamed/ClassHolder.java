/*
 * An immutable holder for one Class reference, set once in the constructor.
 */
package unnamed;

public final class ClassHolder {
    public final Class clazz;

    public ClassHolder(Class cls) {
        this.clazz = cls;
    }
}
