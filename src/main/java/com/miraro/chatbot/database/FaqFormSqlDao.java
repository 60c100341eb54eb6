/*
 * Reads and updates faq rows in the database owned by FaqFormDbHelper. Each instance method locks
 * the shared helper, opens a connection into the database field, runs one query or update, and
 * closes the helper before releasing the lock, so no connection stays open between calls. The
 * static insertFaqs fills the table from a JSON array on a database the caller supplies, and does
 * no locking or closing of its own. Title and body search run no query here.
 */
package com.miraro.chatbot.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miraro.chatbot.database.schema.FaqFieldNames;
import com.miraro.chatbot.database.model.FaqItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqFormSqlDao implements FaqDao {
    /**
     * The helper is a process-wide singleton, so synchronizing on it serializes every instance of
     * this class.
     */
    private final FaqFormDbHelper dbHelper = FaqFormDbHelper.getInstance();
    /**
     * Assigned by the open methods and read only inside the synchronized block that assigned it.
     */
    private SQLiteDatabase database;
    /**
     * Throws JSONException when kmContentId, kmMainid, question, content or isValid is missing.
     * Every new row starts with isHelpFull 0.
     */
    private static ContentValues buildContentValues(String sectionId, JSONObject msg) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("faqId",msg.getString("kmContentId"));
        cv.put("publishId",msg.getString("kmMainid"));
        cv.put("sectionId",sectionId);
        cv.put("title",msg.getString("question"));
        cv.put("body",msg.getString("content"));
        cv.put("isValid",msg.getInt("isValid"));
        cv.put("isHelpFull",0);
        return cv;
    }

    /**
     * Reads columns by position in table order, so it works only on queries that select all
     * columns: faqId is read at 1, body at 5 and isHelpFull at 7.
     */
    private static FaqItem cursorToFaq(Cursor cur) {
        return new FaqItem(cur.getLong(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5), cur.getInt(6),cur.getInt(7));
    }

    /**
     * Returns true once any inserted faq is valid; throws at the first malformed entry, so the
     * caller can roll the batch back.
     */
    public static boolean insertFaqs(SQLiteDatabase db, String sectionId, JSONArray messages) throws JSONException {
        boolean needNotify = false;
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                db.insert("faqs", null, buildContentValues(sectionId, msg));
                // Once set, the flag stays true. For example, isValid values 0, 1, 0 give false
                // after the first message and true from the second on.
                if (!needNotify) {
                    needNotify = msg.getInt("isValid") == 1 ? true : false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw e;
        }
        return needNotify;
    }

    /**
     * Id is set to 0 and body to null. Positions 0–3 are read as text and 4–5 as integers, so the
     * shortFieldNames projection must list its columns in that order.
     */
    private static FaqItem cursorToFaqSummary(Cursor cur) {
        return new FaqItem(0, cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), null, cur.getInt(4), cur.getInt(5));
    }

    @Override
    public FaqItem getFaqById(String contentId) {
        // An empty or null id returns an empty FaqItem, while an id with no matching row returns
        // null. isValid is not checked here.
        if (TextUtils.isEmpty(contentId)) {
            return new FaqItem();
        }
        FaqItem faq = null;
        synchronized (dbHelper) {
            openReadableDatabase();
            Cursor cur = database.query("faqs",null,"faqId = ?",new String[]{contentId},null,null,null);

            // When several rows share the id, only the first returned is used.
            if (cur.moveToFirst()) {
                faq = cursorToFaq(cur);
            }
            cur.close();
            closeDatabase();
        }
        return faq;
    }
    public void openWritableDatabase(){
        database =  dbHelper.getWritableDatabase();
    }
    @Override
    public void setHelpful(boolean isHelpful,String id){
        ContentValues cv = new ContentValues();
        // Writes 1 for helpful and -1 for not, which keeps the 0 set at insertion distinct as
        // unrated. An unknown id updates no row.
        cv.put("isHelpFull",isHelpful?1:-1);
        synchronized(dbHelper){
            openWritableDatabase();
            database.update("faqs",cv,"faqId = ?",new String[]{id});
            closeDatabase();
        }
    }
    @Override
    public FaqItem getFaqByPublishId(String publishId) {
        if (TextUtils.isEmpty(publishId)) {
            return new FaqItem();
        }
        FaqItem faq = null;
        synchronized (dbHelper) {
            openReadableDatabase();
            Cursor cur = database.query("faqs",null,"publishId = ?",new String[]{publishId},null,null,null);

            if (cur.moveToFirst()) {
                faq = cursorToFaq(cur);
            }
            cur.close();
            closeDatabase();
        }
        return faq;
    }

    public void openReadableDatabase(){
        database =  dbHelper.getReadableDatabase();
    }

    @Override
    public List<FaqItem> getFaqsBySection(String sectionId) {
        // Empty input returns a fresh empty list; otherwise only rows with isValid 1 are listed.
        if (TextUtils.isEmpty(sectionId)) {
            return new ArrayList<FaqItem>();
        }
        List<FaqItem> list = new ArrayList<FaqItem>();
        synchronized (dbHelper) {
            openReadableDatabase();
            Cursor cur = database.query(
                    "faqs",
                    FaqFieldNames.shortFieldNames,
                    "sectionId = ? and isValid=1",
                    new String[]{sectionId},
                    null,
                    null,
                    null
            );
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    list.add(cursorToFaqSummary(cur));
                    cur.moveToNext();
                }
            }
            cur.close();
            closeDatabase();
        }

        return list;
    }

    /**
     * Closes the shared helper's connection, not only this object's, so every method reopens on
     * its next call.
     */
    public void closeDatabase(){
        dbHelper.close();
    }

    /**
     * The key is ignored and the result is always an empty list.
     */
    @Override
    public List<FaqItem> searchByTitle(String key) {
        return new ArrayList<FaqItem>();
    }

    @Override
    public List<FaqItem> searchByBody(String key) {
        return new ArrayList<FaqItem>();
    }
}
