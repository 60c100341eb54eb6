/*
 * Loads FAQ sections from a JSON array into the "sections" table of the FaqModuleDbHelper database
 * and reads them back as ChatSession objects, passing each section's image URL along with its FAQs
 * to FaqModuleSqlDao.insertFaqs. Each public operation takes the helper's lock, opens a database,
 * works on it and closes the helper, so the database field is only meaningful during that call. An
 * insert that finds FAQs drops and recreates the tables within its transaction, so a batch
 * replaces the previous one or, on a JSONException, changes nothing.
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
 * Stores FAQ sections, with the section images passed on to their FAQs, in an
 * SQL database.
 */
public class SectionImageSqlStore implements SectionDao {
    /**
     * Shared lock object for all operations here; the handle in database is replaced on every
     * open.
     */
    private final FaqModuleDbHelper dbHelper;
    private SQLiteDatabase database;

    public SectionImageSqlStore() {
        dbHelper = FaqModuleDbHelper.getInstance();
    }

    /**
     * sectionId, sectionName and isValid are required keys: getString and getInt throw
     * JSONException when one is missing, which aborts the whole batch in insertSections.
     */
    private static ContentValues toContentValues(final JSONObject section) throws JSONException {
        final ContentValues values = new ContentValues();
        values.put("sectionId", section.getString("sectionId"));
        values.put("title", section.getString("sectionName"));
        values.put("isValid", section.getInt("isValid"));
        return values;
    }

    /**
     * Column indexes 0 to 3 are positional, so they follow the column order the helper's onCreate
     * defines.
     */
    private static ChatSession toSection(final Cursor cursor) {
        return new ChatSession(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
            cursor.getInt(3));
    }

    /** @see SectionDao#getSectionById(String) */
    @Override
    public ChatSession getSectionById(final String sectionId) {
        ChatSession section = null;
        // Empty or null input gives a blank ChatSession; an ID with no row gives null.
        if (sectionId == null || sectionId.equals(""))
            return new ChatSession();
        synchronized (dbHelper) {
            openReadableDb();
            final Cursor c = database.query("sections", null, "sectionId = ?",
                new String[] { sectionId }, null, null, null);
            // Converts only the first matching row; the break ends the loop before any moveToNext.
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
        // True once any section's FAQs are stored, unless a later JSONException rolls the whole
        // batch back.
        boolean success=false;
        synchronized (dbHelper) {
            openWritableDb();
            try {
                database.beginTransaction();
                boolean delete = false;
                for (int a = 0; a < sections.length(); a++) {
                    final JSONObject jsonSection = sections.getJSONObject(a);

                    // Defaults to an empty string when secImgUrl is absent, so sections without an
                    // image still pass a string to insertFaqs.
                    String imgUrl = "";
                    if(jsonSection.has("secImgUrl")){
                        imgUrl = jsonSection.getString("secImgUrl");
                    }

                    final JSONArray faqs = jsonSection.optJSONArray("faqs");
                    if (faqs != null && faqs.length() > 0) {
                        // Tables are cleared once, on the first section carrying a non-empty faqs
                        // array; sections before it and those without FAQs are skipped and never
                        // stored. With no such section, nothing is dropped and the commit changes
                        // nothing.
                        if (!delete) {
                            dbHelper.dropTables(database);
                            dbHelper.onCreate(database);
                            delete = true;
                        }
                        final String sectionID = jsonSection.getString("sectionId");

                        // Stores the section's FAQs together with its image URL; the section row
                        // is added only if that call reports success.
                        if(FaqModuleSqlDao.insertFaqs(database, sectionID, faqs, imgUrl)){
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
                // Rolls back the drop and every insert unless setTransactionSuccessful ran, so a
                // JSONException leaves the earlier data in place.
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
            // Compares against the section's own sectionId column, so it returns the same rows
            // getSectionById looks at, as a list.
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
            // Runs outside any transaction, discarding the stored sections and whatever else the
            // helper's dropTables removes.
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
