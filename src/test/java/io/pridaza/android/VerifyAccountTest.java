/*
 * Exercises VerifyAccountActivity against a MockWebServer. On start it sends the token to
 * /svc/user/verify, then polls /svc/user/verify/poll on a five-second timer. Queued answer bodies
 * are served one per poll, and polls counts the polls that arrive, so a test can check both when
 * the screen finishes and that polling stopped. Because AsyncTask work runs inline, each
 * five-second advance of the looper yields exactly one poll and its handling.
 */
package io.pridaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The verify request and its polling, with the poll rules (403 limit, repeated verify_id). */
@RunWith(RobolectricTestRunner.class)
public class VerifyAccountTest {

    private final MockWebServer server = new MockWebServer();
    /**
     * Poll answers, served in the order added, one per request.
     */
    private final Queue<String> answers = new ConcurrentLinkedQueue<>();
    private final AtomicInteger polls = new AtomicInteger();
    /**
     * The body of the verify request, kept so a test can check it is the form body "token=tok".
     */
    private volatile String verifyBody;
    private volatile boolean dropVerify;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // While set, every request is cut after it is read, starting with the verify
                // request made during setup.
                if (dropVerify) return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                if (r.getPath().equals("/svc/user/verify")) {
                    verifyBody = r.getBody().readUtf8();
                    return new MockResponse().setBody("{\"status\":200,\"response\":{\"verify_id\":1,\"msg\":\"pending\"}}");
                }
                // The poll path must match exactly, including the token=tok query taken from the
                // intent's token extra.
                if (r.getPath().equals("/svc/user/verify/poll?token=tok")) {
                    polls.incrementAndGet();
                    return new MockResponse().setBody(answers.poll());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(8089);
        // Each request and its result run within the looper step that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A status-200 poll answer carrying the given verify_id and msg.
     */
    private void answer(int verifyId, String msg) {
        answers.add("{\"status\":200,\"response\":{\"verify_id\":" + verifyId + ",\"msg\":\"" + msg + "\"}}");
    }

    private ActivityController<VerifyAccountActivity> controller() {
        // The token extra is what both the verify request and the poll query send.
        return Robolectric.buildActivity(VerifyAccountActivity.class, new Intent().putExtra("token", "tok")).setup();
    }

    private VerifyAccountActivity start() {
        return controller().get();
    }

    /** Lets the 5 s poll timer fire once. */
    private static void poll() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void pollingVerifiesOnANewVerifyIdOnly() {
        answer(7, "pending");
        answer(7, "true");
        answer(8, "true");
        VerifyAccountActivity a = start();
        assertEquals("token=tok", verifyBody);
        poll();
        // The second answer says "true" but repeats verify_id 7, so the screen stays open. The
        // third answer, with a new id 8, finishes it with RESULT_OK after exactly three polls.
        poll();
        assertFalse(a.isFinishing());
        poll();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(3, polls.get());
    }

    @Test
    public void falseShowsInstagramDialogAndStopsPolling() {
        answer(3, "false");
        VerifyAccountActivity a = start();
        // After a "false" answer the timer makes no further request, so the second step adds
        // nothing and polls stays at 1.
        poll();
        poll();
        assertEquals(1, polls.get());
        assertFalse(a.isFinishing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Instagram is preventing us from verifying you"));
    }

    @Test
    public void sixth403AsksToLogInAgain() {
        for (int i = 0; i < 6; i++) answers.add("{\"status\":403}");
        VerifyAccountActivity a = start();
        // Five 403 answers leave the screen open; the sixth finishes it with RESULT_CANCELED and a
        // loginAgain extra.
        for (int i = 0; i < 5; i++) poll();
        assertFalse(a.isFinishing());
        poll();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("loginAgain", false));
    }

    @Test
    public void closedScreenPollsNoMore() {
        answer(2, "pending");
        // The screen is destroyed before its first timer fires, and no poll reaches the server
        // afterwards.
        controller().pause().stop().destroy();
        poll();
        poll();
        assertEquals(0, polls.get());
    }

    @Test
    public void failedVerifyRequestReturnsCanceled() {
        dropVerify = true;
        // The dropped verify request is handled inside setup, so the screen is already finishing
        // with RESULT_CANCELED.
        VerifyAccountActivity a = start();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
