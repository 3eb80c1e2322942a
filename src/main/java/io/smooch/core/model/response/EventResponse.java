/*
 * Pairs a status with event data telling whether the conversation changed.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.EventData;

import java.util.Map;

public class EventResponse extends ApiResponse<EventData> {

    public EventResponse(int status, Map<String, String> headers, EventData data) {
        super(status, headers, data);
    }
}
