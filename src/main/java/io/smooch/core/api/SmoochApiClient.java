/*
 * Builds the Smooch REST requests for an app user's session, conversation, messages, images,
 * events, payments and push token, and sends them through the shared HttpClient. Each method puts
 * its parameters into a map or multipart body, formats the user's id into the path and passes an
 * anonymous ResponseHandler. That handler, where there is a body to read, deserializes the
 * response text with the client's serializer and wraps it, with status and headers, in a typed
 * response object for the caller's ResponseCallback. Methods guarded by hasUser send nothing when
 * the user is null, so their callback is then never called.
 */
package io.smooch.core.api;

import android.graphics.Bitmap;
import android.util.Log;

import io.smooch.core.model.ActionData;
import io.smooch.core.model.AppUserData;
import io.smooch.core.model.ConversationResponseData;
import io.smooch.core.model.EventData;
import io.smooch.core.model.InitData;
import io.smooch.core.model.MessageData;
import io.smooch.core.model.MessageListData;
import io.smooch.core.model.StripeCustomerData;
import io.smooch.core.model.response.ActionResponse;
import io.smooch.core.model.response.AppUserResponse;
import io.smooch.core.model.response.ConversationResponse;
import io.smooch.core.model.response.EventResponse;
import io.smooch.core.model.response.InitResponse;
import io.smooch.core.model.response.MessageResponse;
import io.smooch.core.model.response.StripeCustomerResponse;
import io.smooch.core.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class SmoochApiClient {

    /**
     * Content type given to the image part built by uploadImage.
     */
    private static final MediaType jpegType = MediaType.parse("image/jpeg");

    /**
     * HTTP transport used for every request; its serializer field also turns each response body
     * into model objects.
     */
    private final HttpClient client;

    public SmoochApiClient(HttpClient client) {
        this.client = client;
    }

    /**
     * Returns whether the user is non-null and logs an error naming the calling method when it is
     * null; callers use the result to skip the request entirely.
     */
    private boolean hasUser(AppUserData user, String functionName) {
        if (user == null) {
            Log.e("SmoochApiClient", "Attempted to call " + functionName + " with null user. " +
                    "Ignoring!");
        }

        return user != null;
    }

    /**
     * Reads the Poll-Interval response header as an integer and falls back to 0 when headers are
     * null, the header is absent or empty, or its text is not a whole number; "30" yields 30 and
     * "30s" yields 0.
     */
    protected int parsePollInterval(Map<String, String> headers) {
        int pollInterval = 0;

        if (headers != null) {
            String pollString = headers.get("Poll-Interval");

            if (!StringUtils.isEmpty(pollString)) {
                try {
                    // parseInt accepts a leading sign, so "-5" yields -5, while text beyond the
                    // int range such as "99999999999" throws and leaves 0.
                    pollInterval = Integer.parseInt(pollString);
                } catch (NumberFormatException e) {
                    // No need to handle, we assume 0.
                }
            }
        }

        return pollInterval;
    }

    /**
     * Posts an image for the user as multipart form data and parses the reply as a message list
     * for the callback.
     */
    public void uploadImage(AppUserData user,
                            Bitmap bitmap,
                            final ResponseCallback<MessageResponse> callback) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 75, and the whole encoded image is held in memory as a
        // byte array before the request body is built.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
        byte[] bytes = bos.toByteArray();

        // The body has a role field plus a file part named source with the fixed file name
        // smooch-image.jpg and the JPEG content type.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("role", "appUser")
                .addFormDataPart("source", "smooch-image.jpg", RequestBody.create(jpegType, bytes))
                .build();

        // The user's id fills the %s, so an id of abc gives /v1/appusers/abc/conversation/images.
        client.postForm(String.format("/v1/appusers/%s/conversation/images",
                        user.getId()),
                requestBody,
                new HttpClient.ResponseHandler() {
                    @Override
                    public void onResponse(int status,
                                           Map<String, String> headers,
                                           String responseString) {
                        // Without a callback the response body is never parsed, and the call only
                        // performs the upload.
                        if (callback != null) {
                            MessageResponse response = new MessageResponse(status,
                                    headers,
                                    client.serializer.fromJson(responseString, MessageListData.class));

                            callback.onResult(response);
                        }
                    }
                },
                HttpClient.RequestType.MULTIPART_FORM_DATA);
    }

    /**
     * Fetches the user's conversation with an empty parameter map and returns it with the poll
     * interval read from the response headers.
     */
    public void getConversation(final AppUserData user,
                                final ResponseCallback<ConversationResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        if (hasUser(user, "getConversation")) {
            client.get(String.format("/v1/appusers/%s/conversation",
                    user.getId()),
                    params,
                    new HttpClient.ResponseHandler() {
                        @Override
                        public void onResponse(int status,
                                               Map<String, String> headers,
                                               String responseString) {
                            if (callback != null) {
                                ConversationResponse response = new ConversationResponse(status,
                                        headers,
                                        client.serializer.fromJson(responseString, ConversationResponseData.class));

                                // The poll interval comes from the headers rather than the body,
                                // so a missing or malformed header leaves it at 0.
                                response.setPollInterval(parsePollInterval(headers));
                                callback.onResult(response);
                            }
                        }
                    });
        }
    }

    /**
     * Posts the action's id as actionId to the postback endpoint; the callback gets only status
     * and headers, and the body is ignored.
     */
    public void postPostback(final AppUserData user,
                             ActionData action,
                             final ResponseCallback<ActionResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        // action must be non-null, because its id is read before any request is made.
        params.put("actionId", action.getId());

        client.post(String.format("/v1/appusers/%s/conversation/postback",
                user.getId()),
                params,
                new HttpClient.ResponseHandler() {
                    @Override
                    public void onResponse(int status,
                                           Map<String, String> headers,
                                           String responseString) {
                        if (callback != null) {
                            callback.onResult(new ActionResponse(status, headers));
                        }
                    }
                });
    }

    /**
     * Posts a Stripe transaction for the action's id; the token is added only when it is
     * non-empty, so a call without one omits the field.
     */
    public void postStripeTransaction(final AppUserData user,
                                      ActionData transaction,
                                      String token,
                                      final ResponseCallback<ActionResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("actionId", transaction.getId());

        if (!StringUtils.isEmpty(token)) {
            params.put("token", token);
        }

        // The name logged on a null user is stripeCharge, not the method name.
        if (hasUser(user, "stripeCharge")) {
            client.post(String.format("/v1/appusers/%s/stripe/transaction",
                    user.getId()),
                    params,
                    new HttpClient.ResponseHandler() {
                        @Override
                        public void onResponse(int status,
                                               Map<String, String> headers,
                                               String responseString) {
                            if (callback != null) {
                                callback.onResult(new ActionResponse(status, headers));
                            }
                        }
                    });
        }
    }

    /**
     * Sends a message's author id and text with role appUser, and parses the reply as a message
     * list.
     */
    public void postMessage(final AppUserData user,
                            MessageData message,
                            final ResponseCallback<MessageResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("authorId", message.getAuthorId());
        params.put("text", message.getText());
        params.put("role", "appUser");

        // Payload and metadata are added only when non-null, so absent values are left out of the
        // request instead of being sent as null.
        if (message.getPayload() != null) {
            params.put("payload", message.getPayload());
        }

        if (message.getMetadata() != null) {
            params.put("metadata", message.getMetadata());
        }

        if (hasUser(user, "postMessage")) {
            client.post(String.format("/v1/appusers/%s/conversation/messages",
                    user.getId()),
                    params,
                    new HttpClient.ResponseHandler() {
                        @Override
                        public void onResponse(int status,
                                               Map<String, String> headers,
                                               String responseString) {
                            if (callback != null) {
                                MessageResponse response = new MessageResponse(status,
                                        headers,
                                        client.serializer.fromJson(responseString, MessageListData.class));

                                callback.onResult(response);
                            }
                        }
                    });
        }
    }

    /**
     * Records a named event for the user and parses the reply body as event data.
     */
    public void postEvent(final AppUserData user,
                          String eventName,
                          final ResponseCallback<EventResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("name", eventName);

        if (hasUser(user, "postEvent")) {
            client.post(String.format("/v1/appusers/%s/events",
                            user.getId()),
                    params,
                    new HttpClient.ResponseHandler() {
                        @Override
                        public void onResponse(int status,
                                               Map<String, String> headers,
                                               String responseString) {
                            if (callback != null) {
                                callback.onResult(new EventResponse(status,
                                        headers,
                                        client.serializer.fromJson(responseString, EventData.class)));
                            }
                        }
                    });
        }
    }

    /**
     * Registers the device id and push token pair for the user; only status and headers reach the
     * callback.
     */
    public void updatePushToken(final AppUserData user,
                                String deviceId,
                                String token,
                                final ResponseCallback<ActionResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("deviceId", deviceId);
        params.put("token", token);

        if (hasUser(user, "updatePushToken")) {
            client.post(String.format("/v1/appusers/%s/pushToken",
                    user.getId()),
                    params,
                    new HttpClient.ResponseHandler() {
                        @Override
                        public void onResponse(int status,
                                               Map<String, String> headers,
                                               String responseString) {
                            if (callback != null) {
                                callback.onResult(new ActionResponse(status, headers));
                            }
                        }
                    });
        }
    }

    /**
     * Starts a session from the device properties alone or together with a user id; it takes no
     * app user, so the path carries no id and there is no hasUser check.
     */
    public void initSession(String userId,
                            Map<String, Object> deviceProperties,
                            final ResponseCallback<InitResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        // Device properties are sent nested under the single device key.
        params.put("device", deviceProperties);

        // An empty or null userId is left out, so the request then carries only the device.
        if (!StringUtils.isEmpty(userId)) {
            params.put("userId", userId);
        }

        client.post("/v1/init",
                params,
                new HttpClient.ResponseHandler() {
                    @Override
                    public void onResponse(int status,
                                           Map<String, String> headers,
                                           String responseString) {
                        if (callback != null) {
                            InitResponse response = new InitResponse(status,
                                    headers,
                                    client.serializer.fromJson(responseString, InitData.class));

                            callback.onResult(response);
                        }
                    }
                });
    }

    /**
     * Sends the whole user object as the PUT body and returns the updated user with the poll
     * interval from the response headers.
     */
    public void updateAppUser(final AppUserData user,
                              final ResponseCallback<AppUserResponse> callback) {
        if (hasUser(user, "updateAppUser")) {
            client.put(String.format("/v1/appusers/%s",
                    user.getId()),
                    user,
                    new HttpClient.ResponseHandler() {
                        @Override
                        public void onResponse(int status,
                                               Map<String, String> headers,
                                               String responseString) {
                            if (callback != null) {
                                AppUserResponse response = new AppUserResponse(status,
                                        headers,
                                        client.serializer.fromJson(responseString, AppUserData.class));

                                response.setPollInterval(parsePollInterval(headers));

                                callback.onResult(response);
                            }
                        }
                    });
        }
    }

    /**
     * Posts a card token to create a Stripe customer for the user and returns the resulting user
     * data.
     */
    public void createStripeCustomer(final AppUserData user,
                                     String token,
                                     final ResponseCallback<AppUserResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        params.put("token", token);

        client.post(String.format("/v1/appusers/%s/stripe/customer", user.getId()),
                params,
                new HttpClient.ResponseHandler() {
                    @Override
                    public void onResponse(int status,
                                           Map<String, String> headers,
                                           String responseString) {
                        // Unlike most methods here, the body is parsed before the callback check,
                        // so it is deserialized even when no callback is given.
                        AppUserResponse response = new AppUserResponse(status,
                                headers,
                                client.serializer.fromJson(responseString, AppUserData.class));
                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }
                });
    }

    /**
     * Fetches the user's Stripe customer data with an empty parameter map; as in
     * createStripeCustomer, parsing happens even without a callback.
     */
    public void getStripeCustomer(final AppUserData user,
                                  final ResponseCallback<StripeCustomerResponse> callback) {
        Map<String, Object> params = new HashMap<>();

        client.get(String.format("/v1/appusers/%s/stripe/customer", user.getId()),
                params,
                new HttpClient.ResponseHandler() {
                    @Override
                    public void onResponse(final int status,
                                           final Map<String, String> headers,
                                           final String responseString) {
                        StripeCustomerResponse response = new StripeCustomerResponse(status,
                                headers,
                                client.serializer.fromJson(responseString, StripeCustomerData.class));
                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }
                });
    }

    /**
     * Posts an empty parameter map to mark the user's conversation read; the callback gets only
     * status and headers.
     */
    public void markConversationRead(AppUserData user,
                                     final ResponseCallback<ActionResponse> responseCallback) {
        Map<String, Object> params = new HashMap<>();

        client.post(String.format("/v1/appusers/%s/conversation/read", user.getId()),
                params,
                new HttpClient.ResponseHandler() {
                    @Override
                    public void onResponse(int status,
                                           Map<String, String> headers,
                                           String responseString) {
                        if (responseCallback != null) {
                            responseCallback.onResult(new ActionResponse(status, headers));
                        }
                    }
                });
    }

}
