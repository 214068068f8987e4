/*
 * Reads the title, artist, album and year tags from an asset's file descriptor on a background
 * thread and hands the result to a callback on the main thread. Reading the tags and releasing the
 * retriever go through AudioInfoLoader's static helpers.
 */
package net.melvifen.ringtonetitanic123;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Reads an asset's tags, then calls back with them, or with null when they cannot be read. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoLoadTask {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is read. Try-with-resources closes it before the finally block
        // releases the retriever, and any failure, including one from closing, gives null.
        try (AssetFileDescriptor file = files[0]) {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return AudioInfoLoader.tags(retriever);
        } catch (Exception e) {
            return null;
        } finally {
            AudioInfoLoader.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
