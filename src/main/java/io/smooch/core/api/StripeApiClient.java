/*
 * Turns a credit card into a Stripe card token by posting its number, expiry and CVC as a
 * URL-encoded form to the tokens endpoint, then parsing the reply as token data for the caller's
 * callback. The constructor sets the host of the HttpClient it receives to the Stripe API host, so
 * that instance targets Stripe from then on.
 */
package io.smooch.core.api;

import io.smooch.core.CreditCard;
import io.smooch.core.model.StripeTokenData;
import io.smooch.core.model.response.StripeTokenResponse;

import java.util.Map;

import okhttp3.FormBody;

public class StripeApiClient {

    private final HttpClient client;

    public StripeApiClient(HttpClient client) {
        this.client = client;
        this.client.setHost("api.stripe.com");
    }

    public void createCardToken(CreditCard card,
                                final ResponseCallback<StripeTokenResponse> callback) {
        FormBody.Builder builder = new FormBody.Builder();

        // Bracketed names follow Stripe's form encoding for nested card fields; expiry values
        // become text by appending an empty string, so a month of 7 is sent as "7", not "07".
        builder.add("card[number]", card.getNumber())
                .add("card[exp_year]", card.getExpYear() + "")
                .add("card[exp_month]", card.getExpMonth() + "")
                .add("card[cvc]", card.getCvc());

        client.postForm("/v1/tokens",
                builder.build(),
                new HttpClient.ResponseHandler() {
                    @Override
                    public void onResponse(int status,
                                           Map<String, String> headers,
                                           String responseString) {
                        // Without a callback the response body is never parsed.
                        if (callback != null) {
                            StripeTokenResponse response = new StripeTokenResponse(status,
                                    headers,
                                    client.serializer.fromJson(responseString,StripeTokenData.class));

                            callback.onResult(response);
                        }
                    }
                },
                HttpClient.RequestType.URL_ENCODED);
    }

}
