package io.smooch.core.model;

public class CardSummaryData {

    private String brand;
    private String last4;

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }
}
