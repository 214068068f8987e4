/*
 * Downloads an HTTP resource to a file on the IntentService worker thread and reports each outcome
 * by broadcasts sent only to this app's package. onStartCommand takes CANCEL intents at once, on
 * the main thread, and records their URI in a set it shares with the worker. Other intents are
 * queued for onHandleIntent. It streams into a .part file, checks that set between reads, and
 * renames the file into place only when no cancel was recorded.
 */
package net.melvifen.ringtonetitanic123;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED
 * or ERROR. The CANCEL action stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String P = "net.melvifen.ringtonetitanic123.";

    /**
     * The set is concurrent because onStartCommand adds to it on the main thread while the worker
     * thread reads and removes from it.
     */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is handled here instead of being queued, so it can reach a download that is
        // already running; it starts no work of its own.
        if (intent != null && (P + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(P + "extra.FROM_URI"));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(P + "extra.FROM_URI");
        String toPath = intent.getStringExtra(P + "extra.TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        // The result starts as DOWNLOADED; the cancel and error paths change only its action and
        // keep its extras.
        Intent result = new Intent(P + "FileDownloader.broadcast.DOWNLOADED");
        try {
            // The network is skipped when the target exists and OVERWRITE is unset; no .part file
            // is made then, so the result is DOWNLOADED unless a cancel is pending.
            if (intent.getBooleanExtra(P + "extra.OVERWRITE", false) || !target.exists()) {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(P + "extra.ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                // Only the media type is kept, so "audio/mpeg; charset=x" becomes "audio/mpeg"; a
                // missing header becomes the string "null".
                String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
                ArrayList<String> refused = intent.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
                if (refused != null && refused.contains(type)) {
                    throw new IOException("Unacceptable type " + type + " for " + fromUri);
                }
                broadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING"), fromUri, toPath);
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    // Reading stops at the end of the stream or as soon as a cancel for this URI
                    // is recorded, leaving a partial .part file.
                    for (int n = in.read(buffer); n > 0 && !cancelled.contains(fromUri); n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            // remove both tests for a cancel and clears it, so a later download of the same URI is
            // not stopped by an old cancel.
            if (cancelled.remove(fromUri)) {
                result.setAction(P + "FileDownloader.broadcast.CANCELLED");
            } else if (part.exists() && !part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            result.putExtra(P + "extra.AUTOPLAY", intent.getBooleanExtra(P + "extra.AUTOPLAY", false));
        } catch (IOException | RuntimeException e) {
            result.setAction(P + "FileDownloader.broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // This runs on every path: after a rename .part is gone, and otherwise a partial or failed
        // copy is discarded.
        part.delete();
        broadcast(result, fromUri, toPath);
    }

    private void broadcast(Intent intent, String fromUri, String toPath) {
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra(P + "extra.FROM_URI", fromUri).putExtra(P + "extra.TO_PATH", toPath));
    }
}
