/*
 * Declares no fields, so it carries nothing beyond its type.
 */
package io.smooch.core.model;

public class StripeCustomerData {
}
