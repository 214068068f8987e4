package net.melvifen.ringtonetitanic123;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. The track info fields and showingTrackInfo stay as they were.
 */
final class Audio314554$19 implements Runnable {
    final Audio314554 this$0;

    Audio314554$19(Audio314554 audio314554) {
        this.this$0 = audio314554;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
