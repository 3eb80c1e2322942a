/*
 * Persists session values (init data, conversation, JWT and user id) in Android SharedPreferences,
 * turning objects into JSON and back through the injected Serializer. Values are split between an
 * app-wide preferences file named by the app id and a per-user file whose name also carries a hash
 * of the user id. setAppId has to come before the other calls, because the app id is part of every
 * file name and setAppId also reloads the stored user id from the app-wide file.
 */
package io.smooch.core.api;

import android.content.Context;
import android.content.SharedPreferences;

import io.smooch.core.model.ConversationData;
import io.smooch.core.model.InitData;
import io.smooch.core.util.StringUtils;

public final class SessionStore {

    private final Context context;
    private final Serializer serializer;
    private String appId;
    private String userId;

    public SessionStore(Context context, Serializer serializer) {
        this.serializer = serializer;
        this.context = context;
    }

    private SharedPreferences getPreferences(Scope scope) {
        // Example: UserIdLevel with appId "a" and userId "u" gives "a:" plus the hash of "u",
        // while AppTokenLevel or an empty userId gives plain "a", so user-scoped data lands in the
        // app file while no user is set.
        String filename = !scope.equals(Scope.AppTokenLevel) && !StringUtils.isEmpty(userId) ? appId + ":" + StringUtils.hash(userId) : appId;

        return context.getSharedPreferences(filename, Context.MODE_PRIVATE);
    }

    private String getString(String key, Scope scope) {
        return getPreferences(scope).getString(key, null);
    }

    private void putString(String key, String value, Scope scope) {
        SharedPreferences prefs = getPreferences(scope);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public InitData getInit() {
        String json = getString("init", Scope.UserIdLevel);
        return serializer.fromJson(json, InitData.class);
    }

    public void saveConversation(ConversationData conversation) {
        String json = serializer.toJson(conversation);
        putString("conversation", json, Scope.UserIdLevel);
    }

    public void saveInit(InitData init) {
        String json = serializer.toJson(init);
        putString("init", json, Scope.UserIdLevel);
    }

    public void saveJwt(String token) {
        putString("jwt", token, Scope.AppTokenLevel);
    }

    public ConversationData getConversation() {
        String json = getString("conversation", Scope.UserIdLevel);
        return serializer.fromJson(json, ConversationData.class);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        putString("userId", userId, Scope.AppTokenLevel);
    }

    public String getJwt() {
        return getString("jwt", Scope.AppTokenLevel);
    }

    public void setAppId(String appId) {
        if (!StringUtils.isEmpty(appId)) {
            this.appId = appId;
            // Restores the user id written by setUserId, so user-scoped reads after a restart pick
            // the same per-user file; an empty appId leaves both fields unchanged.
            this.userId = getUserId();
        }
    }

    public String getUserId() {
        return getString("userId", Scope.AppTokenLevel);
    }

    private enum Scope {
        AppTokenLevel,
        UserIdLevel
    }

    public interface Serializer {
        String toJson(Object object);
        <T> T fromJson(String json, Class<T> type);
    }

}
