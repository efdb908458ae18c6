/*
 * Turns a WebView boundary handler into an object typed as the app's interface by wrapping it in a
 * dynamic proxy.
 */
package app.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class BoundaryReflection {
    /**
     * Views a WebView boundary object (an InvocationHandler) as the app's copy of the boundary
     * interface. A null handler gives null.
     */
    public static <T> T castTo(Class<T> type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        // The proxy is defined in the interface's own class loader, so the cast to type succeeds,
        // and every call made on it goes to handler.invoke.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
