/*
 * Ends a failed track-info lookup on an Audio314554 screen: it removes dialog 3, then shows a long
 * toast.
 */
package net.melvifen.ringtonetitanic123;

import android.widget.Toast;

final class Audio314554TrackInfoErrorToast implements Runnable {
    final Audio314554 outer;

    Audio314554TrackInfoErrorToast(Audio314554 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
