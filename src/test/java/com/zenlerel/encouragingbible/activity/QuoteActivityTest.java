/*
 * Robolectric test of the verse screen. It opens with the verse passed in the extras, then steps
 * back and forward through the bundled database, wrapping at both ends. The expected verses are
 * read straight from the installed bbdb file. DataBaseHelper's static instance is closed and
 * cleared before and after each test.
 */
package com.zenlerel.encouragingbible.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.zenlerel.encouragingbible.R;
import com.zenlerel.encouragingbible.common.DataBaseHelper;
import com.zenlerel.encouragingbible.common.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class QuoteActivityTest {

    private QuoteActivity mActivity;

    @Before
    public void setUp() throws Exception {
        resetDbHelper();
        new SessionManager(RuntimeEnvironment.getApplication()).setAppLanguage("en");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuoteActivity.class)
                .putExtra("verse_name", "Joshua 1:9")
                .putExtra("verse_text", "Be strong")
                .putExtra("verse_id", 1);
        mActivity = Robolectric.buildActivity(QuoteActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        resetDbHelper();
    }

    /** DataBaseHelper keeps one instance (and the first sandbox's paths) for the whole JVM. */
    private static void resetDbHelper() throws Exception {
        Field field = DataBaseHelper.class.getDeclaredField("SHARED_DB_HELPER");
        field.setAccessible(true);
        DataBaseHelper helper = (DataBaseHelper) field.get(null);
        // The field is null when no screen has created the helper yet, so close is skipped.
        if (helper != null)
            helper.close();
        field.set(null, null);
    }

    private String shown() {
        return ((TextView) mActivity.findViewById(R.id.verse_text)).getText() + " - "
                + ((TextView) mActivity.findViewById(R.id.verse_name)).getText();
    }

    /** The verse with this id (or the last one for -1) as "text - reference", read from the installed database. */
    private String verse(int id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mActivity.getDatabasePath("bbdb").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // With an id below zero, the query takes the highest _id and needs no arguments. Otherwise
        // the id is bound as a string to the placeholder.
        Cursor c = db.rawQuery(id < 0 ? "select quoteVal, quoteAuth from Quotes order by _id desc limit 1"
                : "select quoteVal, quoteAuth from Quotes where _id = ?", id < 0 ? null : new String[]{"" + id});
        c.moveToFirst();
        // This uses the same "text - reference" form as shown(), so the two strings compare
        // directly.
        String verse = c.getString(0) + " - " + c.getString(1);
        c.close();
        db.close();
        return verse;
    }

    @Test
    public void showsTheExtrasAndStepsThroughTheVersesWrapping() {
        assertEquals("Be strong - Joshua 1:9", shown());

        mActivity.findViewById(R.id.previous_button).performClick();
        // Previous from verse id 1 wraps round to the last verse.
        assertEquals(verse(-1), shown());

        mActivity.findViewById(R.id.next_button).performClick();
        // Next from the last verse wraps round to id 1, and one more next gives id 2.
        assertEquals(verse(1), shown());

        mActivity.findViewById(R.id.next_button).performClick();
        assertEquals(verse(2), shown());
    }
}
