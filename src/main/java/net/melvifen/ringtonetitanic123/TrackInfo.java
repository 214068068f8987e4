package net.melvifen.ringtonetitanic123;

/** A sound file's tags. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
