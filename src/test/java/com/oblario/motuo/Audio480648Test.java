package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

/**
 * Audio480648 ("Chimes", all tracks bundled) as a user meets it: the screen opened under
 * Robolectric with the real AudioService and AudioCacheService behind it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio480648Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    private ActivityController<Audio480648> controller;
    private Audio480648 activity;

    @Before
    public void open() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        bindable(new Intent("com.oblario.motuo.audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
        controller = Robolectric.buildActivity(Audio480648.class).setup();
        activity = controller.get();
        settle();
    }

    private void bindable(Intent intent) throws Exception {
        bindIntents.add(intent);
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
            if (started != null && bindIntents.stream().noneMatch(started::filterEquals)) {
                service(started.getComponent()).onStartCommand(started, 0, 1);
                quietSince = System.currentTimeMillis();
            } else if (started == null) {
                Thread.sleep(20);
            }
        }
    }

    private AudioService player() {
        return (AudioService) services.get(AudioService.class);
    }

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String rowText(int position, int id) {
        return String.valueOf(((TextView) row(position).findViewById(id)).getText());
    }

    /** Long-presses a row and taps the entry of the given group in its context menu. */
    private void rowAction(int position, int group) throws Exception {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("no entry " + group + " on row " + position, chosen);
        activity.onContextItemSelected(chosen);
        settle();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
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
        screenshot("Audio480648");
        assertEquals("Chimes", String.valueOf(activity.getTitle()));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("High Chime", rowText(0, R.id.row_title));
        assertEquals("A quiet low tone", rowText(2, R.id.row_description));
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tapPlaysAndControlsFollow() throws Exception {
        row(1).performClick();
        settle();
        System.out.println("DBG state=" + player().getPlayerState() + " title=" + text(R.id.track_title) + " pl=" + player().getPlaylist());
        screenshot("Audio480648_playing");
        assertTrue(player().isPlaying());
        assertEquals("Soft Tone", text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }
}
