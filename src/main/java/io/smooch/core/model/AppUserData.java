/*
 * Holds a user's server identifier, from JSON _id, alongside a separate userId.
 */
package io.smooch.core.model;

import com.google.gson.annotations.SerializedName;

public class AppUserData {

    @SerializedName("_id")
    private String id;
    private String userId;

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
