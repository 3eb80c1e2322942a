/*
 * Runs the chat SDK end to end under Robolectric against a MockWebServer on port 8089, which
 * answers its REST calls from a fixed route table. Each test acts through Smooch, Conversation or
 * the app's activities, then checks the UI or the delegate and also the requests the server
 * logged. Server state is static and shared: log records every request, messages is the
 * conversation the server returns, and failNext makes one message post fail. Before each test,
 * appStarted waits for the seeded reply and clears the log; after each test, reset restores the
 * seed. Recorder turns delegate callbacks into strings that a test compares as a list.
 */
package io.smooch.core;

import static io.pridaza.android.TestUtil.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.pridaza.android.R;
import io.pridaza.android.SettingsActivity;
import io.smooch.ui.ConversationActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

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
import org.robolectric.shadows.ShadowSystemClock;

/** The chat SDK from the app's start against a mock of its server. */
@RunWith(RobolectricTestRunner.class)
public class SmoochTest {

    /**
     * Path prefix for the app user au1 that the /v1/init answer hands out; every per-user route
     * below is built on it.
     */
    private static final String APP_USER_PATH = "/v1/appusers/au1";
    /**
     * Every request as "METHOD path body", in arrival order; synchronized because MockWebServer
     * dispatches on its own threads while tests read it.
     */
    private static final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * JSON of each message the server holds; the conversation route joins them into its array, so
     * adding one here makes a new reply appear on the next fetch.
     */
    private static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    /**
     * When set, the next message post gets a 500 and clears the flag, so exactly one send fails;
     * volatile because the test thread sets it and a server thread reads it.
     */
    private static volatile boolean failNext;
    private static MockWebServer server;

    // Up, with its data reset, before each test's app (which inits the SDK) starts.
    @BeforeClass
    public static void startServer() throws Exception {
        reset();
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The body is read once here, for both the log and the message route, because
                // reading the recorded buffer consumes it.
                String p = r.getPath(), body = r.getBody().readUtf8();
                log.add(r.getMethod() + " " + p + " " + body);
                switch (p) {
                    case "/v1/init": return answer(200, "{\"appUser\":{\"_id\":\"au1\",\"userId\":\"u1\"}}");
                    // Poll-Interval 2 matches the two seconds supportChatShowsSendsAndReceives
                    // idles before it expects a reply added to messages to show.
                    case APP_USER_PATH + "/conversation": return answer(200, "{\"conversation\":{\"_id\":\"c1\",\"messages\":[" + String.join(",", messages) + "]}}").addHeader("Poll-Interval", "2");
                    case APP_USER_PATH + "/conversation/messages":
                        if (failNext) {
                            failNext = false;
                            return answer(500, "{}");
                        }
                        // The posted message is echoed back with an id taken from the list size
                        // and stored: after the seed r0 the first send gets m1, the next m2, and
                        // later fetches return them.
                        JsonObject m = JsonParser.parseString(body).getAsJsonObject();
                        m.addProperty("_id", "m" + messages.size());
                        messages.add(m.toString());
                        return answer(201, "{\"message\":" + m + "}");
                    // A fixed answer; the sendImage test reads its mediaUrl back from the
                    // callback.
                    case APP_USER_PATH + "/conversation/images": return answer(201, "{\"message\":{\"_id\":\"i1\",\"role\":\"appUser\",\"mediaUrl\":\"http://x/i.jpg\"}}");
                    case APP_USER_PATH + "/events": return answer(201, "{\"conversationUpdated\":true}");
                    // A card is accepted only if the form body contains 4242: 4242424242424242
                    // gets tok_1, while 4000000000000002 gets a 402.
                    case "/v1/tokens": return body.contains("4242") ? answer(200, "{\"id\":\"tok_1\"}") : answer(402, "{}");
                    // Routes the tests only need to succeed; their requests are checked through
                    // log.
                    case APP_USER_PATH + "/conversation/read": case APP_USER_PATH + "/conversation/postback": case APP_USER_PATH + "/pushToken": case APP_USER_PATH + "/stripe/transaction":
                        return answer(200, "{}");
                    // Any other path gets a 404 but is still logged.
                    default: return answer(404, "{}");
                }
            }
        });
        server.start(8089);
    }

    private static MockResponse answer(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.shutdown();
    }

    @After
    public void resetServer() {
        // Restores the seed and clears failNext for the next test; log is cleared in appStarted
        // instead, after the app's startup requests.
        reset();
    }

    private static void reset() {
        failNext = false;
        messages.clear();
        // The seed is one reply, r0, with a postback action a1, which the action and payment tests
        // reach as getMessageActions().get(0).
        messages.add(reply("r0", "Hello", ",\"actions\":[{\"_id\":\"a1\",\"type\":\"postback\",\"text\":\"Yes\"}]"));
    }

    @Before
    public void appStarted() {
        // Waits until the starting app's SDK holds the seed, then clears log, so logged() sees
        // only this test's requests and not startup ones.
        idleUntil(() -> Smooch.getConversation().getMessages().size() == 1);
        log.clear();
    }

    private static String reply(String id, String text, String more) {
        // more is spliced raw after the text, so it must start with a comma or be empty.
        return "{\"_id\":\"" + id + "\",\"role\":\"appMaker\",\"name\":\"Support\",\"text\":\"" + text + "\"" + more + "}";
    }

    /** The first request logged as "METHOD path body" that starts so, or "". */
    private static String logged(String start) {
        // Streaming over a synchronizedList needs its lock held by hand, or a request arriving
        // mid-read could break the iteration.
        synchronized (log) {
            return log.stream().filter(l -> l.startsWith(start)).findFirst().orElse("");
        }
    }

    @Test
    public void supportChatShowsSendsAndReceives() {
        Conversation conversation = Smooch.getConversation();
        // The seed reply counts as unread until the conversation screen opens.
        assertEquals(1, conversation.getUnreadCount());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        settings.findViewById(R.id.linkSmooch).performClick();
        // The click on linkSmooch starts the conversation screen; Robolectric's shadow holds that
        // intent, which is then used to build the activity.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<ConversationActivity> controller = Robolectric.buildActivity(ConversationActivity.class, intent).setup();
        ListView list = controller.get().findViewById(R.id.smooch_messages);
        // Opening the screen marks the conversation read: the count drops to 0, and a read post is
        // expected in log (asserted below).
        assertEquals(0, conversation.getUnreadCount());
        assertEquals("Support: Hello", list.getAdapter().getItem(0));

        ((EditText) controller.get().findViewById(R.id.smooch_input)).setText("Hi there");
        controller.get().findViewById(R.id.smooch_send).performClick();
        // The sender's own messages show as "You: text\nSent" once the post succeeds.
        idleUntil(() -> "You: Hi there\nSent".equals(list.getAdapter().getItem(1)));
        assertTrue(logged("POST " + APP_USER_PATH + "/conversation/messages").contains("\"text\":\"Hi there\""));
        assertFalse(logged("POST " + APP_USER_PATH + "/conversation/read").isEmpty());

        messages.add(reply("r2", "How can we help?", ""));
        // A reply added on the server shows only after a poll, so the main looper idles for the
        // 2-second Poll-Interval before the list must reach three items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals("Support: How can we help?", list.getAdapter().getItem(2));
        // Stays 0 because the reply arrives while the screen is open.
        assertEquals(0, conversation.getUnreadCount());
    }

    @Test
    public void conversationCallsReachTheServerAndTheDelegate() {
        Conversation conversation = Smooch.getConversation();
        List<String> heard = new ArrayList<>();
        conversation.setDelegate(new Recorder(heard));
        // The first send gets a 500, so the message ends Failed; retryMessage returns a new
        // Message, and the test tracks that copy's status.
        failNext = true;
        Message message = new Message("Anyone?");
        conversation.sendMessage(message);
        idleUntil(() -> message.getUploadStatus() == MessageUploadStatus.Failed);
        Message copy = conversation.retryMessage(message);
        idleUntil(() -> copy.getUploadStatus() == MessageUploadStatus.Sent);
        // There is only one "Anyone?": the retried copy takes the failed message's place instead
        // of being listed beside it.
        assertEquals(List.of("Hello", "Anyone?"), conversation.getMessages().stream().map(Message::getText).collect(Collectors.toList()));

        conversation.startTyping();
        assertTrue(conversation.isTyping());
        MessageAction action = conversation.getMessages().get(0).getMessageActions().get(0);
        conversation.performAction(action);
        // Failed and Sent come from the two sends, typing from startTyping and "action a1" from
        // shouldPerformAction; typing stops are never recorded.
        assertEquals(List.of("status Failed", "status Sent", "typing", "action a1"), heard);

        List<SmoochCallback.Response> results = new ArrayList<>();
        conversation.sendMessageAction(action, results::add);
        conversation.sendImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), results::add);
        // Waits for both callbacks; the test reads the postback's response at index 0 and the
        // image's at index 1.
        idleUntil(() -> results.size() == 2);
        assertEquals("POST " + APP_USER_PATH + "/conversation/postback {\"actionId\":\"a1\"}", logged("POST " + APP_USER_PATH + "/conversation/postback"));
        assertEquals(200, results.get(0).getStatus());
        assertEquals("http://x/i.jpg", ((Message) results.get(1).getData()).getMediaUrl());
    }

    @Test
    public void declinedCardEndsThePaymentAsError() {
        Conversation conversation = Smooch.getConversation();
        List<String> heard = new ArrayList<>();
        conversation.setDelegate(new Recorder(heard));
        MessageAction action = conversation.getMessages().get(0).getMessageActions().get(0);
        // This card lacks 4242, so the token route answers 402; the payment must end as ERROR with
        // no transaction post.
        conversation.sendPayment(new CreditCard("4000000000000002", 2030, 7, "123"), action);
        idleUntil(() -> heard.size() == 1);
        assertEquals("payment a1 ERROR", heard.get(0));
        // Card fields go form-encoded, with the brackets escaped as %5B and %5D.
        assertTrue(logged("POST /v1/tokens ").contains("card%5Bnumber%5D=4000000000000002&card%5Bexp_year%5D=2030&card%5Bexp_month%5D=7"));
        assertEquals("", logged("POST " + APP_USER_PATH + "/stripe/transaction"));

        conversation.sendPayment(new CreditCard("4242424242424242", 2030, 7, "123"), action);
        idleUntil(() -> heard.size() == 2);
        assertEquals("payment a1 SUCCESS", heard.get(1));
        // The accepted card's tok_1 must be forwarded to the transaction route.
        assertTrue(logged("POST " + APP_USER_PATH + "/stripe/transaction").contains("\"token\":\"tok_1\""));
    }

    @Test
    public void trackPostsTheEventAndSyncsWhenTheConversationChanged() {
        // The reply is added before track, so the event's conversationUpdated answer leads to a
        // fetch that returns two messages.
        messages.add(reply("r1", "Your post is scheduled", ""));
        Smooch.track("scheduled_post");
        idleUntil(() -> Smooch.getConversation().getMessages().size() == 2);
        assertEquals("POST " + APP_USER_PATH + "/events {\"name\":\"scheduled_post\"}", logged("POST " + APP_USER_PATH + "/events"));
    }

    @Test
    public void refreshedPushTokenReachesTheServerOnlyWithPushEnabled() {
        Smooch.getSettings().setPushEnabled(false);
        // With push off, this start of the listener must post no token; only the second start,
        // with push on, may, so exactly one pushToken request is expected.
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().startCommand(0, 1);
        Smooch.getSettings().setPushEnabled(true);
        Robolectric.buildService(FcmInstanceIDListenerService.class).create().startCommand(0, 2);
        idleUntil(() -> !logged("POST " + APP_USER_PATH + "/pushToken").isEmpty());
        // The token is compared with the one from the same FirebaseInstanceId singleton.
        assertTrue(logged("POST " + APP_USER_PATH + "/pushToken").contains("\"token\":\"" + FirebaseInstanceId.getInstance().getToken() + "\""));
        assertEquals(1, log.stream().filter(l -> l.contains("/pushToken")).count());
    }

    @Test
    public void sessionIsBackAfterARestart() {
        // Re-inits the SDK in the same process; the seeded message must be there as soon as init
        // returns, without waiting for the server.
        Smooch.init(RuntimeEnvironment.getApplication(), Smooch.getSettings());
        assertEquals("Hello", Smooch.getConversation().getMessages().get(0).getText());
        idleUntil(() -> !logged("POST /v1/init").isEmpty());
        // The new init must carry u1, the user id from the earlier session's answer.
        assertTrue(logged("POST /v1/init").contains("\"userId\":\"u1\""));
    }

    /** Writes what the conversation tells it into heard; answers shouldPerformAction with perform. */
    static class Recorder implements Conversation.Delegate {
        private final List<String> heard;
        /**
         * The value shouldPerformAction returns; the tests shown leave it true.
         */
        boolean perform = true;

        Recorder(List<String> heard) {
            this.heard = heard;
        }

        public void onUnreadCountChanged(Conversation conversation, int unreadCount) {
            heard.add("unread " + unreadCount);
        }

        public void onMessagesReceived(Conversation conversation, List<Message> messages) {
            heard.add("received " + messages.stream().map(Message::getText).collect(Collectors.toList()));
        }

        public void onTypingStarted() {
            heard.add("typing");
        }

        /**
         * Records nothing, so heard never lists typing stops.
         */
        public void onTypingStopped() {
        }

        public void onPaymentStatus(MessageAction action, PaymentStatus status) {
            // Records the action's id and the status's name, e.g. "payment a1 ERROR".
            heard.add("payment " + action.getActionData().getId() + " " + status);
        }

        public void onConnectionStatus(SmoochConnectionStatus status) {
        }

        public boolean shouldPerformAction(MessageAction action) {
            // Records the action before answering, so a test sees it whatever perform is.
            heard.add("action " + action.getActionData().getId());
            return perform;
        }

        public void onMessageStatusChanged(Message message, MessageUploadStatus status) {
            heard.add("status " + status);
        }

        public void onInitialization(InitializationStatus initialization) {
        }

        public void onCardSummary(CardSummary cardSummary) {
        }
    }
}
