/*
 * Robolectric tests of AndromoActivity through a subclass, Screen, that records what the base
 * class calls: whether content was set, and how often the toolbar swatch callback ran and with
 * which colours. The static parents array feeds both getParentClassNamesArray and
 * isParentReachable, so each test sets it before building the activity.
 */
package com.oblario.motuo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    public static class Screen extends AndromoActivity {
        /**
         * Static because Robolectric constructs the activity itself; each test resets it, since
         * the value survives from one test to the next.
         */
        static String[] parents = new String[0];
        boolean contentSet;
        int swatchCalls;
        int swatchColor;
        int titleColor;

        @Override
        protected void setContentView() {
            setContentView(new FrameLayout(this));
            contentSet = true;
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio480648_activity_title);
        }

        @Override
        protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
            swatchCalls++;
            this.swatchColor = swatchColor;
            this.titleColor = titleColor;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            // Here reachability only asks whether any parent is listed; the tests' home-as-up
            // checks depend on this.
            return parents.length > 0;
        }
    }

    @Test
    public void createShowsContentTitleAndToolbarColours() {
        Screen.parents = new String[0];
        // setup() drives the activity through create, start and resume, so the swatch callback has
        // already run once by the time the asserts execute.
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(screen.contentSet);
        assertEquals("Chimes", screen.getSupportActionBar().getTitle().toString());
        assertEquals(1, screen.swatchCalls);
        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), screen.swatchColor);
        // The dark action bar of the app theme has white titles.
        assertEquals(0xFFFFFFFF, screen.titleColor);
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void upGoesToTheFirstReachableParent() {
        AndromoActivity.ParentReachabilityChecker checker = new AndromoActivity.ParentReachabilityChecker();
        // The bare name material is skipped as unreachable, and the leading-dot name is expanded
        // with the package, making com.oblario.motuo.Audio480648 the up target.
        Screen.parents = new String[] {"material", ".Audio480648", "Audio480649"};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertFalse(checker.isReachable(screen, "material"));
        assertTrue(checker.isReachable(screen, "com.oblario.motuo.Audio480649"));

        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        // The first reachable entry wins, even though the later Audio480649 is also reachable.
        assertEquals("com.oblario.motuo.Audio480648", up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
