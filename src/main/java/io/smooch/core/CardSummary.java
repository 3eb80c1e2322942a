/*
 * Has no state. The constructor takes a CardSummaryData and keeps none of it.
 */
package io.smooch.core;

import io.smooch.core.model.CardSummaryData;

public class CardSummary {

    public CardSummary(CardSummaryData data) {
    }
}
