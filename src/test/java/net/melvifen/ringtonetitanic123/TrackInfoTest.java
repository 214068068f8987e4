/*
 * Tests the three track-info tasks: RemoteInfoTask against a local HTTP server that serves a
 * status page, and AssetInfoTask and AudioInfoLoader against metadata registered with
 * Robolectric's retriever. Each task is built with a callback that appends to results. The helpers
 * wait on the task, idle the main looper so the callback runs, and return the last result. A
 * cancelled task must leave results empty.
 */
package net.melvifen.ringtonetitanic123;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/** The track info tasks, as the screens start them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    /**
     * The assertions map the fields in order: current listeners 3, online 1, peak 10, max 100,
     * unique 5, bitrate 128, then the stream name.
     */
    private String statusPage = "<html><body>3,1,10,100,5,128,Titanic Radio</body></html>";
    private final List<Object> results = new ArrayList<>();

    @Before
    public void serveStatus() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back with getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, yet the task is given a /stream URL, so the task fetches this
        // page from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] page = statusPage.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ShoutcastInfo status() throws Exception {
        RemoteInfoTask task = new RemoteInfoTask(results::add);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        // get waits for the background work, and idling then runs the callback on the main looper.
        task.get();
        Host.idle(0);
        return (ShoutcastInfo) results.get(results.size() - 1);
    }

    private TrackInfo tags(AsyncTask<?, ?, TrackInfo> task) throws Exception {
        task.get();
        Host.idle(0);
        return (TrackInfo) results.get(results.size() - 1);
    }

    @Test
    public void aLiveStreamsStatusIsParsed() throws Exception {
        ShoutcastInfo info = status();
        assertEquals("Titanic Radio", info.getStreamName());
        assertEquals(1, info.online);
        assertEquals(3, info.currentListeners);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
    }

    @Test
    public void anUnreadableStatusGivesTheEmptyInfo() throws Exception {
        statusPage = "<html><body>Not here</body></html>";
        // assertSame requires the one shared empty instance, both for a page it cannot parse and
        // once the server is stopped.
        assertSame(ShoutcastInfo.empty(), status());
        server.stop(0);
        assertSame(ShoutcastInfo.empty(), status());
    }

    @Test
    public void anAssetsTagsComeBack() throws Exception {
        Host.decoder(1000);
        String path = "Audio314551/bell.wav";
        // Tags are keyed by the asset's offset within the APK, the same source the task's file
        // descriptor opens.
        DataSource source = DataSource.toDataSource("apk-offset:" + Host.app().getAssets().openFd(path).getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "White Star");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1912");
        TrackInfo info = tags(new AssetInfoTask(results::add).execute(Host.app().getAssets().openFd(path)));
        assertEquals("White Star", info.artist);
        assertEquals("1912", info.year);

        // The device's decoder refuses a file that is not there.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/gone.wav"), new IllegalArgumentException());
        // The registered exception makes AudioInfoLoader deliver null to the callback.
        assertNull(tags(new AudioInfoLoader(results::add).execute("/sdcard/gone.wav")));
    }

    @Test
    public void aCancelledTaskDoesNotCallBack() throws Exception {
        RemoteInfoTask task = new RemoteInfoTask(results::add);
        task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
        // Cancelling right after execute makes get throw CancellationException, and the callback
        // must never run.
        task.cancel(true);
        try {
            task.get();
        } catch (CancellationException expected) {
            // as cancelled
        }
        Host.idle(0);
        assertTrue(results.isEmpty());
    }
}
