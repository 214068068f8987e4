package net.melvifen.ringtonetitanic123;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current playlist. */
public class AudioService extends Service {

    /** The player's state; the names travel in the STATE_CHANGED broadcast. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
