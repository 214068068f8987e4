/*
 * Runs each of the five audio screens as one parameterized case. Each case opens the launcher,
 * taps the screen's entry, and keeps the started activity, its AudioService, and a track list
 * built from the screen's own resource arrays. The tests drive the screen through clicks,
 * options-menu items, context menus and dialogs, then check the views and the service's state.
 * Most actions are followed by running the queued services, so the service has handled the request
 * before the asserts. Expected titles come from the same arrays the screen uses, so the checks
 * follow any change to those arrays.
 */
package net.melvifen.ringtonetitanic123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** Each screen's jobs, run from the launcher as a person would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /** Each screen, and whether its track info shows the file's tags. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The name doubles as the resource prefix that array() builds ids from. The flag is true
        // only for 314552, 314554 and 314555, the screens whose track info must show the artist
        // tag.
        return Arrays.asList(new Object[][] {{"Audio314551", false}, {"Audio314552", true}, {"Audio314554", true}, {"Audio314555", true}, {"Audio314556", false}});
    }

    private final String screen;
    private final boolean showsTags;
    /**
     * Kept so that a screen can be finished and started again exactly as the launcher started it.
     */
    private Intent opening;
    private Activity activity;
    private AudioService service;
    private Playlist tracks;
    private String[] titles;

    public ScreenTest(String screen, boolean showsTags) {
        this.screen = screen;
        this.showsTags = showsTags;
    }

    @Before
    public void open() throws Exception {
        // Storage is marked as mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        opening = Host.tap(Host.launch(), screen);
        activity = Host.start(opening);
        service = Host.service(AudioService.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
        // The key is only screen + "/playlist", and the test uses this list only for its titles,
        // urls and descriptions.
        expander.key = screen + "/playlist";
        tracks = expander.withResources(activity, array("files"), array("titles"), array("descriptions"), array("types")).build();
        titles = new String[tracks.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tracks.getItem(i).title;
        }
    }

    /** The screen's track array of the given kind. */
    private int array(String kind) {
        // Builds names such as Audio314551_track_files. getIdentifier returns 0 when there is no
        // such array.
        return activity.getResources().getIdentifier(screen + "_track_" + kind, "array", activity.getPackageName());
    }

    private View row(int position) {
        // findViewByPosition returns null for a row that is not laid out, so a bad position shows
        // up as a NullPointerException in the caller.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Runs the services after the click so that the button's request has reached AudioService
     * before any assert.
     */
    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        Host.runServices();
    }

    @Test
    public void opensWithItsTracksAndPlaysTheFirst() {
        assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 1 holds the second track.
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // Opening the screen alone starts the first track playing.
        assertTrue(service.isPlaying());
        assertEquals(titles[0], service.getNowPlayingText());
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlays() throws Exception {
        row(1).performClick();
        Host.runServices();
        assertEquals(titles[1], service.getNowPlayingText());
        assertEquals(titles[1], text(R.id.track_title));
        // The seek bar's maximum is the track length in milliseconds, and the total label shows it
        // as m:ss, so 3000 ms reads 0:03.
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(3000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
    }

    @Test
    public void aFreshOpenLeavesThePlayingTrackPlaying() throws Exception {
        row(1).performClick();
        Host.runServices();
        // Restarting from the same intent must keep track 1 playing rather than begin again at
        // track 0.
        activity.finish();
        activity = Host.start(opening);
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getNowPlayingText());
    }

    @Test
    public void aScreenStoppedBeforeItsPlayerConnectsUnbindsIt() {
        // Counts the bound connections first. Creating, starting and stopping a second screen with
        // no idle in between must leave the count unchanged.
        int bound = shadowOf(Host.app()).getBoundServiceConnections().size();
        Robolectric.buildActivity(activity.getClass(), opening).create().start().stop();
        assertEquals(bound, shadowOf(Host.app()).getBoundServiceConnections().size());
    }

    @Test
    public void theTransportButtonsWork() throws Exception {
        click(R.id.pause);
        assertTrue(service.isPaused());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is invisible after 500 ms and visible again
        // after another 500 ms.
        Host.idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        Host.idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Next from track 0 gives track 1, and prev returns to track 0.
        click(R.id.next);
        assertEquals(titles[1], service.getNowPlayingText());
        click(R.id.prev);
        assertEquals(titles[0], service.getNowPlayingText());
    }

    @Test
    public void theSeekBarSeeks() throws Exception {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag, and 1500 ms is checked within 20 ms. The label reads
        // 0:01 because 1.5 s is shown as whole seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        Host.idle(0);
        assertEquals(1500, service.getPosition(), 20);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception {
        // One tap on the repeat indicator gives ONE_TRACK and one tap on shuffle gives SHUFFLE.
        // The menu item then moves repeat on to ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        activity.finish();
        activity = Host.start(opening);
        // A PopupMenu supplies a real Menu to inflate into, so the restarted screen's checked
        // items can show that both modes were kept.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theCurrentTrackIsShared() throws Exception {
        menu(R.id.share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is listening_to filled with the first track's title, since nothing else
        // has played.
        assertEquals(activity.getString(R.string.listening_to, titles[0]), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackAndStop() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertTrue(service.isStopped());
    }

    private Dialog trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the latest dialog only if it is showing and holds title_text, which tells the
        // track info dialog apart from the progress dialog; otherwise it returns null.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    @Test
    public void trackInfoShowsTheTrack() throws Exception {
        String asset = screen + "/" + tracks.getUrl(1);
        // The retriever's metadata is keyed by the asset's start offset within the APK, so the
        // artist tag belongs to track 1's file as the screen opens it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("apk-offset:" + activity.getAssets().openFd(asset).getStartOffset()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "White Star");
        Host.contextMenu(row(1), activity.getString(R.string.audio_context_menu_track_info));
        // Waits for the dialog to appear before reading its views.
        Host.await(() -> trackInfoDialog() != null);
        TextView artist = (TextView) trackInfoDialog().findViewById(R.id.artist_text);
        // Screens with showsTags false must not show the tag visibly, and the others must show
        // exactly "White Star".
        assertEquals(showsTags, artist.isShown() && "White Star".contentEquals(artist.getText()));
        assertEquals(titles[1], ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
        assertEquals(tracks.getItem(1).description, ((TextView) trackInfoDialog().findViewById(R.id.description_text)).getText().toString());
        trackInfoDialog().dismiss();

        // Cancelling the progress dialog cancels the fetch: no track info follows.
        Host.contextMenu(row(2), activity.getString(R.string.audio_context_menu_track_info));
        // Cancels the progress dialog straight after the request. The sleep and idle give any late
        // result a chance to arrive before the check that no info dialog shows.
        ShadowDialog.getLatestDialog().cancel();
        Thread.sleep(200);
        Host.idle(0);
        assertNull(trackInfoDialog());
    }

    @Test
    public void aToneIsSetOnceThePermissionsAreGranted() throws Exception {
        // With WRITE_SETTINGS errored, the screen has to ask first, and its positive button sends
        // the user to the system settings screen for a result.
        shadowOf((AppOpsManager) activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        Host.contextMenu(row(1), activity.getString(R.string.audio_context_menu_alarm_sound));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf((AppOpsManager) activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once settings are allowed, the screen next asks for storage, and no alarm tone is set
        // yet.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Intent storage = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result carries permission names and grant results as the system would send them.
        shadowOf(activity).receiveResult(storage, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        // The tone is set through a service, so the queued services are run before checking the
        // alarm default.
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // With both permissions, a tone is set at once.
        Host.contextMenu(row(2), activity.getString(R.string.audio_context_menu_ringtone));
        Host.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        // The ringtone default is set and SetRingtoneService announces it with a broadcast.
        assertFalse(Host.broadcasts("net.melvifen.ringtonetitanic123.SetRingtoneService.RINGTONE_SET").isEmpty());
    }

    @Test
    public void aTrackIsShared() throws Exception {
        Host.contextMenu(row(2), activity.getString(R.string.audio_context_menu_share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only contains is checked, since the share text wraps the title in more words.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(titles[2]));
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        menu(android.R.id.home);
        // Up starts HomeActivity explicitly.
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
