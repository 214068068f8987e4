package net.melvifen.ringtonetitanic123;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: an asset file, a live stream, a web link or a playlist file.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track types of the screens' arrays name it in lower case. */
    public enum Source {
        ASSET, STREAM, LINK, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Source ofType(String type) {
            return type == null ? ASSET : valueOf(type.toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    /** The file's path in the playlist's assets folder, or its URL. */
    public String url;
    public String album;
    public String artist;
    public String year;
    public String description;
    public Source source;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = Source.ofType(type);
    }

    /** @return a sentinel item that is the same as no other */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    /** @return true when the url is added to the share text: a web link */
    public boolean showsUrl() {
        return source == Source.LINK;
    }

    /** @return true when the track may be downloaded into the cache */
    public boolean isDownloadable() {
        return source == Source.LINK;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** @return true when the other item is the same track */
    public boolean isSameAs(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("title", title).put("url", url).put("album", album).put("artist", artist)
                .put("year", year).put("description", description).put("source", source.name());
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.optString("title", null), json.getString("url"),
                json.optString("description", null), json.getString("source"));
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(url);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(description);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
