/*
 * Streams an HTTP response body to a file on the caller's thread, after checking the status code
 * and the content type. The Callback is consulted in a fixed order: setTotalBytes, then
 * getChunkSize, then onProgress repeatedly until the end or until it returns true to cancel. Every
 * failure comes out as a DownloadException whose message carries the URL.
 */
package com.oblario.motuo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL over HTTP into a file, on the calling thread. The body goes to a temporary file
 * beside the target, which is renamed once complete, so a failed or cancelled download leaves no
 * partial file behind.
 */
public class Downloader {
    public interface Callback {
        int getChunkSize();

        /**
         * Called after each chunk and at the end; returning true cancels the download.
         */
        boolean onProgress(long currentBytes);

        void setTotalBytes(long totalBytes);
    }

    /**
     * Returns normally when done or cancelled. Throws an IOException whose message can be shown
     * to the user on an HTTP error status, an unacceptable content type or a failed transfer.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File partFile = new File(toFile.getPath() + ".part");
        // Set only after the rename succeeds; while it stays false, the finally block deletes the
        // part file, covering errors and cancellation alike.
        boolean complete = false;
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 fails before the part file is opened.
            if (status < 200 || status >= 300) {
                throw new DownloadException(fromUri, "the server answered " + status + " "
                        + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters is compared, lower-cased, so
                // "Text/HTML; charset=utf-8" becomes "text/html"; the collection must hold
                // lower-case entries to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new DownloadException(fromUri, "the server sent " + mimeType + " instead of the file");
                }
            }

            // A missing length comes back as -1 and is reported as 0.
            callback.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
            int chunkSize = callback.getChunkSize();
            long currentBytes = 0;
            long nextReport = chunkSize;
            boolean cancelled = false;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    currentBytes += count;
                    if (currentBytes >= nextReport) {
                        nextReport = currentBytes + chunkSize;
                        cancelled = callback.onProgress(currentBytes);
                    }
                }
            }
            // the last part, shorter than a chunk, is reported too
            if (!cancelled && currentBytes + chunkSize != nextReport) {
                cancelled = callback.onProgress(currentBytes);
            }
            if (!cancelled) {
                if (!partFile.renameTo(toFile)) {
                    throw new DownloadException(fromUri, "unable to write " + toFile);
                }
                complete = true;
            }
        } catch (DownloadException e) {
            // Rethrown unchanged so its message is not wrapped a second time by the handler below.
            throw e;
        } catch (IOException e) {
            // e.g. "Connection refused" or a broken transfer, told with the URL it concerns
            throw new DownloadException(fromUri, (e.getMessage() != null) ? e.getMessage() : e.toString());
        } finally {
            if (!complete) {
                partFile.delete();
            }
            connection.disconnect();
        }
    }

    private static class DownloadException extends IOException {
        DownloadException(String fromUri, String reason) {
            super("Download of " + fromUri + " failed: " + reason);
        }
    }
}
