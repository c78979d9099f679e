package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Proxy handler that answers ALPN callbacks by method name and records the chosen protocol. Any
 * other method is invoked on this handler itself.
 */
public final class AlpnSelector implements InvocationHandler {
    public final ArrayList protocols;
    public String selectedProtocol;
    public boolean unsupported;

    public AlpnSelector(ArrayList protocols) {
        this.protocols = protocols;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        // A method with no arguments arrives with args null.
        if (args == null) {
            args = new Object[0];
        }

        String methodName = method.getName();
        Class returnType = method.getReturnType();
        if (AppUtils.equal(methodName, "supports") && AppUtils.equal(Boolean.TYPE, returnType)) {
            return true;
        }
        if (AppUtils.equal(methodName, "unsupported") && AppUtils.equal(Void.TYPE, returnType)) {
            this.unsupported = true;
            return null;
        }
        if (AppUtils.equal(methodName, "protocols") && args.length == 0) {
            return this.protocols;
        }
        if ((AppUtils.equal(methodName, "selectProtocol") || AppUtils.equal(methodName, "select")) && String.class.equals(returnType) && args.length == 1) {
            Object arg = args[0];
            if (arg instanceof List) {
                List peerProtocols = (List) arg;
                int size = peerProtocols.size();

                // Pick the first peer protocol that is also supported locally.
                for (int i = 0; i < size; ++i) {
                    String protocol = (String) peerProtocols.get(i);
                    if (this.protocols.contains(protocol)) {
                        this.selectedProtocol = protocol;
                        return protocol;
                    }
                }

                // If no protocol is shared, the first local one is used, so protocols must not be
                // empty.
                String fallback = (String) this.protocols.get(0);
                this.selectedProtocol = fallback;
                return fallback;
            }
        }
        if (!AppUtils.equal(methodName, "protocolSelected") && !AppUtils.equal(methodName, "selected") || args.length != 1) {
            return method.invoke(this, Arrays.copyOf(args, args.length));
        }

        this.selectedProtocol = (String) args[0];
        return null;
    }
}
