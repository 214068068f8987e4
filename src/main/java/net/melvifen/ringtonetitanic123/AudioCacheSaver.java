/*
 * Runs on the IntentService worker thread. It writes the parcelled map's JSON as UTF-8 to the
 * named private file, replacing what was there, then broadcasts SAVED or ERROR to this app's
 * package with the filename.
 */
package net.melvifen.ringtonetitanic123;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the audio cache's map to a file in the app's private files, then broadcasts SAVED or ERROR. */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("net.melvifen.ringtonetitanic123.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("net.melvifen.ringtonetitanic123.extra.AUDIO_CACHE");
        String result = "SAVED";
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(map.toJson().getBytes("UTF-8"));
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        sendBroadcast(new Intent("net.melvifen.ringtonetitanic123.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
                .putExtra("net.melvifen.ringtonetitanic123.extra.FILENAME", filename));
    }
}
