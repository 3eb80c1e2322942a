/*
 * Options that Smooch.init reads to build its clients. Only the app id is fixed at construction.
 */
package io.smooch.core;

/**
 * The chat app id, the server URL that replaces every host (none: https://{host}) and whether push
 * tokens are sent (on by default).
 */
public class Settings {

    private final String appId;
    /**
     * Null unless set; PridazaApplication sets it to server_url.
     */
    private String serverUrl;
    private boolean pushEnabled = true;

    public Settings(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }
}
