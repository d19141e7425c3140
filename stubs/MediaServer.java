import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stub media server: a stand-in for the app's content server and SHOUTcast stream server, which
 * can't be had here. It runs on this machine (127.0.0.1) and serves
 * <ul>
 * <li>{@code /media/<file>}: the audio files of its folder (the screens' remote tracks);</li>
 * <li>{@code /stream}: a live stream that plays the folder's MP3 files in a loop at their bitrate;</li>
 * <li>{@code /7.html}: the stream's SHOUTcast-style status, {@code current listeners,status,peak
 * listeners,max listeners,unique listeners,bitrate,song title}.</li>
 * </ul>
 * Start: {@code java stubs/MediaServer.java [port] [folder]} (defaults 8642 and stubs/media); the
 * screens' track arrays name {@code http://localhost:8642/}.
 */
public class MediaServer {
    static final int MAX_LISTENERS = 32;

    final File folder;
    final List<Track> tracks = new ArrayList<>();
    final long startMillis = System.currentTimeMillis();
    final Set<String> uniqueListeners = new HashSet<>();
    int currentListeners;
    int peakListeners;

    /** An MP3 file of the stream: its bytes after the tag, bitrate and title. */
    static class Track {
        String title;
        byte[] audio;
        int bitrate;

        long durationMillis() {
            return audio.length * 8L / bitrate;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer server = new MediaServer(folder);
        HttpServer http = server.start(port);
        System.out.println("Media server on http://localhost:" + http.getAddress().getPort() + "/ serving " + folder);
    }

    MediaServer(File folder) throws IOException {
        this.folder = folder;
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp3"));
        if (files == null) {
            throw new IOException("No folder " + folder);
        }
        Arrays.sort(files);
        for (File file : files) {
            Track track = readTrack(file);
            if (track != null) {
                tracks.add(track);
            }
        }
    }

    HttpServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.createContext("/media/", this::serveFile);
        http.createContext("/stream", this::serveStream);
        http.createContext("/7.html", this::serveStatus);
        http.createContext("/", exchange -> send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8)));
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        return http;
    }

    void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    void serveStatus(HttpExchange exchange) throws IOException {
        Track track = currentTrack();
        String status;
        synchronized (this) {
            status = currentListeners + "," + (track != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                    + "," + uniqueListeners.size() + "," + (track != null ? track.bitrate : 0)
                    + "," + (track != null ? track.title : "");
        }
        send(exchange, 200, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the stream from where the loop stands now, a second's worth of audio each second. */
    void serveStream(HttpExchange exchange) throws IOException {
        if (tracks.isEmpty()) {
            send(exchange, 503, "text/plain", "Nothing to stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Motuo stub stream");
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            if ("HEAD".equals(exchange.getRequestMethod())) {
                return;
            }
            while (true) {
                long elapsed = elapsedInLoop();
                Track track = trackAt(elapsed);
                long offsetMillis = offsetIn(elapsed);
                int from = (int) (offsetMillis * track.bitrate / 8);
                int to = (int) Math.min(track.audio.length, from + track.bitrate * 1000L / 8);
                out.write(track.audio, from, to - from);
                out.flush();
                Thread.sleep(Math.max(1, (to - from) * 8L / track.bitrate));
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    Track currentTrack() {
        return tracks.isEmpty() ? null : trackAt(elapsedInLoop());
    }

    long elapsedInLoop() {
        long loop = 0;
        for (Track track : tracks) {
            loop += track.durationMillis();
        }
        return (System.currentTimeMillis() - startMillis) % Math.max(1, loop);
    }

    Track trackAt(long elapsed) {
        for (Track track : tracks) {
            if (elapsed < track.durationMillis()) {
                return track;
            }
            elapsed -= track.durationMillis();
        }
        return tracks.get(tracks.size() - 1);
    }

    long offsetIn(long elapsed) {
        for (Track track : tracks) {
            if (elapsed < track.durationMillis()) {
                return elapsed;
            }
            elapsed -= track.durationMillis();
        }
        return 0;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".m4a")) return "audio/mp4";
        if (lower.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    /** Reads the ID3v2 title and the bitrate of the first MPEG frame; null when there is no frame. */
    static Track readTrack(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        Track track = new Track();
        track.title = file.getName().replaceFirst("\\.[^.]*$", "");
        int start = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            int tagSize = syncsafe(data, 6);
            start = 10 + tagSize;
            String title = readTitle(data, data[3], Math.min(start, data.length));
            if (title != null && !title.isEmpty()) {
                track.title = title;
            }
        }
        for (int i = start; i + 4 <= data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE0) == 0xE0) {
                int bitrate = bitrate(data[i + 1], data[i + 2]);
                if (bitrate > 0) {
                    track.bitrate = bitrate;
                    track.audio = Arrays.copyOfRange(data, i, data.length);
                    return track;
                }
            }
        }
        return null;
    }

    static String readTitle(byte[] data, int version, int end) {
        int pos = 10;
        while (pos + 10 <= end && data[pos] != 0) {
            String id = new String(data, pos, 4, StandardCharsets.ISO_8859_1);
            int size = version >= 4 ? syncsafe(data, pos + 4)
                    : ((data[pos + 4] & 0xFF) << 24) | ((data[pos + 5] & 0xFF) << 16) | ((data[pos + 6] & 0xFF) << 8) | (data[pos + 7] & 0xFF);
            if (size <= 0 || pos + 10 + size > end) {
                return null;
            }
            if (id.equals("TIT2")) {
                int encoding = data[pos + 10];
                byte[] text = Arrays.copyOfRange(data, pos + 11, pos + 10 + size);
                String title = new String(text, encoding == 1 ? StandardCharsets.UTF_16
                        : encoding == 2 ? StandardCharsets.UTF_16BE
                        : encoding == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
                return title.replace("\u0000", "").trim();
            }
            pos += 10 + size;
        }
        return null;
    }

    static int syncsafe(byte[] data, int pos) {
        return ((data[pos] & 0x7F) << 21) | ((data[pos + 1] & 0x7F) << 14) | ((data[pos + 2] & 0x7F) << 7) | (data[pos + 3] & 0x7F);
    }

    /** The bitrate in kbps of an MPEG audio layer III frame header, or 0. */
    static int bitrate(byte b1, byte b2) {
        int version = (b1 >> 3) & 0x03;   // 3: MPEG 1, 2: MPEG 2, 0: MPEG 2.5
        int layer = (b1 >> 1) & 0x03;     // 1: layer III
        int index = (b2 >> 4) & 0x0F;
        if (layer != 1 || version == 1 || index == 0 || index == 15) {
            return 0;
        }
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        return version == 3 ? mpeg1[index] : mpeg2[index];
    }
}
