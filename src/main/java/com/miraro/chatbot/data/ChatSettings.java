/*
 * Process-wide settings holder that keeps small values in PrefsHelper, in a device secure setting
 * and in a serialized map file under the app's external files directory. getUuid resolves a device
 * id from those stores in turn and writes a new one to all of them when none exists. getLanguage
 * and setUserLanguage choose the chat language and, when it changes, reset the three stored FAQ
 * keys; setUserLanguage also starts the sync threads. initDataDir must run first, since it
 * initializes PrefsHelper and sets the directory that saveCache and loadCache need.
 */
package com.miraro.chatbot.data;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.miraro.chatbot.core.ElvaChat;
import com.miraro.chatbot.core.FaqFileSyncTask;
import com.miraro.chatbot.message.receive.ReadReceiptCommand;
import com.miraro.chatbot.tasks.Faq2FetchTask;
import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.session.TimerManager;
import com.miraro.chatbot.utils.ActivityUtils;
import com.miraro.chatbot.utils.ChatMqttUtils;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.utils.PrefsHelper;
import com.miraro.chatbot.view.ActivityHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class ChatSettings {

    private static ChatSettings instance;
    /**
     * Static default of 800; InitTask overwrites it from the server's chatLength field.
     */
    private static int chatLength = 800;
    /**
     * Map read from or written to the elva_data file; stays null until getUuid loads it or
     * saveUuid creates it.
     */
    private HashMap<String, String> cache;
    private String dataDir;

    private ChatSettings(){

    }

    public static ChatSettings getInstance(){
        if (instance == null){
            instance = new ChatSettings();
        }
        return instance;
    }

    /**
     * Returns null when the external files directory is unavailable, which leaves dataDir null so
     * the cache file is neither read nor written.
     */
    private String getDataDir(Activity activity)
    {
        File dir = activity.getExternalFilesDir(null);
        String dataDir = null;
        if (dir != null){
            dataDir = dir.toString() + "/AIHlepSDK/data/";
        }

        return dataDir;
    }

    public static void  setChatLength(int chatLength) {
        ChatSettings.chatLength = chatLength;
    }

    /**
     * Writes the id to three places: the secure setting (a failure there is printed and ignored so
     * the other two still happen), preferences, and the cache map, which is then saved to disk.
     */
    private void saveUuid(String uuid, Context context) {
        try{
            Settings.Secure.putString(context.getContentResolver(), "elvaUuid", uuid);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        PrefsHelper.putString("suuid", uuid);
        if (cache == null){
            cache = new HashMap<String, String>();
        }
        cache.put("ELVA_UUID", uuid);
        saveCache();
    }

    private  boolean isNotEmpty(String obj){
        return !TextUtils.isEmpty(obj);
    }

    private void saveLocalLanguage(String language)
    {
        PrefsHelper.putString("localLanguage", language);
    }

    public static int getChatLength() {
        return chatLength;
    }

    /**
     * Rewrites the whole map to elva_data, creating the directory if needed; does nothing when
     * dataDir is blank or the directory is not writable, and I/O errors are only printed.
     */
    private void saveCache() {
        if (!ChatUtils.isBlank(dataDir)){
            File dir = new File(dataDir);
            if (dir.exists() || dir.mkdirs()) {
                if (dir.canWrite()) {
                    File file = new File(dir, "elva_data");
                    ObjectOutputStream oos = null;
                    try {
                        oos = new ObjectOutputStream(new FileOutputStream(
                                file));
                        oos.writeObject(cache);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    } finally {
                        if (oos != null) {
                            try {
                                oos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

    }

    @SuppressWarnings("unchecked")
    private HashMap<String, String> loadCache() {
        ObjectInputStream ois = null;
        if (!ChatUtils.isBlank(dataDir)){
            try {
                File dir = new File(dataDir);
                if (!dir.canRead()) {
                    return null;
                }
                File file = new File(dir, "elva_data");

                if (!file.exists()) {
                    return null;
                }

                ois = new ObjectInputStream(new FileInputStream(file)) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        String name = desc.getName();
                        if (!HashMap.class.getName().equals(name)
                                && !String.class.getName().equals(name)) {
                            throw new InvalidClassException(name);
                        }
                        return super.resolveClass(desc);
                    }
                };
                return (HashMap<String, String>) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ois != null){
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }


    /**
     * Strips the hyphens, leaving 32 hexadecimal characters.
     */
    private String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Lookup order is preferences, then the secure setting, then the cache file; only when all are
     * empty is a new id generated and saved everywhere. Ids found in the secure setting or the
     * file are returned without being copied into preferences, so those lookups repeat on each
     * call. Without a held activity the possibly empty preference value is returned.
     */
    public String getUuid() {

        String elvaUuid = PrefsHelper.getString("suuid");

        if (!isNotEmpty(elvaUuid)){
            Activity activity = ActivityHolder.getActivity();
            if (activity != null) {
                try{
                    elvaUuid = Settings.Secure.getString(activity.getContentResolver(),"elvaUuid");
                    if (isNotEmpty(elvaUuid)){
                        return elvaUuid;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                if (cache == null) {
                    cache = loadCache();
                }
                if (cache != null){
                    elvaUuid = cache.get("ELVA_UUID");
                    if (isNotEmpty(elvaUuid)){
                        return  elvaUuid;
                    }

                }
                elvaUuid = generateUuid();
                saveUuid(elvaUuid, activity);
            }
        }
        return elvaUuid;
    }

    private String getLocalLanguage()
    {
        return PrefsHelper.getString("localLanguage");
    }

    /**
     * Empty input is ignored. The session language is set every time, but the reset steps run only
     * when the value differs from the stored user language, so repeating the same language starts
     * no threads.
     */
    public void setUserLanguage(String language)
    {
        if (TextUtils.isEmpty(language)){
            return;
        }
        ChatSession.getInstance().getSettings().setChatLanguage(language);
        if (!ChatUtils.equalsNullSafe(language, getUserLanguage())) {
            saveUserLanguage(language);
            ChatMqttUtils.setPendingMsgs("");
            ChatMqttUtils.setAutoReconnect(false);
            ElvaChat.isBusy = false;
            resetFaqKey();
            resetFaq2Key();
            resetFaq1Key();
            new Thread(new FaqFileSyncTask()).start();
            // fetch FAQ2 list
            new Thread(new Faq2FetchTask()).start();
        }

    }

    public void savePingResult(String host, String pingResult)
    {
        PrefsHelper.putString("ping_" + host, pingResult);
        PrefsHelper.addToStringSet(host, "ping_hosts");
    }

    public void initDataDir(){
        Activity activity = ActivityHolder.getActivity();
        if (activity != null) {
            PrefsHelper.init(activity);
            dataDir = getDataDir(activity);
        }
    }


    /**
     * Priority is the session language, then the saved user language, then the device locale (for
     * example en_US from Locale.toString). Only the locale branch compares with the saved local
     * language and resets the three FAQ keys when it changed; every branch passes the value
     * through ActivityUtils.sanitizeText.
     */
    public String getLanguage() {


        String language = ChatSession.getInstance().getSettings().getChatLanguage();
        if (TextUtils.isEmpty(language)){

            language = getUserLanguage();
            if (TextUtils.isEmpty(language)){
                language = Locale.getDefault().toString();
                language = ActivityUtils.sanitizeText(language);

                // check if reset
                ChatSession.getInstance().getSettings().setChatLanguage(language);
                if (!ChatUtils.equalsNullSafe(language, getLocalLanguage())) {
                    saveLocalLanguage(language);
                    resetFaqKey();
                    resetFaq2Key();
                    resetFaq1Key();
                }
            }else{
                language = ActivityUtils.sanitizeText(language);
                ChatSession.getInstance().getSettings().setChatLanguage(language);
            }
        }else{
            language = ActivityUtils.sanitizeText(language);
        }
        return language;
    }

    public void saveFaqKey(String faqKey){
        PrefsHelper.putString("" , faqKey);
    }

    public void saveFaq2Key(String faq2Key){
        PrefsHelper.putString("" , faq2Key);
    }

    public void saveFaq1Key(String faq1Key){
        PrefsHelper.putString("" , faq1Key);
    }

    /**
     * A repeated timestamp is ignored; a new one is stored and a ReadReceiptCommand carrying it is
     * handed to TimerManager.
     */
    public void saveGmChatTimestamp(String latestTimestamp){
        String timestamp = PrefsHelper.getString("gm_chat_time_stamp");
        if (TextUtils.isEmpty(timestamp) || !timestamp.equals(latestTimestamp)){
            PrefsHelper.putString("gm_chat_time_stamp", latestTimestamp);
            ReadReceiptCommand command = new ReadReceiptCommand(latestTimestamp);
            TimerManager.getInstance().startCallbackTask(command);
        }
    }


    /**
     * Returns 0 when nothing is stored; a stored value that is not numeric makes parseLong throw
     * NumberFormatException.
     */
    public long getGmChatTimestamp() {
        String timestamp = PrefsHelper.getString("gm_chat_time_stamp");
        if (!TextUtils.isEmpty(timestamp)){
            return Long.parseLong(timestamp);
        }
        return 0;
    }


    public void saveAppId(String appId) {
        PrefsHelper.putString("appId", appId);
    }

    public String getAppId(){
        return PrefsHelper.getString("appId");
    }

    public String getFaqKey()
    {
        return PrefsHelper.getStringOrZero("");
    }

    public String getFaq2Key()
    {
        return PrefsHelper.getStringOrZero("");
    }

    public String getFaq1Key()
    {
        return PrefsHelper.getStringOrZero("");
    }

    public void resetFaqKey()
    {
        PrefsHelper.putString("", "0");
    }

    public void resetFaq2Key()
    {
        PrefsHelper.putString("", "0");
    }

    public void resetFaq1Key()
    {
        PrefsHelper.putString("", "0");
    }

    public void saveUserLanguage(String language)
    {
        PrefsHelper.putString("userLanguage", language);
    }

    public String getUserLanguage()
    {
        return PrefsHelper.getString("userLanguage");
    }
}
