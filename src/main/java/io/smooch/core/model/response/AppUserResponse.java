/*
 * Pairs a status with the user data, plus a poll interval that stays 0 until setPollInterval is
 * called.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.AppUserData;

import java.util.Map;

public class AppUserResponse extends ApiResponse<AppUserData> {

    private int pollInterval;

    public AppUserResponse(int status, Map<String, String> headers, AppUserData data) {
        super(status, headers, data);
    }

    public void setPollInterval(int pollInterval) {
        this.pollInterval = pollInterval;
    }
}
