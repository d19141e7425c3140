/*
 * Runs the track tasks under Robolectric and checks what reaches their listeners.
 * AssetMetadataTask and RemoteMetadataTask read four tags through the shadow metadata retriever,
 * and LoadCallback fetches a stream's status page from a local HTTP server. Every listener appends
 * to one shared results list. The run helper executes a task, waits for it, drains the main looper
 * so the result gets delivered, then hands back the last entry. A test may start a server, which
 * stopServer shuts down after it.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Set by serve and stopped after each test; tests that start no server leave it null.
     */
    private HttpServer server;
    /** What the listeners received, in order. */
    private final List<Object> results = new ArrayList<>();

    /**
     * Both listeners append to results, so a test sees the last delivery whatever its kind:
     * metadata, a Track, or, on error, the URL and the code joined by a space.
     */
    private final TrackInfoCallback tagsCallback = m -> results.add(m);
    private final LoadCallback.Listener streamListener = new LoadCallback.Listener() {
        @Override
        public void onLoaded(Track track) {
            results.add(track);
        }

        @Override
        public void onError(String url, int code) {
            results.add(url + " " + code);
        }
    };

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the task to its end and delivers its result on the main looper. */
    @SafeVarargs
    private final <P> Object run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params);
        try {
            // Blocks until the background work ends; a task cancelled before it ran throws
            // CancellationException here, which is expected and swallowed.
            task.get();
        } catch (java.util.concurrent.CancellationException ignored) {
        }
        // The result reaches the listener through the main looper, which does not run on its own
        // here, so idling it is what makes the callback fire before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when no listener was called; a listener handed null also gives null, so callers
        // check the size as well.
        return results.isEmpty() ? null : results.get(results.size() - 1);
    }

    private static void addTags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    private static void assertTags(Object result) {
        TrackMetadata m = (TrackMetadata) result;
        assertEquals("Song", m.title);
        assertEquals("Artist", m.artist);
        assertEquals("Album", m.album);
        assertEquals("1999", m.year);
    }

    @Test
    public void assetTaskReadsTheFourTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        // The descriptor covers bytes 16 to 47 of the 64-byte file. The tags are keyed to that
        // same descriptor, offset and length, so the task finds them only if it opens the
        // retriever with all three.
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        addTags(DataSource.toDataSource(fd.getFileDescriptor(), 16, 32));

        assertTags(run(new AssetMetadataTask(tagsCallback), fd));
    }

    @Test
    public void remoteTaskReadsTagsOrGivesNull() throws Exception {
        // Tags are registered for this exact URL string, which the task has to pass to the
        // retriever as given.
        addTags(DataSource.toDataSource("http://127.0.0.1:8/song.mp3"));
        assertTags(run(new RemoteMetadataTask(tagsCallback), "http://127.0.0.1:8/song.mp3"));

        // nothing.mp3 has no tags registered: the task must still call the listener exactly once,
        // passing null.
        results.clear();
        assertNull(run(new RemoteMetadataTask(tagsCallback), "http://127.0.0.1:8/nothing.mp3"));
        assertEquals(1, results.size());
    }

    private String serve(String page) throws Exception {
        // Port 0 lets the system pick a free port, read back from the server's address below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, yet the returned URL ends in /stream: LoadCallback has to reach
        // the status page on the stream's host and port.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @Test
    public void streamStatusFillsTheTrack() throws Exception {
        // The page wraps one line of seven comma-separated fields. The title itself holds a comma,
        // so only the first six commas may split it: 12 current, 1 online, 40 peak, 100 max, 9
        // unique and 128 bitrate, then the title.
        String url = serve("<html><body>12,1,40,100,9,128,Artist - Song, live</body></html>");

        Track track = (Track) run(new LoadCallback(streamListener), url);
        assertEquals(12, track.currentListeners);
        assertEquals(1, track.onlineStatus);
        assertEquals(40, track.peakListeners);
        assertEquals(100, track.maxListeners);
        assertEquals(9, track.uniqueListeners);
        assertEquals(128, track.bitrate);
        assertEquals("Artist - Song, live", track.getCurrentSong());
    }

    @Test
    public void streamErrorsGiveTheUrlAndACode() throws Exception {
        // A page that is not a status line, then no status page (404), then no server at all.
        String url = serve("<html><body>Welcome</body></html>");
        assertEquals(url + " -1", run(new LoadCallback(streamListener), url));

        // With no context left that matches the path, the server answers 404.
        server.removeContext("/7.html");
        assertEquals(url + " -3", run(new LoadCallback(streamListener), url));

        // Nulled so stopServer does not stop it a second time; the URL now points at a closed
        // port.
        server.stop(0);
        server = null;
        assertEquals(url + " -2", run(new LoadCallback(streamListener), url));
    }

    @Test
    public void cancelledTaskCallsNoListener() throws Exception {
        // Cancelled before execute, the task must end without calling onLoaded or onError,
        // whatever the page holds.
        String url = serve("1,1,1,1,1,1,Song");
        LoadCallback task = new LoadCallback(streamListener);
        task.cancel(true);

        run(task, url);
        assertEquals(0, results.size());
    }
}
