/*
 * Checks SetRingtoneService from start to finish. A track goes in through intent extras,
 * onHandleIntent runs on the test thread, and the test then reads the service's local broadcast
 * and the media store's default sound for the type. listen registers one receiver for both result
 * actions, and set runs the service and returns the action that arrived. defaultSound follows the
 * default URI back to a file path, so the file's bytes can be compared with the source. The cases
 * are a bundled asset for each of the three sound types, a remote track fetched over a loopback
 * server or from the shared download cache, and a missing asset.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Sent as the AUDIO_FOLDER extra, and also used as the asset path when the expected bytes are
     * read.
     */
    private static final String FOLDER = "Audio480647/playlist_911579_679314_480647";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the receiver when the main looper delivers the broadcast. set clears it before each
     * run, so a leftover broadcast cannot satisfy a later check.
     */
    private Intent received;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches a filter only if the filter has every category the intent carries.
        // Adding the default category lets such broadcasts through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received = intent;
            }
        }, filter);
    }

    /** Starts the service for the track as the screens do and returns its broadcast's action. */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.oblario.motuo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.oblario.motuo.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.oblario.motuo.SetRingtoneService.RINGTONE_TYPE", type);
        received = null;
        // onHandleIntent is called directly, so the work runs on the test thread and not on
        // IntentService's worker. The broadcast is delivered only once the main looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Every outcome, success or error, must come with a message. If no broadcast arrived,
        // received is null and this line throws.
        assertNotNull(received.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        return received.getAction();
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    /** The media store's path of the default sound of the type, after checking its kind. */
    private String defaultSound(int type, String kindColumn) {
        // Asks for the file path and the kind flag. The row must exist and the flag must be 1.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor cursor = app.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA, kindColumn}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(1));
            return cursor.getString(0);
        }
    }

    @Test
    public void assetBecomesTheDefaultOfEachType() throws Exception {
        AudioItem item = new AudioItem("morning_bell.mp3", "Morning bell", "", AudioItem.TrackType.ASSET);
        byte[] asset = bytes(app.getAssets().open(FOLDER + "/morning_bell.mp3"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // types, folders and kinds line up by index. Going in this order lets each step check that
        // the next type still has no default, which shows that setting one type leaves the others
        // untouched.
        for (int i = 0; i < types.length; i++) {
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(item, types[i]));
            String path = defaultSound(types[i], kinds[i]);
            // The media store may add a suffix to keep the name unique.
            assertTrue(path, path.matches(".*/" + folders[i] + "/morning_bell[^/]*\\.mp3"));
            // Comparing the bytes shows that the stored file is a copy of the asset, not just a
            // file with a matching name.
            assertArrayEquals(asset, Files.readAllBytes(new File(path).toPath()));
            // Only the types set so far have a default.
            if (i + 1 < types.length) {
                assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, types[i + 1]));
            }
        }
    }

    @Test
    public void remoteFileComesOverHttpOrFromTheCache() throws Exception {
        byte[] body = {1, 2, 3, 4, 5};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media/song.mp3", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/song.mp3";
            AudioItem item = new AudioItem(url, "Song", "", AudioItem.TrackType.REMOTE);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(item, RingtoneManager.TYPE_ALARM));
            String path = defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
            // The stored file holds exactly the five bytes the server sent.
            assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        } finally {
            server.stop(0);
        }

        // A downloaded track is copied from its file in the screens' shared cache.
        File downloaded = File.createTempFile("cached", ".mp3");
        Files.write(downloaded.toPath(), new byte[]{9, 8, 7});
        // No server is started for this URL, so the bytes 9, 8 and 7 can only come from the cached
        // file.
        String url = "http://127.0.0.1:9/media/cached.mp3";
        AudioCacheMap cache = new AudioCacheMap(null);
        // Marks the URL as downloaded and points it at the temporary file. Installing the map
        // under the screens' cache name lets the service find it; the finally block clears the map
        // again for later tests.
        cache.setDownloaded(url, true);
        cache.setPath(url, downloaded.getPath());
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            AudioItem item = new AudioItem(url, "Cached", "", AudioItem.TrackType.REMOTE);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, set(item, RingtoneManager.TYPE_NOTIFICATION));
            String path = defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
            assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(new File(path).toPath()));
        } finally {
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }

    @Test
    public void missingTrackGivesErrorAndKeepsTheDefault() {
        // gone.mp3 is not among the folder's assets. The service sends the error broadcast, and
        // the ringtone default stays null.
        AudioItem missing = new AudioItem("gone.mp3", "Gone", "", AudioItem.TrackType.ASSET);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, set(missing, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
