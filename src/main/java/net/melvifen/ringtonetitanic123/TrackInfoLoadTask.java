package net.melvifen.ringtonetitanic123;

/** A running fetch of track info; cancelling it stops its callback. */
public interface TrackInfoLoadTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
