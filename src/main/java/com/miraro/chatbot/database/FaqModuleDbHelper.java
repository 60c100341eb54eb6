/*
 * Creates and versions a third SQLite database whose faqs table adds update time, update date and
 * image columns, shared as one helper for the process. Any version change resets the faq1 key in
 * ChatSettings, then drops and rebuilds both tables empty.
 */
package com.miraro.chatbot.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.miraro.chatbot.data.ChatSettings;
import com.miraro.chatbot.view.ActivityHolder;

public class FaqModuleDbHelper extends SQLiteOpenHelper {

    /**
     * Changing this value discards the stored rows the next time the database opens.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "__elva__db_faqyymodule";

    private FaqModuleDbHelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    public static FaqModuleDbHelper getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The helper is built lazily on the first getInstance call, from the application context of
     * the activity ActivityHolder returns then.
     */
    private static class InstanceHolder {
        private static final FaqModuleDbHelper INSTANCE
                = new FaqModuleDbHelper(ActivityHolder.getActivity().getApplicationContext());
    }

    public void dropTables(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS faqs");
        db.execSQL("DROP TABLE IF EXISTS sections");
    }

    @Override
    public void onCreate(SQLiteDatabase db){
        // FaqModuleSqlDao reads this order by position: columns 8 to 10 are lastUpdateTime,
        // lastUpdateDate and imgUrl, the only nullable faq columns.
        db.execSQL("CREATE TABLE faqs (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "faqId TEXT NOT NULL," +
                "publishId TEXT NOT NULL," +
                "sectionId TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "body TEXT NOT NULL," +
                "isValid INTEGER NOT NULL," +
                "isHelpFull INTEGER NOT NULL," +
                "lastUpdateTime TEXT," +
                "lastUpdateDate TEXT," +
                "imgUrl TEXT" +
                ");");
        // This sections table has no parent or order columns.
        db.execSQL("CREATE TABLE sections (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "sectionId TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "isValid INTEGER NOT NULL" +
                ");");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Resetting the key precedes the drop, and onCreate must follow it because the CREATE
        // statements fail on tables that still exist.
        ChatSettings.getInstance().resetFaq1Key();
        dropTables(db);
        onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ChatSettings.getInstance().resetFaq1Key();
        dropTables(db);
        onCreate(db);
    }
}
