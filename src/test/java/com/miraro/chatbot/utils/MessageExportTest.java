/*
 * Checks how ChatUtils turns ChatSettings entries into JSON and text, and how MessageTypeResolver
 * picks a message type from a list of entries. Each test builds entries from string maps through
 * createPushMessage or createChatMessage, then reads the exported JSON back field by field. The
 * resolver keeps its three type values in static fields that every test shares, so they are reset
 * before each test.
 */
package com.miraro.chatbot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.miraro.chatbot.entity.Catalog;
import com.miraro.chatbot.entity.ChatSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Message entries and the history export. */
@RunWith(RobolectricTestRunner.class)
public class MessageExportTest {

    /**
     * messageTypeFollowsCommentUrlAndActionFlags sets eightType to "8", and static fields outlive
     * a test, so without this reset the results would depend on the order the tests run in.
     */
    @Before
    public void resetTypes() {
        MessageTypeResolver.baseType = "0";
        MessageTypeResolver.eightType = "0";
        MessageTypeResolver.sevenType = "0";
    }

    /**
     * A robot answer that fills every field the export reads: a url2 link and two pipe-separated
     * actions with matching replies. Each call returns a new map.
     */
    private static Map<String, String> robotAnswer() {
        Map<String, String> answer = new HashMap<>();
        answer.put("question", "where is my purchase");
        answer.put("msg", "In the mailbox.");
        answer.put("timeStamp", "1700");
        answer.put("commentStatus", "1");
        answer.put("url2Title", "Purchases");
        answer.put("url2Content", "Within five minutes.");
        answer.put("url2Type", "1");
        answer.put("url2Id", "2001");
        answer.put("actionStr", "More|Agent");
        answer.put("replyStr", "more please|agent please");
        answer.put("tagName", "Pay");
        answer.put("tagId", "7");
        return answer;
    }

    @Test
    public void historyExportCarriesQuestionAnswerUrl2AndActions() throws Exception {
        Map<String, String> push = new HashMap<>();
        push.put("msg", "An agent wrote");
        push.put("question", "An agent wrote");
        push.put("pushFormChat", "1");
        push.put("timeStamp", "1800");
        ArrayList<ChatSettings> history = new ArrayList<>();
        history.add(ChatUtils.createPushMessage("Robot", "", robotAnswer(), 1));
        history.add(ChatUtils.createPushMessage("Agent", "", push, 0));
        history.add(ChatUtils.createChatMessage("Me", "", push, 1));

        // Three entries go in and two come out: the robot answer first, then an entry whose msg is
        // exported empty even though the push map's msg is set.
        JSONArray exported = ChatUtils.messagesToJsonArray(history);
        assertEquals(2, exported.length());
        JSONObject answer = exported.getJSONObject(0);
        assertEquals("1700", answer.getString("timeMillis"));
        assertEquals("where is my purchase", answer.getString("question"));
        assertEquals("In the mailbox.", answer.getString("msg"));
        JSONObject url2 = answer.getJSONObject("url2");
        assertEquals("2001", url2.getString("id"));
        assertEquals("1", url2.getString("type"));
        assertEquals("Within five minutes.", url2.getString("content"));
        // The second action's reply is the second part of replyStr.
        assertEquals("agent please", answer.getJSONArray("actions").getJSONObject(1).getString("reply"));
        assertEquals("", exported.getJSONObject(1).getString("msg"));

        assertEquals(1, ChatUtils.messagesToJsonArray(new ArrayList<>(history.subList(0, 1))).length());
    }

    @Test
    public void tagsAreListedOnce() throws Exception {
        ArrayList<ChatSettings> tags = new ArrayList<>();
        tags.add(ChatUtils.createPushMessage("Robot", "", robotAnswer(), 1));
        tags.add(ChatUtils.createPushMessage("Robot", "", robotAnswer(), 1));
        // The two entries carry the same tag name and id, and they give a single name/id object.
        JSONArray names = ChatUtils.toNameIdJsonArray(tags);
        assertEquals(1, names.length());
        assertEquals("Pay", names.getJSONObject(0).getString("name"));
        assertEquals(7, names.getJSONObject(0).getInt("id"));
    }

    @Test
    public void messageTypeFollowsCommentUrlAndActionFlags() {
        ArrayList<ChatSettings> list = new ArrayList<>();
        list.add(ChatUtils.createPushMessage("Robot", "", robotAnswer(), 1));
        list.add(new ChatSettings());
        // With the robot answer first and an empty entry second the type is "5". Setting
        // commentStatus 3 on the second entry turns it into "2", so a later entry takes part in
        // the choice.
        assertEquals("5", MessageTypeResolver.resolveMessageType(list));
        list.get(1).setCommentStatus(3);
        assertEquals("2", MessageTypeResolver.resolveMessageType(list));

        ArrayList<ChatSettings> plain = new ArrayList<>();
        plain.add(new ChatSettings());
        plain.add(new ChatSettings());
        // Two empty entries give "0". A url2 flag on the first gives "4", and once eightType is
        // "8" that value is returned for the same list.
        assertEquals("0", MessageTypeResolver.resolveMessageType(plain));
        plain.get(0).setUrl2Flag(1);
        assertEquals("4", MessageTypeResolver.resolveMessageType(plain));
        MessageTypeResolver.eightType = "8";
        assertEquals("8", MessageTypeResolver.resolveMessageType(plain));
    }

    @Test
    public void catalogsUrlsAndLogsBecomeText() throws Exception {
        HashMap<String, Catalog.CatalogEntry> entries = new HashMap<>();
        entries.put("a", new Catalog.CatalogEntry(3, "Lost item"));
        JSONObject entry = ChatUtils.mapToJsonArray(entries).getJSONObject(0);
        assertEquals(3, entry.getInt("id"));
        assertEquals("Lost item", entry.getString("msg"));
        // An empty map gives null, not an empty array.
        assertNull(ChatUtils.mapToJsonArray(new HashMap<String, Catalog.CatalogEntry>()));

        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", "2");
        // The pairs are appended right after the prefix, joined by &, in the map's iteration
        // order; the LinkedHashMap fixes that order as a, then b.
        assertEquals("u?a=1&b=2", ChatUtils.buildUrl("u?", params));

        ArrayList<HashMap> logs = new ArrayList<>();
        HashMap<String, String> log = new HashMap<>();
        log.put("tag", "Elva");
        logs.add(log);
        assertEquals("[{\"tag\":\"Elva\"}]", ChatUtils.toJsonString(logs));
        // An empty list gives an empty string rather than "[]".
        assertEquals("", ChatUtils.toJsonString(new ArrayList<HashMap>()));
    }
}
