/*
 * Starts SetRingtoneService with an audio item, its asset folder and a RingtoneManager type, runs
 * it, then reads the system default for that type. Success means the bytes behind the new default
 * URI equal the asset's bytes, with one RINGTONE_SET broadcast for each call. A folder without the
 * asset must give one ERROR broadcast and leave the default unset. The playlist is rebuilt before
 * each test from the 314551 resource arrays.
 */
package net.melvifen.ringtonetitanic123;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** SetRingtoneService, started with the intent that the screens send. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The service's extras and broadcasts share this prefix.
     */
    private static final String P = "net.melvifen.ringtonetitanic123.SetRingtoneService.";

    private Playlist playlist;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Host.app());
        // The Audio314551 prefix matches the folder the expected asset bytes are read from.
        expander.key = "Audio314551/playlist_794984_417767_314551";
        playlist = expander.withResources(Host.app(), R.array.Audio314551_track_files, R.array.Audio314551_track_titles,
                R.array.Audio314551_track_descriptions, R.array.Audio314551_track_types).build();
    }

    private static void set(AudioItem item, String folder, int type) throws Exception {
        Host.app().startService(new Intent(Host.app(), SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type));
        Host.runServices();
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at end of stream; the buffer size only limits each
            // chunk.
            for (int n = stream.read(buffer); n > 0; n = stream.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }

    @Test
    public void eachTypeIsSetToTheTrack() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // Tracks 0, 1 and 2 go to ringtone, notification and alarm in turn, so each type points at
        // a different file.
        for (int i = 0; i < types.length; i++) {
            set(playlist.getItem(i), playlist.folder, types[i]);
            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), types[i]);
            assertArrayEquals(read(Host.app().getAssets().open("Audio314551/" + playlist.getUrl(i))),
                    read(Host.app().getContentResolver().openInputStream(tone)));
        }
        assertEquals(3, Host.broadcasts(P + "RINGTONE_SET").size());
    }

    @Test
    public void aMissingAssetIsAnError() throws Exception {
        set(playlist.getItem(0), "Nowhere", RingtoneManager.TYPE_ALARM);
        assertEquals(1, Host.broadcasts(P + "ERROR").size());
        // The failed call must leave the alarm default unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM));
    }
}
