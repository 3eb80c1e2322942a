/*
 * What SmoochService reports for a payment: SUCCESS only when the transaction post succeeds.
 */
package io.smooch.core;

public enum PaymentStatus {
    SUCCESS,
    ERROR
}
