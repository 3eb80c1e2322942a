/*
 * Carries one flag, false unless set, telling whether the conversation changed.
 */
package io.smooch.core.model;

public class EventData {

    private boolean conversationUpdated;

    public boolean isConversationUpdated() {
        return conversationUpdated;
    }
}
