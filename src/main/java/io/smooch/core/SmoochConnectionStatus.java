/*
 * Connected or Disconnected; there is no in-between state.
 */
package io.smooch.core;

public enum SmoochConnectionStatus {
    Connected,
    Disconnected
}
