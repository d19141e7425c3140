package com.oblario.motuo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Start runner: plays the host's part under Robolectric and opens one audio screen the way the
 * launcher does, then writes a screenshot to target/screens/SCREEN.png and prints the screen's
 * title, rows and player line:
 *
 *     mvn -o test -Dtest=StartScreen -Dscreen=Audio480647
 *
 * The host's part: every media data source gets a MediaInfo (the device's decoder), bindService
 * reaches the real service instances, and started services run. Remote and live-stream rows are
 * served by the stub media server (java stubs/MediaServer.java).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    private static final int TRACK_MILLIS = 3000;

    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "Audio480647");
        Activity activity = open(screen);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + screen + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen: " + screen + "  title: " + activity.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + text(row, R.id.row_title) + " - "
                    + text(row, R.id.row_description) + "  " + text(row, R.id.row_cache));
        }
        System.out.println("Player: " + text(decor, R.id.track_title) + "  "
                + text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Opens the launcher entry of the named screen and runs the services it starts until the
     * screen settles.
     */
    Activity open(String screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // The screens bind the player with its START action and the cache service by class.
        ComponentName player = new ComponentName(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(player, binder(player));
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cache),
                cache, binder(cache));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        Intent intent = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("No launcher entry for " + screen);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Runs started services and the main looper until nothing happens for a while.
     */
    void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                // Robolectric lists bindService intents as started too; an intent with neither an
                // action nor extras is a bind only (the cache service is bound that way).
                if (started.getAction() != null || started.getExtras() != null) {
                    service(started.getComponent()).onStartCommand(started, 0, ++startId);
                }
                quietSince = System.currentTimeMillis();
            } else {
                Thread.sleep(20);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private IBinder binder(ComponentName component) throws Exception {
        return service(component).onBind(new Intent().setComponent(component));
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

    private static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : "";
    }
}
