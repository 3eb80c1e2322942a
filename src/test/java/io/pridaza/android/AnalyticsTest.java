/*
 * Drives the analytics screen and the tabbed follower lists in Robolectric against a MockWebServer
 * that serves one canned user_info reply and records every other /svc/ call. Before each test,
 * setUp stores a single logged-in account (id 7, token tok) in the default preferences, so the
 * activities read that account and its per-account keys such as fansArray_7. The helpers open the
 * lists activity on a chosen page, fetch a row view straight from a list's adapter, and click
 * after moving the clock forward. The tests then check header text, counts, list contents, saved
 * JSON, the requests sent and the toasts shown.
 */
package io.pridaza.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;

import io.pridaza.android.models.InfoModel;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Analytics header and chart, the four follower lists, follow/unfollow, profile dialog. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * Started on a fixed port in setUp and shut down in tearDown; some tests also shut it down
     * partway through to stand for having no server.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Counts only user_info fetches, so a test can show how many times the account data was
     * fetched across several screens.
     */
    private final AtomicInteger infoCalls = new AtomicInteger();
    /**
     * Each entry is the path, a space, then the request body, e.g. "/svc/follow token=tok&id=13";
     * copy-on-write because the dispatcher adds from the server's thread while the test thread
     * reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets it and the server's dispatcher thread reads it; while
     * true, every request gets NO_RESPONSE and the client waits with no reply.
     */
    private volatile boolean hang;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Assigned in setUp, after the server starts, from the application's default preferences.
     */
    private SharedPreferences prefs;

    /**
     * Builds one person's JSON with name N, picture p and the id as a string in ig_id, so
     * user("amy", 11) gives username amy and ig_id "11".
     */
    private static String user(String name, int id) {
        return "{\"username\":\"" + name + "\",\"name\":\"N\",\"picture\":\"p\",\"ig_id\":\"" + id + "\"}";
    }

    @Before
    public void setUp() throws IOException {
        // Canned reply: active amy, unfollowers bob, user_doesnt_follow_back cat and dan,
        // doesnt_follow_back_user eve, following ids 11 and 15, and follower counts 1500, 1490 and
        // 1520 one day apart in milliseconds. The header's differences are taken against the first
        // point: 1520 - 1500 gives +20 and 1490 - 1500 gives -10.
        String info = "{\"response\":{\"info\":{\"id\":\"7\",\"username\":\"me\",\"profile_picture\":\"\"},\"active\":["
                + user("amy", 11) + "],\"unfollowers\":[" + user("bob", 12) + "],\"user_doesnt_follow_back\":[" + user("cat", 13)
                + "," + user("dan", 14) + "],\"doesnt_follow_back_user\":[" + user("eve", 15) + "],\"following\":[11,15],"
                + "\"followers\":[{\"followers\":1500,\"timestamp\":0},{\"followers\":1490,\"timestamp\":86400000},"
                + "{\"followers\":1520,\"timestamp\":172800000}]}}";
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                String p = r.getPath();
                // Checked first, so while hang is set even user_info goes unanswered and is not
                // counted.
                if (hang) return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                if (p.equals("/svc/user_info?access_token=tok")) {
                    infoCalls.incrementAndGet();
                    return new MockResponse().setBody(info);
                }
                // Paths outside /svc/ get 404 and are not recorded, so requests holds only /svc/
                // calls other than user_info with this token.
                if (!p.startsWith("/svc/")) return new MockResponse().setResponseCode(404);
                requests.add(p + " " + r.getBody().readUtf8());
                // Only /svc/follow succeeds; unfollow and anything else get 500, which is how the
                // follow test reaches the failure toast.
                return new MockResponse().setResponseCode(p.equals("/svc/follow") ? 200 : 500);
            }
        });
        server.start(8089);
        // One logged-in account, as login and AccountSelect leave it.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Token list, displayed token, id and list sizes for index 0, so everything keyed by
        // account uses id 7.
        prefs.edit().putString("T_list_0", "tok").putString("SavedDisplayToken", "tok").putString("id_0", "7")
                .putInt("DisplayAcc", 0).putInt("T_list_size", 1).putInt("User_list_size", 1).commit();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Dispatches straight to the view, so x is relative to it; y is fixed at 10, and the down
     * time, event time and meta state are all 0.
     */
    private static void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /**
     * Joins the follower count and its difference with a space, e.g. "1,520 +20", so one assertion
     * covers both.
     */
    private static void header(AnalyticsActivity a, String expected) {
        assertEquals(expected, text(a.findViewById(R.id.followersNum)) + " "
                + text(a.findViewById(R.id.followersDiff)));
    }

    /**
     * Opens the lists activity on the tab given by the listpage extra, waits until the pager has
     * an adapter, then idles the main looper so posted fragment and list work runs before the
     * caller reads views.
     */
    private ActivityController<FragmentActivity> lists(int page) {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class,
                new Intent().putExtra("listpage", page)).setup();
        TestUtil.idleUntil(() -> ((ViewPager) c.get().findViewById(R.id.vPager)).getAdapter() != null);
        shadowOf(getMainLooper()).idle();
        return c;
    }

    /**
     * Asks the adapter for row i with no view to recycle, so a row is available even when the
     * ListView has not laid it out.
     */
    private static View row(FragmentActivity f, int list, int i) {
        ListView lv = f.findViewById(list);
        return lv.getAdapter().getView(i, null, lv);
    }

    /**
     * Every click in these tests goes through here, so any two clicks in one test are two seconds
     * apart on the shadow clock.
     */
    private static void click(View v) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // past the 1000 ms double-tap guards
        v.performClick();
    }

    @Test
    public void analyticsShowsServerDataThenTheCacheAndTheTouchedPoint() throws IOException {
        ActivityController<AnalyticsActivity> c = Robolectric.buildActivity(AnalyticsActivity.class).setup();
        AnalyticsActivity a = c.get();
        LineChart chart = a.findViewById(R.id.newChart);
        // Waits until the chart holds the three daily points from the server.
        TestUtil.idleUntil(() -> chart.getData().getXValCount() == 3);
        header(a, "1,520 +20");
        // Expected counts: 2 matches cat and dan, and 1 matches eve.
        assertEquals("0 2 1", text(a.findViewById(R.id.UnfollowersCount)) + " "
                + text(a.findViewById(R.id.FansCount)) + " " + text(a.findViewById(R.id.HatersCount)));
        // 1520.9 formats as 1.5k: one decimal kept and truncated, the same rule formatCount
        // follows.
        assertEquals("1.5k", chart.getAxisLeft().getValueFormatter().getFormattedValue(1520.9f, chart.getAxisLeft()));
        // A drag to the middle shows that point (10 below the first) until the finger lifts.
        touch(chart, MotionEvent.ACTION_DOWN, chart.getWidth() - 1);
        touch(chart, MotionEvent.ACTION_MOVE, chart.getWidth() / 2f);
        // The middle of three points is the second one, 1490, which is 10 below 1500.
        header(a, "1,490 -10");
        touch(chart, MotionEvent.ACTION_UP, chart.getWidth() / 2f);
        // Lifting the finger puts the header back to the last point.
        header(a, "1,520 +20");
        c.pause().stop().destroy();
        // With the server gone, the next activity can show these values only from what the first
        // one cached.
        server.shutdown();
        AnalyticsActivity b = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        header(b, "1,520 +20");
        assertEquals("2", text(b.findViewById(R.id.FansCount)));
        assertEquals(3, ((LineChart) b.findViewById(R.id.newChart)).getData().getDataSets().get(0).getEntryCount());
        // The loading icon stays hidden when the screen is filled from the cache.
        assertEquals(View.INVISIBLE, b.findViewById(R.id.loadingIcon).getVisibility());
    }

    @Test
    public void eachRowOpensItsTabWithItsPeopleFetchedOnce() {
        AnalyticsActivity a = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
        TestUtil.idleUntil(() -> text(a.findViewById(R.id.FansCount)).equals("2"));
        // Row i, list i and people[i] are parallel: the same order as the tabs, with each tab's
        // expected names taken from the canned reply.
        int[] rows = {R.id.AdmirersRow, R.id.UnfollowersRow, R.id.FansRow, R.id.HatersRow};
        int[] lists = {R.id.admirerslist, R.id.unfollowerslist, R.id.fanslist, R.id.haterslist};
        String[] people = {"amy", "bob", "cat dan", "eve"};
        for (int i = 0; i < 4; i++) {
            click(a.findViewById(rows[i]));
            // Builds the lists activity from the intent the row click started, rather than with
            // lists(), so the extra the row sets is what picks the page.
            FragmentActivity f = Robolectric.buildActivity(FragmentActivity.class,
                    shadowOf(a).getNextStartedActivity()).setup().get();
            ViewPager pager = f.findViewById(R.id.vPager);
            TestUtil.idleUntil(() -> pager.getAdapter() != null);
            shadowOf(getMainLooper()).idle();
            // The page shown must equal the row's position in the arrays.
            assertEquals(i, pager.getCurrentItem());
            String shown = "";
            for (int k = 0; k < ((ListView) f.findViewById(lists[i])).getAdapter().getCount(); k++) {
                shown += (k > 0 ? " " : "") + text(row(f, lists[i], k).findViewById(R.id.activeusername));
            }
            assertEquals(people[i], shown);
        }
        assertEquals(2, infoCalls.get()); // analytics once, the lists once
    }

    @Test
    public void emptyOrMissingListShowsTheNoDataView() {
        // The account's haters cache is an empty JSON array; page 3 is the haters tab, whose empty
        // view is noData4.
        prefs.edit().putString("hatersArray_7", "[]").putBoolean("getLists_7", false).commit();
        FragmentActivity f = lists(3).get();
        assertEquals(View.VISIBLE, f.findViewById(R.id.noData4).getVisibility());
        assertEquals(View.GONE, f.findViewById(R.id.haterslist).getVisibility());
        // No list saved for the account: the same view, and the tab closes without writing one
        prefs.edit().remove("hatersArray_7").commit();
        ActivityController<FragmentActivity> c = lists(3);
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.noData4).getVisibility());
        c.pause().stop().destroy();
        // Only destroying the activity is checked here: it must not recreate the removed key.
        assertFalse(prefs.contains("hatersArray_7"));
    }

    @Test
    public void leftOrFailedListsLoadClosesItsDialog() throws IOException {
        // From here on the server never replies, so the lists load stays in progress.
        hang = true;
        FragmentActivity left = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Waits until the single user_info request has reached the server, so the back press lands
        // while it is pending.
        TestUtil.idleUntil(() -> server.getRequestCount() == 1);
        left.onBackPressed();
        // Leaving the screen while the load is pending must dismiss its progress dialog.
        TestUtil.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // No server: the no-lists view, as for a timeout
        server.shutdown();
        FragmentActivity f = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TestUtil.idleUntil(() -> f.findViewById(R.id.noListsData).getVisibility() == View.VISIBLE);
        // After a failed load, the dialog is closed as well as the no-lists view shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void followFlipsReachesServerAndIsKeptFailedUnfollowToasts() {
        // Page 2 is the fans tab; cat's id 13 is not in following [11,15], so her button starts at
        // FOLLOW.
        ActivityController<FragmentActivity> c = lists(2);
        TextView cat = row(c.get(), R.id.fanslist, 0).findViewById(R.id.angry_btn);
        assertEquals("FOLLOW", cat.getText().toString());
        click(cat);
        // The label flips on the click itself, before any server reply.
        assertEquals("UNFOLLOW", cat.getText().toString());
        TestUtil.idleUntil(() -> requests.size() == 1);
        // The body is form-encoded with the account token and cat's ig_id.
        assertEquals("/svc/follow token=tok&id=13", requests.get(0));
        // Destroying the activity is what writes the list back to preferences.
        c.pause().stop().destroy();
        // The saved JSON stores the id as igId and the changed following flag.
        assertTrue(prefs.getString("fansArray_7", "").contains("\"igId\":\"13\",\"following\":true"));
        // eve is followed; the server fails her unfollow (500)
        TextView eve = row(lists(3).get(), R.id.haterslist, 0).findViewById(R.id.angry_btn);
        click(eve);
        // The label flips at once even though this request will get 500.
        assertEquals("FOLLOW", eve.getText().toString());
        TestUtil.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // The unfollow is the second recorded request, after the follow above.
        assertEquals("/svc/unfollow token=tok&id=15", requests.get(1));
        assertEquals("Could not follow/unfollow, try again later", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks a row, confirms the dialog's positive button, then returns the data URI of the
     * activity started through the application.
     */
    private String profile(View row) {
        click(row);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity().getDataString();
    }

    @Test
    public void profileDialogOpensTheStoreOrTheProfilePage() {
        View amy = row(lists(0).get(), R.id.admirerslist, 0);
        // With no profile app installed, the store page for that package is opened.
        assertEquals("market://details?id=com.instagram.android", profile(amy));
        // The profile app is installed but takes no profile links: its web page opens.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName ig = new ComponentName("com.instagram.android", "Main");
        // Registering an activity with only a launcher filter makes the package look installed
        // while no activity accepts a profile link.
        pm.addActivityIfNotPresent(ig);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(ig, launcher);
        assertEquals("http://instagram.com/amy", profile(amy));
    }

    @Test
    public void formatCountKeepsOneTruncatedDecimalBelowTenUnits() {
        String out = "";
        // Traced: 1999 gives 1.9k (truncated, not rounded), 2000 gives 2k (no .0), 15000 and
        // 45,600,000 reach ten units so no decimal, and Long.MIN_VALUE gives -9.2E, the sign kept.
        for (long v : new long[] {999, 1234, 1999, 2000, 15000, 45_600_000, -1500, Long.MIN_VALUE}) {
            out += AnalyticsActivity.formatCount(v) + " ";
        }
        assertEquals("999 1.2k 1.9k 2k 15k 45M -1.5k -9.2E ", out);
    }

    @Test
    public void buildInfoModelsMatchesFollowingAsTextAndSkipsIncompleteEntries() throws Exception {
        // get() without setup: the activity is never created, and only buildInfoModels runs on the
        // bare instance.
        List<InfoModel> l = Robolectric.buildActivity(FragmentActivity.class).get().buildInfoModels(
                new JSONArray("[" + user("amy", 11) + ",{\"username\":\"x\"}," + user("cat", 13) + "]"),
                new JSONArray("[11,\"15\"]"));
        assertEquals(2, l.size());
        InfoModel amy = l.get(0);
        assertEquals("amy N p 11 true", amy.getUsername() + " " + amy.getName() + " " + amy.getImageUrl() + " "
                + amy.getId() + " " + amy.getFollowing());
        assertFalse(l.get(1).getFollowing());
    }

    @Test
    public void listsShowFiftyRowsAPageAndGrowAtThePageEnd() {
        List<InfoModel> many = new ArrayList<>();
        for (int i = 0; i < 120; i++) {
            InfoModel m = new InfoModel();
            m.setFollowing(false);
            many.add(m);
        }
        // Saves 120 entries as the fans cache with getLists_7 false, the same setting the
        // empty-list test uses before reading a cached list.
        prefs.edit().putString("fansArray_7", new Gson().toJson(many)).putBoolean("getLists_7", false).commit();
        ListView lv = lists(2).get().findViewById(R.id.fanslist);
        // Read by reflection because ListView offers no getter for its scroll listener.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(lv, "mOnScrollListener");
        assertEquals(50, lv.getAdapter().getCount());
        // First 45 plus 4 visible reaches row 49 of 50, not the end, so nothing is added.
        scroll.onScroll(lv, 45, 4, 50);
        assertEquals(50, lv.getAdapter().getCount());
        // 45 plus 5 reaches 50, the end, so the next 50 are added.
        scroll.onScroll(lv, 45, 5, 50);
        assertEquals(100, lv.getAdapter().getCount());
        // 90 plus 10 reaches 100; only 20 remain, so the list ends at 120.
        scroll.onScroll(lv, 90, 10, 100);
        assertEquals(120, lv.getAdapter().getCount());
    }
}
