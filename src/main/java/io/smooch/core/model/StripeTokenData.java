/*
 * Holds a single token identifier read from the JSON field id.
 */
package io.smooch.core.model;

public class StripeTokenData {

    private String id;

    public String getId() {
        return id;
    }
}
