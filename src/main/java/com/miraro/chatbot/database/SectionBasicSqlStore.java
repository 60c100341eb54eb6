/*
 * Persists FAQ sections from a JSON array into the "sections" table of the database reached
 * through FaqFormDbHelper, handing each section's FAQs to FaqFormSqlDao.insertFaqs, and reads the
 * rows back as ChatSession objects. Every public operation locks on the helper, opens a database,
 * uses it and closes the helper again, so the database field only holds the handle of the call in
 * progress. Inserting replaces the stored data: the tables are dropped and recreated inside the
 * same transaction that writes the new rows.
 */
package com.miraro.chatbot.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miraro.chatbot.database.model.ChatSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores FAQ sections in an SQL database.
 */
public class SectionBasicSqlStore implements SectionDao {
    /**
     * Taken in the constructor and also used as the lock for every read and write below, so
     * operations on stores sharing this helper run one at a time.
     */
    private final FaqFormDbHelper dbHelper;
    private SQLiteDatabase database;

    public SectionBasicSqlStore() {
        dbHelper = FaqFormDbHelper.getInstance();
    }

    /**
     * Maps the JSON keys sectionId, sectionName and isValid to the columns sectionId, title and
     * isValid; a missing key makes getString or getInt throw JSONException, which rolls back
     * insertSections.
     */
    private static ContentValues toContentValues(final JSONObject section) throws JSONException {
        final ContentValues values = new ContentValues();
        values.put("sectionId", section.getString("sectionId"));
        values.put("title", section.getString("sectionName"));
        values.put("isValid", section.getInt("isValid"));
        return values;
    }

    /**
     * Reads columns by position 0 to 3, so it depends on the column order that the helper's
     * onCreate gives the sections table.
     */
    private static ChatSession toSection(final Cursor cursor) {
        return new ChatSession(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
            cursor.getInt(3));
    }

    /** @see SectionDao#getSectionById(String) */
    @Override
    public ChatSession getSectionById(final String sectionId) {
        ChatSession section = null;
        // A null or empty ID returns an empty ChatSession without touching the database, while a
        // valid ID with no matching row returns null.
        if (sectionId == null || sectionId.equals(""))
            return new ChatSession();
        synchronized (dbHelper) {
            openReadableDb();
            final Cursor c = database.query("sections", null, "sectionId = ?",
                new String[] { sectionId }, null, null, null);
            // Runs at most once: it converts the first matching row and breaks, and an empty
            // cursor skips it.
            for (c.moveToFirst(); !c.isAfterLast(); ) {
                section = toSection(c);
                break;
            }
            c.close();
            closeDb();
        }
        return section;
    }

    /** @see SectionDao#getAllSections() */
    @Override
    public List<ChatSession> getAllSections() {
        final List<ChatSession> result = new ArrayList<>();
        synchronized (dbHelper) {
            openReadableDb();
            final Cursor c = database.query("sections", null, "isValid=1", null, null, null, null);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                result.add(toSection(c));
            c.close();
            closeDb();
        }
        return result;
    }

    /** @see SectionDao#insertSections(JSONArray) */
    @Override
    public boolean insertSections(final JSONArray sections) {
        // Set when any section's FAQs were stored; cleared when a JSONException rolls the
        // transaction back.
        boolean success=false;
        synchronized (dbHelper) {
            openWritableDb();
            try {
                database.beginTransaction();
                boolean delete = false;
                for (int a = 0; a < sections.length(); a++) {
                    final JSONObject jsonSection = sections.getJSONObject(a);
                    final JSONArray faqs = jsonSection.optJSONArray("faqs");
                    if (faqs != null && faqs.length() > 0) {
                        // The drop and recreate happen only at the first section that has FAQs, so
                        // an array where no section has FAQs leaves the stored data untouched.
                        // Example: sections A (no faqs), B (3 faqs), C (2 faqs) clear the tables
                        // at B, and A is never stored.
                        if (!delete) {
                            dbHelper.dropTables(database);
                            dbHelper.onCreate(database);
                            delete = true;
                        }
                        final String sectionID = jsonSection.getString("sectionId");

                        // The section row is written only when its FAQs were inserted, so every
                        // stored section has FAQs from this batch.
                        if(FaqFormSqlDao.insertFaqs(database, sectionID, faqs)){
                            database.insert("sections", null, toContentValues(jsonSection));
                            success=true;
                        }
                    }

                }
                database.setTransactionSuccessful();
            } catch (final JSONException e) {
                e.printStackTrace();
                success=false;
            } finally {
                // Commits only if setTransactionSuccessful was reached; after a JSONException the
                // drop and all inserts are rolled back and the previous tables remain.
                database.endTransaction();
            }
            closeDb();
        }
        return success;
    }

    /**
     * Gets the sections whose ID matches the given ID.
     *
     * @param parentId
     *            The section's ID.
     * @return All sections whose ID matches the given ID.
     */
    @Override
    public List<ChatSession> getSectionsByParentId(final String parentId) {
        final List<ChatSession> result = new ArrayList<ChatSession>();
        if (parentId == null || parentId.equals(""))
            return result;
        synchronized (dbHelper) {

            openReadableDb();
            // Matches the sectionId column, so this returns every row whose own ID equals
            // parentId.
            final Cursor c = database.query("sections", null, "sectionId = ?",
                new String[] { parentId }, null, null, null);
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                result.add(toSection(c));
            c.close();
            closeDb();
        }
        return result;
    }

    /** @see SectionDao#clearSections() */
    @Override
    public void clearSections() {
        synchronized (dbHelper) {
            openWritableDb();
            dbHelper.dropTables(database);
            dbHelper.onCreate(database);
            closeDb();
        }
    }

    public void openWritableDb() {
        database = dbHelper.getWritableDatabase();
    }

    public void openReadableDb() {
        database = dbHelper.getReadableDatabase();
    }

    public void closeDb() {
        dbHelper.close();
    }
}
