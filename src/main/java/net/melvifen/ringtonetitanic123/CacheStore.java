package net.melvifen.ringtonetitanic123;

/** The audio cache: for each track URI, its state and its downloaded copy. */
public interface CacheStore {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    /** @return the absolute folder of the downloaded copies */
    String getCacheDirectory();

    /** @return the track's item, or CacheItem.empty() when it is unknown */
    CacheItem getItem(String uri);

    void updateItem(String uri, int progress, CacheItem.CacheState status);

    void setItemProgress(String uri, int percent);

    void setItemPath(String uri, String path);

    /** Sets the track's state, adding the track when it is unknown, and tells the listener. */
    void setItemStatus(String uri, CacheItem.CacheState status);

    void setItemDownloaded(String uri, boolean downloaded);

    boolean containsItem(String uri);

    /** @return true when the track is known and downloaded */
    boolean isCached(String uri);

    /** @return the track's state, NONE when it is unknown */
    CacheItem.CacheState getItemStatus(String uri);

    /** @return the path of the track's copy, "" when it is unknown */
    String getItemPath(String uri);

    String getItemFileName(String uri);

    /** @return a path in the cache folder for the track's copy */
    String createItemPath(String uri);

    void setListener(StatusListener listener);
}
