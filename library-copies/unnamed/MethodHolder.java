/*
 * Holds three reflected Method references, add, remove and get, which are fixed at construction in
 * that argument order.
 */
package unnamed;

import java.lang.reflect.Method;

public final class MethodHolder {
    public final Method addMethod;
    public final Method removeMethod;
    public final Method getMethod;

    public MethodHolder(Method method, Method method2, Method method3) {
        this.addMethod = method;
        this.removeMethod = method2;
        this.getMethod = method3;
    }
}
