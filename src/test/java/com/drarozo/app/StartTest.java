/*
 * Checks app start-up by launching whatever activity the manifest names as launcher, with
 * StubBackend running. It expects the guide screen to show the page dots and hide the join button
 * at first, and the reverse on page index 2. Tapping join should then start LoginActivity and
 * finish the guide.
 */
package com.drarozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.drarozo.app.ui.LoginActivity;

import backend.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does, the manifest's launcher activity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsGuidePagesThenJoinOpensLogin() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved from the launch intent rather than named, so the test follows any
        // change of launcher in the manifest.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity guide = Robolectric.buildActivity(launcher, launch).setup().get();
        View dots = guide.findViewById(R.id.guide_btn_layout);
        View join = guide.findViewById(R.id.guide_joinin_btn);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertEquals(View.GONE, join.getVisibility());

        ((ViewPager) guide.findViewById(R.id.viewpager_guidepage)).setCurrentItem(2);
        assertEquals(View.GONE, dots.getVisibility());
        assertEquals(View.VISIBLE, join.getVisibility());

        // Robolectric records started activities instead of running them; getNextStartedActivity
        // reads the intent the click produced.
        join.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
