/*
 * Turns the screen system property into that screen's launcher activity and lets ScreenTestSupport
 * open it against the stub server. It then prints what the screen shows. intent finds the launcher
 * entry, screen derives the activity class from that intent, and start only reads what open has
 * already settled.
 */
package com.oblario.motuo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start runner: plays the host's part under Robolectric and opens one audio screen the way the
 * launcher does, then writes a screenshot to target/screens/SCREEN.png and prints the screen's
 * title, rows and player line:
 *
 *     mvn test -Dtest=StartScreen -Dscreen=Audio480647
 *
 * The host's part (ScreenTestSupport): every media data source gets a MediaInfo (the device's
 * decoder), bindService reaches the real service instances, and started services run. Remote and
 * live-stream rows are served by the stub media server (java stubs/MediaServer.java).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen extends ScreenTestSupport {
    /**
     * Read once per test instance; Audio480647 is used when the property is unset.
     */
    private final String screen = System.getProperty("screen", "Audio480647");

    @Test
    public void start() throws Exception {
        File png = screenshot(screen);
        System.out.println("Screen: " + screen + "  title: " + activity.getTitle());
        // getChildCount counts only the laid-out rows, so rows off screen are not printed. The
        // numbering starts at 1.
        for (int i = 0; i < list().getChildCount(); i++) {
            System.out.println("  " + (i + 1) + ". " + rowText(i, R.id.row_title) + " - "
                    + rowText(i, R.id.row_description) + "  " + rowText(i, R.id.row_cache));
        }
        System.out.println("Player: " + text(R.id.track_title) + "  "
                + text(R.id.time_current) + " / " + text(R.id.time_total));
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The launcher entry of the named screen. */
    @Override
    Intent intent() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The leading dot ties the match to the simple class name, so "com.x.XAudio480647"
            // does not match Audio480647. The first match wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                return new Intent(launcher).setClassName(app, info.activityInfo.name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }
        }
        throw new IllegalArgumentException("No launcher entry for " + screen);
    }

    @Override
    @SuppressWarnings("unchecked")
    Class<? extends Activity> screen() throws Exception {
        // Goes through intent, so an unknown screen name fails here with intent's
        // IllegalArgumentException.
        return (Class<? extends Activity>) Class.forName(intent().getComponent().getClassName());
    }

    /** The rows stay on the stub media server. */
    @Override
    void serveRows() {
    }
}
