/*
 * Immutable card details that SmoochService.sendPayment hands to StripeApiClient.createCardToken.
 */
package io.smooch.core;

public class CreditCard {

    private final String number;
    private final int expYear;
    private final int expMonth;
    private final String cvc;

    /**
     * The year comes before the month in the parameters, and the getters return the values as
     * given, unchecked.
     */
    public CreditCard(String number, int expYear, int expMonth, String cvc) {
        this.number = number;
        this.expYear = expYear;
        this.expMonth = expMonth;
        this.cvc = cvc;
    }

    public String getNumber() {
        return number;
    }

    public int getExpYear() {
        return expYear;
    }

    public int getExpMonth() {
        return expMonth;
    }

    public String getCvc() {
        return cvc;
    }
}
