/*
 * Plain holder for one stored account's display fields, read back from the numbered prefs entries.
 * It carries no token and checks no values.
 */
package io.pridaza.android.models;

/**
 * One stored account, as kept in the indexed prefs lists (Uname_n, Fname_n, picture_n, id_n).
 */
public class AccountsModel {
    private String username;
    private String fullName;
    private String picture;
    private String id;

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }
    public String getFullName() { return fullName; }
    public void setFullName(String fullName) { this.fullName = fullName; }
    public String getPicture() { return picture; }
    public void setPicture(String picture) { this.picture = picture; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
}
