/*
 * Public view of one chat message over its MessageData. The getters read straight through, so
 * status changes that SmoochService makes on the data show up here at once. Equality and hashing
 * follow the server id once one exists.
 */
package io.smooch.core;

import android.graphics.Bitmap;

import io.smooch.core.model.ActionData;
import io.smooch.core.model.MessageData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wraps one MessageData. Two messages are equal when they wrap the same MessageData or carry the
 * same server id.
 */
public class Message {

    private final MessageData messageData;
    private Bitmap image;

    /**
     * Package-private: the SDK wraps existing data this way, while apps use the text constructors,
     * which build new MessageData.
     */
    Message(MessageData messageData) {
        this.messageData = messageData;
    }

    public Message(String text) {
        this(text, null, null);
    }

    public Message(String text, String payload, Map<String, Object> metadata) {
        this(new MessageData(text, payload, metadata));
    }

    MessageData getMessageData() {
        return messageData;
    }

    public String getText() {
        return messageData.getText();
    }

    public String getPayload() {
        return messageData.getPayload();
    }

    public Map<String, Object> getMetadata() {
        return messageData.getMetadata();
    }

    public String getName() {
        return messageData.getName();
    }

    public String getMediaUrl() {
        return messageData.getMediaUrl();
    }

    public boolean isFromCurrentUser() {
        // Role "appUser" marks the user's own messages; any other role, or none, gives false.
        return "appUser".equals(messageData.getRole());
    }

    public List<MessageAction> getMessageActions() {
        // Returns a new list on each call, empty when the data has no actions.
        List<MessageAction> actions = new ArrayList<>();
        if (messageData.getActions() != null) {
            for (ActionData action : messageData.getActions()) {
                actions.add(new MessageAction(action));
            }
        }
        return actions;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    /**
     * Received messages and server copies of the user's own count as Sent.
     */
    public MessageUploadStatus getUploadStatus() {
        // StatusUnread, Sent and any other status fall through to Sent.
        MessageData.MessageStatus status = messageData.getStatus();

        if (status == MessageData.MessageStatus.Unsent) {
            return MessageUploadStatus.Unsent;
        } else if (status == MessageData.MessageStatus.Sending) {
            return MessageUploadStatus.Sending;
        } else if (status == MessageData.MessageStatus.SendingFailed) {
            return MessageUploadStatus.Failed;
        }
        return MessageUploadStatus.Sent;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Message)) {
            return false;
        }
        MessageData other = ((Message) o).messageData;
        // The same MessageData is always equal to itself. Otherwise both messages need the same
        // non-null id, so two unsent messages with no id differ even when their text matches.
        return other == messageData || (messageData.getId() != null && messageData.getId().equals(other.getId()));
    }

    @Override
    public int hashCode() {
        // Matches equals: the id's hash when there is an id, and the identity hash of the data
        // when there is not.
        return messageData.getId() != null ? messageData.getId().hashCode() : System.identityHashCode(messageData);
    }
}
