/*
 * Covers initialization and connection state, card summary and payment results, changes to a
 * single message, whole-conversation changes and finished image uploads.
 */
package io.smooch.core.service;

import android.graphics.Bitmap;

import io.smooch.core.InitializationStatus;
import io.smooch.core.PaymentStatus;
import io.smooch.core.SmoochCallback;
import io.smooch.core.SmoochConnectionStatus;
import io.smooch.core.model.ActionData;
import io.smooch.core.model.CardSummaryData;
import io.smooch.core.model.MessageData;

/**
 * Events from SmoochService to its Conversation, delivered on the main thread.
 */
public interface ConversationListener {
    void onInitializationStatusChanged(InitializationStatus status);

    void onConnectionStatusChanged(SmoochConnectionStatus status);

    void onCardSummaryLoaded(CardSummaryData cardSummaryData);

    /**
     * postback is the action the payment result belongs to.
     */
    void onPaymentProcessed(ActionData postback, PaymentStatus paymentStatus);

    void onMessageUpdated(MessageData message);

    void onConversationUpdated(String conversationId);

    /**
     * Carries the upload's status code together with the message, the uploaded image and the
     * callback passed along with the request.
     */
    void onImageUploaded(int messageSendStatusCode, MessageData messageData, Bitmap imageData, SmoochCallback callback);
}
