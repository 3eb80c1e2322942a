/*
 * Send state that Message.getUploadStatus derives from the MessageData status.
 */
package io.smooch.core;

public enum MessageUploadStatus {
    Unsent,
    Sending,
    Sent,
    Failed
}
