/*
 * Maps a JSONObject to its bytes field as a long; optLong yields 0 when that field is missing or
 * not numeric, and every kind value reads the same field.
 */
package app.bridge;

import java.util.function.ToLongFunction;

import org.json.JSONObject;

public final class BytesSizeFunction implements ToLongFunction {
    public final int kind;

    public BytesSizeFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final long applyAsLong(Object e) {
        JSONObject object = (JSONObject) e;
        switch (kind) {
            case 0 -> {
                return object.optLong("bytes");
            }
            default -> {
                return object.optLong("bytes");
            }
        }
    }
}
