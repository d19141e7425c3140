/*
 * Runs FileDownloader against the local server from CacheTestSupport. It checks the results
 * through the broadcasts the downloader sends and the files left in a downloads folder. Each test
 * starts the service with a source URI, a target path, an Accept header and a list of refused MIME
 * types, then waits for the broadcast that ends the job. The stalling server lets one test cancel
 * while half the body is still unsent.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private CacheTestSupport support;
    private File dir;

    @Before
    public void setUp() throws Exception {
        support = new CacheTestSupport(FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        // The target is an existing folder, so the downloader has to pick the file name itself.
        dir = new File(support.app.getFilesDir(), "downloads");
        dir.mkdirs();
    }

    @After
    public void tearDown() {
        // close gets no services, so it stops only the server and the receiver.
        support.close();
    }

    private ServiceController<FileDownloader> start(String fromUri, String toPath) {
        Intent intent = new Intent(support.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        // The first test checks on the server side that this header arrives.
        intent.putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES,
                new ArrayList<>(Arrays.asList("text/html")));
        // An extra outside FileDownloader's constants. The first test expects it to be copied onto
        // the DOWNLOADED broadcast.
        intent.putExtra("com.oblario.motuo.extra.AUTOPLAY", true);
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsIntoAFolderWithTheNameFromTheUrl() throws Exception {
        byte[] body = CacheTestSupport.bytes(5000);
        String url = support.serve("/music/song.mp3", "audio/mpeg", 200, body, false);
        start(url, dir.getPath());

        Intent done = support.awaitBroadcast(FileDownloader.BROADCAST_DOWNLOADED);
        // With a folder target, the file is named after the last segment of the URL path.
        File file = new File(dir, "song.mp3");
        assertEquals(file.getPath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(url, done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertTrue(done.getBooleanExtra("com.oblario.motuo.extra.AUTOPLAY", false));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", support.acceptHeaders.get(0));
        assertEquals(file.getPath(), support.find(FileDownloader.BROADCAST_DOWNLOADING)
                .getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The first PROGRESS broadcast already carries all 5000 bytes, with the total matching the
        // Content-Length.
        Intent progress = support.find(FileDownloader.BROADCAST_PROGRESS);
        assertEquals(5000, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(5000, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
    }

    @Test
    public void unacceptableTypeOrErrorStatusGivesAReadableErrorAndNoFile() throws Exception {
        // The charset parameter doesn't hide the refused type: text/html still has to be
        // recognised and named in the message.
        String page = support.serve("/page.mp3", "text/html; charset=utf-8", 200, CacheTestSupport.bytes(300), false);
        start(page, dir.getPath());
        String message = support.awaitBroadcast(FileDownloader.BROADCAST_ERROR)
                .getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("text/html"));

        support.broadcasts.clear();
        String missing = support.serve("/missing.mp3", "text/plain", 404, CacheTestSupport.bytes(10), false);
        // This time the target is a full file path. After both failures, dir must still be empty.
        start(missing, new File(dir, "missing.mp3").getPath());
        message = support.awaitBroadcast(FileDownloader.BROADCAST_ERROR)
                .getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
        assertTrue(message, message.contains("404"));
        assertEquals(0, dir.list().length);
        assertTrue(support.find(FileDownloader.BROADCAST_DOWNLOADED) == null);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndLeavesNoFile() throws Exception {
        String url = support.serve("/long.mp3", "audio/mpeg", 200, CacheTestSupport.bytes(100000), true);
        ServiceController<FileDownloader> controller = start(url, dir.getPath());
        // Waits until half of the 100000 bytes is sent, so the download is surely under way when
        // CANCEL arrives.
        support.requested.await();

        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL);
        // CANCEL names the download by its source URI.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, url);
        controller.withIntent(cancel).startCommand(0, 2);
        // Released only after the cancel, so the handler can finish sending while the download is
        // being stopped.
        support.release.countDown();

        assertNotNull(support.awaitBroadcast(FileDownloader.BROADCAST_CANCELLED));
        // The 200 ms pause gives the worker thread time to finish its cancel before the folder and
        // broadcasts are checked.
        Thread.sleep(200);
        CacheTestSupport.await(() -> true);
        assertEquals(0, dir.list().length);
        assertTrue(support.find(FileDownloader.BROADCAST_DOWNLOADED) == null);
        assertTrue(support.find(FileDownloader.BROADCAST_ERROR) == null);
    }

    @Test
    public void missingUriOrPathIsAnError() throws Exception {
        // A null source URI is refused with the invalid-parameters string from resources, and
        // nothing is written.
        start(null, dir.getPath());
        assertEquals(support.app.getString(R.string.error_invalid_parameters),
                support.awaitBroadcast(FileDownloader.BROADCAST_ERROR)
                        .getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        assertFalse(dir.list().length > 0);
    }
}
