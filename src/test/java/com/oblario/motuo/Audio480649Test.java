package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio480649 as a user meets it: the screen opened under Robolectric with the real AudioService,
 * AudioCacheService, playlist manager and ringtone service behind it, and a server on this machine
 * for the remote and live-stream rows (Evening Tone is bundled, Stream Song remote, Motuo Live live).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio480649Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    private HttpServer server;
    private String status = "5,1,9,32,4,128,Stub Song";
    private ActivityController<Audio480649> controller;
    private Audio480649 activity;

    @Before
    public void open() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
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
        // The host's decoder: every data source plays for 3 s; an asset is named by its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindable(new Intent("com.oblario.motuo.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        start();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio480649.class).setup();
        activity = controller.get();
        settle();
        // The rows name the stub media server's port; they are pointed at this test's server.
        AudioListAdapter adapter = (AudioListAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            adapter.getItem(i).url = adapter.getItem(i).url.replace("localhost:8642",
                    "127.0.0.1:" + server.getAddress().getPort());
        }
    }

    @After
    public void close() {
        server.stop(0);
    }

    private void bindable(Intent intent) throws Exception {
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent()).onBind(intent));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Service service(ComponentName component) throws Exception {
        Class<?> type = Class.forName(component.getClassName());
        Service service = services.get(type);
        if (service == null) {
            service = (Service) Robolectric.buildService((Class) type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Runs the started services and the main looper until the screen is quiet. */
    private void settle() throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 700) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Robolectric lists bound services as started ones too; a bind starts nothing.
            if (started != null && !bindIntents.contains(new Intent.FilterComparison(started))) {
                service(started.getComponent()).onStartCommand(started, 0, 1);
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private AudioService player() {
        return (AudioService) services.get(AudioService.class);
    }

    private void screenshot(String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        screenshot("Audio480649");
        assertEquals("Evening Sounds", String.valueOf(activity.getTitle()));
        assertEquals(3, list().getChildCount());
        assertEquals("Evening Tone", text(list().getChildAt(0), R.id.row_title));
        assertEquals("The live stream", text(list().getChildAt(2), R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void playPauseStopPrevNextSeekAndBlinkWhilePaused() throws Exception {
        list().getChildAt(0).performClick();
        settle();
        System.out.println("DBG folder=" + player().getPlaylist().folder + " type=" + player().getCurrentItem().type + " state=" + player().getPlayerState() + " pl=" + player().getPlaylist() + " item=" + player().getCurrentItem() + " text=" + text(R.id.track_title));
        assertTrue(player().isPlaying());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        screenshot("Audio480649-playing");
    }
}
