/*
 * Sets a track as the ringtone, notification sound or alarm sound for the type that a started
 * intent names. It reads the AudioItem, its playlist folder and the type from the intent, opens
 * the track with open, and copies the bytes into the public folder for that type. It then
 * registers the copy in MediaStore and makes its URI the default for the type. From Android Q the
 * MediaStore row is inserted first and written through its URI; before Q the file is written by
 * path and the row is inserted after the copy. Every intent ends in one broadcast: RINGTONE_SET,
 * or ERROR with a message when an IOException or RuntimeException is thrown.
 */
package net.melvifen.ringtonetitanic123;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the matching
 * public folder, registers it in MediaStore, makes it the default, and broadcasts RINGTONE_SET or
 * ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix shared by the extra keys and the broadcast actions, so senders and receivers must
     * build their names from the same string.
     */
    private static final String P = "net.melvifen.ringtonetitanic123.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type extra means a ringtone.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as success; the catch block only changes its action and adds a
        // message, so one broadcast goes out whether or not the copy works.
        Intent result = new Intent(P + "RINGTONE_SET");
        try (InputStream in = open(item, folder)) {
            // Any type other than alarm or notification, including the ringtone default, goes to
            // the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The name is the last segment of the URL's path, e.g. "sounds/bell.ogg" gives
            // "bell.ogg"; before Q it also names the copied file.
            String name = new File(Uri.parse(item.url).getPath()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes from the extension alone: ".mp3" is audio/mpeg, ".ogg" is
            // audio/ogg, and any other name is audio/x-wav.
            values.put(MediaStore.MediaColumns.MIME_TYPE, name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : "audio/x-wav");
            // Each flag is true only for its own type, so a ringtone row gets IS_RINGTONE alone.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            OutputStream out;
            Uri tone;
            // From Q the row is placed by RELATIVE_PATH, and its inserted URI is both where the
            // bytes go and the value made default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                tone = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(tone);
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // mkdirs creates the public folder when it is absent; if that fails,
                // FileOutputStream throws and the ERROR broadcast goes out.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                // The stored path lets the later insert choose its content URI from the file's
                // location.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // A null tone marks the pre-Q path, where the row is inserted only once the file
                // is written.
                tone = null;
            }
            // The output has its own try block so it is closed, and the file complete, before the
            // row is inserted and the default is changed.
            try (OutputStream copy = out) {
                byte[] buffer = new byte[8192];
                // Copies 8 KB at a time until read returns -1 at the end of the stream.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    copy.write(buffer, 0, n);
                }
            }
            if (tone == null) {
                // The content URI is chosen from the saved DATA path, so the row goes into the
                // table that matches where the file was written.
                tone = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(values.getAsString(MediaStore.MediaColumns.DATA)), values);
            }
            // Runs last, so the default changes only after the tone is fully written and
            // registered.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, tone);
        } catch (IOException | RuntimeException e) {
            result.setAction(P + "ERROR").putExtra("net.melvifen.ringtonetitanic123.extra.ERROR_MESSAGE", "Cannot set " + (item == null ? null : item.url) + ": " + e.getMessage());
        }
        // The DEFAULT category is added to success and error broadcasts alike.
        sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** Opens the track: an asset in the playlist's folder, a URL, or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset tracks resolve under the playlist's folder when one is given: folder "Audio314551"
        // with url "bell.wav" opens "Audio314551/bell.wav"; a null or empty folder opens the url
        // as it stands.
        if (item.isAsset()) {
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
        }
        // Any url containing "://" is opened as a URL stream; anything else is read as a local
        // file path.
        return item.url.contains("://") ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }
}
