/*
 * Pairs a status with customer data. That data has no fields, so only the status tells anything.
 */
package io.smooch.core.model.response;

import io.smooch.core.model.StripeCustomerData;

import java.util.Map;

public class StripeCustomerResponse extends ApiResponse<StripeCustomerData> {

    public StripeCustomerResponse(int status, Map<String, String> headers, StripeCustomerData data) {
        super(status, headers, data);
    }
}
