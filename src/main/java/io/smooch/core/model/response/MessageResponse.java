/*
 * Pairs a status with the stored message returned by a post or upload.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.MessageListData;

import java.util.Map;

public class MessageResponse extends ApiResponse<MessageListData> {

    public MessageResponse(int status, Map<String, String> headers, MessageListData data) {
        super(status, headers, data);
    }
}
