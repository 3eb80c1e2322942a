/*
 * Holds a conversation's identifier, from JSON _id, and its list of messages.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ConversationData {

    @SerializedName("_id")
    private String id;
    private List<MessageData> messages = new ArrayList<>();

    public String getId() {
        return id;
    }

    /**
     * Never null; the list is the one the conversation adds to.
     */
    public List<MessageData> getMessages() {
        // The field initializer covers new objects. This check covers a null assigned later, such
        // as an explicit null in parsed JSON.
        if (messages == null) {
            messages = new ArrayList<>();
        }
        return messages;
    }
}
