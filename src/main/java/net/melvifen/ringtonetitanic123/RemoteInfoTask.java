package net.melvifen.ringtonetitanic123;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server's /7.html page: current listeners, stream
 * status, peak, max, unique listeners, bitrate and song title. It always calls back, with
 * ShoutcastInfo.empty() when the status cannot be read.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoLoadTask {

    public interface DownloadCallback {
        void onShoutcastInfoReceived(ShoutcastInfo info);

        /**
         * Reports the page read: its text and HTTP code, or -1 when it is not a status line, -2 when
         * the server cannot be reached, -3 when it answers with an error code.
         */
        default void onResponse(String html, int code) {
        }
    }

    private final DownloadCallback callback;
    private String html = "";
    private int code;

    public RemoteInfoTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        Uri stream = Uri.parse(urls[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme() + "://" + stream.getAuthority() + "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                code = -3;
                return ShoutcastInfo.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                html = bytes.toString("UTF-8");
            }
            String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
            ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (IOException e) {
            code = -2;
        } catch (RuntimeException e) {
            code = -1;
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        callback.onResponse(html, code);
        callback.onShoutcastInfoReceived(info);
    }
}
