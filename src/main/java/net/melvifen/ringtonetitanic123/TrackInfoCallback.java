package net.melvifen.ringtonetitanic123;

/** Told a sound file's tags, or null when they cannot be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
