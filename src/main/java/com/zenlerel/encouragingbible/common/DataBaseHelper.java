/*
 * Manages a prepackaged SQLite quote database that is copied from the app assets into the app's
 * databases directory on first use. The copy is replaced when the version saved in default shared
 * preferences differs from DB_VERSION. A single instance is handed out through getSharedDbHelper.
 * The public read and update methods open their own connection into myDataBase, and the private
 * row helpers rely on their caller having opened it. getQuoteForTheDay ties each day to one stored
 * quote, picks a random unshown quote for a new day, and clears every shown flag once none are
 * left. Row readers replace the default text and author with language-specific columns when both
 * are present.
 */
package com.zenlerel.encouragingbible.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;

import com.zenlerel.encouragingbible.model.Quotes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DataBaseHelper";

    /**
     * Used as the asset file name, as the file name under DB_PATH and as the name given to
     * SQLiteOpenHelper.
     */
    private static String DB_NAME = "bbdb";
    public static String DB_TABLE = "Quotes";

    /**
     * Formatting a Date with this pattern and parsing it back drops the time of day, which is how
     * convertDateForDB builds the per-day key.
     */
    public static final String DATE_FORMAT = "dd-MM-yyyy";

    public static String ID_COLUMN = BaseColumns._ID;

    public static String QUOTE_VALUE_COLUMN = "quoteVal";
    public static String AUTHOR_COLUMN = "quoteAuth";
    /**
     * Prefixed with the app language and an underscore to name a translation column, so a language
     * value "en" reads "en_ind" for the reference.
     */
    public static String IDENTIFIER_COLUMN = "ind";
    public static String TEXT_COLUMN = "txt";
    public static String SHOWN_COLUMN = "shown";
    public static String DATE_COLUMN = "date";

    /**
     * Records which DB_VERSION the copied file came from; initialize reads it with a default of 1
     * when the key is missing.
     */
    private static final String SP_KEY_DB_VER = "db_ver";
    /**
     * Raising this makes initialize delete and recopy the file on the next construction, because
     * the saved value no longer matches.
     */
    private static final int DB_VERSION = 2;
    /**
     * Directory of the database file, ending in "/"; the constructor sets it before initialize
     * builds any path from it.
     */
    private static String DB_PATH;

    private static DataBaseHelper SHARED_DB_HELPER;

    /**
     * Reassigned by every openDataBase or openWdatabase call, and closed by the update methods
     * when they finish.
     */
    private SQLiteDatabase myDataBase;

    private final Context myContext;
    /**
     * qLike, quoteText, quoteAuthor, quoteID and time carry results out of getDatabaseData,
     * getQuoteId and updateTime instead of return values.
     */
    public int qLike;
    public String quoteText = null;
    public String quoteAuthor = null;
    public int quoteID;
    public int time;

    private DataBaseHelper(Context context) throws IOException {
        super(context, DB_NAME, null, DB_VERSION);

        myContext = context;

        // SDK_INT is an integer API level compared with 4.2, so levels 5 and up use the app's
        // dataDir and levels 1 to 4 use the fixed /data/data path.
        if (android.os.Build.VERSION.SDK_INT >= 4.2) {
            DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
        }else {
            DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";
        }

        // Runs during construction so the database file exists before any query method is reached.
        initialize();
    }

    private void initialize() throws IOException {
        boolean dbExist = checkDataBase();

        if (dbExist) {
            // update database version
            int dbVersion = PreferenceManager.getDefaultSharedPreferences(myContext).getInt(SP_KEY_DB_VER, 1);
            if(DB_VERSION != dbVersion){
                File dbFile = myContext.getDatabasePath(DB_NAME);
                // When deletion fails, the old file stays in use and the saved version is left
                // unchanged, so replacement is tried again on the next construction.
                if(!dbFile.delete()){
                    Log.w(TAG, "Unable to update database");
                }else{
                    // After a successful delete this check returns false, which sends control into
                    // createDataBase to recopy.
                    dbExist = checkDataBase();
                }
            }
        }

        if(!dbExist){
            createDataBase();
        }
    }

    /**
     * For an existing file, advances the rotation through getQuoteId and updateTime. Otherwise it
     * copies the asset and saves DB_VERSION, and a failed copy is rethrown as an Error.
     */
    public void createDataBase() throws IOException {
        boolean dbExist = checkDataBase();
        if (dbExist) {
            int qID = getQuoteId();
            updateTime(qID);
        } else {
            // Lets SQLiteOpenHelper create the databases directory and an empty file, so the
            // FileOutputStream in copyDataBase has a place to write; close releases it before it
            // is overwritten.
            this.getReadableDatabase();
            close();
            try {
                copyDataBase();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
                SharedPreferences.Editor editor = prefs.edit();
                // Saved only after copyDataBase returns, so an interrupted copy leaves the old
                // version value and triggers a recopy later.
                editor.putInt(SP_KEY_DB_VER, DB_VERSION);
                editor.commit();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Creates the instance on the first call only; the Context passed on later calls is ignored.
     */
    public static DataBaseHelper getSharedDbHelper(Context context) throws IOException {
        if(SHARED_DB_HELPER == null){
            SHARED_DB_HELPER = new DataBaseHelper(context);
        }

        return SHARED_DB_HELPER;
    }

    public Quotes getQuoteForTheDay(){
        openWdatabase();
        Calendar rightNow = Calendar.getInstance();
        // For example 05:30 is counted as the previous day, so the daily quote changes at 6 a.m.
        // rather than at midnight.
        if(rightNow.get(Calendar.HOUR_OF_DAY) < 6 ){
            // before 6 a.m consider as previous date
            rightNow.add(Calendar.DATE, -1);
        }
        // The key is midnight of that day in local time, in milliseconds, and matches the value
        // setShown writes into DATE_COLUMN.
        long date = convertDateForDB(rightNow.getTime()).getTime();

        Quotes quote = getQuote(date);
        if(quote == null){
            // pick from the quotes not shown yet
            ArrayList<Quotes> quotes = getFreshQuotes();
            if(quotes.size() == 0){
                // reset db
                resetDB();
                // resetDB has set every shown flag back to 0, so the repeated call chooses from
                // the whole table.
                quote = getQuoteForTheDay();
            }else{
                // pick any quote
                Random r = new Random();
                int index = r.nextInt(quotes.size());
                quote = quotes.get(index);
                // set shown
                setShown(quote.getId(), date);
            }
        }

        return quote;
    }

    private void setShown(int _id, long date){
        ContentValues contentValues = new ContentValues();
        contentValues.put(SHOWN_COLUMN, 1);
        contentValues.put(DATE_COLUMN, date);
        myDataBase.update(DB_TABLE, contentValues, ID_COLUMN + " = ?", new String[]{Integer.toString(_id)});
    }
    /**
     * Only the flags are cleared; the stored dates stay, so a past day's key still matches its old
     * quote.
     */
    private void resetDB(){
        ContentValues contentValues = new ContentValues();
        contentValues.put(SHOWN_COLUMN, 0);
        myDataBase.update(DB_TABLE, contentValues, SHOWN_COLUMN + " = ?", new String[]{"1"});
    }
    /**
     * Returns the quote stored under the given day key, or null when none matches; if several rows
     * share the key, the last one read wins.
     */
    private Quotes getQuote(long date){
        Cursor cursor = myDataBase.rawQuery("select * from " + DB_TABLE + " where " + DATE_COLUMN + "=" + date, null);
        Quotes quote = null;
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false){
            quote = new Quotes();
            quote.setQuoteId(cursor.getInt(cursor.getColumnIndex(ID_COLUMN)));
            quote.setQuoteText(cursor.getString(cursor.getColumnIndex(QUOTE_VALUE_COLUMN)));
            quote.setAuthorName(cursor.getString(cursor.getColumnIndex(AUTHOR_COLUMN)));
            // check if there is translated quote
            SessionManager sessionManager = new SessionManager(myContext);
            String appLanguage = sessionManager.getAppLanguage();
            String identifier = cursor.getString(cursor.getColumnIndex(appLanguage + "_" + IDENTIFIER_COLUMN));
            String verse = cursor.getString(cursor.getColumnIndex(appLanguage + "_" + TEXT_COLUMN));
            // The translation is used only when both the reference and the text exist for the
            // current language; otherwise the default columns stay.
            if(identifier != null && verse != null) {
                quote.setQuoteText(verse);
                quote.setAuthorName(identifier);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return quote;
    }

    /**
     * Collects every row with shown=0, translated the same way as getQuote; an empty list tells
     * getQuoteForTheDay that all quotes are used.
     */
    private ArrayList<Quotes> getFreshQuotes(){
        ArrayList<Quotes> quotes = new ArrayList<>();
        Cursor cursor = myDataBase.rawQuery("select * from " + DB_TABLE + " where " + SHOWN_COLUMN + "=0", null);

        cursor.moveToFirst();
        if(cursor != null){
            while (cursor.isAfterLast() == false){
                Quotes quote = new Quotes();
                quote.setQuoteId(cursor.getInt(cursor.getColumnIndex(ID_COLUMN)));
                quote.setQuoteText(cursor.getString(cursor.getColumnIndex(QUOTE_VALUE_COLUMN)));
                quote.setAuthorName(cursor.getString(cursor.getColumnIndex(AUTHOR_COLUMN)));
                // check if there is translated quote
                SessionManager sessionManager = new SessionManager(myContext);
                String appLanguage = sessionManager.getAppLanguage();
                String identifier = cursor.getString(cursor.getColumnIndex(appLanguage + "_" + IDENTIFIER_COLUMN));
                String verse = cursor.getString(cursor.getColumnIndex(appLanguage + "_" + TEXT_COLUMN));
                if(identifier != null && verse != null) {
                    quote.setQuoteText(verse);
                    quote.setAuthorName(identifier);
                }
                quotes.add(quote);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return quotes;
    }

    /**
     * Formats and reparses with DATE_FORMAT, so 14:37 on some day becomes 00:00 of that day; on a
     * parse failure the original Date, time included, is returned.
     */
    private Date convertDateForDB(Date date){

        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);

        String dateStr = formatter.format(date);
        Date dateOnly = date;

        try {
            dateOnly = formatter.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateOnly;
    }

    /**
     * Steps through ids with wrap-around: with 60 rows, pos 60 plus 1 gives 61, which becomes 1,
     * and pos 1 minus 1 gives 0, which becomes 60. This assumes ids run from 1 to the row count.
     */
    public Quotes getNextQuote(int pos, int increment){
        openWdatabase();
        int qId = pos + increment;
        int totalQuotesCount = getNoOfQuotes();
        if(increment == -1 && qId == 0){
            qId = totalQuotesCount;
        }
        if(increment == 1 && qId == totalQuotesCount + 1){
            qId = 1;
        }

        return fetchQuoteForId(qId);
    }

    /**
     * Counts rows by running a query over the whole table and reading the cursor's row count.
     */
    private int getNoOfQuotes() {
        String countQuery = "SELECT  * FROM " + DB_TABLE;
        Cursor cursor = myDataBase.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();

        return cnt;
    }

    /**
     * Returns null when no row has that id.
     */
    private Quotes fetchQuoteForId(int _id){
        Cursor cursor = myDataBase.rawQuery("select * from " + DB_TABLE + " where " + ID_COLUMN + "=" + _id, null);
        Quotes quote = null;
        cursor.moveToFirst();
        while (cursor.isAfterLast() == false){
            quote = new Quotes();
            quote.setQuoteId(cursor.getInt(cursor.getColumnIndex(ID_COLUMN)));
            quote.setQuoteText(cursor.getString(cursor.getColumnIndex(QUOTE_VALUE_COLUMN)));
            quote.setAuthorName(cursor.getString(cursor.getColumnIndex(AUTHOR_COLUMN)));
            // check if there is translated quote
            SessionManager sessionManager = new SessionManager(myContext);
            String appLanguage = sessionManager.getAppLanguage();
            String identifier = cursor.getString(cursor.getColumnIndex(appLanguage + "_" + IDENTIFIER_COLUMN));
            String verse = cursor.getString(cursor.getColumnIndex(appLanguage + "_" + TEXT_COLUMN));
            if(identifier != null && verse != null) {
                quote.setQuoteText(verse);
                quote.setAuthorName(identifier);
            }
            cursor.moveToNext();
        }
        cursor.close();

        return quote;
    }

    /**
     * Moves the older day-of-month rotation forward. It reads the date value of row qID, and if
     * that differs from today's day of month after 6 a.m., clears that row's flag and marks the
     * next id as shown with today's day number.
     */
    private void updateTime(int qID) {
        openWdatabase();
        try {
            String selectQuery = "SELECT * FROM  " + DB_TABLE + " WHERE _id=" + qID;
            Cursor c = myDataBase.rawQuery(selectQuery, null);
            int dateColumn = c.getColumnIndex(DATE_COLUMN);
            c.moveToFirst();
            if (c != null) {
                // With no matching row the cursor read throws, the catch logs it, and time keeps
                // its previous value.
                time = c.getInt(dateColumn);
            }
            c.close();
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        } finally {
            if (myDataBase != null) {
                // Closed here because each update method called below opens and closes its own
                // connection.
                close();
            }
        }
        Calendar rightNow = Calendar.getInstance();
        int dayOfMonth = rightNow.get(Calendar.DAY_OF_MONTH);
        int hourOfDay = rightNow.get(Calendar.HOUR_OF_DAY);

        // For example a stored 9 on the 10th at 07:00 advances the quote, while the same check at
        // 05:00 changes nothing.
        if (dayOfMonth != time && hourOfDay >= 6) {
            updateShownForId(qID);
            // Ids wrap from 60 back to 1.
            if (qID == 60) {
                qID = 1;
            } else {
                qID = qID + 1;
            }
            updateShown(qID);
            updateDateForId(qID);
            updateDate(qID);
        }
    }

    /**
     * Opening read-only throws SQLiteException when the file is missing, which leaves checkDB
     * null; a successful open is closed at once because only existence is checked.
     */
    private boolean checkDataBase() {

        SQLiteDatabase checkDB = null;

        try {
            String myPath = DB_PATH + DB_NAME;
            checkDB = SQLiteDatabase.openDatabase(myPath, null,
                    SQLiteDatabase.OPEN_READONLY);

        } catch (SQLiteException e) {

            // database doesn't exist yet.
        }

        if (checkDB != null) {

            checkDB.close();

        }

        return checkDB != null;
    }

    /**
     * Copies your database from your local assets-folder to the just created
     * empty database in the system folder, from where it can be accessed and
     * handled. This is done by transferring byte stream.
     */
    private void copyDataBase() throws IOException {

        // Open your local db as the input stream
        InputStream myInput = myContext.getAssets().open(DB_NAME);

        // Path to the just created empty db
        String outFileName = DB_PATH + DB_NAME;

        // Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // Copies in 1 KB chunks until read reports end of stream.
        while ((length = myInput.read(buffer)) > 0) {

            myOutput.write(buffer, 0, length);
        }

        // Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Opens a read-only connection, used by the getters that only query.
     */
    public void openDataBase() throws SQLException {

        // Open the database
        String myPath = DB_PATH + DB_NAME;
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);

    }

    public void openWdatabase() throws SQLException {

        // Open the database
        String myPath = DB_PATH + DB_NAME;
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);

    }

    /**
     * Closes the connection opened by hand as well as any the helper opened itself.
     */
    @Override
    public synchronized void close() {

        if (myDataBase != null)
            myDataBase.close();

        super.close();

    }

    /**
     * Left empty because the schema and rows come from the copied asset, not from SQL run here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Like the other update methods, this opens read-write, logs any failure instead of throwing,
     * and closes in finally.
     */
    public void updateShown(int qID) {
        openWdatabase();
        try {
            String updateQuery = "UPDATE " + DB_TABLE + " SET shown=1" + " WHERE _id=" + qID;
            myDataBase.execSQL(updateQuery);
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        } finally {
            if (myDataBase != null) {
                close();
            }
        }
    }

    public void updateDate(int qID) {
        Calendar c = Calendar.getInstance();
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        openWdatabase();
        try {
            // Writes the plain day of month, for example 10, which updateTime later compares with
            // the current day.
            String updateQuery = "UPDATE " + DB_TABLE + " SET date=" + dayOfMonth + " WHERE _id=" + qID;
            myDataBase.execSQL(updateQuery);
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        } finally {
            if (myDataBase != null) {
                close();
            }
        }
    }

    public void updateShownForId(int qID) {
        openWdatabase();
        try {
            String updateQuery = "UPDATE " + DB_TABLE + " SET shown=0" + " WHERE _id=" + qID;
            myDataBase.execSQL(updateQuery);
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        } finally {
            if (myDataBase != null) {
                close();
            }
        }
    }

    public void updateDateForId(int qID) {
        openWdatabase();
        try {
            // datetime() is SQLite's current timestamp in UTC.
            String updateQuery = "UPDATE " + DB_TABLE + " SET dateadd=datetime()"
                    + " WHERE _id=" + qID;
            myDataBase.execSQL(updateQuery);
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        } finally {
            if (myDataBase != null) {
                close();
            }
        }
    }

    public void updateLikeForId(int quoteLike, int qID) {
        openWdatabase();
        try {
            String updateQuery = "UPDATE " + DB_TABLE + " SET quoteLike=" + quoteLike + " WHERE _id=" + qID;
            myDataBase.execSQL(updateQuery);
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        } finally {
            if (myDataBase != null) {
                close();
            }
        }
    }

    /**
     * Returns the id of the first row with shown=1; with no such row the failed read is logged and
     * the previous quoteID is returned, 0 on a new instance.
     */
    public int getQuoteId() {
        openDataBase();
        try {
            String selectQuery = "SELECT * FROM  " + DB_TABLE + " WHERE shown=1";
            Cursor c = myDataBase.rawQuery(selectQuery, null);

            int idColumn = c.getColumnIndex(ID_COLUMN);
            // read the first shown quote
            c.moveToFirst();
            if (c != null) {
                quoteID = c.getInt(idColumn);
            }
            c.close();
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        } finally {
            if (myDataBase != null) {
                close();
            }
        }
        return quoteID;
    }

    /**
     * Fills quoteText, quoteAuthor and qLike from row qID using the default columns only, without
     * the language lookup.
     */
    public void getDatabaseData(int qID) {
        openDataBase();
        try {
            String selectQuery = "SELECT * FROM  " + DB_TABLE + " WHERE _id=" + qID;
            Cursor c = myDataBase.rawQuery(selectQuery, null);

            int quoteValColumn = c.getColumnIndex(QUOTE_VALUE_COLUMN);
            int authorColumn = c.getColumnIndex(AUTHOR_COLUMN);
            int likeColumn = c.getColumnIndex("quoteLike");
            c.moveToFirst();
            if (c != null) {
                quoteText = c.getString(quoteValColumn);
                quoteAuthor = c.getString(authorColumn);
                qLike = c.getInt(likeColumn);
            }
            c.close();
        } catch (Exception e) {
            Log.e("Error", "Error", e);
        } finally {
            if (myDataBase != null) {
                close();
            }
        }
    }
}
