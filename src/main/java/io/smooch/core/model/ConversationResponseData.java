/*
 * Wraps a response's conversation object. The getter returns null when the answer lacks it.
 */
package io.smooch.core.model;

public class ConversationResponseData {

    private ConversationData conversation;

    public ConversationData getConversation() {
        return conversation;
    }
}
