/*
 * Runs on the IntentService worker thread. It opens the named private file, reads it whole into
 * memory and parses it as the cache map's JSON. It then broadcasts the outcome to this app's
 * package with the filename attached, so the receiver can tell which load finished.
 */
package net.melvifen.ringtonetitanic123;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the audio cache's map from a file in the app's private files and broadcasts LOADED with
 * it (an empty map when there is no file yet), or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
        Intent result = new Intent("net.melvifen.ringtonetitanic123.AudioCacheLoader.broadcast.LOADED");
        try (InputStream in = openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until read returns -1 at the end of the stream.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            result.putExtra("net.melvifen.ringtonetitanic123.extra.AUDIO_CACHE", AudioCacheMap.fromJson(bytes.toString("UTF-8")));
        } catch (FileNotFoundException e) {
            result.putExtra("net.melvifen.ringtonetitanic123.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException | JSONException | RuntimeException e) {
            result.setAction("net.melvifen.ringtonetitanic123.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra("net.melvifen.ringtonetitanic123.extra.FILENAME", filename));
    }
}
