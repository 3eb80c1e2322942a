/*
 * Pins behaviour of the chat SDK's core classes that the app relies on. It covers how Conversation
 * merges a reload, retries, rejects sends and routes actions between its two delegates, how
 * SessionStore keeps one preferences file per user, and how SmoochApiClient reads the
 * Poll-Interval header. Messages are built so that their text equals their id, so an asserted list
 * of texts shows which messages a Conversation holds and in what order. The Recorder from
 * SmoochTest logs each delegate callback as a string.
 */
package io.smooch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;

import io.smooch.core.api.SessionStore;
import io.smooch.core.api.SmoochApiClient;
import io.smooch.core.model.ActionData;
import io.smooch.core.model.ConversationData;
import io.smooch.core.model.MessageData;
import io.smooch.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the chat SDK rests on: Conversation's, SessionStore's files, the poll interval. */
@RunWith(RobolectricTestRunner.class)
public class SmoochRulesTest {

    private static MessageData message(String id, MessageData.MessageStatus status) {
        // The first constructor argument becomes the text, and the id is set to the same string,
        // so texts() identifies messages by id.
        MessageData data = new MessageData(id, null, null);
        data.setId(id);
        data.setStatus(status);
        return data;
    }

    private static ConversationData conversation(MessageData... messages) {
        ConversationData data = new ConversationData();
        data.getMessages().addAll(List.of(messages));
        return data;
    }

    private static List<String> texts(Conversation conversation) {
        return conversation.getMessages().stream().map(Message::getText).collect(Collectors.toList());
    }

    @Test
    public void syncAddsOnlyTheTrailingRunOfUnseenMessages() {
        Conversation conversation = new Conversation(conversation(message("a", MessageData.MessageStatus.Sent)));
        List<String> heard = new ArrayList<>();
        conversation.setDelegate(new SmoochTest.Recorder(heard));
        conversation.setSecondaryDelegate(new SmoochTest.Recorder(heard));
        // The reload list is x, a, b, c. Only the messages after the last known one, a, are added,
        // so x is dropped. Each delegate in turn hears received [b, c] and then an unread count of
        // 2.
        conversation.reloadData(conversation(message("x", MessageData.MessageStatus.StatusUnread), message("a", MessageData.MessageStatus.Sent),
                message("b", MessageData.MessageStatus.StatusUnread), message("c", MessageData.MessageStatus.StatusRead)));
        assertEquals(List.of("a", "b", "c"), texts(conversation));
        assertEquals(List.of("received [b, c]", "unread 2", "received [b, c]", "unread 2"), heard);
    }

    @Test
    public void retryReplacesOnlyAFailedMessage() {
        MessageData failed = message("f", MessageData.MessageStatus.SendingFailed);
        ConversationData data = conversation(message("a", MessageData.MessageStatus.Sent), failed);
        Conversation conversation = new Conversation(data);
        // Retrying a message that was sent returns null and leaves the list unchanged.
        assertNull(conversation.retryMessage(conversation.getMessages().get(0)));
        Message copy = conversation.retryMessage(conversation.getMessages().get(1));
        assertEquals("f", copy.getText());
        assertEquals(List.of("a", "f"), texts(conversation));
        assertEquals(copy, conversation.getMessages().get(1));
        // A failed message is replaced at its own position by a copy with the same text, and the
        // backing ConversationData swaps the failed data for the copy's.
        assertTrue(!data.getMessages().contains(failed) && data.getMessages().contains(copy.getMessageData()));
    }

    @Test
    public void sendMessageRejectsSentAndBlankMessages() {
        Conversation conversation = new Conversation(new ConversationData());
        Message sent = new Message(message("s", MessageData.MessageStatus.Sent));
        conversation.sendMessage(sent);
        // Neither a message already sent nor one with only blanks is added.
        conversation.sendMessage(new Message("  "));
        assertEquals(List.of(), conversation.getMessages());
    }

    @Test
    public void aPrimaryDelegateThatDeclinesKeepsTheActionFromTheSecondary() {
        Conversation conversation = new Conversation(new ConversationData());
        List<String> primary = new ArrayList<>(), secondary = new ArrayList<>();
        SmoochTest.Recorder declining = new SmoochTest.Recorder(primary);
        // With perform false the recorder declines the action. The primary logs "action null" and
        // the secondary is not called; once the primary is removed, the secondary handles the
        // action.
        declining.perform = false;
        conversation.setDelegate(declining);
        conversation.setSecondaryDelegate(new SmoochTest.Recorder(secondary));
        MessageAction action = new MessageAction(new ActionData());
        conversation.performAction(action);
        assertEquals(List.of("action null"), primary);
        assertEquals(List.of(), secondary);
        conversation.setDelegate(null);
        conversation.performAction(action);
        assertEquals(List.of("action null"), secondary);
    }

    @Test
    public void sessionStoreKeepsAFilePerUser() {
        Context context = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        SessionStore.Serializer serializer = new SessionStore.Serializer() {
            public String toJson(Object object) {
                return gson.toJson(object);
            }

            public <T> T fromJson(String json, Class<T> type) {
                return gson.fromJson(json, type);
            }
        };
        SessionStore store = new SessionStore(context, serializer);
        // The app id, then the JWT, then the user id, each set before the conversation is saved
        // under that user.
        store.setAppId("app");
        store.saveJwt("jwt");
        store.setUserId("u1");
        store.saveConversation(conversation(message("a", MessageData.MessageStatus.Sent)));
        store.setUserId("u2");
        // Switching to u2 finds no conversation, while u1's stays in its own file named "app:"
        // plus the hash of the user id, under key "conversation".
        assertNull(store.getConversation());
        assertTrue(context.getSharedPreferences("app:" + StringUtils.hash("u1"), Context.MODE_PRIVATE).contains("conversation"));

        // A new store reads back the last user id and the JWT. Switching back to u1 loads that
        // user's saved conversation.
        SessionStore restarted = new SessionStore(context, serializer);
        restarted.setAppId("app");
        assertEquals("u2", restarted.getUserId());
        assertEquals("jwt", restarted.getJwt());
        restarted.setUserId("u1");
        assertEquals("a", restarted.getConversation().getMessages().get(0).getText());
    }

    @Test
    public void pollIntervalIsTheHeaderNumberOrZero() {
        List<Integer> got = new ArrayList<>();
        // An anonymous subclass whose initializer calls parsePollInterval directly, with no
        // request made.
        new SmoochApiClient(null) {
            {
                got.add(parsePollInterval(Map.of("Poll-Interval", "30")));
                got.add(parsePollInterval(Map.of("Poll-Interval", "abc")));
                got.add(parsePollInterval(Map.of()));
                got.add(parsePollInterval(null));
            }
        };
        // A numeric header value is parsed; a non-number, a missing header and a null map all give
        // 0.
        assertEquals(List.of(30, 0, 0, 0), got);
    }
}
