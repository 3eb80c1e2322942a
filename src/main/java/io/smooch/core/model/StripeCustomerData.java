package io.smooch.core.model;

public class StripeCustomerData {

    private CardSummaryData card;

    public CardSummaryData getCard() {
        return card;
    }
}
