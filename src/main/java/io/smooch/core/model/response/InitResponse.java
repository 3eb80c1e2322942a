/*
 * Pairs a status with the initialization data that holds the user.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.InitData;

import java.util.Map;

public class InitResponse extends ApiResponse<InitData> {

    public InitResponse(int status, Map<String, String> headers, InitData data) {
        super(status, headers, data);
    }
}
