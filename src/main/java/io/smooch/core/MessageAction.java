/*
 * Thin public wrapper around one ActionData. Message builds one of these per action.
 */
package io.smooch.core;

import io.smooch.core.model.ActionData;

public class MessageAction {

    private final ActionData actionData;

    public MessageAction(ActionData actionData) {
        this.actionData = actionData;
    }

    public ActionData getActionData() {
        return actionData;
    }
}
