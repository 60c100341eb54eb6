/*
 * Shows the reward dialog: a balance, four point options, an FAQ link, a close icon and a submit
 * button, all taken from one inflated layout. loadData parses the balance and an options list from
 * a response, records each option's point cost and enables only the options the balance covers.
 * Clicking an enabled option stores its label in selectedPoints and, unless the label reads "0",
 * paints it red, re-evaluates the other three and refreshes the submit button. Submitting starts a
 * RewardRequest with those points, and handleRewardResult turns the returned status code into a
 * centered toast, closing the dialog on success. RewardDialogManager creates the dialog and routes
 * both responses here.
 */
package com.miraro.chatbot.reward;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.miraro.chatbot.lifecycle.WebLauncher;
import com.miraro.chatbot.net.mqtt.JsonWrapper;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.session.TimerManager;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.ResourceHelper;

import vendor.json.model.JsonList;
import vendor.json.model.JsonNode;

/**
 * Handles its own clicks in onClick; each id check there and in highlightSelected compares the
 * clicked id with the id ResourceHelper returns for a layout name.
 */
public class RewardDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Shows the balance string exactly as received, not the parsed number.
     */
    private TextView balanceView;

    private TextView qaView;

    /**
     * Holds the earn-points hint, which updateBalanceText shows when the balance is zero or below
     * and clears otherwise.
     */
    private TextView actionView;

    private TextView optionOneView;

    private TextView optionTwoView;

    private TextView optionThreeView;

    private TextView optionFourView;

    private ImageView closeView;

    private ImageButton okButton;

    /**
     * Last balance parsed by loadData; it stays 0 until a non-blank balance arrives, and every
     * enable check compares option costs against it.
     */
    private double balance;

    /**
     * Point costs of the four options, parsed from the option text; an option that never arrives
     * keeps 0, which any balance of 0 or more covers when the options are refreshed.
     */
    private double optionOnePoints;

    private double optionTwoPoints;

    private double optionThreePoints;

    private double optionFourPoints;

    /**
     * Label of the last option clicked, null until the first click; this is the value submit sends
     * as the reward points.
     */
    private String selectedPoints;

    /**
     * Used for every resource lookup and for the toasts.
     */
    private Context context;

    /**
     * Builds all views here so every view field is set before loadData or a click can use it.
     */
    public RewardDialog(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Paints the clicked option red and then re-evaluates the other three through the matching
     * refresh method; that refresh also resets an option highlighted earlier back to black or
     * gray, so only one option stays red. An id that matches none of the four changes nothing.
     */
    private void highlightSelected(int viewId) {
        if (viewId == ResourceHelper.getResourceId(context, "id", "tv_reward_one")) {
            optionOneView.setTextColor(Color.RED);
            optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_red_shape"));
            refreshOptionsExceptOne();
        } else if (viewId == ResourceHelper.getResourceId(context, "id", "tv_reward_two")) {
            optionTwoView.setTextColor(Color.RED);
            optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_red_shape"));
            refreshOptionsExceptTwo();
        } else if (viewId == ResourceHelper.getResourceId(context, "id", "tv_reward_three")) {
            optionThreeView.setTextColor(Color.RED);
            optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_red_shape"));
            refreshOptionsExceptThree();
        } else if (viewId == ResourceHelper.getResourceId(context, "id", "tv_reward_four")) {
            optionFourView.setTextColor(Color.RED);
            optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_red_shape"));
            refreshOptionsExceptFour();
        }
    }

    /**
     * Applies one entry of the options list: the id string "1" to "4" picks the view, and the
     * points string becomes both its label and its cost. Example: with balance 50, points "20"
     * gives an enabled black option and "100" a disabled gray one. Null ids, other ids or blank
     * points are ignored; points that are not a number make Double.valueOf throw, which loadData
     * catches.
     */
    private void updateOption(String optionId, String points) {
        if (optionId != null && optionId.equals("1") && !ChatUtils.isBlank(points)) {
            optionOnePoints = Double.valueOf(points);
            optionOneView.setText(points);
            // Equal values count as affordable: balance 20 and cost 20 enables the option.
            if (balance >= optionOnePoints) {
                optionOneView.setEnabled(true);
                optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
                optionOneView.setTextColor(Color.BLACK);
            } else {
                // A disabled view delivers no click, so an option the balance does not cover
                // cannot become selectedPoints.
                optionOneView.setEnabled(false);
                optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
                optionOneView.setTextColor(Color.GRAY);
            }

        } else if (optionId != null && optionId.equals("2") && !ChatUtils.isBlank(points)) {
            optionTwoPoints = Double.valueOf(points);
            optionTwoView.setText(points);
            if (balance >= optionTwoPoints) {
                optionTwoView.setEnabled(true);
                optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
                optionTwoView.setTextColor(Color.BLACK);
            } else {
                optionTwoView.setEnabled(false);
                optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
                optionTwoView.setTextColor(Color.GRAY);
            }
        } else if (optionId != null && optionId.equals("3") && !ChatUtils.isBlank(points)) {
            optionThreePoints = Double.valueOf(points);
            optionThreeView.setText(points);
            if (balance >= optionThreePoints) {
                optionThreeView.setEnabled(true);
                optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
                optionThreeView.setTextColor(Color.BLACK);
            } else {
                optionThreeView.setEnabled(false);
                optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
                optionThreeView.setTextColor(Color.GRAY);
            }
        } else if (optionId != null && optionId.equals("4") && !ChatUtils.isBlank(points)) {
            optionFourPoints = Double.valueOf(points);
            optionFourView.setText(points);
            if (balance >= optionFourPoints) {
                optionFourView.setEnabled(true);
                optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
                optionFourView.setTextColor(Color.BLACK);
            } else {
                optionFourView.setEnabled(false);
                optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
                optionFourView.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * Inflates the layout without a parent, collects the views and registers this dialog as the
     * click listener for each clickable one; the balance and action text views get no listener.
     */
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View content =
                (inflater.inflate(ResourceHelper.getLayoutId(context, "ab_reward_view"), null));

        balanceView = content.findViewById(ResourceHelper.getResourceId(context, "id", "tv_reward_balance"));
        qaView = content.findViewById(ResourceHelper.getResourceId(context, "id", "tv_reward_qa"));
        actionView = content.findViewById(ResourceHelper.getResourceId(context, "id", "tv_reward_action"));
        optionOneView = content.findViewById(ResourceHelper.getResourceId(context, "id", "tv_reward_one"));
        optionTwoView = content.findViewById(ResourceHelper.getResourceId(context, "id", "tv_reward_two"));
        optionThreeView = content.findViewById(ResourceHelper.getResourceId(context, "id", "tv_reward_three"));
        optionFourView = content.findViewById(ResourceHelper.getResourceId(context, "id", "tv_reward_four"));
        okButton = content.findViewById(ResourceHelper.getResourceId(context, "id", "ib_reward_ok"));
        closeView = content.findViewById(ResourceHelper.getResourceId(context, "id", "iv_reward_close"));

        qaView.setOnClickListener(this);
        optionOneView.setOnClickListener(this);
        optionTwoView.setOnClickListener(this);
        optionThreeView.setOnClickListener(this);
        optionFourView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        closeView.setOnClickListener(this);
        // The no-title feature has to be requested before setContentView, which is why the content
        // is set last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own shapes show instead of the
        // window's default background.
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(content);
    }


    /**
     * Runs after the options are applied; a balance above 0 clears the hint, while 0 or a negative
     * balance shows the earn-points text, passed to setText as a string resource id.
     */
    private void updateBalanceText() {
        if (balance > 0) {
            actionView.setText("");
        } else {
            actionView.setText(ResourceHelper.getResourceId(context, "string", "ab_reward_earn_points"));
        }
    }

    // Re-applies the enabled state of every option other than the selected one
    private void refreshOptionsExceptOne() {
        // Same rule as updateOption: a balance at or above the stored cost means enabled with
        // black shape and text, otherwise disabled with gray.
        if (balance >= optionTwoPoints) {
            optionTwoView.setEnabled(true);
            optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionTwoView.setTextColor(Color.BLACK);
        } else {
            optionTwoView.setEnabled(false);
            optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionTwoView.setTextColor(Color.GRAY);
        }

        if (balance >= optionThreePoints) {
            optionThreeView.setEnabled(true);
            optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionThreeView.setTextColor(Color.BLACK);
        } else {
            optionThreeView.setEnabled(false);
            optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionThreeView.setTextColor(Color.GRAY);
        }

        if (balance >= optionFourPoints) {
            optionFourView.setEnabled(true);
            optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionFourView.setTextColor(Color.BLACK);
        } else {
            optionFourView.setEnabled(false);
            optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionFourView.setTextColor(Color.GRAY);
        }
    }

    /**
     * Same rule as refreshOptionsExceptOne, applied to options one, three and four after option
     * two is chosen.
     */
    private void refreshOptionsExceptTwo() {
        if (balance >= optionOnePoints) {
            optionOneView.setEnabled(true);
            optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionOneView.setTextColor(Color.BLACK);
        } else {
            optionOneView.setEnabled(false);
            optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionOneView.setTextColor(Color.GRAY);
        }

        if (balance >= optionThreePoints) {
            optionThreeView.setEnabled(true);
            optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionThreeView.setTextColor(Color.BLACK);
        } else {
            optionThreeView.setEnabled(false);
            optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionThreeView.setTextColor(Color.GRAY);
        }

        if (balance >= optionFourPoints) {
            optionFourView.setEnabled(true);
            optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionFourView.setTextColor(Color.BLACK);
        } else {
            optionFourView.setEnabled(false);
            optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionFourView.setTextColor(Color.GRAY);
        }
    }

    /**
     * Same rule, applied to options one, two and four after option three is chosen.
     */
    private void refreshOptionsExceptThree() {
        if (balance >= optionOnePoints) {
            optionOneView.setEnabled(true);
            optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionOneView.setTextColor(Color.BLACK);
        } else {
            optionOneView.setEnabled(false);
            optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionOneView.setTextColor(Color.GRAY);
        }

        if (balance >= optionTwoPoints) {
            optionTwoView.setEnabled(true);
            optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionTwoView.setTextColor(Color.BLACK);
        } else {
            optionTwoView.setEnabled(false);
            optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionTwoView.setTextColor(Color.GRAY);
        }

        if (balance >= optionFourPoints) {
            optionFourView.setEnabled(true);
            optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionFourView.setTextColor(Color.BLACK);
        } else {
            optionFourView.setEnabled(false);
            optionFourView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionFourView.setTextColor(Color.GRAY);
        }
    }

    /**
     * Same rule, applied to options one, two and three after option four is chosen.
     */
    private void refreshOptionsExceptFour() {
        if (balance >= optionOnePoints) {
            optionOneView.setEnabled(true);
            optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionOneView.setTextColor(Color.BLACK);
        } else {
            optionOneView.setEnabled(false);
            optionOneView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionOneView.setTextColor(Color.GRAY);
        }

        if (balance >= optionTwoPoints) {
            optionTwoView.setEnabled(true);
            optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionTwoView.setTextColor(Color.BLACK);
        } else {
            optionTwoView.setEnabled(false);
            optionTwoView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionTwoView.setTextColor(Color.GRAY);
        }

        if (balance >= optionThreePoints) {
            optionThreeView.setEnabled(true);
            optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_black_shape"));
            optionThreeView.setTextColor(Color.BLACK);
        } else {
            optionThreeView.setEnabled(false);
            optionThreeView.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "ab_btn_gray_shape"));
            optionThreeView.setTextColor(Color.GRAY);
        }
    }

    /**
     * Enables submit only for a non-blank selectedPoints and swaps the button between the normal
     * and gray submit drawables to match; until the first selection the button keeps the state the
     * layout gives it.
     */
    private void updateSubmitButton() {
        if (!ChatUtils.isBlank(selectedPoints)) {
            okButton.setEnabled(true);
            okButton.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "evaluate_submit"));
        } else {
            okButton.setEnabled(false);
            okButton.setBackgroundResource(ResourceHelper.getResourceId(context, "drawable", "evaluate_submit_gray"));
        }
    }

    /**
     * Called by RewardDialogManager from its handler when the show message is processed.
     */
    public void display() {
        show();
    }

    /**
     * A blank or missing balance is skipped. The hint text updates only when an options list is
     * present.
     */
    public void loadData(JsonWrapper response) {
        try {
            // The balance is parsed before the options so each updateOption call compares against
            // the new value; a balance that arrives without options does not re-evaluate options
            // already shown.
            String balanceText = response.getString("balance");
            if (!ChatUtils.isBlank(balanceText)) {
                balance = Double.valueOf(balanceText);
                balanceView.setText(balanceText);
            }

            String optionsText = response.getString("reward_options");
            if (!ChatUtils.isBlank(optionsText)) {
                // reward_options holds a JSON array in string form, parsed here; each element
                // supplies an id and an option value.
                JsonList optionsJsonArray = new JsonList(optionsText);
                for (int i = 0; i < optionsJsonArray.length(); i++) {
                    JsonNode optionJson = optionsJsonArray.getObject(i);
                    updateOption(optionJson.getString("id"), optionJson.getString("option"));
                }
                updateBalanceText();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the status_code string of the reward response: "200" closes the dialog through the
     * manager and shows the success toast, "400" shows the insufficient-points toast and leaves
     * the dialog open, and anything else, including a missing code, shows the failure toast. Every
     * toast is short and centered.
     */
    public void handleRewardResult(JsonWrapper response) {
        String status = response.getString("status_code");
        if (status != null && status.equals("200")) {
            RewardDialogManager.getInstance().dismiss();
            Toast toast =
                    Toast.makeText(context, context.getString(ResourceHelper.getResourceId(context, "string", "ab_reward_success")),
                            Toast.LENGTH_SHORT);

            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else if (status != null && status.equals("400")) {
            Toast toast =
                    Toast.makeText(context,
                            context.getString(ResourceHelper.getResourceId(context, "string",
                                    "ab_reward_your_points_is_insufficient")), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } else {
            Toast toast =
                    Toast.makeText(context, context.getString(ResourceHelper.getResourceId(context, "string", "ab_reward_failed")),
                            Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceHelper.getResourceId(context, "id", "tv_reward_qa")) {
            // Opens the FAQ with the id and section held in the current session settings; the
            // dialog stays open.
            WebLauncher.openQa(ChatSession.getInstance().getSettings().getFaqId(),
                    ChatSession.getInstance().getSettings().getFaqSection());

        } else if (id == ResourceHelper.getResourceId(context, "id", "iv_reward_close")) {
            // Closing goes through the manager, which dismisses only a dialog that is showing.
            RewardDialogManager.getInstance().dismiss();
        } else if (id == ResourceHelper.getResourceId(context, "id", "tv_reward_one")) {
            selectedPoints = optionOneView.getText().toString();
            // A label of "0" is not highlighted and leaves the submit button as it was.
            if (selectedPoints != null && !selectedPoints.equals("0")) {
                highlightSelected(id);
                updateSubmitButton();
            }
        } else if (id == ResourceHelper.getResourceId(context, "id", "tv_reward_two")) {
            selectedPoints = optionTwoView.getText().toString();
            if (selectedPoints != null && !selectedPoints.equals("0")) {
                highlightSelected(id);
                updateSubmitButton();
            }
        } else if (id == ResourceHelper.getResourceId(context, "id", "tv_reward_three")) {
            selectedPoints = optionThreeView.getText().toString();
            if (selectedPoints != null && !selectedPoints.equals("0")) {
                highlightSelected(id);
                updateSubmitButton();
            }
        } else if (id == ResourceHelper.getResourceId(context, "id", "tv_reward_four")) {
            selectedPoints = optionFourView.getText().toString();
            if (selectedPoints != null && !selectedPoints.equals("0")) {
                highlightSelected(id);
                updateSubmitButton();
            }
        } else if (id == ResourceHelper.getResourceId(context, "id", "ib_reward_ok")) {
            // Sends the last selected points through TimerManager, as show does for the balance
            // request; the result comes back through RewardRequest and the manager into
            // handleRewardResult. Each tap starts a new request.
            if (!ChatUtils.isBlank(selectedPoints)) {
                RewardRequest request = new RewardRequest(selectedPoints);
                TimerManager.getInstance().startCallbackTask(request);
            }
        }
    }
}
