package net.melvifen.ringtonetitanic123;

import android.content.Context;

/** The player settings; the app streams its tracks. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
