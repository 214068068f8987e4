/*
 * Tests AudioCacheService's download, cancel, error, delete and cache-file jobs. A local
 * HttpServer answers every path with the same eight-byte body, typed text/html for paths ending in
 * .html and audio/wav for all others, and records the Accept header it was sent. Most tests start
 * the service with an intent through request, and Host.runServices keeps delivering started
 * intents until none remain. That includes intents the cache starts in turn, so one request runs a
 * download to its end. Results are read from the running instance and from the cache's broadcasts.
 */
package net.melvifen.ringtonetitanic123;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/** The audio cache's jobs, through AudioCacheService started and bound as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String P = "net.melvifen.ringtonetitanic123.";
    /**
     * The body begins with "RIFF", like a WAV file; every download should copy it byte for byte.
     */
    private static final byte[] SOUND = {'R', 'I', 'F', 'F', 1, 2, 3, 4};

    private HttpServer server;
    /**
     * The Accept header of the latest request, read by the tests to check what the downloader asks
     * for.
     */
    private String accepted;

    @Before
    public void serveTracks() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            accepted = exchange.getRequestHeaders().getFirst("Accept");
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html" : "audio/wav");
            // The declared length matches the body, so the client reads exactly these eight bytes.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SOUND);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Stops with no wait, so the port is released before the next test starts.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Sends one cache action with the track URI and autoplay off, runs every service started as a
     * result, and returns the running instance, which is the same one across calls in a test.
     */
    private static AudioCacheService request(String action, String uri) throws Exception {
        Host.app().startService(new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", false));
        Host.runServices();
        return Host.service(AudioCacheService.class);
    }

    @Test
    public void downloadsTracksIntoTheCacheAndDeletesThem() throws Exception {
        AudioCacheService cache = request("DOWNLOAD", url("/one.wav"));
        request("DOWNLOAD", url("/two.wav"));
        // The downloader asked for any audio type.
        assertEquals("audio/*", accepted);
        for (String track : new String[] {url("/one.wav"), url("/two.wav")}) {
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemStatus(track));
            assertTrue(cache.isCached(track));
            File copy = new File(cache.getItemPath(track));
            // Each copy sits directly in the cache directory, not in a subfolder.
            assertEquals(new File(cache.getCacheDirectory()), copy.getParentFile());
            assertArrayEquals(SOUND, Files.readAllBytes(copy.toPath()));
        }
        // Each of the two tracks sent one DOWNLOADING and one DOWNLOADED broadcast.
        assertEquals(2, Host.broadcasts(P + "AudioCache.broadcast.DOWNLOADING").size());
        assertEquals(2, Host.broadcasts(P + "AudioCache.broadcast.DOWNLOADED").size());

        // The path is read before the delete, while the item is still in the cache.
        File copy = new File(cache.getItemPath(url("/one.wav")));
        request("DELETE", url("/one.wav"));
        // Waits for the DELETED broadcast before checking the file, so the deletion may finish
        // after request returns.
        Host.await(() -> !Host.broadcasts(P + "AudioCache.broadcast.DELETED").isEmpty());
        assertFalse(copy.exists());
        assertFalse(cache.isCached(url("/one.wav")));
        // Deleting one track leaves the other cached.
        assertTrue(cache.isCached(url("/two.wav")));
    }

    @Test
    public void aDownloadCancelledWhileQueuedIsNotCached() throws Exception {
        // The service is called directly rather than through intents, so its queued work stays
        // among the started intents until the test hands it over.
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.downloadItem(url("/one.wav"), false, false);
        cache.cancelDownload(url("/one.wav"));
        // The downloader is built outside Host, so the test controls when it receives each intent.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Pausing the background loopers queues the download and the cancel before either runs, as
        // if the cancel came while the download was still waiting.
        Host.pauseWorkers();
        downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 1);
        Intent cancel = shadowOf(Host.app()).getNextStartedService();
        // The second intent the cache started is the downloader's CANCEL.
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        // Both queued intents now run in order; Host.idle then lets the results reach the cache on
        // the main thread.
        Host.runWorkers();
        Host.idle(0);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemStatus(url("/one.wav")));
        assertFalse(cache.isCached(url("/one.wav")));
    }

    @Test
    public void aDownloadThatFailsEndsInError() throws Exception {
        int closedPort;
        // A port that was bound and then closed has no listener, so connecting to it fails.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String nowhere = "http://127.0.0.1:" + closedPort + "/gone.wav";
        AudioCacheService cache = request("DOWNLOAD", nowhere);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(nowhere));
        // A page where a sound was expected is refused.
        request("DOWNLOAD", url("/page.html"));
        // The body is the same one that succeeds elsewhere; only the text/html type differs.
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemStatus(url("/page.html")));
        assertFalse(cache.isCached(url("/page.html")));
        // Each failed download sent one ERROR broadcast.
        assertEquals(2, Host.broadcasts(P + "AudioCache.broadcast.ERROR").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void switchingTheCacheFileKeepsEachMap() throws Exception {
        // Reaches the service through onBind and the binder's weak reference, as a bound screen
        // would; it is the same instance Host keeps running.
        AudioCacheService cache = ((ServiceBinder<AudioCacheService>) Host.service(AudioCacheService.class).onBind(
                new Intent(Host.app(), AudioCacheService.class))).serviceRef.get();
        // Each switch is followed by runServices so that any work it starts finishes before the
        // next step.
        cache.switchCacheFile("Audio314551_cache.dat");
        Host.runServices();
        request("DOWNLOAD", url("/one.wav"));

        cache.switchCacheFile("Audio314552_cache.dat");
        Host.runServices();
        // The second cache file's map does not hold a track that was downloaded under the first.
        assertFalse(cache.containsItem(url("/one.wav")));

        cache.switchCacheFile("Audio314551_cache.dat");
        Host.runServices();
        // Switching back brings the first file's map back, with the track still cached.
        assertTrue(cache.isCached(url("/one.wav")));
        assertEquals(2, Host.broadcasts(P + "AudioCache.broadcast.SAVED").size());
    }
}
