/*
 * Pairs a status with conversation data, plus a poll interval that reads 0 unless setPollInterval
 * was called.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.ConversationResponseData;

import java.util.Map;

public class ConversationResponse extends ApiResponse<ConversationResponseData> {

    /**
     * Stored exactly as given; nothing here converts or checks its units.
     */
    private int pollInterval;

    public ConversationResponse(int status, Map<String, String> headers, ConversationResponseData data) {
        super(status, headers, data);
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }

    public int getPollInterval() {
        return pollInterval;
    }
}
