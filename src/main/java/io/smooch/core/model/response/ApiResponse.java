package io.smooch.core.model.response;

import java.util.Map;

/**
 * An HTTP status (0 when the request failed before an answer), the headers and the parsed body
 * (null when absent or unparseable).
 */
public class ApiResponse<T> {

    private final int status;
    private final Map<String, String> headers;
    private final T data;

    ApiResponse(int status, Map<String, String> headers, T data) {
        this.status = status;
        this.headers = headers;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }
}
