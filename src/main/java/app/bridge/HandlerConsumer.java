/*
 * Consumer that moves each Integer result onto the given Handler's thread by posting a
 * CallbackTask built from the shared boolean array, the wrapped callback and the result.
 */
package app.bridge;

import android.os.Handler;

import java.util.function.Consumer;

public final class HandlerConsumer implements Consumer<Integer> {
    public final Handler handler;
    public final boolean[] completed;
    public final Consumer<Integer> once;

    public HandlerConsumer(Handler owner, boolean[] latch, Consumer<Integer> callback) {
        handler = owner;
        completed = latch;
        once = callback;
    }

    @Override
    public void accept(Integer result) {
        handler.post(new CallbackTask(completed, once, result, 2));
    }
}
