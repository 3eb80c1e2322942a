package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * An action on a message (postback, buy, link); amount is in cents.
 */
public class ActionData {

    @SerializedName("_id")
    private String id;
    private String type;
    private String text;
    private long amount;
    private String currency;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }
}
