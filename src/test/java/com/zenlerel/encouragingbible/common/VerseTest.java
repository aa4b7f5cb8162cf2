package com.zenlerel.encouragingbible.common;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlerel.encouragingbible.model.Quotes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The verse of the day, read from the asset database bbdb. */
@RunWith(RobolectricTestRunner.class)
public class VerseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Drops the process-wide helper: it keeps the context and files of the test that made it. */
    static void freshDatabase() throws Exception {
        Field shared = DataBaseHelper.class.getDeclaredField("SHARED_DB_HELPER");
        shared.setAccessible(true);
        if (shared.get(null) != null) {
            ((DataBaseHelper) shared.get(null)).close();
        }
        shared.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        freshDatabase();
    }

    private SQLiteDatabase installed() {
        return SQLiteDatabase.openDatabase(app.getDatabasePath("bbdb").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    /** The text and reference columns of one row of the installed database. */
    private String[] row(int id, String text, String reference) {
        try (SQLiteDatabase db = installed();
             Cursor c = db.rawQuery("SELECT " + text + ", " + reference + " FROM Quotes WHERE _id = ?", new String[]{"" + id})) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1)};
        }
    }

    @Test
    public void sameVerseAllDay() throws Exception {
        new SessionManager(app).setAppLanguage("en");
        int id = DataBaseHelper.getSharedDbHelper(app).getQuoteForTheDay().getId();
        assertEquals(id, DataBaseHelper.getSharedDbHelper(app).getQuoteForTheDay().getId());
        freshDatabase(); // as after a restart of the app: the installed copy is kept
        Quotes restarted = DataBaseHelper.getSharedDbHelper(app).getQuoteForTheDay();

        assertEquals(id, restarted.getId());
        assertArrayEquals(row(id, "quoteVal", "quoteAuth"), new String[]{restarted.getQuoteText(), restarted.getAuthorName()});
    }

    @Test
    public void translatedVerseForTheLanguage() throws Exception {
        new SessionManager(app).setAppLanguage("es");
        DataBaseHelper helper = DataBaseHelper.getSharedDbHelper(app);
        try (SQLiteDatabase db = installed()) {
            // leave only verses that have a Spanish translation to pick from
            db.execSQL("UPDATE Quotes SET shown = 1 WHERE es_txt IS NULL");
        }
        Quotes verse = helper.getQuoteForTheDay();
        assertArrayEquals(row(verse.getId(), "es_txt", "es_ind"), new String[]{verse.getQuoteText(), verse.getAuthorName()});
    }
}
