/*
 * Outcome that SmoochService.initSession reports to the conversation listener.
 */
package io.smooch.core;

public enum InitializationStatus {
    Success,
    Failed
}
