/*
 * Keeps one shared RewardDialog and moves all work on it onto a static Handler: showing, the
 * balance response and the reward response each store their data and post a message, and
 * handleMessage then calls the matching handler method. show replaces the dialog, posts the show
 * message and only then starts the balance request, so the show is queued ahead of the balance
 * update that its response posts. Balance and reward updates are dropped unless a dialog exists
 * and is showing.
 */
package com.miraro.chatbot.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.session.TimerManager;

public class RewardDialogManager {

    private static final int SHOW_REWARD = 1;

    private static final int UPDATE_BALANCE = 2;

    private static final int UPDATE_REWARD = 3;

    private static Handler handler;

    private static RewardDialogManager instance = null;

    static {
        // Dialog work is queued through the handler instead of running on the caller's thread
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case SHOW_REWARD:
                        RewardDialogManager.getInstance().handleShow();
                        break;
                    case UPDATE_BALANCE:
                        RewardDialogManager.getInstance().handleBalance();
                        break;
                    case UPDATE_REWARD:
                        RewardDialogManager.getInstance().handleReward();
                        break;
                }
            }
        };
    }

    private RewardDialog rewardDialog;

    /**
     * Responses are kept in static fields and read only when the message is handled, so if two
     * arrive before handling, both messages use the later one.
     */
    private static JsonWrapper balanceResponse;

    private static JsonWrapper rewardResponse;

    private RewardDialogManager() {
    }

    /**
     * Creates the instance on the first call.
     */
    public static RewardDialogManager getInstance() {
        if (null == instance) {
            instance = new RewardDialogManager();
        }
        return instance;
    }

    private void handleShow() {
        if (null != rewardDialog) {
            if (!rewardDialog.isShowing()) {
                rewardDialog.display();
            }
        }
    }

    private void handleBalance() {
        if (null != rewardDialog) {
            if (rewardDialog.isShowing()) {
                rewardDialog.loadData(balanceResponse);
            }
        }
    }

    private void handleReward() {
        if (null != rewardDialog) {
            if (rewardDialog.isShowing()) {
                rewardDialog.handleRewardResult(rewardResponse);
            }
        }
    }

    /**
     * Replaces any previous dialog, dismissing it first if it is still visible.
     */
    public void show(Activity activity) {
        // Dismissing first keeps an older dialog from staying on screen once its reference is
        // replaced.
        dismiss();
        rewardDialog = new RewardDialog(activity);
        Message message = Message.obtain();
        message.what = SHOW_REWARD;
        handler.sendMessage(message);
        // the balance and the options fill the dialog once it shows
        TimerManager.getInstance().startCallbackTask(new BalanceRequest());
    }

    public void updateBalance(JsonWrapper response) {
        balanceResponse = response;
        Message message = Message.obtain();
        message.what = UPDATE_BALANCE;
        handler.sendMessage(message);
    }

    public void dismiss() {
        if (null != rewardDialog) {
            if (rewardDialog.isShowing()) {
                rewardDialog.dismiss();
            }
        }
    }

    public void updateReward(JsonWrapper response) {
        rewardResponse = response;
        Message message = Message.obtain();
        message.what = UPDATE_REWARD;
        handler.sendMessage(message);
    }

}
