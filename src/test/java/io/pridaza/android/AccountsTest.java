/*
 * Drives the login, account-choice and account-removal screens under Robolectric against a local
 * MockWebServer, checking the accounts they write to default shared preferences. Each test seeds
 * preferences with storeAccounts and builds its activities by hand. Intents and results are passed
 * between the activities through shadows, because no real activity stack runs. Login is simulated
 * by feeding callback URLs to the WebView's client through redirect, and row gestures by touch.
 * Asynchronous work is awaited with TestUtil.idleUntil.
 */
package io.pridaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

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
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * The tests expect the app's login page and user-info calls to go to this address, so it must
     * match the port passed to start.
     */
    private static final String URL = "http://127.0.0.1:8089";
    private MockWebServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        // Only the user-info call with token tok-b2 succeeds, answering id 1002, which equals
        // stored account b's id. Any other user-info token gets 401 and every other path 404.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/svc/user_info?access_token=tok-b2")) {
                    return new MockResponse().setBody("{\"response\":{\"info\":{\"id\":\"1002\",\"username\":\"ben\","
                            + "\"full_name\":\"Ben B\",\"profile_picture\":\"" + URL + "/img/b.png\"}}}");
                }
                return new MockResponse().setResponseCode(path.startsWith("/svc/user_info") ? 401 : 404);
            }
        });
        server.start(8089);
        // Robolectric gives each test a fresh application, so these preferences start empty.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Advances the Robolectric clock by two seconds before each test; touch takes its event
        // times from this clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
    }

    @After
    public void tearDown() throws Exception {
        // Frees the fixed port for the next test's server.
        server.shutdown();
    }

    /** Stores accounts a, b, c, ... from index 0 with tokens tok-a, tok-b, ... and unfollow counts 10, 11, ... */
    private void storeAccounts(int n, int displayed) {
        // Writes both list sizes and DisplayAcc, plus the saved token of the displayed account, so
        // displayed=1 stores tok-b.
        SharedPreferences.Editor e = prefs.edit().putInt("User_list_size", n).putInt("T_list_size", n)
                .putInt("DisplayAcc", displayed).putString("SavedDisplayToken", "tok-" + (char) ('a' + displayed));
        for (int i = 0; i < n; i++) {
            // For i=1 this stores b, Fb, pb, 1002, tok-b and count 11. Ids come from string
            // concatenation, so i=0 gives 1001.
            char c = (char) ('a' + i);
            e.putString("Uname_" + i, "" + c).putString("Fname_" + i, "F" + c).putString("picture_" + i, "p" + c)
                    .putString("id_" + i, "100" + (i + 1)).putString("T_list_" + i, "tok-" + c).putInt("Unfollow_Size_" + i, 10 + i);
        }
        // commit writes synchronously, so the activities built next read these values.
        e.commit();
    }

    private static WebView webView(Activity a) {
        // Takes the content root's first child as the WebView; the cast fails for any other
        // layout.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Hands url to the WebView's client, as the WebView does when the page goes there. */
    private static boolean redirect(WebViewLogin login, String url) {
        WebView web = webView(login);
        // Returns the client's answer: true when it handles the URL itself instead of letting the
        // page load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static View row(AccountSelect a, int i) {
        // getChildAt counts visible children, so i equals the adapter position only while the list
        // shows its first row, as it does right after setup.
        ListView list = a.findViewById(R.id.accountsList);
        return list.getChildAt(i);
    }

    /** A touch gesture on row from x0 to x1 at mid height. */
    private static void touch(View row, float x0, float x1) {
        // Event times start at the clock's uptime, with moves 10 ms apart and the lift at 50 ms.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int k = 1; k <= 4; k++) {
            // Makes four moves at quarter steps, so touch(row, 5, 1000) passes x 253.75, 502.5,
            // 751.25 and 1000. Equal x0 and x1 make a plain tap.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 4, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
        // Runs everything posted to the main looper, such as the click a View posts after the
        // lift, before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginStoresTheAccountAndOpensAccountSelect() {
        // Seeds one stored account, a, as the displayed one.
        storeAccounts(1, 0);
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.loginButton).performClick();
        // Login starts WebViewLogin for a result, and the test builds that screen from the started
        // intent.
        Intent toWeb = shadowOf(login).getNextStartedActivityForResult().intent;
        WebViewLogin web = Robolectric.buildActivity(WebViewLogin.class, toWeb).setup().get();
        assertEquals(URL + "/login", shadowOf(webView(web)).getLastLoadedUrl());
        // The token rides in the callback URL's fragment, and true means the client takes the URL
        // over.
        assertTrue(redirect(web, URL + "/auth/callback#access_token=tok-b2"));
        // Waits for the user-info call to finish and the screen to close.
        TestUtil.idleUntil(web::isFinishing);

        // The new account is appended at index 1 with the server's user info and the new token.
        assertEquals(2, prefs.getInt("User_list_size", 0));
        assertEquals(2, prefs.getInt("T_list_size", 0));
        assertEquals("ben", prefs.getString("Uname_1", null));
        assertEquals("Ben B", prefs.getString("Fname_1", null));
        assertEquals(URL + "/img/b.png", prefs.getString("picture_1", null));
        assertEquals("1002", prefs.getString("id_1", null));
        assertEquals("tok-b2", prefs.getString("T_list_1", null));
        // The displayed account's token is unchanged, so logging in adds an account without
        // switching to it.
        assertEquals("tok-a", prefs.getString("SavedDisplayToken", null));
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());

        // Hands WebViewLogin's result back to Login, which then starts AccountSelect and closes.
        shadowOf(login).receiveResult(toWeb, Activity.RESULT_OK, shadowOf(web).getResultIntent());
        Intent toSelect = shadowOf(login).getNextStartedActivity();
        assertTrue(login.isFinishing());
        AccountSelect select = Robolectric.buildActivity(AccountSelect.class, toSelect).setup().get();
        assertEquals("ben", ((TextView) row(select, 1).findViewById(R.id.accountusername)).getText().toString());
    }

    @Test
    public void repeatLoginOfStoredIdOnlyReplacesItsToken() {
        // Seeds accounts a and b, with b displayed and saved token tok-b.
        storeAccounts(2, 1);
        // Starts the screen directly with the FromScheduling extra instead of going through Login.
        Intent fromScheduling = new Intent().putExtra("FromScheduling", true);
        WebViewLogin web = Robolectric.buildActivity(WebViewLogin.class, fromScheduling).setup().get();
        // tok-b2 resolves to id 1002, already stored as account b.
        redirect(web, URL + "/auth/callback#access_token=tok-b2");
        TestUtil.idleUntil(web::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // No row is added and only b's token changes. The displayed token follows it, and b's
        // stored name stays b rather than becoming the server's ben.
        assertEquals(2, prefs.getInt("User_list_size", 0));
        assertEquals("tok-b2", prefs.getString("T_list_1", null));
        assertEquals("tok-b2", prefs.getString("SavedDisplayToken", null));
        assertEquals("b", prefs.getString("Uname_1", null));
        assertEquals("tok-a", prefs.getString("T_list_0", null));
    }

    @Test
    public void wrongPasswordOrFailedUserInfoKeepsTheLoginPageAndBackCancels() {
        // Starts with no stored accounts.
        WebViewLogin web = Robolectric.buildActivity(WebViewLogin.class).setup().get();
        // the 401 page after a wrong password is no redirect
        assertFalse(redirect(web, URL + "/login"));
        // tok-bad gets 401 from user info, so a toast appears and the screen stays open.
        redirect(web, URL + "/auth/callback#access_token=tok-bad");
        TestUtil.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertFalse(web.isFinishing());
        // Nothing was stored, so the size reads its default of 0.
        assertEquals(0, prefs.getInt("User_list_size", 0));
        assertEquals(URL + "/login", shadowOf(webView(web)).getLastLoadedUrl());
        // a later login on the page still counts
        redirect(web, URL + "/auth/callback#access_token=tok-b2");
        TestUtil.idleUntil(web::isFinishing);
        // With an empty list, the account lands at index 0.
        assertEquals("1002", prefs.getString("id_0", null));

        // A fresh screen closed by back reports RESULT_CANCELED.
        WebViewLogin back = Robolectric.buildActivity(WebViewLogin.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }

    @Test
    public void choosingAnAccountOpensAnalyticsWithItsToken() {
        // Seeds accounts a and b, with a displayed.
        storeAccounts(2, 0);
        // Carries the displayed token in the extra that AccountSelect receives after a login.
        Intent afterLogin = new Intent().putExtra("token", "tok-a");
        AccountSelect select = Robolectric.buildActivity(AccountSelect.class, afterLogin).setup().get();
        // The indicator marks row 0 as the displayed account.
        assertEquals(View.VISIBLE, row(select, 0).findViewById(R.id.accIndicator).getVisibility());
        // A tap with no movement on row 1 chooses account b.
        touch(row(select, 1), 200, 200);

        // Choosing from this entry starts AnalyticsActivity and closes the list.
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(AnalyticsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(select.isFinishing());
        // Stores the choice as index 1 with b's token and sets TokenChanged. onboarding must have
        // been written false, because its default here is true.
        assertEquals(1, prefs.getInt("DisplayAcc", 0));
        assertEquals("tok-b", prefs.getString("SavedDisplayToken", null));
        assertTrue(prefs.getBoolean("TokenChanged", false));
        assertFalse(prefs.getBoolean("onboarding", true));
    }

    @Test
    public void choosingFromAnalyticsReturnsOkAndAnalyticsShowsTheAccount() {
        // Seeds accounts a and b, with a displayed.
        storeAccounts(2, 0);
        // account b's cached history: its header shows the last point
        prefs.edit().putBoolean("acc_load_1001", true).putBoolean("acc_load_1002", true).putString("graph_X_1002", "[\"x\",\"y\"]")
                .putString("graph_Y_1002", "[{\"mVal\":20.0,\"mXIndex\":0},{\"mVal\":22.0,\"mXIndex\":1}]").commit();
        // Analytics opens AccountSelect for a result through its chooseAccount button.
        AnalyticsActivity analytics = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        analytics.findViewById(R.id.chooseAccount).performClick();
        Intent toSelect = shadowOf(analytics).getNextStartedActivityForResult().intent;
        AccountSelect select = Robolectric.buildActivity(AccountSelect.class, toSelect).setup().get();
        touch(row(select, 1), 200, 200);

        // Opened for a result, the list closes and returns RESULT_OK.
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // Once the result is passed back, the header reads 22: the last entry's mVal 22.0 shown
        // without its fraction.
        shadowOf(analytics).receiveResult(toSelect, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("22", ((TextView) analytics.findViewById(R.id.followersNum)).getText().toString());
        assertEquals("tok-b", prefs.getString("SavedDisplayToken", null));
    }

    @Test
    public void removingAnAccountCompactsEveryList() {
        // Seeds accounts a, b and c, with c at index 2 displayed.
        storeAccounts(3, 2);
        AccountSelect select = Robolectric.buildActivity(AccountSelect.class).setup().get();
        // Captured before any swipe; an opened row's front layer slides by this view's width.
        View bottom = row(select, 0).findViewById(R.id.bottom_wrapper);
        // a row whose picture load ends lays the list out again, which closes open rows
        TestUtil.idleUntil(() -> row(select, 0).findViewById(R.id.progBar).getVisibility() == View.GONE
                && row(select, 1).findViewById(R.id.progBar).getVisibility() == View.GONE
                && row(select, 2).findViewById(R.id.progBar).getVisibility() == View.GONE);
        // the displayed row does not swipe
        touch(row(select, 2), 5, 1000);
        // Child 1 is the row's front layer, and translation 0 means the displayed row stayed
        // closed.
        assertEquals(0f, ((ViewGroup) row(select, 2)).getChildAt(1).getTranslationX(), 0f);
        touch(row(select, 0), 5, 1000);
        // A full swipe on row 0 slides its front layer by exactly the bottom wrapper's width,
        // opening it.
        assertEquals(bottom.getWidth(), ((ViewGroup) row(select, 0)).getChildAt(1).getTranslationX(), 0f);
        // A tap at x 10 on the opened row removes account a.
        touch(row(select, 0), 10, 10);

        // Both lists shrink to 2 and every later entry moves down one slot: b to 0 and c to 1,
        // with unfollow counts 11 and 12.
        assertEquals(2, prefs.getInt("User_list_size", 0));
        assertEquals(2, prefs.getInt("T_list_size", 0));
        String[][] kept = {{"b", "Fb", "pb", "1002", "tok-b"}, {"c", "Fc", "pc", "1003", "tok-c"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(kept[i][0], prefs.getString("Uname_" + i, null));
            assertEquals(kept[i][1], prefs.getString("Fname_" + i, null));
            assertEquals(kept[i][2], prefs.getString("picture_" + i, null));
            assertEquals(kept[i][3], prefs.getString("id_" + i, null));
            assertEquals(kept[i][4], prefs.getString("T_list_" + i, null));
            assertEquals(11 + i, prefs.getInt("Unfollow_Size_" + i, -1));
        }
        // The vacated slot 2 reads 0, not the default -1, so its count is written as 0 rather than
        // removed.
        assertEquals(0, prefs.getInt("Unfollow_Size_2", -1));
        // The displayed account c moved from index 2 to 1, and DisplayAcc follows it.
        assertEquals(1, prefs.getInt("DisplayAcc", -1));
    }
}
