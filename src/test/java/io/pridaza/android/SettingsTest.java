/*
 * Covers the settings screen and the screens it opens: account name, version and profile picture,
 * switching among the three tab fragments, the member tab in both states with the subscribe pager,
 * and the FAQ web page. A per-test MockWebServer on port 8089 serves only the profile image, read
 * from a file under stubs. settings(pro) writes the saved account and its pro flag before building
 * the activity, so each test sets its state before the screen reads preferences.
 */
package io.pridaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // The bytes are read before the dispatcher is set, so requests on the server thread are
        // served from memory. Every other path, /faq included, gets 404; the FAQ test checks only
        // the URL loaded.
        final byte[] png = Files.readAllBytes(new File("stubs/server/img/anna.png").toPath());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/img/anna.png")) {
                    return new MockResponse().setBody(new Buffer().write(png));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(8089);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The pro flag key is "is_Pro_" plus the saved user id, so "is_Pro_7" belongs to id_0 = "7".
     * picture_0 points the profile image at the mock server.
     */
    private static SettingsActivity settings(boolean pro) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("id_0", "7").putString("Uname_0", "anna").putBoolean("is_Pro_7", pro)
                .putString("picture_0", "http://127.0.0.1:8089/img/anna.png").commit();
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static Fragment tab(SettingsActivity s, int row) {
        s.findViewById(row).performClick();
        // A fragment transaction runs after commit, not at once, so the looper is idled before the
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return s.getSupportFragmentManager().findFragmentById(R.id.SettingsFragmentContainer);
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started, which the pro case relies on to show the subscribe tap
        // opens no screen.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void settingsShowsAccountAndSwitchesTabs() {
        final SettingsActivity s = settings(false);
        assertEquals("anna", ((TextView) s.findViewById(R.id.profileName)).getText().toString());
        assertEquals("Beta 0.5.6", ((TextView) s.findViewById(R.id.version)).getText().toString());
        // The profile picture loads in the background, so the test waits for its drawable instead
        // of asserting at once.
        TestUtil.idleUntil(() -> ((ImageView) s.findViewById(R.id.profilePicture)).getDrawable() != null);
        // Switches among the tabs in several orders, including back to a tab just left, and checks
        // the container's fragment each time.
        assertTrue(tab(s, R.id.switchToAlerts) instanceof AlertsFragment);
        assertTrue(tab(s, R.id.switchToMember) instanceof MemberFragment);
        assertTrue(tab(s, R.id.switchToGeneral) instanceof GeneralFragment);
        assertTrue(tab(s, R.id.switchToMember) instanceof MemberFragment);
        assertTrue(tab(s, R.id.switchToAlerts) instanceof AlertsFragment);
        assertTrue(tab(s, R.id.switchToGeneral) instanceof GeneralFragment);
    }

    @Test
    public void memberTabFollowsIsProAndOpensSubscribe() {
        SettingsActivity s = settings(false);
        tab(s, R.id.switchToMember);
        assertEquals("You are not a member yet", ((TextView) s.findViewById(R.id.memberText)).getText().toString());
        s.findViewById(R.id.buttonSubscribe).performClick();
        assertEquals(SubscribeActivity.class.getName(), started(s));

        // Started activities are only recorded, so the subscribe screen is built on its own to
        // check its pager.
        SubscribeActivity sub = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        ViewPager pager = sub.findViewById(R.id.sub_viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("SET YOUR POSTS FREE", ((TextView) sub.findViewById(R.id.sub_title)).getText().toString());
        pager.setCurrentItem(2);
        // Making page 2 current gives its indicator the indicator_green background.
        assertEquals(R.drawable.indicator_green,
                shadowOf(sub.findViewById(R.id.sub_indicator_2).getBackground()).getCreatedFromResId());
        sub.findViewById(R.id.startTrial).performClick();
        assertEquals("Unavailable at this time", ShadowToast.getTextOfLatestToast());

        // For a pro user the same button only shows a toast and starts nothing.
        s = settings(true);
        tab(s, R.id.switchToMember);
        assertEquals("You are a member", ((TextView) s.findViewById(R.id.memberText)).getText().toString());
        s.findViewById(R.id.buttonSubscribe).performClick();
        assertEquals("Unavailable at the moment", ShadowToast.getTextOfLatestToast());
        assertNull(started(s));
    }

    @Test
    public void faqOpensItsPage() {
        SettingsActivity s = settings(false);
        s.findViewById(R.id.linkFAQ).performClick();
        Intent faq = shadowOf(s).getNextStartedActivity();
        assertEquals(FAQLinkActivity.class.getName(), faq.getComponent().getClassName());
        FAQLinkActivity page = Robolectric.buildActivity(FAQLinkActivity.class, faq).setup().get();
        // The FAQ page's WebView is the first child of the content root, and it loads /faq on the
        // mock server's host and port.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:8089/faq", shadowOf(web).getLastLoadedUrl());
    }
}
