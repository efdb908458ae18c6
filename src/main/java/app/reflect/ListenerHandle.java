/*
 * Bridges calls between two loaded copies of one interface by forwarding each call to the same
 * method declared on the target's copy.
 */
package app.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Hands the WebView's reflective calls on its own copy of a boundary interface to the
 * same-named method of the target, looked up in the target's copy of that interface.
 */
public final class ListenerHandle implements InvocationHandler {
    public final Object target;

    public ListenerHandle(Object target) {
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The interface is looked up by name through the target's class loader, and the method is
        // matched by name and parameter types, so the two copies only need to agree on those.
        Method own = Class.forName(method.getDeclaringClass().getName(), true, target.getClass().getClassLoader())
                .getDeclaredMethod(method.getName(), method.getParameterTypes());
        try {
            return own.invoke(target, args);
        } catch (InvocationTargetException thrown) {
            // The reflective wrapper is unwrapped, so the caller sees the exception the target
            // itself threw.
            throw thrown.getTargetException();
        }
    }
}
