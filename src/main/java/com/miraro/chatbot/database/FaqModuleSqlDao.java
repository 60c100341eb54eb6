/*
 * Reads and updates faq rows in the database owned by FaqModuleDbHelper, including each row's
 * update time, update date and image URL. Instance methods lock the shared helper, open a
 * connection into the database field, run one statement, and close the helper before releasing the
 * lock. The static insertFaqs builds rows from a JSON array, with an optional icon URL as the
 * image fallback, on a database the caller passes in. Title and body search run no query.
 */
package com.miraro.chatbot.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.miraro.chatbot.database.schema.FaqFieldNames;
import com.miraro.chatbot.database.model.FaqItem;
import com.miraro.chatbot.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqModuleSqlDao implements FaqDao {
    /**
     * This process-wide singleton is the lock for every instance of this class.
     */
    private final FaqModuleDbHelper dbHelper = FaqModuleDbHelper.getInstance();
    private SQLiteDatabase database;
    /**
     * The five core keys are required and throw JSONException if missing. lastUpdateTime,
     * lastUpdateDate and imgUrl are optional.
     */
    private static ContentValues buildContentValues(String sectionId, JSONObject msg, String bigIconUrl) throws JSONException {
        ContentValues cv = new ContentValues();
        cv.put("faqId",msg.getString("kmContentId"));
        cv.put("publishId",msg.getString("kmMainid"));
        cv.put("sectionId",sectionId);
        cv.put("title",msg.getString("question"));
        cv.put("body",msg.getString("content"));
        cv.put("isValid",msg.getInt("isValid"));


        cv.put("isHelpFull",0);
        // Optional fields that are absent are stored as empty text rather than NULL.
        String lastUpdateTime = "";
        if(msg.has("lastUpdateTime")){
            lastUpdateTime = msg.getString("lastUpdateTime");
        }
        String lastUpdateDate = "";
        if(msg.has("lastUpdateDate")){
            lastUpdateDate = msg.getString("lastUpdateDate");
        }
        String imgUrl = "";
        if(msg.has("imgUrl")){
            imgUrl = msg.getString("imgUrl");
        }
        // fall back to the given icon when the faq has no image of its own
        if (ChatUtils.isBlank(imgUrl) && !ChatUtils.isBlank(bigIconUrl)) {
            imgUrl = bigIconUrl;
        }
        cv.put("lastUpdateTime", lastUpdateTime);
        cv.put("lastUpdateDate",lastUpdateDate);
        cv.put("imgUrl",imgUrl);
        return cv;
    }

    /**
     * Reads all 11 columns by position in table order, so it needs a query that selects all
     * columns: isHelpFull is read at 7, lastUpdateTime at 8 and imgUrl at 10.
     */
    private static FaqItem cursorToFaq(Cursor cur) {
        return new FaqItem(cur.getLong(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4), cur.getString(5), cur.getInt(6),cur.getInt(7),cur.getString(8),cur.getString(9),cur.getString(10));
    }

    /**
     * The same bigIconUrl is offered as the fallback image for every message in the batch. Inserts
     * go through the caller's database, with no locking or closing here.
     */
    public static boolean insertFaqs(SQLiteDatabase db, String sectionId, JSONArray messages,String bigIconUrl) throws JSONException {
        boolean needNotify = false;
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msg = messages.getJSONObject(i);
                db.insert("faqs", null, buildContentValues(sectionId, msg, bigIconUrl));
                // Once one message has isValid 1, the flag stays true for the rest of the batch.
                // Every message is still inserted.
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
     * Id is set to 0 and body to null. Positions 0–3 and 6–8 are read as text and 4–5 as integers,
     * so fullFieldNames must list nine columns in that order.
     */
    private static FaqItem cursorToFaqSummary(Cursor cur) {
        return new FaqItem(0, cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), null, cur.getInt(4), cur.getInt(5),cur.getString(6),cur.getString(7),cur.getString(8));
    }

    @Override
    public FaqItem getFaqById(String contentId) {
        // An empty or null id returns an empty FaqItem, and no matching row returns null. Invalid
        // rows are not filtered out.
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
        // Writes 1 or -1, so it never restores the unrated 0. Every row sharing the faqId is
        // updated.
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
        // Empty input returns an empty list. Otherwise only rows with isValid 1 are returned, in
        // summary form without body.
        if (TextUtils.isEmpty(sectionId)) {
            return new ArrayList<FaqItem>();
        }
        List<FaqItem> list = new ArrayList<FaqItem>();
        synchronized (dbHelper) {
            openReadableDatabase();
            Cursor cur = database.query(
                    "faqs",
                    FaqFieldNames.fullFieldNames,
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
     * Closes the shared helper's connection, so each method reopens on its next call.
     */
    public void closeDatabase(){
        dbHelper.close();
    }

    /**
     * The key is not used and the result is always empty.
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
