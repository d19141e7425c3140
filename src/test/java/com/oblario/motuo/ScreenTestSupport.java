/*
 * Runs an app screen under Robolectric with its real services behind it, so a subclass only names
 * the activity and writes assertions. open starts a loopback HTTP server and gives every media
 * source a fixed duration through the MediaPlayer shadow. It then clears the shared cache,
 * registers both services for binding, opens the screen and points its rows at the server. settle
 * drives everything: it advances the main looper in small ticks and passes each explicitly started
 * service intent to the one cached instance for that class. It stops once 700 ms go by with
 * nothing started. The view, row, dialog and menu helpers read state after settling. gate and
 * status are volatile because the server's thread reads them while tests change them.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for the audio screens' tests: the screen opened under Robolectric with the real
 * AudioService, AudioCacheService and playlist manager behind it, started services run, and a
 * local server for the remote rows.
 */
public abstract class ScreenTestSupport {
    /**
     * Called again on every openScreen, so it must return the same class each time.
     */
    abstract Class<? extends Activity> screen() throws Exception;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds one instance per service class, so binding and starting reach the same object.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Intents registered for binding, kept so that settle can tell them apart from real starts.
     */
    final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    HttpServer server;
    /** While set, the server holds remote files back until it opens. */
    volatile CountDownLatch gate;
    /** What the live stream's status page says. */
    volatile String status = "5,1,9,32,4,128,Stub Song";
    ActivityController<? extends Activity> controller;
    Activity activity;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port; serveRows and the tests read the actual port
        // from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // gate is read once into a local, so a test clearing it between the null check and
            // await cannot cause a NullPointerException.
            CountDownLatch held = gate;
            // Only /media/ paths wait, and for at most 10 seconds, so a gate that is never opened
            // cannot hang a test for good. Other paths answer at once.
            if (held != null && exchange.getRequestURI().getPath().startsWith("/media/")) {
                try {
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared, then answers the request
                    // anyway.
                    Thread.currentThread().interrupt();
                }
            }
            // /7.html returns the current status wrapped in HTML, and every other path returns
            // 4096 zero bytes. Every response is labelled audio/mpeg, the status page included.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8)
                    : new byte[4096];
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A bundled track's descriptor is known by its offset in the APK.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports trackMillis() as its duration, whatever it points at, so the
        // shadow player has media info for any track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(trackMillis(), 0));
        // The app's own statics outlive a test in Robolectric; the shared cache map starts empty.
        AudioCacheService.putCache("audio_cache.dat", null);
        // Both services are registered before the screen opens, because binding is matched against
        // these intents and the screen may bind during setup.
        bindable(new Intent("com.oblario.motuo.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        // Runs after openScreen because it reads the adapter of the list the screen has just
        // created.
        openScreen();
        serveRows();
    }

    /** How long every track plays for the host's decoder. */
    int trackMillis() {
        return 60000;
    }

    /** The clock time each settling round lets pass; a little lets the frame callbacks lay the rows out. */
    Duration tick() {
        return Duration.ofMillis(10);
    }

    /** The intent the screen is opened with; none, as a test opens it. */
    Intent intent() {
        return null;
    }

    /** Opens the screen (again) and lets it settle. */
    void openScreen() throws Exception {
        // setup takes the activity through create, start and resume. controller and activity are
        // replaced, so after a reopen every helper acts on the new instance.
        controller = Robolectric.buildActivity(screen(), intent()).setup();
        activity = controller.get();
        settle();
    }

    /** The rows name the stub media server's port; they are pointed at this test's server. */
    void serveRows() {
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.getItem(i).url = adapter.getItem(i).url.replace("localhost:8642",
                    "127.0.0.1:" + server.getAddress().getPort());
        }
    }

    @After
    public void close() {
        // Clearing gate stops later requests from waiting. stop(0) closes the server without a
        // grace period.
        gate = null;
        server.stop(0);
    }

    void bindable(Intent intent) throws Exception {
        bindIntents.add(new Intent.FilterComparison(intent));
        // service(...) creates the instance if needed. Its onBind result is what the screen's
        // bindService receives, so the screen talks to the same object that settle starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent()).onBind(intent));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    Service service(ComponentName component) throws Exception {
        // The class is looked up from the component's name. The first call builds and creates the
        // service through Robolectric, and later calls return the cached instance. The raw cast is
        // there because buildService needs a Service subclass type.
        Class<?> type = Class.forName(component.getClassName());
        Service service = services.get(type);
        if (service == null) {
            service = (Service) Robolectric.buildService((Class) type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Runs the started services and the main looper until the screen is quiet. */
    void settle() throws Exception {
        // Each round idles the main looper for tick() of simulated time and handles at most one
        // started service. Every start resets quietSince, so a chain of services starting one
        // another keeps the loop going. Only 700 ms of real time with no starts ends it.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 700) {
            shadowOf(Looper.getMainLooper()).idleFor(tick());
            Intent started = shadowOf(app).getNextStartedService();
            // Robolectric lists bound services as started ones too; a bind starts nothing.
            if (started != null && !bindIntents.contains(new Intent.FilterComparison(started))) {
                // Every start is delivered with flags 0 and start id 1.
                service(started.getComponent()).onStartCommand(started, 0, 1);
                quietSince = System.currentTimeMillis();
            } else {
                // Real sleep, which gives the server and download threads time to make progress
                // between rounds.
                Thread.sleep(20);
            }
        }
    }

    /** Settles until the condition holds, as background work (downloads, servers) may take a while. */
    void until(BooleanSupplier condition) throws Exception {
        // The condition is checked before each settle, so one that already holds returns without
        // settling. Each settle lasts at least 700 ms, and the assertion fails once the 15 seconds
        // are up.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            settle();
        }
    }

    String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        // getChildAt counts the laid-out children, so position matches the adapter position only
        // while the list is scrolled to its top.
        return list().getChildAt(position);
    }

    AudioService player() {
        return (AudioService) services.get(AudioService.class);
    }

    File screenshot(String name) throws Exception {
        return screenshot(name, activity.getWindow().getDecorView());
    }

    /** Draws the view (a screen's or a dialog's window) into target/screens/NAME.png. */
    File screenshot(String name, View decor) throws Exception {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw. The PNG path is relative to the working directory.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Long-presses a row and picks the named entry of its context menu. */
    void pick(int position, String entry) throws Exception {
        // Android prepares a managed dialog on every show; Robolectric only when it creates it.
        activity.removeDialog(2);
        assertTrue(row(position).performLongClick());
        // The latest dialog is cast to an AlertDialog whose list items are MenuItems. Titles must
        // match exactly; the first match is clicked and the screen settled. If none matches, an
        // AssertionError names the entry and the row.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("No " + entry + " on row " + position);
    }

    String rowText(int position, int id) {
        return String.valueOf(((TextView) row(position).findViewById(id)).getText());
    }

    AudioItem item(int position) {
        return ((AudioListAdapter) list().getAdapter()).getItem(position);
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The options menu as the action bar shows it, with its checks. */
    Menu menu() {
        // A new MenuBuilder is filled on every call, so the result reflects the screen's state at
        // the time of the call.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    String dialogText(int id) {
        return String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText());
    }

    String sharedText() {
        // Takes the next started activity off the shadow's queue, so each call uses one up. It
        // fails if that activity is not a send.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
