/*
 * Two tests check requests the session sends on its own. Sending a language code through sendText
 * re-fetches the FAQ file names and lists for that language. setVip and, after setDeviceToken,
 * startFaqSync reach the vipinfo and token endpoints with the expected fields.
 */
package com.miraro.chatbot.session;

import static com.miraro.chatbot.BackendHost.init;
import static com.miraro.chatbot.BackendHost.keepStores;
import static com.miraro.chatbot.BackendHost.request;
import static org.junit.Assert.assertEquals;

import com.miraro.chatbot.data.ChatSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpBackend;

@RunWith(RobolectricTestRunner.class)
public class SessionRequestsTest {

    @Test
    public void languageSwitchSyncsTheFaqsAgain() throws Exception {
        init("langA");
        String language = ChatSession.getInstance().getSettings().getChatLanguage();
        // The chat language is restored in finally, because the session is shared by the later
        // tests in the process.
        try {
            keepStores("de");
            // The backend's current key is stored first, yet the list request after the switch
            // sends faqkey "0", so the switch resets the key.
            ChatSettings.getInstance().saveFaqKey(HttpBackend.faqKey());
            ChatSession.getInstance().sendText("de");
            assertEquals("de", request("GetFaqFileNames", "langA", 1).params.get(""));
            HttpBackend.Request list = request("faqs", "langA", 1);
            assertEquals("de", list.params.get("l"));
            assertEquals("0", list.params.get("faqkey"));
            request("faqs", "langA", 3);
        } finally {
            ChatSession.getInstance().getSettings().setChatLanguage(language);
        }
    }

    @Test
    public void vipInfoAndPushTokenReachTheBackend() throws Exception {
        init("vipA");
        ChatSession.getInstance().setVip("Ann", "u-1", "gold");
        HttpBackend.Request vip = request("vipinfo", "vipA", 1);
        assertEquals("Ann", vip.params.get("userName"));
        assertEquals("gold", vip.params.get("tags"));

        ChatSession.getInstance().setDeviceToken("token-1");
        // startFaqSync is the call that sends the stored token together with the device id.
        ChatSession.getInstance().startFaqSync();
        HttpBackend.Request token = request("token", "vipA", 1);
        assertEquals("token-1", token.params.get("token"));
        assertEquals(ChatSession.getInstance().getDeviceIds().getDeviceId(), token.params.get("deviceid"));
    }
}
