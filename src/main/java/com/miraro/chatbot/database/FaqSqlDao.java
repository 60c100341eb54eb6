/*
 * Reads, updates and searches faq rows in the database owned by FaqDbHelper, and fills it from
 * JSON arrays. Every instance method locks the shared helper, opens a connection into the database
 * field, runs one query or update, and closes the helper before releasing the lock. insertFaqs is
 * static and writes through a database supplied by the caller. Unlike the other two faq DAOs, this
 * one searches titles and bodies with LIKE.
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

public class FaqSqlDao implements FaqDao {
    /**
     * Shared across all instances through FaqDbHelper's singleton, so synchronizing on it
     * serializes their database use.
     */
    private final FaqDbHelper dbHelper = FaqDbHelper.getInstance();
    private SQLiteDatabase database;
    /**
     * Missing kmContentId, kmMainid, question, content or isValid throws JSONException. isHelpFull
     * always starts at 0.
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
     * Reads by position in table order: _id at 0, faqId 1, publishId 2, sectionId 3, title 4, body
     * 5, isValid 6, isHelpFull 7. It is valid only for all-column queries.
     */
    private static FaqItem cursorToFaq(Cursor cur) {
        return new FaqItem(cur.getLong(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5), cur.getInt(6),cur.getInt(7));
    }

    /**
     * Inserts each message in array order through the caller's database and returns whether any
     * message had isValid 1. An exception stops the loop after the earlier inserts have been
     * issued.
     */
    public static boolean insertFaqs(SQLiteDatabase db, String sectionId, JSONArray messages) throws JSONException {
        boolean needNotify = false;
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                db.insert("faqs", null, buildContentValues(sectionId, msg));
                // After the first valid message, the check is skipped. Values 1, 0 still yield
                // true.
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
     * Id becomes 0 and body null. The shortFieldNames projection must supply four text columns,
     * then two integer columns, in that order.
     */
    private static FaqItem cursorToFaqSummary(Cursor cur) {
        return new FaqItem(0, cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), null, cur.getInt(4), cur.getInt(5));
    }

    @Override
    public FaqItem getFaqById(String contentId) {
        // Empty or null ids return an empty FaqItem; an id with no row returns null. Invalid rows
        // are not excluded.
        if (TextUtils.isEmpty(contentId)) {
            return new FaqItem();
        }
        FaqItem faq = null;
        synchronized (dbHelper) {
                openReadableDatabase();
                Cursor cur = database.query("faqs",null,"faqId = ?",new String[]{contentId},null,null,null);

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
        // Helpful maps to 1 and unhelpful to -1, leaving 0 to mean unrated. An id with no row
        // changes nothing.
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
        // With an empty id, no query runs. Otherwise only valid rows of the section are returned,
        // without body.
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
     * Closes the connection of the shared helper, so each method reopens on its next call.
     */
    public void closeDatabase(){
        dbHelper.close();
    }

    @Override
    public List<FaqItem> searchByTitle(String key) {
        // The key is not checked first, so a null key is concatenated as the text null.
        List<FaqItem> list = new ArrayList<FaqItem>();
        synchronized (dbHelper) {
            openReadableDatabase();
            // The key is wrapped in % on both sides, so a key of "pay" matches any title
            // containing it. Any % or _ inside the key also acts as a wildcard, and SQLite's
            // default LIKE ignores ASCII case. Full rows are returned, including body.
            Cursor cur = database.query(
                    "faqs",
                    null,
                    "isValid=1 and title LIKE ?",
                    new String[]{"%" + key +"%"},
                    null,
                    null,
                    null
            );
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    list.add(cursorToFaq(cur));
                    cur.moveToNext();
                }
            }
            cur.close();
            closeDatabase();
        }

        return list;

    }

    @Override
    public List<FaqItem> searchByBody(String key) {
        List<FaqItem> list = new ArrayList<FaqItem>();
        synchronized (dbHelper) {
            openReadableDatabase();
            // Same matching as the title search, applied to the body column and limited to rows
            // with isValid 1.
            Cursor cur = database.query(
                    "faqs",
                    null,
                    "isValid=1 and body LIKE ?",
                    new String[]{"%" + key +"%"},
                    null,
                    null,
                    null
            );
            if (cur.moveToFirst()) {
                while (!cur.isAfterLast()) {
                    list.add(cursorToFaq(cur));
                    cur.moveToNext();
                }
            }
            cur.close();
            closeDatabase();
        }

        return list;
    }
}
