/*
 * Tests the Audio314552 screen as a user reaches it. Each test clears the playlist manager's
 * current playlist, taps the launcher's entries until one opens Audio314552, and starts that
 * screen through Host, which also runs the services it starts. The tests then read the playlist
 * manager's broadcasts, the saved JSON file and the RecyclerView's item count. They cover saving
 * and reloading the playlist, refreshing with the toolbar spinner, recreating the screen while a
 * track-info load is held back, and the toast shown when a track's tags cannot be read.
 */
package net.melvifen.ringtonetitanic123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/** What Audio314552 does that the other screens do not: its playlist file goes through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio314552Test {

    /**
     * The tests append names such as PLAYLIST_SAVED to this prefix to find the manager's
     * broadcasts.
     */
    private static final String BROADCAST = "net.melvifen.ringtonetitanic123.Audio314552.PlaylistManager.broadcast.";

    /**
     * Kept so a test can open the screen again with the same intent, as a second tap in the
     * launcher would.
     */
    private Intent opening;
    private Activity activity;

    @Before
    public void open() throws Exception {
        // Without this, a playlist left by an earlier test could be reused, and the first open
        // might not expand and save it.
        Audio314552_PlaylistManager.setCurrentPlaylist(null);
        opening = Host.tap(Host.launch(), "Audio314552");
        activity = Host.start(opening);
    }

    private RecyclerView.Adapter<?> list() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    }

    @Test
    public void theExpandedPlaylistIsSavedAndLoadedOnTheNextOpen() throws Exception {
        // The open in setup should have expanded the playlist into four tracks and saved it once
        // to the app's files folder.
        assertEquals(1, Host.broadcasts(BROADCAST + "PLAYLIST_SAVED").size());
        assertTrue(new File(activity.getFilesDir(), "Audio314552_playlist.json").exists());
        assertEquals(4, list().getItemCount());

        activity.finish();
        // Reopening with the same intent should load the saved file once and still show four
        // tracks.
        activity = Host.start(opening);
        assertEquals(1, Host.broadcasts(BROADCAST + "PLAYLIST_LOADED").size());
        assertEquals(4, list().getItemCount());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShown() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.refresh);
        MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the refresh is queued, the menu item shows an action view as its spinner.
        assertNotNull(refresh.getActionView());
        Host.runServices();
        // Two expansions: one from the open in setup and one from the refresh; the spinner goes
        // away once the services have run.
        assertEquals(2, Host.broadcasts(BROADCAST + "PLAYLIST_EXPANDED").size());
        assertNull(refresh.getActionView());
        assertEquals(4, list().getItemCount());
    }

    @Test
    public void aScreenRecreatedWhileTrackInfoLoadsOpensWithItsTracks() throws Exception {
        // Queued AsyncTasks are dropped, so the track-info load never finishes and the screen is
        // saved while it is still waiting.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // Position 1 is the second row of the list.
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(1);
        Host.contextMenu(row, activity.getString(R.string.audio_context_menu_track_info));
        Bundle state = new Bundle();
        ((Audio314552) activity).onSaveInstanceState(state);
        // The screen is rebuilt from the saved state with the same intent, as Android does after a
        // configuration change.
        activity = Robolectric.buildActivity(Audio314552.class, opening).setup(state).get();
        // Android shows the saved waiting dialog (id 3) again as it restores the screen; Robolectric leaves that to its caller.
        activity.showDialog(3);
        Host.runServices();
        // The restored screen must still list all four tracks after its services run.
        assertEquals(4, list().getItemCount());
    }

    @Test
    public void trackInfoThatCannotBeReadShowsAToast() throws Exception {
        String path = "Audio314552/deck.wav";
        // The key matches the one Host.decoder builds from an asset's start offset, so the failure
        // is tied to deck.wav only.
        DataSource source = DataSource.toDataSource("apk-offset:" + activity.getAssets().openFd(path).getStartOffset());
        // Reading this file's metadata now throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
        View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(1);
        Host.contextMenu(row, activity.getString(R.string.audio_context_menu_track_info));
        // Tags are read off the main thread, so the test polls until a toast appears.
        Host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
    }
}
