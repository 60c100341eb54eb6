/*
 * Builds a command with an empty parameter map and the balance-read action, and passes its
 * response to RewardDialogManager.updateBalance for the dialog to load.
 */
package com.miraro.chatbot.reward;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.net.mqtt.JsonWrapper;

import java.util.HashMap;

public final class BalanceRequest extends BaseCommand {

    public BalanceRequest() {
        params = new HashMap<>();
        action = "points.read.balance";
    }

    @Override
    public void handleResponse(JsonWrapper response) {
        RewardDialogManager.getInstance().updateBalance(response);
    }
}
