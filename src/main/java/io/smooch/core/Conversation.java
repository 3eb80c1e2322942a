package io.smooch.core;

import android.graphics.Bitmap;
import android.util.Log;

import io.smooch.core.model.ActionData;
import io.smooch.core.model.CardSummaryData;
import io.smooch.core.model.ConversationData;
import io.smooch.core.model.MessageData;
import io.smooch.core.util.StringUtils;
import io.smooch.core.service.ConversationListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Wraps one ConversationData and keeps a parallel list of Message wrappers over its MessageData
 * entries. Every event goes to the primary delegate first and then to the secondary delegate;
 * either may be null.
 */
public class Conversation {


    /**
     * Mirrors data.getMessages(). sendMessage and retryMessage change both lists together, so the
     * two stay in step.
     */
    private final List<Message> messages = new LinkedList<>();
    /**
     * Held while unread counts are computed and delivered, so markAllRead and syncMessages cannot
     * interleave their onUnreadCountChanged calls.
     */
    private final Object lock = new Object();
    /**
     * Turns service events into delegate notifications on this conversation.
     */
    private final ConversationListener listener = new ConversationListener() {
        @Override
        public void onInitializationStatusChanged(InitializationStatus status) {
            notifyInitialization(status);
        }

        @Override
        public void onConnectionStatusChanged(SmoochConnectionStatus status) {
            notifyConnectionStatus(status);
        }

        @Override
        public void onCardSummaryLoaded(CardSummaryData cardSummaryData) {
            notifyCardSummary(new CardSummary(cardSummaryData));
        }

        @Override
        public void onPaymentProcessed(ActionData postback, PaymentStatus paymentStatus) {
            notifyPaymentStatus(new MessageAction(postback), paymentStatus);
        }

        @Override
        public void onMessageUpdated(MessageData message) {
            Message targetMessage = null;

            if (message != null) {
                for (Message m : messages) {
                    // This compares by identity, not equality. Only a wrapper holding this exact
                    // MessageData instance matches, which is why sendMessage stores the same
                    // instance it sends.
                    if (m.getMessageData() == message) {
                        targetMessage = m;
                        break;
                    }
                }
            }

            if (targetMessage != null) {
                notifyMessageUpdated(targetMessage);
            }
        }

        @Override
        public void onConversationUpdated(String conversationId) {
            // A conversation with a null id never syncs from this event.
            if (data.getId() != null && data.getId().equals(conversationId)) {
                syncMessages();
            }
        }

        @Override
        public void onImageUploaded(int messageSendStatusCode, MessageData messageData, Bitmap imageData, SmoochCallback callback) {
            // With no callback the upload result is dropped, and no message is built.
            if (callback != null) {
                Message message;

                if (messageData != null) {
                    message = new Message(messageData);
                } else {
                    // There is no server data on this path. The placeholder has empty text,
                    // carries the original bitmap and is marked SendingFailed, so the caller can
                    // see which image failed.
                    message = new Message("");
                    message.setImage(imageData);
                    message.getMessageData().setStatus(MessageData.MessageStatus.SendingFailed);
                }

                callback.run(new SmoochCallback.Response(
                        messageSendStatusCode,
                        null,
                        message));
            }
        }
    };

    private Delegate delegate;
    private Delegate secondaryDelegate;
    private ConversationData data;
    private boolean typing;

    /**
     * Both data and its message list must be non-null. The asserts only check this when assertions
     * are enabled.
     */
    Conversation(ConversationData data) {
        assert data != null;
        assert data.getMessages() != null;

        this.data = data;
        for (MessageData messageData : data.getMessages()) {
            messages.add(new Message(messageData));
        }
    }

    private Delegate getDelegate() {
        return delegate;
    }

    private Delegate getSecondaryDelegate() {
        return secondaryDelegate;
    }

    /**
     * Requests that a failed message is retried by Smooch.
     *
     * @param message The message to be retried.
     * @return A new message with the same contents as the input if the original message is eligible for retry,
     * null otherwise.
     */
    public Message retryMessage(Message message) {
        // Stays null unless the message is in the Failed state.
        Message messageCopy = null;

        // If it's not a failed message, just ignore.
        if (message.getUploadStatus() != MessageUploadStatus.Failed) {
            Log.w("Conversation", "Tried to retry a message that did not fail.");
        } else {
            // The failed entry is removed from both lists before the copy is sent, so it is
            // replaced rather than duplicated. If sendMessage then drops the copy (no service,
            // blank text, or a status other than Unsent), the original is already gone and the
            // copy is still returned.
            data.getMessages().remove(message.getMessageData());
            messages.remove(message);

            messageCopy = new Message(message.getText(), message.getPayload(), message.getMetadata());
            sendMessage(messageCopy);
        }

        return messageCopy;
    }

    /**
     * Returns the list of messages sent and received during the session of the Smooch SDK.
     * This list includes successful messages, pending messages and failed messages.
     *
     * @return An unmodifiable view of the list of messages.
     */
    public List<Message> getMessages() {
        // This is a read-only live view. Later sends and syncs show through it.
        return Collections.unmodifiableList(messages);
    }

    /**
     * Sends a message with the specified image.
     *
     * @param image    The image to be sent.
     * @param callback The callback to be executed when the request completes.
     */
    public void sendImage(final Bitmap image, SmoochCallback callback) {
        // When the service is absent this does nothing and the callback never runs. sendPayment,
        // sendMessageAction and sync behave the same way.
        SmoochService smoochService = Smooch.getSmoochService();
        if (null != smoochService) {
            smoochService.uploadImage(image, callback);
        }
    }

    /**
     * Each delegate is read once, so a change made during the first callback does not affect the
     * second.
     */
    void notifyCardSummary(final CardSummary cardSummary) {
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();

        if (currentDelegate != null) {
            currentDelegate.onCardSummary(cardSummary);
        }

        if (secondaryDelegate != null) {
            secondaryDelegate.onCardSummary(cardSummary);
        }
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setSecondaryDelegate(Delegate secondaryDelegate) {
        this.secondaryDelegate = secondaryDelegate;
    }

    /**
     * Sends a payment to Smooch.
     *
     * @param card         The credit card associated with the payment.
     * @param messageAction The message action associated with the payment.
     */
    public void sendPayment(CreditCard card, MessageAction messageAction) {
        SmoochService smoochService = Smooch.getSmoochService();
        if (null != smoochService) {
            smoochService.sendPayment(card, messageAction.getActionData());
        }
    }

    /**
     * Requests that an action is performed. Calls the {@link Delegate#shouldPerformAction(MessageAction)}
     * method on the delegate and then on the secondary delegate.
     *
     * @param messageAction The action that needs to be performed.
     */
    public void performAction(MessageAction messageAction) {
        dispatchAction(messageAction);
    }

    void notifyInitialization(InitializationStatus status) {
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();

        if (currentDelegate != null) {
            currentDelegate.onInitialization(status);
        }

        if (secondaryDelegate != null) {
            secondaryDelegate.onInitialization(status);
        }
    }

    void notifyPaymentStatus(final MessageAction messageAction, final PaymentStatus paymentStatus) {
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();

        if (currentDelegate != null) {
            currentDelegate.onPaymentStatus(messageAction, paymentStatus);
        }

        if (secondaryDelegate != null) {
            secondaryDelegate.onPaymentStatus(messageAction, paymentStatus);
        }
    }

    /**
     * Sends an action to Smooch. The callback will be executed when the action finishes posting.
     *
     * @param messageAction The action that needs to be sent.
     * @param callback   The callback to be executed when the action finishes posting.
     */
    public void sendMessageAction(MessageAction messageAction, SmoochCallback callback) {
        SmoochService smoochService = Smooch.getSmoochService();
        if (null != smoochService) {
            smoochService.sendAction(messageAction.getActionData(), callback);
        }
    }

    void notifyConnectionStatus(final SmoochConnectionStatus status) {
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();

        if (currentDelegate != null) {
            currentDelegate.onConnectionStatus(status);
        }

        if (secondaryDelegate != null) {
            secondaryDelegate.onConnectionStatus(status);
        }
    }

    /**
     * Reloads the data in the model and syncs the new messages that could have occured since the
     * last sync.
     *
     * @param data The new data to be merged with the old.
     */
    void reloadData(ConversationData data) {
        assert data != null;
        this.data = data;
        syncMessages();
    }

    /**
     * Returns the current unread count in the Smooch model.
     *
     * @return The current unread count.
     */
    public int getUnreadCount() {
        // Counts from the raw MessageData list, not the wrappers. Both Unread and
        // NotificationShown count as unread.
        int unreadCount = 0;

        for (MessageData message : data.getMessages()) {
            MessageData.MessageStatus status = message.getStatus();

            if (status == MessageData.MessageStatus.StatusUnread
                    || status == MessageData.MessageStatus.StatusNotificationShown) {
                unreadCount++;
            }
        }

        return unreadCount;
    }

    /**
     * Requests that a message is sent to Smooch.
     *
     * @param message The message that needs to be sent. The uploadStatus needs to be equal to MessageUploadStatus.Unsent,
     *                and the text needs to not be null or empty.
     */
    public void sendMessage(Message message) {
        SmoochService smoochService = Smooch.getSmoochService();

        // Only Unsent messages are accepted. Anything else is logged and ignored, with no
        // callback.
        if (message.getUploadStatus() != MessageUploadStatus.Unsent) {
            Log.w("Conversation", "Ignoring a message with upload status different from MessageUploadStatus.Unsent");
        } else if (StringUtils.isEmpty(message.getText()) || message.getText().trim().isEmpty()) {
            Log.w("Conversation", "Ignoring a message with no text");
        } else {
            // Without a service the message is neither stored nor sent.
            if (smoochService != null) {
                // The same MessageData instance is added before sending, so the service's later
                // onMessageUpdated can find its wrapper by identity.
                data.getMessages().add(message.getMessageData());
                messages.add(message);
                smoochService.sendMessage(message.getMessageData());
            }
        }
    }

    /**
     * The primary's answer decides whether the secondary is asked. The secondary's own return
     * value is ignored. With no primary, the secondary is always asked.
     */
    void dispatchAction(MessageAction messageAction) {
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();
        boolean shouldSend = true;

        if (currentDelegate != null) {
            shouldSend = currentDelegate.shouldPerformAction(messageAction);
        }

        if (shouldSend && secondaryDelegate != null) {
            secondaryDelegate.shouldPerformAction(messageAction);
        }
    }

    /**
     * Marks all messages as read.
     */
    public void markAllRead() {
        SmoochService smoochService = Smooch.getSmoochService();
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();
        int unreadCount;

        // Statuses are cleared locally first, so the count below is computed after the change.
        for (MessageData message : data.getMessages()) {
            MessageData.MessageStatus status = message.getStatus();

            if (status == MessageData.MessageStatus.StatusUnread
                    || status == MessageData.MessageStatus.StatusNotificationShown) {
                message.setStatus(MessageData.MessageStatus.StatusRead);
            }
        }

        if (smoochService != null) {
            smoochService.markConversationRead();
            smoochService.clearNotifications();
        }

        synchronized (lock) {
            unreadCount = getUnreadCount();

            if (currentDelegate != null) {
                // Every Unread or NotificationShown status was just set to Read, so the recomputed
                // count is expected to be 0.
                assert unreadCount == 0;
                currentDelegate.onUnreadCountChanged(this, unreadCount);
            }

            if (secondaryDelegate != null) {
                assert unreadCount == 0;
                secondaryDelegate.onUnreadCountChanged(this, unreadCount);
            }
        }
    }

    void notifyMessageUpdated(final Message message) {
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();

        if (currentDelegate != null) {
            currentDelegate.onMessageStatusChanged(message, message.getUploadStatus());
        }

        if (secondaryDelegate != null) {
            secondaryDelegate.onMessageStatusChanged(message, message.getUploadStatus());
        }
    }

    /**
     * Syncs the data of the current session with Smooch.
     */
    public void sync() {
        SmoochService smoochService = Smooch.getSmoochService();

        if (smoochService != null) {
            smoochService.syncConversation();
        }
    }

    /**
     * Lets you notify the Smooch SDK that you've started typing in your input.
     */
    public void startTyping() {
        notifyTypingStarted();
    }

    /**
     * Lets you notify the Smooch SDK that you've stopped typing in your input.
     */
    public void stopTyping() {
        notifyTypingStopped();
    }

    /**
     * Returns whether {@link #startTyping()} was called in the input before {@link #stopTyping() stopTyping} was called.
     *
     * @return Whether you're currently typing or not.
     */
    public boolean isTyping() {
        return typing;
    }

    ConversationListener getListener() {
        return listener;
    }

    /**
     * Walks data from the newest entry backward and stops at the first one already wrapped;
     * Message equality decides the match. Example: wrappers A, B, C and data A, B, C, D, E give
     * newMessages [D, E]. Only that trailing run is picked up. An unseen entry older than a known
     * one is not added. If nothing matches, the whole list counts as new.
     */
    void syncMessages() {
        LinkedList<Message> newMessages = new LinkedList<>();
        List<MessageData> sdkMessages = data.getMessages();

        ListIterator<MessageData> it = sdkMessages.listIterator(sdkMessages.size());

        while (it.hasPrevious()) {
            MessageData message = it.previous();
            Message messageWrapper = new Message(message);
            if (messages.contains(messageWrapper)) {
                break;
            } else {
                // addFirst restores oldest-to-newest order while walking backward.
                newMessages.addFirst(messageWrapper);
            }
        }

        if (!newMessages.isEmpty()) {
            Delegate currentDelegate = getDelegate();
            Delegate secondaryDelegate = getSecondaryDelegate();

            // The new messages are appended before delegates are notified, so getMessages()
            // already includes them inside the callbacks.
            messages.addAll(newMessages);

            synchronized (lock) {
                if (currentDelegate != null) {
                    currentDelegate.onMessagesReceived(this, newMessages);
                    // The unread count is recomputed for each delegate from the current data.
                    currentDelegate.onUnreadCountChanged(this, getUnreadCount());
                }

                if (secondaryDelegate != null) {
                    secondaryDelegate.onMessagesReceived(this, newMessages);
                    secondaryDelegate.onUnreadCountChanged(this, getUnreadCount());
                }
            }
        }
    }

    void notifyTypingStarted() {
        // The flag is set before notifying, so isTyping() already reports the new state inside the
        // callbacks.
        typing = true;
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();

        if (currentDelegate != null) {
            currentDelegate.onTypingStarted();
        }

        if (secondaryDelegate != null) {
            secondaryDelegate.onTypingStarted();
        }
    }

    void notifyTypingStopped() {
        typing = false;
        Delegate currentDelegate = getDelegate();
        Delegate secondaryDelegate = getSecondaryDelegate();

        if (currentDelegate != null) {
            currentDelegate.onTypingStopped();
        }

        if (secondaryDelegate != null) {
            secondaryDelegate.onTypingStopped();
        }
    }

    /**
     * Receives conversation events. Calls come in pairs: the primary delegate first, then the
     * secondary.
     */
    public interface Delegate {

        //region Notifications

        /**
         * Notifies the receiver that the conversation has obtained the updated unread count.
         *
         * @param conversation The conversation that sent the notification.
         * @param unreadCount  The current count of unread messages.
         */
        void onUnreadCountChanged(Conversation conversation, int unreadCount);

        /**
         * Notifies the receiver that messages have been received.
         *
         * @param conversation The conversation that sent the notification.
         * @param messages     The messages that have been received.
         */
        void onMessagesReceived(Conversation conversation, List<Message> messages);

        /**
         * Notifies the receiver that typing has started.
         */
        void onTypingStarted();

        /**
         * Notifies the receiver that typing has stopped.
         */
        void onTypingStopped();

        //endregion

        void onPaymentStatus(MessageAction messageAction, PaymentStatus paymentStatus);

        void onConnectionStatus(SmoochConnectionStatus status);

        /**
         * Called when an action is performed. Returning false keeps the action from being
         * passed on to the secondary delegate.
         *
         * @param messageAction the action that was performed.
         * @return true if the action should be passed on.
         */
        boolean shouldPerformAction(MessageAction messageAction);

        void onMessageStatusChanged(Message message, MessageUploadStatus uploadStatus);

        void onInitialization(InitializationStatus initialization);

        void onCardSummary(CardSummary cardSummary);
    }

}
