package com.miraro.chatbot.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.miraro.chatbot.TestHost;
import com.miraro.chatbot.database.model.ChatSession;
import com.miraro.chatbot.database.model.FaqItem;
import com.miraro.chatbot.utils.ChatUtils;
import com.miraro.chatbot.view.ActivityHolder;
import com.miraro.chatbot.view.view.SeparatorConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The FAQ store filled from a JSON list through the facades and queried back. */
@RunWith(RobolectricTestRunner.class)
public class FaqStoreTest {
    private JSONArray faqList;

    @Before
    public void setUp() throws Exception {
        TestHost.init("app1");
        com.miraro.chatbot.session.ChatSession.getInstance().faqTaskIdle = true;
        com.miraro.chatbot.session.ChatSession.getInstance().faq1TaskIdle = true;
        faqList = TestHost.faqFile().getJSONArray("faqlist");
    }

    @Test
    public void faqListIsStoredAndQueriedBack() {
        ChatHistoryFacade faqs = new ChatHistoryFacade();
        assertTrue(faqs.saveSessions(faqList));

        List<ChatSession> top = faqs.getAllSessions();
        assertEquals(2, top.size());
        assertEquals("10", top.get(0).getSectionId());
        assertEquals("Basics", top.get(0).getTitle());
        assertEquals("Payment", top.get(1).getTitle());
        assertEquals("Account", faqs.getSessions("10").get(0).getTitle());
        assertEquals("Payment", faqs.getSession("200").getTitle());

        assertEquals(2, faqs.getItemsC("100").size());
        assertEquals(1, faqs.getItemsC("200").size());
        assertEquals("1001", faqs.getItemsA("password").get(0).getFaqId());
        assertEquals("1002", faqs.getItemsB("once per").get(0).getFaqId());
        assertTrue(faqs.getItemsB("No longer").isEmpty());
        assertEquals("Purchases arrive in the mailbox within five minutes.", faqs.getItemA("2001").getSectionId());
        assertEquals("2001", faqs.getItemB("p2001").getFaqId());

        faqs.saveSession("1001", true);
        faqs.saveSession("1002", false);
        assertEquals(1, faqs.getItemA("1001").getRank());
        assertEquals(-1, faqs.getItemA("1002").getRank());
    }

    @Test
    public void aListWithoutFaqsKeepsTheStoreAndABusyTaskHidesIt() throws Exception {
        ChatHistoryFacade faqs = new ChatHistoryFacade();
        faqs.saveSessions(faqList);
        assertTrue(!faqs.saveSessions(new JSONArray("[{sectionId:'9',sectionName:'Empty',isValid:1,faqs:[]}]")));
        assertEquals(2, faqs.getAllSessions().size());

        com.miraro.chatbot.session.ChatSession.getInstance().faqTaskIdle = false;
        assertNull(faqs.getAllSessions());
        assertNull(faqs.getItemsA("password"));
    }

    @Test
    public void facadesMadeWithoutAnActivitySaveNothingUntilOneIsHeld() {
        Activity activity = ActivityHolder.getActivity();
        ActivityHolder.setActivity(null);
        ChatHistoryFacade faqs = new ChatHistoryFacade();
        ChatMessageFacade op = new ChatMessageFacade();
        ChatItemFacade form = new ChatItemFacade();
        assertFalse(faqs.saveSessions(faqList));
        faqs.saveSession("1001", true);
        assertFalse(op.saveMessages(faqList));
        assertFalse(form.saveItems(faqList));

        ActivityHolder.setActivity(activity);
        assertTrue(faqs.saveSessions(faqList) && op.saveMessages(faqList) && form.saveItems(faqList));
        faqs.saveSession("1001", true);
        assertEquals(1, faqs.getItemA("1001").getRank());
    }

    @Test
    public void opAndFormStoresKeepTheirOwnLists() {
        ChatMessageFacade op = new ChatMessageFacade();
        op.saveMessages(faqList);
        assertEquals(2, op.getAll().size());
        assertEquals(2, op.getMessages("100").size());
        assertEquals("How do I bind my account", op.getMessage("1002").getTitle());
        op.flush();
        assertTrue(op.getAll().isEmpty());

        ChatItemFacade form = new ChatItemFacade();
        form.saveItems(faqList);
        assertEquals(1, form.getItems("200").size());
    }

    @Test
    public void searchResultsAreDedupedRankedLimitedAndHighlighted() {
        ChatHistoryFacade faqs = new ChatHistoryFacade();
        faqs.saveSessions(faqList);
        List<FaqItem> found = new ArrayList<>(faqs.getItemsB("Settings"));
        found.addAll(faqs.getItemsA("account"));
        assertEquals(3, found.size());

        ChatUtils.removeDuplicates(found);
        assertEquals(2, found.size());

        SeparatorConstants.separator = "Bind";
        List<FaqItem> ranked = ChatUtils.sortByRank(found);
        assertEquals("1002", ranked.get(0).getFaqId());
        assertEquals("1001", ranked.get(1).getFaqId());

        List<FaqItem> four = new ArrayList<>(ranked);
        four.addAll(ranked);
        assertEquals(3, ChatUtils.limitToThree(four).size());
        assertTrue(ChatUtils.limitToThree(ranked) == ranked);

        assertEquals("<font color = #F59701>Pay</font> in shop, <font color = #F59701>Pay</font>",
                ChatUtils.highlightWithFont("Pay in shop, Pay", "pay"));
        assertEquals("a(b", ChatUtils.highlightWithFont("a(b", "("));
        assertEquals(2, ChatUtils.highlightKeyword("pay, PAY", "pay")
                .getSpans(0, 8, android.text.style.ForegroundColorSpan.class).length);
    }
}
