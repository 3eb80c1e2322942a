/*
 * Drives the schedule list, the new-post flow (image picker, photo editor, caption and time
 * screen, upload screen), editing, rescheduling, deleting and the storage permission path under
 * Robolectric. One MockWebServer on port 8089 serves every backend path the app calls for the
 * whole class. Its dispatcher records each request as its path plus body in seen, and answers the
 * list paths from the scheduled and history strings that a test sets before it starts or refreshes
 * an activity. Robolectric launches no real activities, so helpers pass each recorded intent to
 * the next built activity and feed results back with receiveResult. The sent helper waits for a
 * request to arrive, so asserts on request bodies run only after the background call has reached
 * the server.
 */
package io.pridaza.android;

import static io.pridaza.android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.ui.activities.PhotoEditorActivity;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Scheduled posts from the list through the post flow, against a mock server. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {

    /**
     * Seconds since the epoch, used as every post's timestamp. The list shows it multiplied by
     * 1000 as a Date, and an edit that picks no new time sends it back unchanged as post_epoch.
     */
    private static final long POST_TIME = 1900000000L;
    /**
     * The dispatcher thread appends and the test thread reads, hence a thread-safe list. Each
     * entry is "path body", so a prefix match in sent selects requests by path.
     */
    private static final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * JSON objects for the scheduled list and for the history list, comma-joined and without
     * brackets. They are volatile because the dispatcher thread reads them while tests replace
     * them between refreshes.
     */
    private static volatile String scheduled, history;
    /**
     * While true, a request to /svc/posts/schedule gets its connection cut after the request is
     * read, so the client sees an I/O failure instead of a status.
     */
    private static volatile boolean dropUploads;
    private static MockWebServer server;

    // Up before the app's start, which inits the chat SDK (needed for its track call).
    @BeforeClass
    public static void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The path includes the query string, which is how a history request is told apart
                // by its history=true ending.
                String p = r.getPath();
                seen.add(p + " " + r.getBody().readUtf8());
                // The drop check comes first, so it wins over the generic /svc/posts/ answer
                // further down.
                if (dropUploads && p.equals("/svc/posts/schedule")) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                // This must be tested before the plain "/svc/posts/" prefix, which also matches
                // it. For example, "...history=true" yields {"response":{"posts":[<history>]}},
                // and an empty string yields an empty array.
                if (p.startsWith("/svc/posts/scheduled")) return ok("{\"response\":{\"posts\":[" + (p.endsWith("history=true") ? history : scheduled) + "]}}");
                if (p.startsWith("/svc/posts/")) return ok("{\"status\":200}");
                // The /v1 paths answer the chat SDK's calls; the app user id au1 returned by init
                // is why its events go to /v1/appusers/au1/events.
                if (p.equals("/v1/init")) return ok("{\"appUser\":{\"_id\":\"au1\"}}");
                if (p.equals("/v1/appusers/au1/events")) return ok("{\"conversationUpdated\":false}");
                // Every other path, including the /img/ images named by post(), gets 404.
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(8089);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    // Cleared after a test, so the next test's app start (before @Before) is seen.
    @After
    public void tearDown() {
        seen.clear();
        // Reset so that only the test that sets it loses its uploads.
        dropUploads = false;
    }

    @Before
    public void setUp() {
        // Every test starts with one scheduled post, id 9 and status 1. The edit and delete tests
        // act on it as card 0.
        scheduled = post(9, "Old caption", 1);
        history = "";
        // Logged-in state the screens read: display token "tok", which requests send as token=tok,
        // and one saved user with id "1", named anna and verified. commit writes synchronously, so
        // the values exist before any activity is built.
        prefs().edit().putString("SavedDisplayToken", "tok").putString("id_0", "1").putString("Uname_0", "anna")
                .putInt("User_list_size", 1).putBoolean("verified_1", true).commit();
    }

    private static MockResponse ok(String body) {
        return new MockResponse().setBody(body);
    }

    /**
     * Builds one post object. Status decides the card's look: in these tests 3 reads "Posted", 5 a
     * failure text, and 2 leaves a status that a rebind must clear.
     */
    private static String post(int id, String caption, int status) {
        return "{\"id\":" + id + ",\"caption\":\"" + caption + "\",\"image\":\"http://127.0.0.1:8089/img/" + id
                + ".png\",\"timestamp\":" + POST_TIME + ",\"status\":" + status + "}";
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Waits until some recorded request starts with path, then returns the latest such entry
     * (reduce keeps b). get() cannot fail, since idleUntil returns only after a match.
     */
    private static String sent(String path) {
        idleUntil(() -> seen.stream().anyMatch(s -> s.startsWith(path)));
        return seen.stream().filter(s -> s.startsWith(path)).reduce((a, b) -> b).get();
    }

    private static void click(Activity a, int id) {
        // Moves the app's clock two seconds before each tap, so successive taps in a test are two
        // seconds apart. Idling afterwards runs the work the click posts before the caller
        // asserts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        a.findViewById(id).performClick();
        shadowOf(a.getMainLooper()).idle();
    }

    private static void settle(Activity a) {
        // A refresh counts as done once the SwipeRefreshLayout stops refreshing, which comes after
        // both the network call and the adapter update.
        idleUntil(() -> !((SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    private static View card(Activity a, int i) {
        RecyclerView rv = a.findViewById(R.id.cardView);
        // Without a measure and layout pass the RecyclerView has no children. Laying it out at
        // 1000 by 3000 binds the first cards, so getChildAt(i) is the i-th card.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a card and picks the dialog's item. */
    private static void choose(Activity a, int card, int item) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // The card's tap opens an AlertDialog listing actions. In the tests below, item 0 opens
        // the caption screen and item 1 deletes.
        card(a, card).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    private static Intent started(Activity a) {
        // Pops the next activity started for result, so each call consumes one intent. Calling it
        // twice in a row returns different intents.
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Opens the picker from the time view, picks a day ahead, returns the millis given back. */
    private static long pickTime(CaptionAndTime ct) {
        click(ct, R.id.setTimeView);
        Intent i = started(ct);
        // The picker is built from the very intent the caption screen started, so its result can
        // be routed back with that intent.
        DateAndTimePicker picker = Robolectric.buildActivity(DateAndTimePicker.class, i).setup().get();
        Calendar c = Calendar.getInstance();
        // One day after now in the default calendar, applied to the DatePicker only; the time of
        // day is left as the picker holds it.
        c.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        click(picker, R.id.okButton);
        // Hands the picker's result to the caption screen as if the picker had finished.
        shadowOf(ct).receiveResult(i, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The "result" extra holds the chosen time in millis, while requests carry it divided by
        // 1000.
        return shadowOf(picker).getResultIntent().getLongExtra("result", 0);
    }

    @Test
    public void listShowsCardsAndHistoryShowsStatuses() {
        // History has one post with status 3 and one with status 5; cards 0 and 1 follow that
        // order.
        history = post(3, "Posted one", 3) + "," + post(5, "Failed one", 5);
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        settle(a);
        assertEquals("Old caption", text(card(a, 0), R.id.captionTextView));
        // The card shows the timestamp in pattern "MMM dd h:mm a" in the default zone, with
        // POST_TIME converted from seconds to millis.
        assertEquals(new SimpleDateFormat("MMM dd h:mm a").format(new Date(POST_TIME * 1000)), text(card(a, 0), R.id.DateandTime));

        // This menu item switches the same list to history and retitles the action bar.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.recentPosts));
        settle(a);
        assertEquals("Post History", a.getSupportActionBar().getTitle().toString());
        assertEquals("Posted", text(card(a, 0), R.id.statusView));
        assertEquals("Failed: wrong username or password", text(card(a, 1), R.id.statusView));
        // The failed card's cover image gets a ColorDrawable foreground of exactly this color.
        assertEquals(0x59890000, ((ColorDrawable) card(a, 1).findViewById(R.id.coverImageView).getForeground()).getColor());

        // A card that showed a post being posted shows no status once it holds a scheduled one
        scheduled = post(8, "Posting one", 2) + "," + post(9, "Old caption", 1);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.scheduledPosts));
        settle(a);
        RecyclerView rv = a.findViewById(R.id.cardView);
        // One holder is bound first to the status-2 post, then to a status-1 post. The second bind
        // must clear the status text and the foreground that the first one set, as happens when a
        // list reuses holders.
        RecyclerView.ViewHolder holder = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(holder, 0);
        rv.getAdapter().bindViewHolder(holder, 1);
        assertEquals("", text(holder.itemView, R.id.statusView));
        assertNull(holder.itemView.findViewById(R.id.coverImageView).getForeground());
    }

    @Test
    public void scheduledPostsAreCachedUnderIndexedKeys() {
        scheduled = post(9, "A", 1) + "," + post(10, "B", 1);
        history = post(3, "H", 3);
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        settle(a);
        // Cached posts are stored as "posts/<field>_<index>" with the count under "posts/size".
        // Index 1 here is post 10, "B".
        assertEquals(2, prefs().getInt("posts/size", 0));
        assertEquals("B", prefs().getString("posts/caption_1", null));
        assertEquals(10, prefs().getInt("posts/id_1", 0));
        assertEquals(POST_TIME, prefs().getLong("posts/timestamp_1", 0));

        scheduled = post(11, "C", 1);
        a.onRefresh();
        settle(a);
        // A reload with one post rewrites index 0 and the size, but leaves "posts/caption_1" from
        // the earlier load in place. Only indices below size reflect the latest load.
        assertEquals(1, prefs().getInt("posts/size", 0));
        assertEquals("C", prefs().getString("posts/caption_0", null));
        assertEquals("B", prefs().getString("posts/caption_1", null));

        // Showing history leaves the cache of scheduled posts as it was.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.recentPosts));
        settle(a);
        assertEquals("C", prefs().getString("posts/caption_0", null));
        assertEquals(1, prefs().getInt("posts/size", 0));
    }

    @Test
    public void newPostGoesFromPickerToConfirmation() throws Exception {
        // Waits until the chat SDK's startup has reached its conversation request, so the event it
        // sends later in this test goes to app user au1.
        idleUntil(() -> seen.stream().anyMatch(s -> s.startsWith("/v1/appusers/au1/conversation")));
        // With storage permission granted, the schedule button opens the post container directly;
        // the denied test shows the request path otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ScheduleActivity list = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        click(list, R.id.scheduleButton);
        SchedulePostContainer c = Robolectric.buildActivity(SchedulePostContainer.class, shadowOf(list).getNextStartedActivity()).setup().get();

        Intent captioning = pickAndEdit(c);
        CaptionAndTime ct = Robolectric.buildActivity(CaptionAndTime.class, captioning).setup().get();
        ((EditText) ct.findViewById(R.id.editText)).setText("Sunset");
        // Saving before a time is picked only shows a toast and starts nothing.
        click(ct, R.id.nextBtn);
        click(ct, R.id.saveBtn);
        assertEquals("The post needs a time first", ShadowToast.getTextOfLatestToast());
        long millis = pickTime(ct);
        click(ct, R.id.saveBtn);

        Intent uploading = started(ct);
        SchedulePostRequest r = Robolectric.buildActivity(SchedulePostRequest.class, uploading).setup().get();
        // doneButton2 becomes visible once the upload has finished.
        idleUntil(() -> r.findViewById(R.id.doneButton2).getVisibility() == View.VISIBLE);
        String upload = sent("/svc/posts/schedule");
        // The upload is multipart. It holds the caption, a part whose body is the chosen time in
        // seconds (millis / 1000) framed by a blank line and CRLF, and the image sent under
        // filename file.png.
        assertTrue(upload.contains("Sunset") && upload.contains("\r\n\r\n" + millis / 1000 + "\r\n") && upload.contains("filename=\"file.png\""));
        assertEquals(View.VISIBLE, r.findViewById(R.id.checkMark2).getVisibility());
        // A successful schedule also sends a scheduled_post event through the chat SDK and logs
        // one under the analytics tag asserted next.
        assertTrue(sent("/v1/appusers/au1/events").contains("scheduled_post"));
        assertTrue(ShadowLog.getLogsForTag("CleverTap").stream().anyMatch(l -> l.msg.startsWith("event scheduled_post")));

        click(r, R.id.doneButton2);
        // Results travel back down the chain, from the upload screen to the caption screen to the
        // container. The container then starts ScheduleActivity and finishes.
        shadowOf(ct).receiveResult(uploading, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        shadowOf(c).receiveResult(captioning, shadowOf(ct).getResultCode(), shadowOf(ct).getResultIntent());
        assertEquals(ScheduleActivity.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        assertTrue(c.isFinishing());
    }

    /** Picks an image in the picker and saves it in the editor: returns the caption screen's intent. */
    private static Intent pickAndEdit(SchedulePostContainer c) throws Exception {
        // A three-byte temp file with a .png suffix serves as the picked image.
        File picked = File.createTempFile("picked", ".png");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});
        // The container's first started intent is the image picker, answered here with the file's
        // Uri.
        shadowOf(c).receiveResult(started(c), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent editing = started(c);
        // The editor's save control, the second child of the first child under its content root,
        // is clicked on the next line. Its result goes back to the container.
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, editing).setup().get();
        ((ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        shadowOf(c).receiveResult(editing, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        // The intent for the caption screen, whose ImagePath extra names the edited image file.
        return started(c);
    }

    @Test
    public void recreatedContainerGoesOnWhereItWas() throws Exception {
        ActivityController<SchedulePostContainer> controller = Robolectric.buildActivity(SchedulePostContainer.class).setup();
        String edited = pickAndEdit(controller.get()).getStringExtra("ImagePath");
        // Set as if the caption screen had been reached before the container is recreated.
        prefs().edit().putBoolean("getSaveCaptionFlag", true).commit();
        assertTrue(new File(edited).exists());
        // recreate destroys and rebuilds the activity. The new instance must not restart the
        // picker, and it must keep the flag.
        controller.recreate();
        SchedulePostContainer c = controller.get();
        assertNull(shadowOf(c).getNextStartedActivityForResult());
        assertTrue(prefs().getBoolean("getSaveCaptionFlag", false));
        // Back from the caption screen: the edited image goes and the editor reopens
        c.onActivityResult(SchedulePostContainer.captionRequestCode, Activity.RESULT_CANCELED, null);
        assertFalse(new File(edited).exists());
        assertEquals(PhotoEditorActivity.class.getName(), started(c).getComponent().getClassName());
    }

    @Test
    public void failedUploadReturnsToTheTimeScreen() throws Exception {
        dropUploads = true;
        File image = File.createTempFile("image", ".png");
        // The upload screen is built directly from token, caption, extension and file extras,
        // skipping the earlier screens.
        SchedulePostRequest r = Robolectric.buildActivity(SchedulePostRequest.class, new Intent().putExtra("token", "tok")
                .putExtra("caption", "c").putExtra("extension", "png").putExtra("file", image.getPath())).setup().get();
        idleUntil(r::isFinishing);
        // With the connection dropped, the screen finishes with result code 404 for its caller.
        assertEquals(404, shadowOf(r).getResultCode());
    }

    @Test
    public void editSendsCaptionAndTimeAndRefreshes() {
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        settle(a);
        // Item 0 on a scheduled card opens the caption screen prefilled with that post.
        choose(a, 0, 0);
        Intent editing = started(a);
        CaptionAndTime ct = Robolectric.buildActivity(CaptionAndTime.class, editing).setup().get();
        EditText caption = ct.findViewById(R.id.editText);
        assertEquals("Old caption", caption.getText().toString());
        caption.setText("New caption");
        click(ct, R.id.nextBtn);
        // Saving without picking a time is allowed for an edit, and the post's old POST_TIME is
        // sent.
        click(ct, R.id.saveBtn);
        idleUntil(ct::isFinishing);
        // The edit is form-encoded, with the caption percent-encoded (a space becomes %20) and the
        // fields in the order caption, post_epoch, token, post_id.
        assertTrue(sent("/svc/posts/edit").endsWith("caption=New%20caption&post_epoch=" + POST_TIME + "&token=tok&post_id=9"));

        // The server now returns the new caption, so the refresh triggered by the returned result
        // shows it.
        scheduled = post(9, "New caption", 1);
        shadowOf(a).receiveResult(editing, shadowOf(ct).getResultCode(), shadowOf(ct).getResultIntent());
        settle(a);
        assertEquals("New caption", text(card(a, 0), R.id.captionTextView));
    }

    @Test
    public void failedPostIsRescheduledFromHistory() {
        // A history post with status 4, which item 0 reschedules instead of editing.
        history = post(4, "Failed one", 4);
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        settle(a);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.recentPosts));
        settle(a);
        choose(a, 0, 0);
        Intent editing = started(a);
        assertTrue(editing.getBooleanExtra("RescheduleFlag", false));
        CaptionAndTime ct = Robolectric.buildActivity(CaptionAndTime.class, editing).setup().get();
        click(ct, R.id.nextBtn);
        // Rescheduling starts with an empty time view, so a new time has to be picked before
        // saving.
        assertEquals("", text(ct.findViewById(android.R.id.content), R.id.setTimeView));
        long millis = pickTime(ct);
        click(ct, R.id.saveBtn);
        idleUntil(ct::isFinishing);
        // A reschedule sends only the new time in seconds, the token and the post id, with no
        // caption.
        assertTrue(sent("/svc/posts/reschedule").endsWith("post_epoch=" + millis / 1000 + "&token=tok&post_id=4"));
        assertEquals(Activity.RESULT_OK, shadowOf(ct).getResultCode());
    }

    @Test
    public void deleteRemovesPostAndRefreshes() {
        ActivityController<ScheduleActivity> ac = Robolectric.buildActivity(ScheduleActivity.class).setup();
        ScheduleActivity a = ac.get();
        settle(a);
        // Item 1 deletes the post.
        choose(a, 0, 1);
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        // After the delete the screen starts an activity with only FLAG_ACTIVITY_REORDER_TO_FRONT
        // set.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, shadowOf(a).getNextStartedActivity().getFlags());
        assertTrue(sent("/svc/posts/delete").endsWith("token=tok&id=9"));

        scheduled = "";
        // Pausing and resuming reloads the list; with no posts the empty view is shown.
        ac.pause().resume();
        settle(a);
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void deniedForGoodShowsSettingsDialog() {
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // Without the permission granted, the button starts the system permission request.
        click(a, R.id.scheduleButton);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        // An interrupted request answers with empty arrays: no grant, no denial, no dialog
        a.onRequestPermissionsResult(1, new String[0], new int[0]);
        // AnalyticsActivity handles the same empty answer without showing a dialog either.
        Robolectric.buildActivity(AnalyticsActivity.class).setup().get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertNull(ShadowDialog.getLatestDialog());
        // A storage denial shows a dialog. Its positive button opens this app's details screen in
        // system settings, addressed by a package: URI.
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:io.pridaza.android", next.getDataString());
    }
}
