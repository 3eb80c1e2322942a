/*
 * Base of every response type here. Subclasses fix T and pass the status and data up through this
 * constructor.
 */
package io.smooch.core.model.response;

import java.util.Map;

/**
 * An HTTP status (0 when the request failed before an answer) and the parsed body (null when
 * absent or unparseable).
 */
public class ApiResponse<T> {

    private final int status;
    private final T data;

    ApiResponse(int status, Map<String, String> headers, T data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    /**
     * True only for 2xx codes. For example, 204 is true, while 304 and the 0 of a failed request
     * are false.
     */
    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }
}
