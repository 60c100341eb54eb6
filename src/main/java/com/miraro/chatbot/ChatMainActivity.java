package com.miraro.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.entity.ChatMetadata;
import com.miraro.chatbot.entity.ChatSettings;
import com.miraro.chatbot.message.receive.ChatMessageCommand;
import com.miraro.chatbot.message.receive.ChatPrivateCommand;
import com.miraro.chatbot.net.mqtt.ProgressPoller;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.session.TimerManager;
import com.miraro.chatbot.utils.ActivityUtils;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.ResourceHelper;
import com.miraro.chatbot.view.ActivityHolder;
import com.miraro.chatbot.view.ProcessImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The chat screen: shows the robot's, the agents' and the user's messages as the SDK delivers
 * them, and sends what the user types to the local robot, the server robot or the agent. The SDK
 * calls it from worker threads; views are touched on the UI thread only.
 */
public class ChatMainActivity extends Activity {
    /**
     * Request code of the image picker started from the image button; onActivityResult acts only
     * on this code.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Sender names passed as the first argument to ChatUtils.createChatMessage and
     * createPushMessage for own, robot and agent lines.
     */
    static final String ME = "Me";
    static final String ROBOT = "Robot";
    static final String AGENT = "Agent";

    /** Set when the history must be shown again; refreshMessages clears it. */
    public boolean refreshPending;

    /**
     * Backing list of the adapter; it is changed only inside runnables run on the UI thread, by
     * addEntry and showFaqLike.
     */
    private final ArrayList<ChatSettings> messages = new ArrayList<>();
    private ArrayAdapter<ChatSettings> adapter;
    private EditText input;
    private TextView actionsView;
    private ProcessImageView uploadView;
    /**
     * Volatile because SDK worker threads read these flags while lifecycle callbacks write them on
     * the UI thread.
     */
    private volatile boolean shown;
    private volatile int showType;
    private volatile boolean conversationActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are resolved by name at runtime, so the names must match the
        // resources that are packaged.
        setContentView(ResourceHelper.getLayoutId(this, "ab_chat_main"));
        ListView list = findViewById(ResourceHelper.getResourceId(this, "id", "lv_chat_messages"));
        input = findViewById(ResourceHelper.getResourceId(this, "id", "et_chat_input"));
        actionsView = findViewById(ResourceHelper.getResourceId(this, "id", "tv_chat_actions"));
        uploadView = findViewById(ResourceHelper.getResourceId(this, "id", "piv_chat_upload"));
        // super.getView inflates simple_list_item_1, which would show the entry's toString; the
        // text is then replaced by describe's line.
        adapter = new ArrayAdapter<ChatSettings>(this, android.R.layout.simple_list_item_1, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(describe(getItem(position)));
                return view;
            }
        };
        list.setAdapter(adapter);
        findViewById(ResourceHelper.getResourceId(this, "id", "btn_chat_send")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInput();
            }
        });
        findViewById(ResourceHelper.getResourceId(this, "id", "btn_chat_image")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE);
            }
        });
        // Registers this screen so other SDK classes reach it through ActivityHolder; onDestroy
        // unregisters it.
        ActivityHolder.setChatActivity(this);
        ChatSession.getInstance().setChatOpened(true);
        // loadWelcome runs on its own thread so onCreate does not block on it; the connection
        // check is then posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ElvaChat.loadWelcome();
                // on the UI thread: without a network it shows a toast
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatMqttUtils.checkConnection(ChatMainActivity.this);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming to the front resets showType to 0 and clears the unread count.
        shown = true;
        showType = 0;
        ChatSession.getInstance().setUnreadCount(0);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so isChatShown reports false as soon as the screen starts
        // leaving.
        shown = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Only clears the holder if it still points here, so a newer chat screen registered
        // meanwhile stays registered.
        if (ActivityHolder.getChatActivity() == this) {
            ActivityHolder.setChatActivity(null);
        }
        ChatSession.getInstance().setChatOpened(false);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and empty results are ignored; the picked image is handed on with the
        // same request code.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {
            ActivityUtils.handleStoragePermission(this, data, PICK_IMAGE);
        }
    }

    /** One line of the transcript: who, then the text, an image's url, a FAQ link and a like. */
    static String describe(ChatSettings entry) {
        StringBuilder line = new StringBuilder(entry.getSenderName()).append(": ");
        if (entry.getImgFlag() == 1) {
            line.append("[image] ");
        }
        line.append(entry.getMessage());
        if (!ChatUtils.isBlank(entry.getUrl2Title())) {
            line.append(" [").append(entry.getUrl2Title()).append("]");
        }
        if (entry.getCommentStatus() == 2) {
            line.append(" (liked)");
        } else if (entry.getCommentStatus() == 3) {
            line.append(" (disliked)");
        }
        return line.toString();
    }

    private void sendInput() {
        // Surrounding spaces are dropped; blank input sends nothing and leaves the field as it is.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        input.setText("");
        HashMap<String, String> message = new HashMap<>();
        message.put("msg", text);
        ChatMetadata user = ChatSession.getInstance().getSettings();
        // Visitor id and brand fill the userName and userId parameters of the two send methods.
        if (isConversationActive()) {
            sendConversationMessage(user.getVisitorId(), user.getBrand(), message, 0);
        } else {
            sendChatMessage(user.getVisitorId(), user.getBrand(), message, 0);
        }
    }

    private void addEntry(ChatSettings entry) {
        // Live messages are always appended, with no duplicate check.
        addEntry(entry, false);
    }

    /** History a login delivers again: a message already listed (same line, same or no time) is skipped. */
    private void addEntry(final ChatSettings entry, final boolean history) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For history, an entry is skipped when an already listed one renders the same
                // describe line and has no time stamp or the same one. "Robot: Hi" at 100 against
                // a listed "Robot: Hi" at 100 is skipped; against one at 200 it is added.
                for (ChatSettings listed : messages) {
                    if (history && describe(listed).equals(describe(entry))
                            && (listed.getTimeStamp() == null || listed.getTimeStamp().equals(entry.getTimeStamp()))) {
                        return;
                    }
                }
                messages.add(entry);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** Shows the user's message; a local image is shown with its upload progress and sent once uploaded. */
    private boolean showOwnMessage(Map<String, String> message) {
        // The user's line is listed first in every case, before deciding whether the message is a
        // local image.
        addEntry(ChatUtils.createChatMessage(ME, "", message, 0));
        final String msg = message.get("msg");
        if (!msg.startsWith("file://")) {
            return false;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uploadView.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(msg).getPath()));
                uploadView.setVisibility(View.VISIBLE);
                new Thread(new ProgressPoller(uploadView, msg)).start();
            }
        });
        return true;
    }

    private static String imgFlag(Map<String, String> message) {
        // Only the key's presence counts: any value under "imgFlag", even "0", yields "1".
        return message.containsKey("imgFlag") ? "1" : "0";
    }

    /** The local robot had no answer: ask the server robot. */
    public void onQuestion(String question) {
        // The question is scheduled through TimerManager as a ChatMessageCommand with flag "0".
        TimerManager.getInstance().startCallbackTask(new ChatMessageCommand(question, "0", true));
    }

    public void onChatMessage(Map<String, String> message, ArrayList<ChatSettings> tags) {
        // Local robot answers are shown the same way as server robot answers; the tags are not
        // shown.
        showMessage(message, tags);
    }

    public void showMessage(Map<String, String> message, ArrayList<ChatSettings> tags) {
        // Marked as history so that a login replaying robot messages does not list them twice.
        addEntry(ChatUtils.createPushMessage(ROBOT, "", message, 1), true);
    }

    public void showQuestion(Map<String, String> message) {
        addEntry(ChatUtils.createChatMessage(ME, "", message, 0), true);
    }

    public void addMessage(Map<String, String> message) {
        // Server pushes are appended as agent lines without a duplicate check.
        addEntry(ChatUtils.createPushMessage(AGENT, "", message, 0));
    }

    /** A message of an agent; type 1 starts the conversation with the agent. */
    public void insertMessage(int type, Map<String, String> message) {
        // Only type 1 changes anything, and it switches later input to the agent; the message
        // itself is not listed here.
        if (type == 1) {
            conversationActive = true;
        }
    }

    public void addUserMessage(Map<String, String> message) {
        String nickname = message.get("nickname");
        // The agent's nickname becomes the sender, or "Agent" when it is blank; listed as history
        // so replays are deduplicated.
        addEntry(ChatUtils.createChatMessage(ChatUtils.isBlank(nickname) ? AGENT : nickname, "", message, 0), true);
    }

    public void onLoginSuccess() {
        refreshView();
    }

    public void refreshMessages() {
        // The flag is cleared before redrawing, so a second call without a new request does
        // nothing.
        if (refreshPending) {
            refreshPending = false;
            refreshView();
        }
    }

    public void refreshView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only redraws; the list itself is unchanged.
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** The answer to a rating ends the conversation with the agent; "yes" asks for a store review. */
    public void showEvaluate(String feedback, String rateStore) {
        // Ends the agent conversation flag, though isConversationActive still returns true in VIP
        // mode.
        conversationActive = false;
        if (!ChatUtils.isBlank(feedback)) {
            HashMap<String, String> message = new HashMap<>();
            message.put("msg", feedback);
            addEntry(ChatUtils.createChatMessage(ROBOT, "", message, 0));
        }
        // Only the exact string "yes" opens the store listing.
        if ("yes".equals(rateStore)) {
            ActivityUtils.openStoreListing(this);
        }
    }

    /** Marks the answer sent at timeMillis liked (1) or disliked, and shows the feedback. */
    public void showFaqLike(final String timeMillis, final int isLike, String feedback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every entry with that time stamp is marked: isLike 1 gives status 2, shown as
                // "(liked)"; any other value gives 3, "(disliked)".
                for (ChatSettings entry : messages) {
                    if (timeMillis.equals(entry.getTimeStamp())) {
                        entry.setCommentStatus(isLike == 1 ? 2 : 3);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
        // The feedback line is posted after the marking runnable, so on the UI thread the mark is
        // applied first.
        if (!ChatUtils.isBlank(feedback)) {
            HashMap<String, String> message = new HashMap<>();
            message.put("msg", feedback);
            addEntry(ChatUtils.createChatMessage(ROBOT, "", message, 0));
        }
    }

    public boolean isChatShown() {
        // True between onResume and onPause.
        return shown;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public int getShowType() {
        return showType;
    }

    /** Sends the uploaded image's url as an image message. */
    public void onUploadComplete(String url) {
        // The url goes out with image flag "1", to the agent or to the server robot depending on
        // the current mode.
        if (isConversationActive()) {
            TimerManager.getInstance().startCallbackTask(new ChatPrivateCommand(url, "1"));
        } else {
            TimerManager.getInstance().startCallbackTask(new ChatMessageCommand(url, "1", false));
        }
    }

    /** Shows the actions of the last robot answer. */
    public void updateActions(final String actions, String replies) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Pipes get spaces around them: "a|b" shows as "a | b"; null shows as empty and
                // blank actions hide the view.
                actionsView.setText(actions == null ? "" : actions.replace("|", " | "));
                actionsView.setVisibility(ChatUtils.isBlank(actions) ? View.GONE : View.VISIBLE);
            }
        });
    }

    /** Whether the user talks to an agent: in VIP mode, or once an agent has written. */
    public boolean isConversationActive() {
        // Either flag is enough: VIP mode always routes to the agent, even before any agent has
        // written.
        return conversationActive || ChatSession.getInstance().isVipMode();
    }

    /** Robot chat: the local robot when it is ready, else the server robot. */
    public void sendChatMessage(String userName, String userId, HashMap message, final int type) {
        @SuppressWarnings("unchecked")
        Map<String, String> msg = message;
        // Local images stop here; they are sent later from onUploadComplete.
        if (showOwnMessage(msg)) {
            return;
        }
        final String text = msg.get("msg");
        // The local robot takes only text, and only when ElvaChat.isReady; askQuestion runs on its
        // own thread, and per ChatListener an unanswered question comes back through onQuestion.
        if (ElvaChat.isReady && !"1".equals(imgFlag(msg))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ElvaChat.askQuestion(text);
                }
            }).start();
        } else {
            // Images and questions asked before the local robot is ready go to the server robot
            // with the message's image flag.
            TimerManager.getInstance().startCallbackTask(new ChatMessageCommand(text, imgFlag(msg), false));
        }
    }

    /** Chat with the agent. */
    public void sendConversationMessage(String userName, String userId, HashMap message, int type) {
        @SuppressWarnings("unchecked")
        Map<String, String> msg = message;
        // Agent chat never uses the local robot; text and remote images go straight out as a
        // ChatPrivateCommand.
        if (!showOwnMessage(msg)) {
            TimerManager.getInstance().startCallbackTask(new ChatPrivateCommand(msg.get("msg"), imgFlag(msg)));
        }
    }
}
