/*
 * Checks the splash screen's routing and the onboarding pager under Robolectric, with a
 * MockWebServer on port 8089 that answers only user_info for token tok, returning isPro true,
 * valid false and verified true, and 404 to anything else. Each test seeds the default preferences
 * to pick a path: nothing for a fresh install, a saved account for a returning user, or the
 * PermissionsCheck flag. started reads which activity a screen asked to open next.
 * selectedIndicator finds the one onboarding dot drawn with the selected drawable.
 */
package io.pridaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/svc/user_info?access_token=tok")) {
                    // Valid is false here while the test seeds valid_7 true, so an overwrite from
                    // this reply can be seen.
                    return new MockResponse().setBody("{\"response\":{\"info\":{\"id\":\"7\"},"
                            + "\"isPro\":true,\"valid\":false,\"verified\":true}}");
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(8089);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Null when nothing was started, so the assertions fail on a null value rather than a
     * NullPointerException.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void freshInstallOpensOnboarding() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(OnboardingActivity.class.getName(), started(splash));
    }

    @Test
    public void returningUserRefreshesFlagsAndOpensSchedule() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Seeds account 7 with valid_7 and acc_load_7 true. After the refresh, valid_7 false,
        // acc_load_7 cleared and getLists_7 set show that the reply was applied.
        prefs.edit().putBoolean("onboarding", false).putInt("User_list_size", 1).putString("id_0", "7")
                .putString("SavedDisplayToken", "tok").putBoolean("acc_load_7", true)
                .putBoolean("valid_7", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits for the splash screen to finish, which here follows the server's reply.
        TestUtil.idleUntil(splash::isFinishing);
        assertEquals(ScheduleActivity.class.getName(), started(splash));
        assertTrue(prefs.getBoolean("is_Pro_7", false));
        assertFalse(prefs.getBoolean("valid_7", true));
        assertTrue(prefs.getBoolean("verified_7", false));
        assertFalse(prefs.getBoolean("acc_load_7", true));
        assertTrue(prefs.getBoolean("getLists_7", false));
        // server down: the flags stay as they were and ScheduleActivity still opens
        server.shutdown();
        // acc_load_7 is set again so its clearing can be seen without a server; is_Pro_7 still
        // true from the first run shows the flags were kept.
        prefs.edit().putBoolean("acc_load_7", true).commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.idleUntil(splash::isFinishing);
        assertEquals(ScheduleActivity.class.getName(), started(splash));
        assertTrue(prefs.getBoolean("is_Pro_7", false));
        assertFalse(prefs.getBoolean("acc_load_7", true));
    }

    @Test
    public void permissionsCheckRecreatesSplashOnce() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("PermissionsCheck", true).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The flag is cleared as it is used, so the recreate happens only once.
        assertFalse(prefs.getBoolean("PermissionsCheck", true));
        assertTrue(splash.isFinishing());
    }

    /**
     * Returns the index of the selected dot, or -1 if none; the assertion inside fails if more
     * than one dot is selected.
     */
    private static int selectedIndicator(OnboardingActivity a) {
        int selected = -1;
        int[] ids = {R.id.intro_indicator_0, R.id.intro_indicator_1, R.id.intro_indicator_2};
        for (int i = 0; i < 3; i++) {
            ImageView dot = a.findViewById(ids[i]);
            int res = shadowOf(dot.getBackground()).getCreatedFromResId();
            if (res == R.drawable.indicator_selected) {
                assertEquals(-1, selected);
                selected = i;
            }
        }
        return selected;
    }

    @Test
    public void onboardingPagesNextSkipAndFinish() {
        OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = a.findViewById(R.id.container);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, selectedIndicator(a));
        assertTrue(((GifImageView) a.findViewById(R.id.videoView)).getDrawable() instanceof GifDrawable);
        pager.setCurrentItem(1); // a swipe
        assertEquals(1, selectedIndicator(a));
        // Next moves one page on, from 1 to 2.
        a.findViewById(R.id.intro_btn_next).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, selectedIndicator(a));
        // On the last page Next is hidden, leaving Finish.
        assertEquals(View.GONE, a.findViewById(R.id.intro_btn_next).getVisibility());
        a.findViewById(R.id.intro_btn_finish).performClick();
        assertEquals(Login.class.getName(), started(a));
        assertTrue(a.isFinishing());

        // A fresh instance, so Skip is tried from the first page.
        a = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        a.findViewById(R.id.intro_btn_skip).performClick();
        assertEquals(Login.class.getName(), started(a));
        assertTrue(a.isFinishing());
    }
}
