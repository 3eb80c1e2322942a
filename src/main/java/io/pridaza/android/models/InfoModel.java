/*
 * Mutable row data for one follower. Lists of these round-trip between prefs JSON and the list
 * adapters.
 */
package io.pridaza.android.models;

/**
 * One person in a follower list. Gson stores these lists in prefs, so the field names are the
 * stored JSON names.
 */
public class InfoModel {
    private String username;
    private String name;
    private String picture;
    /**
     * The JSON key comes from this field's name, igId, even though the getter is getId.
     */
    private String igId;
    /**
     * This is a Boolean object, so a stored entry without this key reads back as null rather than
     * false.
     */
    private Boolean following;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** The picture set by setPicture. */
    public String getImageUrl() { return picture; }
    public void setPicture(String picture) { this.picture = picture; }
    /** The ig_id set by setIgId. */
    public String getId() { return igId; }
    public void setIgId(String igId) { this.igId = igId; }
    public Boolean getFollowing() { return following; }
    public void setFollowing(Boolean following) { this.following = following; }
}
