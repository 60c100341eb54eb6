/*
 * Per-chat configuration holder: plain get/set pairs for account, channel, language, visitor,
 * brand, page URL, token and a raw metadata JSON string, plus further fields that have only
 * getters in this class. Two members do more than store a value. setAccountId reaches into the
 * session singleton for the device id when given a blank id. hasAnotherWelcomeText parses the
 * stored JSON again on every call instead of caching the result.
 */
package com.miraro.chatbot.entity;

import com.miraro.chatbot.session.ChatSession;
import com.miraro.chatbot.utils.ChatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMetadata {

    private String accountId;
    private String channelType;
    private String language;

    private String metadataJson;

    private String brand;

    private String visitorId;

    private String chatLanguage;

    /**
     * A blank id falls back to the device id, so the stored id may differ from the
     * argument.
     */
    public  void setAccountId(String accountId){
        // a blank id is replaced by the default one
        if(!ChatUtils.isBlank(accountId)){
            this.accountId = accountId;
        }else{
            // The device id is read at call time, so a later change to the session's device id is
            // not reflected in the stored account id.
            this.accountId = ChatSession.getInstance().getDeviceIds().getDeviceId();
        }
    }

    /**
     * Returns true only when metadataJson parses to an object whose "hs-custom-metadata" member is
     * itself an object containing the key anotherWelcomeText. The key's value is not examined, so
     * a false or null value still counts. A blank string returns false without parsing.
     */
    public boolean hasAnotherWelcomeText(){
        boolean found = false;
        if(!ChatUtils.isBlank(metadataJson)){
            try {
                JSONObject jsonObj = new JSONObject(metadataJson);
                // getJSONObject throws JSONException when the key is missing or its value is not
                // an object, so that case ends in the catch and returns false.
                JSONObject customObj = jsonObj.getJSONObject("hs-custom-metadata");
                if(customObj.has("anotherWelcomeText")){
                    found = true;
                }
            } catch (JSONException e) {
                // Malformed JSON is also caught here; the trace is printed and found stays false.
                e.printStackTrace();
            }

        }
        return found;
    }
    public String getAccountId(){
        return accountId;
    }

    public void setChatLanguage(String chatLanguage){
        this.chatLanguage = chatLanguage;
    }
    public String getChatLanguage(){
        return chatLanguage;
    }

    public void setPageUrl(String pageUrl){
        this.pageUrl = pageUrl;
    }

    public String getPageUrl(){
        return pageUrl;
    }

    public void setVisitorId(String visitorId){
        this.visitorId = visitorId;
    }

    public String getVisitorId(){
        return visitorId;
    }

    public void setBrand(String brand){
        this.brand = brand;
    }

    public String getBrand(){
        return brand;
    }

    public void setToken(String token){
        this.token = token;
    }

    public String getToken(){
        return token;
    }

    public void setMetadataJson(String metadataJson){
        this.metadataJson = metadataJson;
    }

    public String getMetadataJson(){
        return metadataJson;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }
    public void setChannelType(String channelType){
        this.channelType = channelType;
    }
    public String getChannelType(){
        return this.channelType;
    }
    private String pageUrl;
    private String token;
    /**
     * The buffer size is held as a String, so a caller that needs a number must parse it itself.
     */
    private String bufferSize;
    private String faqId;
    private String faqSection;
    private String parseRegisterId;
    private String serverId;
    private String userName;
    private boolean enabled;
    private boolean loggedIn;

    public String getBufferSize(){
        return bufferSize;
    }

    public String getFaqId(){
        return faqId;
    }

    public String getFaqSection(){
        return faqSection;
    }

    public String getParseRegisterId(){
        return parseRegisterId;
    }

    public String getServerId(){
        return serverId;
    }

    public String getUserName(){
        return userName;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public boolean isLoggedIn(){
        return loggedIn;
    }
}
