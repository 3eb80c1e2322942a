/*
 * Wraps one message. getMessage returns null when the answer lacks it.
 */
package io.smooch.core.model;

/**
 * The answer to a message post or an image upload: the stored message.
 */
public class MessageListData {

    private MessageData message;

    public MessageData getMessage() {
        return message;
    }
}
