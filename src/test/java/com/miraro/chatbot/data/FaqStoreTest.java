package com.miraro.chatbot.data;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.miraro.chatbot.session.ChatSession;

import java.util.HashMap;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FaqStoreTest {

    @Test
    public void faqListIsStoredAndQueried() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> args = new HashMap<>();
        args.put("appId", "app1");
        ChatSession.getInstance().init(activity, args);
        JSONArray list = new JSONArray("[{sectionId:'s1',sectionName:'Pay',isValid:1,faqs:[{kmContentId:'f1',kmMainid:'p1',question:'How to pay',content:'Pay in shop',isValid:1}]}]");
        ChatHistoryFacade facade = new ChatHistoryFacade();
        facade.saveSessions(list);
        assertEquals(1, facade.getAllSessions().size());
        assertEquals("How to pay", facade.getItemsA("pay").get(0).getTitle());
    }
}
