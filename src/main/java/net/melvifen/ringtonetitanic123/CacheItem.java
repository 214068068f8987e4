package net.melvifen.ringtonetitanic123;

/** One track of the audio cache. */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /** @return a new item for a track that the cache does not know */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
