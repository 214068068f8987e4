package net.melvifen.ringtonetitanic123;

/** A live stream's status, as a SHOUTcast server reports it. */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** Non-zero when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String streamName;

    ShoutcastInfo(String streamName) {
        this.streamName = streamName;
    }

    /** @return the one shared info that stands for no info */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getStreamName() {
        return streamName;
    }
}
