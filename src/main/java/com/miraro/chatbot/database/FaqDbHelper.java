/*
 * Creates and versions the SQLite database that holds faq rows and their sections, and hands out
 * one shared helper for the process. A schema version change in either direction first resets the
 * faq key in ChatSettings, then drops both tables and recreates them empty.
 */
package com.miraro.chatbot.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.view.ActivityHolder;

public class FaqDbHelper extends SQLiteOpenHelper {

    /**
     * Raising or lowering this number makes the next open run onUpgrade or onDowngrade, which
     * discards every stored faq and section.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "__elva__db_faq";

    private FaqDbHelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    public static FaqDbHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The instance is built on the first getInstance call, under the JVM class-initialisation
     * lock. It uses the application context of whatever activity ActivityHolder returns at that
     * moment.
     */
    private static class InstanceHolder {
        private static final FaqDbHelper INSTANCE
                = new FaqDbHelper(ActivityHolder.getActivity().getApplicationContext());
    }

    /**
     * IF EXISTS lets this succeed even when either table is absent.
     */
    public void dropTables(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS faqs");
        db.execSQL("DROP TABLE IF EXISTS sections");
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // The DAOs read rows by position, so this column order is relied on: _id is column 0 and
        // isHelpFull is column 7.
        db.execSQL("CREATE TABLE faqs (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "faqId TEXT NOT NULL," +
                "publishId TEXT NOT NULL," +
                "sectionId TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "body TEXT NOT NULL," +
                "isValid INTEGER NOT NULL," +
                "isHelpFull INTEGER NOT NULL" +
                ");");
        // Only the parent and order columns may be null.
        db.execSQL("CREATE TABLE sections (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sectionId TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "isValid INTEGER NOT NULL, " +
                "parentSectionId TEXT, " +
                "parentSectionTitle TEXT, " +
                "sectionBOrderNo INTEGER" +
                ");");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate must come after dropTables, because CREATE TABLE here has no IF NOT EXISTS and
        // fails when a table is still present.
        ChatSettings.getInstance().resetFaqKey();
        dropTables(db);
        onCreate(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ChatSettings.getInstance().resetFaqKey();
        dropTables(db);
        onCreate(db);
    }
}
