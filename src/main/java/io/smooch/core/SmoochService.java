/*
 * Keeps the chat session state in memory and in SessionStore, and turns each public call into one
 * request on SmoochApiClient or StripeApiClient. Smooch.init builds it and calls initSession,
 * which sets the app user. Each later sync merges the server messages with local statuses before
 * replacing conversationData and reloading the shared Conversation. Results go out through the
 * Conversation's listener or a caller's SmoochCallback.
 */
package io.smooch.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import io.smooch.core.api.ResponseCallback;
import io.smooch.core.api.SessionStore;
import io.smooch.core.api.SmoochApiClient;
import io.smooch.core.api.StripeApiClient;
import io.smooch.core.model.ActionData;
import io.smooch.core.model.AppUserData;
import io.smooch.core.model.ConversationData;
import io.smooch.core.model.ConversationResponseData;
import io.smooch.core.model.InitData;
import io.smooch.core.model.MessageData;
import io.smooch.core.model.MessageListData;
import io.smooch.core.model.StripeTokenData;
import io.smooch.core.model.response.ActionResponse;
import io.smooch.core.model.response.ConversationResponse;
import io.smooch.core.model.response.EventResponse;
import io.smooch.core.model.response.InitResponse;
import io.smooch.core.model.response.MessageResponse;
import io.smooch.core.model.response.StripeTokenResponse;
import io.smooch.core.service.ConversationListener;
import io.smooch.core.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the session (app user, conversation) and runs the conversation's requests. The clients
 * answer on the main thread, so every result and listener call happens there. Calls that need the
 * app user fail (or are dropped, for track and read) until one is known, from the last start or
 * from initSession. While polling is on, the conversation syncs again after the Poll-Interval
 * seconds of each conversation answer (none when it is 0).
 */
public class SmoochService {

    private final SessionStore store;
    private final SmoochApiClient apiClient;
    private final StripeApiClient stripeApiClient;
    /**
     * Built once, so the same object is handed out for the life of the service; syncs refresh it
     * through reloadData.
     */
    private final Conversation conversation;
    private final ConversationListener listener;
    private final String deviceId;
    /**
     * The data last loaded or replaced. sendMessage and markConversationRead save it, and
     * syncConversation replaces it.
     */
    private ConversationData conversationData;
    /**
     * Null until a stored init or the server gives an app user. Most calls check it first.
     */
    private AppUserData user;
    /**
     * The last token given, kept so initSession can send it once a user exists.
     */
    private String pushToken;
    private boolean polling;
    /**
     * Main-looper handler, so the poll runs on the main thread like the client answers do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            syncConversation();
        }
    };

    SmoochService(Context context, SessionStore store, SmoochApiClient apiClient, StripeApiClient stripeApiClient) {
        this.store = store;
        this.apiClient = apiClient;
        this.stripeApiClient = stripeApiClient;

        InitData init = store.getInit();
        // The user from the last run's saved init lets calls work before initSession answers.
        user = init != null ? init.getAppUser() : null;
        conversationData = store.getConversation();
        if (conversationData == null) {
            // An empty conversation is used when nothing is stored, so conversation is never built
            // on null.
            conversationData = new ConversationData();
        }
        conversation = new Conversation(conversationData);
        listener = conversation.getListener();

        // The device id lives in its own private prefs file and is made only once, so it stays the
        // same across runs.
        SharedPreferences prefs = context.getSharedPreferences("io.smooch.device", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        deviceId = id;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Starts the session with the stored user id. The server's app user (and the user id it gives)
     * is stored, then the conversation is synced and a waiting push token sent.
     */
    void initSession() {
        Map<String, Object> device = new HashMap<>();
        device.put("id", deviceId);
        device.put("platform", "android");

        // Sends the stored user id, if any, together with the device id and platform.
        apiClient.initSession(store.getUserId(), device, new ResponseCallback<InitResponse>() {
            @Override
            public void onResult(InitResponse response) {
                InitData data = response.getData();

                if (response.isSuccess() && data != null && data.getAppUser() != null) {
                    String userId = data.getAppUser().getUserId();
                    // An empty id from the server never overwrites the stored one, and an
                    // unchanged id is not written again.
                    if (!StringUtils.isEmpty(userId) && !userId.equals(store.getUserId())) {
                        store.setUserId(userId);
                    }
                    // user is set before syncConversation and the push token resend, because both
                    // read it.
                    user = data.getAppUser();
                    store.saveInit(data);
                    listener.onInitializationStatusChanged(InitializationStatus.Success);
                    syncConversation();
                    if (pushToken != null) {
                        setPushToken(pushToken);
                    }
                } else {
                    // On failure, user keeps whatever the saved init gave, which may still be
                    // null.
                    listener.onInitializationStatusChanged(InitializationStatus.Failed);
                }
            }
        });
    }

    /**
     * Loads the conversation from the server. Statuses known locally are kept by message id; a
     * new reply counts as unread, a new message of the user as sent.
     */
    public void syncConversation() {
        apiClient.getConversation(user, new ResponseCallback<ConversationResponse>() {
            @Override
            public void onResult(ConversationResponse response) {
                ConversationResponseData data = response.getData();

                // Clearing any queued poll first keeps at most one pending, whether this answer
                // came from a poll or a direct call. A failed answer still requeues the poll.
                handler.removeCallbacks(poll);
                if (polling && response.getPollInterval() > 0) {
                    // Poll-Interval is in seconds, so 30 gives a delay of 30000 ms.
                    handler.postDelayed(poll, response.getPollInterval() * 1000L);
                }

                if (response.isSuccess() && data != null && data.getConversation() != null) {
                    // Status lookup by message id. It is filled from the Conversation's messages
                    // and then overwritten by conversationData's, so the latter win for the same
                    // id.
                    Map<String, MessageData.MessageStatus> statuses = new HashMap<>();
                    for (Message message : conversation.getMessages()) {
                        statuses.put(message.getMessageData().getId(), message.getMessageData().getStatus());
                    }
                    // The current data holds the latest read statuses (markAllRead sets them there).
                    for (MessageData message : conversationData.getMessages()) {
                        statuses.put(message.getId(), message.getStatus());
                    }

                    for (MessageData message : data.getConversation().getMessages()) {
                        MessageData.MessageStatus status = statuses.get(message.getId());
                        // A server message with an unknown id becomes Sent when its role is
                        // "appUser" and StatusUnread for any other role. An id that is already
                        // known keeps its local status, such as Sending.
                        if (status == null) {
                            status = "appUser".equals(message.getRole()) ? MessageData.MessageStatus.Sent
                                    : MessageData.MessageStatus.StatusUnread;
                        }
                        message.setStatus(status);
                    }

                    // The server's list replaces the local one wholesale, then is saved and pushed
                    // into the shared Conversation.
                    conversationData = data.getConversation();
                    store.saveConversation(conversationData);
                    conversation.reloadData(conversationData);
                }
            }
        });
    }

    /**
     * Turns the timed sync on (from the next conversation answer) or off.
     */
    public void setPolling(boolean polling) {
        this.polling = polling;
        // Any queued poll is dropped at once. With polling true, nothing runs until the next
        // conversation answer arrives.
        handler.removeCallbacks(poll);
    }

    public void sendMessage(final MessageData message) {
        // With no app user, the message fails at once without a request, and the listener still
        // hears about it.
        if (user == null) {
            message.setStatus(MessageData.MessageStatus.SendingFailed);
            listener.onMessageUpdated(message);
            return;
        }

        message.setAuthorId(user.getId());
        // While the request is in flight, getUploadStatus reports Sending.
        message.setStatus(MessageData.MessageStatus.Sending);
        apiClient.postMessage(user, message, new ResponseCallback<MessageResponse>() {
            @Override
            public void onResult(MessageResponse response) {
                MessageListData data = response.getData();

                if (response.isSuccess() && data != null && data.getMessage() != null) {
                    // The server id is copied onto the same MessageData, so any Message wrapping
                    // it now equals the server copy by id.
                    message.setId(data.getMessage().getId());
                    message.setStatus(MessageData.MessageStatus.Sent);
                } else {
                    message.setStatus(MessageData.MessageStatus.SendingFailed);
                }
                // The whole conversationData is saved on success and failure alike, before the
                // listener is told.
                store.saveConversation(conversationData);
                listener.onMessageUpdated(message);
            }
        });
    }

    public void uploadImage(final Bitmap image, final SmoochCallback callback) {
        if (user == null) {
            // Status 0 and a null message tell the listener that no upload was made.
            listener.onImageUploaded(0, null, image, callback);
            return;
        }

        apiClient.uploadImage(user, image, new ResponseCallback<MessageResponse>() {
            @Override
            public void onResult(MessageResponse response) {
                MessageListData data = response.getData();
                // A failed answer or missing data gives a null message, which is passed on with
                // the response status.
                MessageData message = response.isSuccess() && data != null ? data.getMessage() : null;

                if (message != null) {
                    message.setStatus(MessageData.MessageStatus.Sent);
                }
                listener.onImageUploaded(response.getStatus(), message, image, callback);
            }
        });
    }

    public void sendAction(ActionData action, final SmoochCallback callback) {
        if (user == null) {
            if (callback != null) {
                // The callback is optional. Without a user it gets status 0, and no request is
                // made.
                callback.run(new SmoochCallback.Response(0, null, null));
            }
            return;
        }

        apiClient.postPostback(user, action, new ResponseCallback<ActionResponse>() {
            @Override
            public void onResult(ActionResponse response) {
                if (callback != null) {
                    // Only the response status is passed on.
                    callback.run(new SmoochCallback.Response(response.getStatus(), null, null));
                }
            }
        });
    }

    /**
     * Gets a card token for the card, then posts the transaction with it; with no card the
     * transaction goes without a token. Any failure ends as PaymentStatus.ERROR.
     */
    public void sendPayment(CreditCard card, final ActionData action) {
        if (card == null) {
            postTransaction(action, null);
            return;
        }

        stripeApiClient.createCardToken(card, new ResponseCallback<StripeTokenResponse>() {
            @Override
            public void onResult(StripeTokenResponse response) {
                StripeTokenData token = response.getData();

                // A token counts only if the answer succeeded and its id is non-empty; otherwise
                // no transaction is posted.
                if (response.isSuccess() && token != null && !StringUtils.isEmpty(token.getId())) {
                    postTransaction(action, token.getId());
                } else {
                    listener.onPaymentProcessed(action, PaymentStatus.ERROR);
                }
            }
        });
    }

    private void postTransaction(final ActionData action, String token) {
        // The user is checked here rather than in sendPayment. So the card token request runs even
        // without a user, but the transaction does not.
        if (user == null) {
            listener.onPaymentProcessed(action, PaymentStatus.ERROR);
            return;
        }

        apiClient.postStripeTransaction(user, action, token, new ResponseCallback<ActionResponse>() {
            @Override
            public void onResult(ActionResponse response) {
                listener.onPaymentProcessed(action, response.isSuccess() ? PaymentStatus.SUCCESS : PaymentStatus.ERROR);
            }
        });
    }

    /**
     * Stores the read statuses that the conversation just set and tells the server.
     */
    public void markConversationRead() {
        // Saving comes first and happens even with no user, so the local read state persists even
        // when the server is not told.
        store.saveConversation(conversationData);
        if (user != null) {
            // No callback is given, so the outcome of the read call is not reported.
            apiClient.markConversationRead(user, null);
        }
    }

    /**
     * This part of the SDK posts no notifications, so there are none to clear.
     */
    public void clearNotifications() {
    }

    /**
     * When the server says the event changed the conversation, the conversation is synced.
     */
    public void track(String eventName) {
        apiClient.postEvent(user, eventName, new ResponseCallback<EventResponse>() {
            @Override
            public void onResult(EventResponse response) {
                // Only an answer that succeeds with data flagged isConversationUpdated triggers a
                // sync; anything else is dropped silently.
                if (response.isSuccess() && response.getData() != null && response.getData().isConversationUpdated()) {
                    syncConversation();
                }
            }
        });
    }

    /**
     * A token given before the app user is known is sent once initSession has one.
     */
    public void setPushToken(String token) {
        // The token is stored first so a later initSession can resend it. With a user it is sent
        // right away under this device id, with no callback.
        pushToken = token;
        if (user != null) {
            apiClient.updatePushToken(user, deviceId, token, null);
        }
    }
}
