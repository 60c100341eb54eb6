/*
 * Stores FAQ sections together with their parent section, given by sectionBId, sectionBName and
 * sectionBOrderNo, in the "sections" table of the FaqDbHelper database and reads them back for a
 * menu. getAllSections lists one SubSection per parent, ordered by sectionBOrderNo, followed by
 * the sections that have no parent; getSectionsByParentId then returns the children of one parent.
 * insertSections replaces the stored data within one transaction, writing FAQs through
 * FaqSqlDao.insertFaqs before each section row. Every operation locks on the helper, opens a
 * database and closes the helper before returning.
 */
package com.miraro.chatbot.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.miraro.chatbot.database.model.ChatSession;
import com.miraro.chatbot.database.model.SubSection;
import com.miraro.chatbot.utils.ChatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores FAQ sections (with their parent sections) in an SQL database.
 */
public class SectionSqlStore implements SectionDao {
    /**
     * Lock for every operation in this class; database is reassigned on each open and only used
     * inside that lock.
     */
    private final FaqDbHelper dbHelper;
    private SQLiteDatabase database;

    public SectionSqlStore() {
        dbHelper = FaqDbHelper.getInstance();
    }

    /**
     * When sectionBId is present, sectionBName must be too or getString throws; when sectionBId is
     * absent both parent columns get empty strings, which getAllSections treats as a section
     * without a parent.
     */
    private static ContentValues toContentValues(final JSONObject section) throws JSONException {
        final ContentValues values = new ContentValues();
        values.put("sectionId", section.getString("sectionId"));
        values.put("title", section.getString("sectionName"));
        values.put("isValid", section.getInt("isValid"));

        if (!section.has("sectionBId")) {
            values.put("parentSectionId", "");
            values.put("parentSectionTitle", "");
        } else {
            values.put("parentSectionId", section.getString("sectionBId"));
            values.put("parentSectionTitle", section.getString("sectionBName"));
        }


        // A missing or blank sectionBOrderNo stores 0; otherwise the string is parsed, so "3"
        // becomes 3, and a non-numeric value throws NumberFormatException from Integer.valueOf.
        if (!section.has("sectionBOrderNo")) {
            values.put("sectionBOrderNo", 0);
        }else {
            String ordNo = section.getString("sectionBOrderNo");
            values.put("sectionBOrderNo", ChatUtils.isBlank(ordNo) ? 0 : Integer.valueOf(ordNo));
        }

        return values;
    }

    private static ChatSession toSection(final Cursor cursor) {
        return new ChatSession(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
            cursor.getInt(3));
    }

    /**
     * Reads columns 0, 4, 5 and 3 by position, taking 4 and 5 where toSection takes 1 and 2; the
     * indexes follow the column order set by the helper's onCreate.
     */
    private static SubSection toSubSection(final Cursor cursor) {
        return new SubSection(cursor.getLong(0), cursor.getString(4), cursor.getString(5),
            cursor.getInt(3));
    }

    /** @see SectionDao#getSectionById(String) */
    @Override
    public ChatSession getSectionById(final String sectionId) {
        ChatSession section = null;
        // A null or empty ID returns an empty ChatSession without a query; a missing row returns
        // null instead.
        if (sectionId == null || sectionId.equals(""))
            return new ChatSession();
        synchronized (dbHelper) {
            openReadableDb();
            final Cursor c = database.query("sections", null, "sectionId = ?",
                new String[] { sectionId }, null, null, null);

            // Takes only the first matching row. An empty cursor leaves section null.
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
        final List<ChatSession> result = new ArrayList<ChatSession>();
        Log.e("elva", "查找菜单");


        synchronized (dbHelper) {
            openReadableDb();
            try {
                // Grouping by parentSectionId gives one row per parent, sorted by sectionBOrderNo,
                // and SQLite takes the other columns from one row of each group; rows whose parent
                // ID is empty or "(null)", or whose parent title is empty, are left for the second
                // query.
                Cursor c = database.query("sections", null,
                        "isValid = 1 and parentSectionId !='' and parentSectionId != '(null)' and parentSectionTitle !=''",
                        null, "parentSectionId", null, "sectionBOrderNo");
                if (c.moveToFirst()) {
                    Log.e("elva", "找到父级菜单");
                    for (; !c.isAfterLast(); c.moveToNext())
                        result.add(toSubSection(c));
                }
                c.close();
            }catch (Exception e){
                // Fall back to the plain list of valid sections
                final Cursor c = database.query("sections", null, "isValid = 1", null, null, null, null);
                c.moveToFirst();
                Log.e("elva", "老逻辑，找到非父级菜单");
                // Any exception from the grouped query lands here: every valid section is listed
                // with toSection and the method returns at once, skipping the top-level query
                // below.
                for (; !c.isAfterLast(); c.moveToNext())
                    result.add(toSection(c));
                c.close();
                closeDb();
                return result;
            }

            // Appends the sections without a parent, those whose parent ID is 0 or empty or whose
            // parent title is empty, after the parent groups, so the list holds parents first and
            // top-level sections last.
            final Cursor c = database.query("sections", null, "isValid = 1 and (parentSectionId = 0 or parentSectionId = '' or parentSectionTitle = '')", null, null, null, null);
            if (c.moveToFirst()) {
                Log.e("elva", "找到非父级菜单");
                for (; !c.isAfterLast(); c.moveToNext())
                    result.add(toSection(c));
            }
            c.close();

            closeDb();
        }
        return result;
    }

    /** @see SectionDao#insertSections(JSONArray) */
    @Override
    public boolean insertSections(final JSONArray sections) {
        // True only if at least one section's FAQs were inserted and nothing was rolled back.
        boolean success = false;
        synchronized (dbHelper) {
            openWritableDb();
            try {
                database.beginTransaction();
                boolean delete = false;
                for (int a = 0; a < sections.length(); a++) {
                    final JSONObject jsonSection = sections.getJSONObject(a);
                    final JSONArray faqs = jsonSection.optJSONArray("faqs");
                    if (faqs != null && faqs.length() > 0) {
                        // The drop and recreate happen once, at the first section with a non-empty
                        // faqs array. Example: [A without faqs, B with 2, C with 1] clears the
                        // tables at B and stores B and C; A is skipped, and an array with no FAQs
                        // at all changes nothing.
                        if (!delete) {
                            dbHelper.dropTables(database);
                            dbHelper.onCreate(database);
                            delete = true;
                        }
                        final String sectionID = jsonSection.getString("sectionId");

                        // The section row follows its FAQs only when FaqSqlDao reports success, so
                        // success stays false if every insertFaqs call fails.
                        if (FaqSqlDao.insertFaqs(database, sectionID, faqs)) {
                            database.insert("sections", null, toContentValues(jsonSection));
                            success = true;
                        }
                    }

                }

                database.setTransactionSuccessful();
            } catch (final JSONException e) {
                e.printStackTrace();
                success = false;
            } finally {
                // Ends the transaction in every case; without setTransactionSuccessful, as after a
                // JSONException, the drop and inserts are rolled back.
                database.endTransaction();
            }
            closeDb();
        }
        return success;
    }

    /**
     * Gets all sections whose parent section ID matches the given ID.
     *
     * @param parentId
     *            The parent section's ID.
     * @return All sections whose parent ID matches the given ID.
     */
    @Override
    public List<ChatSession> getSectionsByParentId(final String parentId) {
        final List<ChatSession> result = new ArrayList<ChatSession>();
        if (parentId == null || parentId.equals(""))
            return result;
        synchronized (dbHelper) {

            openReadableDb();
            // Unlike getSectionById, this matches parentSectionId, returning all children stored
            // under that parent, each mapped with toSection.
            final Cursor c = database.query("sections", null, "parentSectionId = ?",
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
            // Drops and recreates the tables without a transaction, emptying the sections table
            // immediately.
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

    /**
     * Closes the helper rather than the handle in database; each operation opens a fresh one
     * before its next use.
     */
    public void closeDb() {
        dbHelper.close();
    }
}
