/*
 * A stateless BooleanSupplier whose every call returns true.
 */
package app.bridge;

import java.util.function.BooleanSupplier;

public final class AlwaysTrueSupplier implements BooleanSupplier {
    @Override
    public final boolean getAsBoolean() {
        return true;
    }
}
