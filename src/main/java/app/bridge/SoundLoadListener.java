/*
 * Records whether each sound in the activity's pool loaded by setting soundLoaded at every index
 * whose soundIds entry matches the loaded id.
 */
package app.bridge;

import android.media.SoundPool;

import com.jalvalia.mobile.MainActivity;

public final class SoundLoadListener implements SoundPool.OnLoadCompleteListener {
    public final MainActivity activity;

    public SoundLoadListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int soundId, int status) {
        MainActivity activity = this.activity;
        // Locking on the activity keeps the pool check and the flag writes together, relative to
        // other code that locks the activity.
        synchronized (activity) {
            // Callbacks from a pool that is no longer the activity's current soundPool are
            // ignored.
            if (pool != activity.soundPool) {
                return;
            }
            for (int i = 0; i < activity.soundIds.length; ++i) {
                if (soundId != activity.soundIds[i]) continue;
                // SoundPool reports success as status 0, and any other status marks the sound as
                // not loaded.
                activity.soundLoaded[i] = status == 0;
            }
        }
    }
}
