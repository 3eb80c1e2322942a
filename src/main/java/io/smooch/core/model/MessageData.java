/*
 * Holds one message's fields for JSON mapping. Only id, authorId and status have setters, so every
 * other field comes from parsing or from the three-argument constructor.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * One message. role is "appUser" for the user's own messages and "appMaker" for replies. status is
 * local state only: the server does not send it.
 */
public class MessageData {

    /**
     * Null on a locally built message until setId stores one.
     */
    @SerializedName("_id")
    private String id;
    private String authorId;
    private String role;
    private String name;
    private String text;
    private String payload;
    private Map<String, Object> metadata;
    private String mediaUrl;
    private List<ActionData> actions;
    /**
     * The no-argument constructor leaves this null, so parsed messages have no status until
     * setStatus is called.
     */
    private MessageStatus status;

    public MessageData() {
    }

    /**
     * A new message of the user, not yet sent.
     */
    public MessageData(String text, String payload, Map<String, Object> metadata) {
        this.text = text;
        this.payload = payload;
        this.metadata = metadata;
        this.role = "appUser";
        // A new message always starts Unsent; only setStatus moves it on.
        this.status = MessageStatus.Unsent;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getRole() {
        return role;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Returns the stored map itself, so changes by the caller show up in this message.
     */
    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public List<ActionData> getActions() {
        return actions;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }

    /**
     * Send states (Unsent to SendingFailed) and read states (StatusUnread to StatusRead) share
     * this one enum, so a message is in exactly one of them at a time.
     */
    public enum MessageStatus {
        Unsent,
        Sending,
        Sent,
        SendingFailed,
        StatusUnread,
        StatusNotificationShown,
        StatusRead
    }
}
