/*
 * Static entry point holding the single Settings and the single SmoochService. init stores the
 * settings, builds a Gson-backed serializer, two HttpClients and a SessionStore, then creates the
 * service and starts its session. Every other method reads the static fields and checks them for
 * null.
 */
package io.smooch.core;

import android.app.Application;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import io.smooch.core.api.HttpClient;
import io.smooch.core.api.SessionStore;
import io.smooch.core.api.SmoochApiClient;
import io.smooch.core.api.StripeApiClient;
import io.smooch.core.util.StringUtils;

/**
 * Entry point: init builds the clients and the service once, from the app's start; the other
 * calls do nothing (or return null) before that or without an app id.
 */
public final class Smooch {

    private static final String API_HOST = "api.chat.example";

    private static Settings settings;
    private static SmoochService smoochService;

    private Smooch() {
    }

    public static void init(Application application, Settings settings) {
        // The settings are kept even when the app id is empty, so getSettings and getAppId still
        // answer while the service stays null.
        Smooch.settings = settings;

        if (StringUtils.isEmpty(settings.getAppId())) {
            Log.e("Smooch", "No app id given. The conversation stays off.");
            return;
        }

        final Gson gson = new Gson();
        // Parse errors come back as null, so unreadable JSON reads as absent instead of throwing.
        SessionStore.Serializer serializer = new SessionStore.Serializer() {
            @Override
            public String toJson(Object object) {
                return gson.toJson(object);
            }

            @Override
            public <T> T fromJson(String json, Class<T> type) {
                try {
                    return gson.fromJson(json, type);
                } catch (JsonParseException e) {
                    return null;
                }
            }
        };

        HttpClient client = new HttpClient(serializer, API_HOST, settings.getServerUrl());
        // Only this client carries the app-id header; the card client built below gets its own
        // HttpClient without it.
        client.setHeader("app-id", settings.getAppId());

        SessionStore store = new SessionStore(application, serializer);
        store.setAppId(settings.getAppId());

        smoochService = new SmoochService(application, store, new SmoochApiClient(client),
                new StripeApiClient(new HttpClient(serializer, API_HOST, settings.getServerUrl())));
        // The session starts right away, so a call made just after init may still find no app
        // user.
        smoochService.initSession();
    }

    public static Settings getSettings() {
        return settings;
    }

    public static String getAppId() {
        return settings != null ? settings.getAppId() : null;
    }

    public static SmoochService getSmoochService() {
        return smoochService;
    }

    public static Conversation getConversation() {
        return smoochService != null ? smoochService.getConversation() : null;
    }

    public static void track(String eventName) {
        if (smoochService != null) {
            smoochService.track(eventName);
        }
    }

    public static void setPushToken(String token) {
        if (smoochService != null) {
            smoochService.setPushToken(token);
        }
    }
}
