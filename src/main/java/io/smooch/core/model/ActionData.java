/*
 * Holds an action's identifier, read from the JSON field named _id.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * An action on a message (postback, buy, link).
 */
public class ActionData {

    @SerializedName("_id")
    private String id;

    public String getId() {
        return id;
    }
}
