/*
 * Robolectric tests drive AudioCacheService both through intents passed to onStartCommand and
 * through the methods the screens call on it, and check the files, map states and broadcasts that
 * result. CacheTestSupport serves HTTP bodies, records the broadcasts named in setUp, runs the
 * next service the code under test started and polls with await. The service only queues
 * FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater work, so tests start that
 * work by hand before waiting for its broadcast. Every service built goes into a list that
 * tearDown hands back to the support class.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for command and broadcast actions: A is joined with a command name such as
     * DOWNLOAD, and B with an event name such as DOWNLOADED.
     */
    private static final String A = "com.oblario.motuo.AudioCache.action.";
    private static final String B = "com.oblario.motuo.AudioCache.broadcast.";
    private static final String FROM_URI = "com.oblario.motuo.extra.FROM_URI";
    private CacheTestSupport support;
    private AudioCacheService service;
    private final List<AudioCacheService> services = new ArrayList<>();

    private AudioCacheService newService() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(created);
        return created;
    }

    @Before
    public void setUp() throws Exception {
        // The support object is given the six broadcast actions that the tests wait on or inspect.
        support = new CacheTestSupport(B + "DOWNLOADED", B + "DELETED", B + "ALREADY_IN_CACHE", B + "LOADED",
                B + "SAVED", B + "STATUS_CHANGE");
        service = newService();
    }

    @After
    public void tearDown() {
        support.close(services.toArray(new AudioCacheService[0]));
    }

    private Intent command(String action, String fromUri) {
        Intent intent = new Intent(A + action);
        intent.putExtra(FROM_URI, fromUri);
        return intent;
    }

    /** Downloads a file through the service and FileDownloader; returns its URL. */
    private String download(String path, byte[] body) throws Exception {
        String url = support.serve(path, "audio/mpeg", 200, body, false);
        // onStartCommand only queues the work. The download happens once startNext runs the
        // FileDownloader the service started, and await polls until the service counts the URL as
        // cached.
        service.onStartCommand(command("DOWNLOAD", url), 0, 1);
        support.startNext(FileDownloader.class);
        CacheTestSupport.await(() -> service.isCached(url));
        return url;
    }

    /**
     * Writes a cache map file directly, with the downloaded flag true exactly when a path is
     * given, so tests can load maps the service did not write.
     */
    private void saveMap(String filename, String key, CacheItem.CacheState state, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setState(key, state);
        map.setDownloaded(key, path != null);
        map.setPath(key, path);
        map.save(support.app, filename);
    }

    @Test
    public void downloadLandsInTheCacheDirAndSendsTheAutoplayIntent() throws Exception {
        byte[] body = CacheTestSupport.bytes(4000);
        String url = support.serve("/tracks/one.mp3", "audio/mpeg", 200, body, false);
        Intent intent = command("DOWNLOAD", url);
        intent.putExtra("com.oblario.motuo.extra.AUTOPLAY", true);
        intent.putExtra("com.oblario.motuo.extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(support.app, 0,
                new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        // The item is already QUEUED straight after the command, before the downloader has run.
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
        support.startNext(FileDownloader.class);

        assertEquals(url, support.awaitBroadcast(B + "DOWNLOADED").getStringExtra(FROM_URI));
        List<String> states = new ArrayList<>();
        for (Intent each : support.broadcasts) {
            if (each.getAction().equals(B + "STATUS_CHANGE")) states.add(each.getStringExtra("com.oblario.motuo.extra.STATUS"));
        }
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        File file = new File(service.getCachedPath(url));
        // The cached file takes the URL's last path segment, under audio_cache in the app's files
        // directory.
        assertEquals(new File(support.app.getFilesDir(), "audio_cache/one.mp3"), file);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertTrue(service.getCacheItem(url).cached);
        // The autoplay PendingIntent arrives as an app-wide broadcast once the download has
        // completed.
        assertEquals("test.PLAY", shadowOf(support.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String url = download("/two.mp3", CacheTestSupport.bytes(100));
        File file = new File(service.getCachedPath(url));
        assertTrue(file.exists());

        service.onStartCommand(command("DELETE", url), 0, 2);
        assertEquals(file.getPath(), support.awaitBroadcast(B + "DELETED").getStringExtra("com.oblario.motuo.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));

        // The service may end before the deletion reports back.
        support.broadcasts.clear();
        String other = download("/two-b.mp3", CacheTestSupport.bytes(100));
        // The map is kept before onDestroy because the deletion reports back after the service
        // ends, and it must still clear the entry in that map.
        AudioCacheMap map = service.cache;
        service.onStartCommand(command("DELETE", other), 0, 3);
        service.onDestroy();
        support.awaitBroadcast(B + "DELETED");
        assertFalse(map.isCached(other));
    }

    @Test
    public void savedCacheComesBackInANewService() throws Exception {
        // A cache file is named first, so the saver started by the finished download has a file to
        // write and the later loader has one to read.
        service.switchFile("saved.dat");
        String url = download("/three.mp3", CacheTestSupport.bytes(100));
        // the finished download saves the cache
        support.startNext(AudioCacheSaver.class);
        support.awaitBroadcast(B + "SAVED");
        support.broadcasts.clear();
        service.setStatus("http://example.invalid/other.mp3", CacheItem.CacheState.PAUSED);
        service.onStartCommand(new Intent(A + "SAVE_CACHE"), 0, 2);
        support.startNext(AudioCacheSaver.class);
        // a change made while the save runs is still to be saved after it
        Thread.sleep(5);
        service.setStatus("http://example.invalid/late.mp3", CacheItem.CacheState.PAUSED);
        support.awaitBroadcast(B + "SAVED");
        support.broadcasts.clear();
        // With ONLY_IF_CHANGED the save still runs and reports SAVED, because the late change
        // still counts as unsaved.
        service.onStartCommand(new Intent(A + "SAVE_CACHE").putExtra("com.oblario.motuo.extra.ONLY_IF_CHANGED", true), 0, 3);
        support.startNext(AudioCacheSaver.class);
        support.awaitBroadcast(B + "SAVED");

        // Clearing the in-memory map kept for saved.dat makes the fresh service read the file from
        // disk instead of reusing the earlier map.
        AudioCacheService.putCache("saved.dat", null);
        AudioCacheService fresh = newService();
        Intent load = new Intent(A + "LOAD_CACHE");
        load.putExtra("com.oblario.motuo.extra.FILENAME", "saved.dat");
        fresh.onStartCommand(load, 0, 1);
        support.startNext(AudioCacheLoader.class);
        CacheTestSupport.await(() -> fresh.hasItem(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem(url).state);
        assertTrue(fresh.isCached(url));
        // Loaded entries keep their path, and the PAUSED entries from both saves survive,
        // including the one made during a save.
        assertEquals(service.getCachedPath(url), fresh.getCachedPath(url));
        assertEquals(CacheItem.CacheState.PAUSED, fresh.getCacheItem("http://example.invalid/other.mp3").state);
        assertEquals(CacheItem.CacheState.PAUSED, fresh.getCacheItem("http://example.invalid/late.mp3").state);
    }

    @Test
    public void binderSwitchesMergesCancelsAndFindsCachedFiles() throws Exception {
        // The binder holds a reference back to the service, and the test calls it through that
        // reference the way a screen would.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder<?>) service.onBind(new Intent())).serviceRef.get();
        File cached = new File(support.app.getFilesDir(), "cached.mp3");
        Files.write(cached.toPath(), CacheTestSupport.bytes(10));
        // One map holds a downloaded entry backed by a real file; the other holds a STOPPED entry
        // with no path.
        saveMap("shown.dat", "http://h/cached.mp3", CacheItem.CacheState.DOWNLOADED, cached.getPath());
        saveMap("legacy.dat", "http://h/old.mp3", CacheItem.CacheState.STOPPED, null);

        bound.switchFile("shown.dat");
        support.startNext(AudioCacheLoader.class);
        CacheTestSupport.await(() -> bound.isCached("http://h/cached.mp3"));
        // the screens pass the stored file name
        assertEquals(cached.getPath(), bound.getCachedPath(bound.getCacheItem("http://h/cached.mp3").fileName));

        // mergeAndDelete loads the legacy file through AudioCacheLoader, adds its entries and
        // deletes the file; the await waits for both to happen.
        bound.mergeAndDelete("legacy.dat");
        support.startNext(AudioCacheLoader.class);
        CacheTestSupport.await(() -> bound.hasItem("http://h/old.mp3") && !support.app.getFileStreamPath("legacy.dat").exists());
        assertTrue(bound.isCached("http://h/cached.mp3"));
        // With the legacy file gone, a second merge starts no loader.
        bound.mergeAndDelete("legacy.dat");
        assertNull(shadowOf(support.app).getNextStartedService());

        // A cached URL is not fetched again. startDownload still returns true, ALREADY_IN_CACHE
        // names the existing file, and no downloader or foreground notification is started.
        assertTrue(bound.startDownload("http://h/cached.mp3", false, false, null));
        assertEquals(cached.getPath(), support.awaitBroadcast(B + "ALREADY_IN_CACHE").getStringExtra("com.oblario.motuo.extra.TO_PATH"));
        assertNull(shadowOf(support.app).getNextStartedService());
        assertNull(shadowOf(bound).getLastForegroundNotification());

        // This body is served with the last flag set, and the test steps through it:
        // support.requested is awaited until the request is in, and support.release lets it
        // continue.
        String url = support.serve("/slow.mp3", "audio/mpeg", 200, CacheTestSupport.bytes(50000), true);
        assertTrue(bound.startDownload(url, false, false, null));
        // checked before the downloader's worker can report DOWNLOADING
        assertEquals(CacheItem.CacheState.QUEUED, bound.getCacheItem(url).state);
        FileDownloader downloader = support.startNext(FileDownloader.class);
        support.requested.await();
        // Cancelling starts another command for the downloader, and it is delivered to the running
        // instance with start id 2 while the transfer is still held.
        bound.cancelDownload(url);
        downloader.onStartCommand(shadowOf(support.app).getNextStartedService(), 0, 2);
        support.release.countDown();
        CacheTestSupport.await(() -> bound.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        // The pause and the final await give any late report from the download worker time to
        // arrive. The CANCELLED state and the missing partial file are checked after that.
        Thread.sleep(300);
        CacheTestSupport.await(() -> true);
        assertEquals(CacheItem.CacheState.CANCELLED, bound.getCacheItem(url).state);
        assertFalse(new File(bound.getCachedPath(url)).exists());
    }

    @Test
    public void withoutNetworkNothingIsQueued() throws Exception {
        ConnectivityManager cm = support.app.getSystemService(ConnectivityManager.class);
        // With no active network, startDownload returns false and leaves no entry, started service
        // or notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(service.startDownload("http://h/four.mp3", false, false, null));
        assertFalse(service.hasItem("http://h/four.mp3"));
        assertNull(shadowOf(support.app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // entries gathered while no file was named go on with the first one
        service.setStatus("http://h/early.mp3", CacheItem.CacheState.PAUSED);
        service.switchFile("first.dat");
        assertTrue(service.hasItem("http://h/early.mp3"));
        String url = support.serve("/five.mp3", "audio/mpeg", 200, CacheTestSupport.bytes(100), false);
        // The download is queued while first.dat is current and finishes after the switch to
        // second.dat.
        assertTrue(service.startDownload(url, false, false, null));
        service.switchFile("second.dat");
        support.startNext(FileDownloader.class);
        // The result is written through AudioCacheUpdater into first.dat, so the current map for
        // second.dat never holds the URL.
        support.startNext(AudioCacheUpdater.class);

        assertEquals(url, support.awaitBroadcast(B + "DOWNLOADED").getStringExtra(FROM_URI));
        assertFalse(service.hasItem(url));
        AudioCacheMap first = AudioCacheMap.load(support.app, "first.dat");
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
    }

    @Test
    public void downloadPathsStayUniqueAndMergeKeepsCachedEntries() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // getDownloadPath names the file after the URL's last segment. setPath records that name,
        // so the second URL, with the same segment, finds it taken and gets the 1_ prefix.
        String first = map.getDownloadPath("http://h/a/song.mp3");
        map.setPath("http://h/a/song.mp3", first);
        String second = map.getDownloadPath("http://h/b/song.mp3");
        assertEquals("song.mp3", new File(first).getName());
        assertEquals("1_song.mp3", new File(second).getName());
        // A URL that already has a recorded path gets that path back, not a new name.
        assertEquals(first, map.getDownloadPath("http://h/a/song.mp3"));

        map.setDownloaded("http://h/a/song.mp3", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setState("http://h/a/song.mp3", CacheItem.CacheState.NONE);
        other.setState("http://h/c.mp3", CacheItem.CacheState.QUEUED);
        // Merging keeps the cached entry even though the other map has NONE for it, and it adds
        // entries that are new.
        map.merge(other);
        assertTrue(map.isCached("http://h/a/song.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("http://h/c.mp3"));
    }
}
