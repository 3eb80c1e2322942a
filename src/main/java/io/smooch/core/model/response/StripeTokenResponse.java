/*
 * Pairs a status with token data whose only field is the token identifier.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.StripeTokenData;

import java.util.Map;

public class StripeTokenResponse extends ApiResponse<StripeTokenData> {

    public StripeTokenResponse(int status, Map<String, String> headers, StripeTokenData data) {
        super(status, headers, data);
    }
}
