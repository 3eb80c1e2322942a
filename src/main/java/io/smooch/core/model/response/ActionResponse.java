/*
 * An answer carrying only a status. Its data is always null.
 */
package io.smooch.core.model.response;

import java.util.Map;

public class ActionResponse extends ApiResponse<Void> {

    public ActionResponse(int status, Map<String, String> headers) {
        super(status, headers, null);
    }
}
