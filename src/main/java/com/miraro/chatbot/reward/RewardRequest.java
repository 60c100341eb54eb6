/*
 * Builds the reward command carrying the chosen points as reward_points, and forwards its response
 * to RewardDialogManager.updateReward, which delivers it to the dialog's result handling.
 */
package com.miraro.chatbot.reward;

import com.miraro.chatbot.message.BaseCommand;
import com.miraro.chatbot.net.mqtt.JsonWrapper;

import java.util.HashMap;

public final class RewardRequest extends BaseCommand {


    public RewardRequest(String points) {
        params = new HashMap<>();
        params.put("reward_points", points);
        action = "points.send.reward";
    }

    @Override
    public void handleResponse(JsonWrapper response) {
        RewardDialogManager.getInstance().updateReward(response);
    }

}
