/*
 * Creates and versions a second SQLite database with the same faqs table and a smaller sections
 * table, shared as one helper for the process. On any version change it resets the faq2 key in
 * ChatSettings, then drops and rebuilds both tables empty.
 */
package com.miraro.chatbot.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.view.ActivityHolder;

public class FaqFormDbHelper extends SQLiteOpenHelper {
    /**
     * Changing this value wipes the stored faqs and sections at the next open.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "__elva__db_faqForm";

    private FaqFormDbHelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    public static FaqFormDbHelper getInstance() {
        return FaqFormDbHelper.InstanceHolder.INSTANCE;
    }

    /**
     * The helper is created lazily on the first getInstance call, from the application context of
     * the activity ActivityHolder returns at that moment.
     */
    private static class InstanceHolder {
        private static final FaqFormDbHelper INSTANCE
                = new FaqFormDbHelper(ActivityHolder.getActivity().getApplicationContext());
    }

    public void dropTables(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS faqs");
        db.execSQL("DROP TABLE IF EXISTS sections");
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // The column order (_id, faqId, publishId, sectionId, title, body, isValid, isHelpFull)
        // must match the positional reads in FaqFormSqlDao.
        db.execSQL("CREATE TABLE faqs (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "faqId TEXT NOT NULL," +
                "publishId TEXT NOT NULL," +
                "sectionId TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "body TEXT NOT NULL," +
                "isValid INTEGER NOT NULL," +
                "isHelpFull INTEGER NOT NULL" +
                ");");
        // Unlike FaqDbHelper, this sections table has no parent or order columns.
        db.execSQL("CREATE TABLE sections (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sectionId TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "isValid INTEGER NOT NULL" +
                ");");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The key is reset before the drop, and recreation has to follow the drop because the
        // CREATE statements fail on existing tables.
        ChatSettings.getInstance().resetFaq2Key();
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ChatSettings.getInstance().resetFaq2Key();
        dropTables(db);
        onCreate(db);
    }
}
