/*
 * Runs each request on the IntentService worker thread. onHandleIntent maps the requested type to
 * a shared folder and a label, opens the track through openTrack and copies it with copy into
 * media-store storage. It then makes the new entry the default and reports through sendResult. A
 * failure after the parameter checks deletes the row and file it created before broadcasting
 * ERROR.
 */
package com.oblario.motuo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * shared Ringtones, Notifications or Alarms folder, adds it to the media store as that kind of
 * sound and sets it as the default. The outcome is a local RINGTONE_SET or ERROR broadcast
 * carrying a message for the user.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The AudioItem to install; it is required, and its url must be non-null.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.oblario.motuo.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.oblario.motuo.SetRingtoneService.AUDIO_FOLDER";
    /**
     * One of the RingtoneManager values TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other
     * value, or a missing extra read as -1, ends in the invalid-parameters error.
     */
    public static final String EXTRA_RINGTONE_TYPE = "com.oblario.motuo.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_MESSAGE = "com.oblario.motuo.SetRingtoneService.MESSAGE";
    public static final String BROADCAST_RINGTONE_SET = "com.oblario.motuo.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.oblario.motuo.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent yields a null item and type -1, so it ends in the invalid-parameters error
        // instead of a NullPointerException.
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1) : -1;
        String directory;
        int typeNameRes;
        // Each supported type picks its public folder and the label for the message; e.g.
        // TYPE_ALARM gives Environment.DIRECTORY_ALARMS and R.string.alarm_sound.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeNameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeNameRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeNameRes = R.string.alarm_sound;
                break;
            default:
                directory = null;
                // The 0 label is never passed to getString, because a null directory returns below
                // before any message uses typeNameRes.
                typeNameRes = 0;
                break;
        }
        if (item == null || item.url == null || directory == null) {
            sendResult(BROADCAST_ERROR, getString(R.string.error_invalid_parameters));
            return;
        }

        // Declared before the try so the catch can undo what was created and the finally can close
        // the source.
        InputStream in = null;
        Uri uri = null;
        File file = null;
        try {
            in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
            // The last URL segment becomes the file name, e.g. a url ending in /tones/bell.mp3
            // gives bell.mp3; a url with no path segment fails after the source is already open,
            // so the finally closes it.
            String name = Uri.parse(item.url).getLastPathSegment();
            if (name == null) {
                throw new FileNotFoundException(item.url);
            }
            // Added to the media store as a sound of this type only.
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the shared folder and hands it out to write.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
                }
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Before Q the file is written straight into the public folder and only then
                // registered by its absolute path in DATA, so the row never points at a partial
                // file.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored; an unusable folder makes the FileOutputStream
                // below throw FileNotFoundException, which the catch reports.
                dir.mkdirs();
                // Assigned before writing, so a failed copy still has its partial file deleted in
                // the catch.
                file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
                }
            }
            // Runs only once the sound has a media-store uri, because that uri is what becomes the
            // default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendResult(BROADCAST_RINGTONE_SET, getString(R.string.ringtone_set, item.title, getString(typeNameRes)));
        } catch (IOException | RuntimeException e) {
            // Also a SecurityException when the app may not write the system settings.
            e.printStackTrace();
            // Undoes in reverse order of creation: first the media-store row, then, on older
            // versions, the file written before it.
            if (uri != null) {
                getContentResolver().delete(uri, null, null);
            }
            if (file != null) {
                file.delete();
            }
            sendResult(BROADCAST_ERROR, getString(R.string.unable_to_set_ringtone, getString(typeNameRes), e.getMessage()));
        } finally {
            // The source is closed here rather than in copy because it must also be closed when
            // the name check fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A bundled asset is opened under the playlist folder (folder "sounds" and url "a.mp3" give
     * "sounds/a.mp3"), a track downloaded into the screens' shared cache from its file, and
     * anything else from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
            return getAssets().open(path);
        }
        // A non-null path means the track is already downloaded, so it is read from disk instead
        // of being fetched again.
        String cachedPath = AudioService.getCachedPath(item);
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        return new URL(item.url).openStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1; it closes out, even on failure, but leaves in
     * to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }

    private void sendResult(String action, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
