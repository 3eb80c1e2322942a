/*
 * Wraps the user object of an initialization answer, null when absent.
 */
package io.smooch.core.model;

public class InitData {

    private AppUserData appUser;

    public AppUserData getAppUser() {
        return appUser;
    }
}
