/*
 * Holds the audio cache state for each track URI: a download flag, a state, a file path and a
 * progress value. Setters create entries on demand through item(), while getters fall back to
 * CacheItem.empty() and add nothing. Methods that touch the map lock on the instance, but the
 * status listener is called outside that lock. toJson and fromJson give the one format used for
 * both the cache file and the Parcel.
 */
package net.melvifen.ringtonetitanic123;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The audio cache's map of track URIs to items. It travels as a Parcelable and is stored as JSON. */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private StatusListener listener;

    public AudioCacheMap() {
    }

    @Override
    public String getCacheDirectory() {
        // For example <external storage>/Android/data/net.melvifen.ringtonetitanic123/cache/audio.
        // The package comes from the runtime class.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + getClass().getPackage().getName() + "/cache/audio").getAbsolutePath();
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.empty() : item;
    }

    /**
     * Unlike getItem, this creates and stores an entry when the URI is new. Callers hold the lock
     * or own a map that no other thread sees yet, as fromJson does.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public void updateItem(String uri, int progress, CacheItem.CacheState status) {
        // These are two separate locked steps, so another thread can see the new progress before
        // the new status.
        setItemProgress(uri, progress);
        setItemStatus(uri, status);
    }

    @Override
    public synchronized void setItemProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    @Override
    public synchronized void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemStatus(String uri, CacheItem.CacheState status) {
        StatusListener current;
        // The listener is read under the lock but called after the lock is released, so a listener
        // that blocks or calls back into this map does not hold its monitor.
        synchronized (this) {
            item(uri).state = status;
            current = listener;
        }
        if (current != null) {
            current.onStatusChanged(uri, status);
        }
    }

    @Override
    public synchronized void setItemDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        // True only for an entry whose downloaded flag is set; a URI with only a progress or state
        // recorded is not cached.
        return items.containsKey(uri) && items.get(uri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getItemStatus(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemFileName(String uri) {
        return new File(getItemPath(uri)).getName();
    }

    @Override
    public String createItemPath(String uri) {
        return getCacheDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + Uri.parse(uri).getLastPathSegment();
    }

    @Override
    public synchronized void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /** @return the items as JSON, the form in which the cache file stores them */
    synchronized String toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("path", item.path).put("progress", item.progress));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown unchecked, so toJson and writeToParcel need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    /**
     * Each key must map to an object with downloaded, state, path and progress. A missing or
     * mistyped field or an unknown state name throws, and AudioCacheLoader turns that into ERROR.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.item(uri);
            item.downloaded = entry.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The whole map travels as one JSON string. The listener is not written, so a copy read
        // back has none.
        out.writeString(toJson());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                // Rethrown unchecked because a Creator cannot throw JSONException.
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
