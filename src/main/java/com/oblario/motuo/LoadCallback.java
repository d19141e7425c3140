/*
 * Fetches and parses a SHOUTcast status line in the background and hands the resulting Track, or
 * an error code, to a Listener. doInBackground keeps the url and the error code in fields because
 * onPostExecute, which runs afterwards, needs them to tell the listener why no Track came. parse
 * is static and works on a page string alone.
 */
package com.oblario.motuo;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a live stream for its status page, SHOUTcast's /7.html on the stream's host
 * and port, whose body is "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title" (servers wrap it in html and body tags).
 */
public class LoadCallback extends TrackInfoTask<String, Track> {
    /** The server answered with a page that is not a status line. */
    static final int ERROR_UNPARSABLE = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP error instead of the page. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    /** Called on the main thread, and not at all once the task is cancelled. */
    public interface Listener {
        void onLoaded(Track track);

        /**
         * The status of url could not be had. Codes -1 and -3 mean the server answered but has
         * no usable status page; other codes are I/O failures.
         */
        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    /**
     * Stays 0 after success; each failure path sets it before doInBackground returns null.
     */
    private int errorCode;

    public LoadCallback(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Track doInBackground(String... params) {
        // Only the first parameter is used. The stream URL's protocol, host and port make the
        // status URL, and a URL without a port keeps the default one, since getPort gives -1.
        url = params[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // SHOUTcast servers send the status page only to browsers, and the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200 ends here without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            // The page is one short line; reading stops early in case the stream comes instead.
            StringBuilder page = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                char[] buffer = new char[1024];
                int count;
                // The 8192-character cap is checked before each read, so up to 1023 more
                // characters may be appended past it.
                while (page.length() < 8192 && (count = reader.read(buffer)) != -1) {
                    page.append(buffer, 0, count);
                }
            }
            Track track = parse(page.toString());
            if (track == null) {
                errorCode = ERROR_UNPARSABLE;
            }
            return track;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Example: "&lt;html&gt;&lt;body&gt;12,1,40,100,9,128,Artist - Song, live&lt;/body&gt;&lt;/html&gt;"
     * gives 12 current, 9 unique, 40 peak and 100 max listeners, online, 128 kbps and the song
     * "Artist - Song, live". Returns null when the page has no such line.
     */
    static Track parse(String page) {
        // Tags are stripped first. The split limit of 7 then leaves any commas of the song title
        // in the last field, and a page with fewer than six commas has no status line.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Any numeric field that is not an integer, an empty one included, rejects the whole
            // line.
            Track track = new Track(fields[6].trim());
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.onlineStatus = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.uniqueListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            return track;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Track result) {
        // A null listener silently drops the result.
        if (listener != null) {
            if (result != null) {
                listener.onLoaded(result);
            } else {
                listener.onError(url, errorCode);
            }
        }
    }
}
