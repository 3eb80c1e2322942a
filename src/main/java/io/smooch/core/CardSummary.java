package io.smooch.core;

import io.smooch.core.model.CardSummaryData;

public class CardSummary {

    private final CardSummaryData data;

    public CardSummary(CardSummaryData data) {
        this.data = data;
    }

    public String getBrand() {
        return data.getBrand();
    }

    public String getLast4() {
        return data.getLast4();
    }
}
