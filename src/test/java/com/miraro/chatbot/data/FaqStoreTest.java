/*
 * Tests the three FAQ store facades against the faqlist array of the fixture JSON. setUp inits the
 * host and marks both FAQ tasks on the session idle, since a busy task makes queries return null.
 * The tests save the list, then query sections, FAQs by section, id and publish id, search titles
 * and bodies, record helpful votes, and check that nothing saves while no activity is held. The
 * last test runs the ChatUtils helpers for dedup, ranking, limiting to three and keyword
 * highlighting.
 */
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
        // Fully qualified because the imported ChatSession is the section model; this one is the
        // session singleton. Both task flags start idle, as the second test shows a busy
        // faqTaskIdle makes queries return null.
        com.miraro.chatbot.session.ChatSession.getInstance().faqTaskIdle = true;
        com.miraro.chatbot.session.ChatSession.getInstance().faq1TaskIdle = true;
        faqList = TestHost.faqFile().getJSONArray("faqlist");
    }

    @Test
    public void faqListIsStoredAndQueriedBack() {
        ChatHistoryFacade faqs = new ChatHistoryFacade();
        // saveSections returns true when the list was stored.
        assertTrue(faqs.saveSections(faqList));

        List<ChatSession> top = faqs.getAllSections();
        // The fixture yields two top-level sections, 10 Basics and Payment, also found by id 200;
        // section 100 Account sits under 10.
        assertEquals(2, top.size());
        assertEquals("10", top.get(0).getSectionId());
        assertEquals("Basics", top.get(0).getTitle());
        assertEquals("Payment", top.get(1).getTitle());
        assertEquals("Account", faqs.getSubSections("10").get(0).getTitle());
        assertEquals("Payment", faqs.getSection("200").getTitle());

        assertEquals(2, faqs.getFaqsBySection("100").size());
        assertEquals(1, faqs.getFaqsBySection("200").size());
        assertEquals("1001", faqs.searchByTitle("password").get(0).getFaqId());
        assertEquals("1002", faqs.searchByBody("once per").get(0).getFaqId());
        // An unmatched body search gives an empty list, not null.
        assertTrue(faqs.searchByBody("No longer").isEmpty());
        assertEquals("Purchases arrive in the mailbox within five minutes.", faqs.getFaqById("2001").getBody());
        assertEquals("2001", faqs.getFaqByPublishId("p2001").getFaqId());

        // A vote of true reads back as 1 and false as -1.
        faqs.setHelpful("1001", true);
        faqs.setHelpful("1002", false);
        assertEquals(1, faqs.getFaqById("1001").getHelpfulVote());
        assertEquals(-1, faqs.getFaqById("1002").getHelpfulVote());
    }

    @Test
    public void aListWithoutFaqsKeepsTheStoreAndABusyTaskHidesIt() throws Exception {
        ChatHistoryFacade faqs = new ChatHistoryFacade();
        faqs.saveSections(faqList);
        // A list whose only section has an empty faqs array is refused with false and leaves the
        // two earlier sections in place.
        assertTrue(!faqs.saveSections(new JSONArray("[{sectionId:'9',sectionName:'Empty',isValid:1,faqs:[]}]")));
        assertEquals(2, faqs.getAllSections().size());

        // With the FAQ task marked busy, both listing and search return null instead of a list.
        com.miraro.chatbot.session.ChatSession.getInstance().faqTaskIdle = false;
        assertNull(faqs.getAllSections());
        assertNull(faqs.searchByTitle("password"));
    }

    @Test
    public void facadesMadeWithoutAnActivitySaveNothingUntilOneIsHeld() {
        // Kept so the held activity can be restored after the facades are built with none.
        Activity activity = ActivityHolder.getActivity();
        ActivityHolder.setActivity(null);
        ChatHistoryFacade faqs = new ChatHistoryFacade();
        ChatMessageFacade op = new ChatMessageFacade();
        ChatItemFacade form = new ChatItemFacade();
        // Facades made with no activity return false; once the activity is set again the same
        // instances save, so a facade made early is not left unusable.
        assertFalse(faqs.saveSections(faqList));
        faqs.setHelpful("1001", true);
        assertFalse(op.saveSections(faqList));
        assertFalse(form.saveSections(faqList));

        ActivityHolder.setActivity(activity);
        assertTrue(faqs.saveSections(faqList) && op.saveSections(faqList) && form.saveSections(faqList));
        faqs.setHelpful("1001", true);
        // Reads back 1 after the vote made while an activity is held.
        assertEquals(1, faqs.getFaqById("1001").getHelpfulVote());
    }

    @Test
    public void opAndFormStoresKeepTheirOwnLists() {
        ChatMessageFacade op = new ChatMessageFacade();
        op.saveSections(faqList);
        assertEquals(2, op.getAllSections().size());
        assertEquals(2, op.getFaqsBySection("100").size());
        assertEquals("How do I bind my account", op.getFaqById("1002").getTitle());
        // flush empties this store: getAllSections then returns an empty list, not null.
        op.flush();
        assertTrue(op.getAllSections().isEmpty());

        // The form facade keeps its own list, with one FAQ in section 200 as in the FAQ store.
        ChatItemFacade form = new ChatItemFacade();
        form.saveSections(faqList);
        assertEquals(1, form.getFaqsBySection("200").size());
    }

    @Test
    public void searchResultsAreDedupedRankedLimitedAndHighlighted() {
        ChatHistoryFacade faqs = new ChatHistoryFacade();
        faqs.saveSections(faqList);
        // A body search for "Settings" and a title search for "account" give three hits with one
        // FAQ found by both; removeDuplicates drops that repeat in place, leaving two.
        List<FaqItem> found = new ArrayList<>(faqs.searchByBody("Settings"));
        found.addAll(faqs.searchByTitle("account"));
        assertEquals(3, found.size());

        ChatUtils.removeDuplicates(found);
        assertEquals(2, found.size());

        SeparatorConstants.separator = "Bind";
        List<FaqItem> ranked = ChatUtils.sortByRank(found);
        assertEquals("1002", ranked.get(0).getFaqId());
        assertEquals("1001", ranked.get(1).getFaqId());

        List<FaqItem> four = new ArrayList<>(ranked);
        four.addAll(ranked);
        // A four-item list is cut to three, while a list of two comes back as the same instance.
        assertEquals(3, ChatUtils.limitToThree(four).size());
        assertTrue(ChatUtils.limitToThree(ranked) == ranked);

        // Matching ignores case and each match keeps its own case, here "Pay" twice; a "(" keyword
        // leaves the text as is, and highlightKeyword puts one color span on each of the two
        // matches.
        assertEquals("<font color = #F59701>Pay</font> in shop, <font color = #F59701>Pay</font>",
                ChatUtils.highlightWithFont("Pay in shop, Pay", "pay"));
        assertEquals("a(b", ChatUtils.highlightWithFont("a(b", "("));
        assertEquals(2, ChatUtils.highlightKeyword("pay, PAY", "pay")
                .getSpans(0, 8, android.text.style.ForegroundColorSpan.class).length);
    }
}
