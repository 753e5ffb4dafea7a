/*
 * Keeps a local SQLite table of downloads that are still in progress, one row per queued file. A
 * background service uses it to map a download manager id back to the song number, final file name
 * and temporary name once that download ends. Rows are inserted when a download is queued, read
 * back by scanning all rows, and deleted by row id when the download finishes. An empty table
 * means there is no work left. Callers own the returned cursors and must close them.
 */
package com.selnenia.ptisongs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "db_ppp_downloads";

    // Table Names
    public static final String TABLE_NAME = "tbl_downloads";

    // Common column names
    public static final String COLUMN_ID = "_id";
    /**
     * Holds the download manager reference cast to int; lookups compare against the same cast, so
     * the values still line up.
     */
    public static final String DOWNLOAD_ID = "download_id";
    public static final String COLUMN_SONG_NO = "song_no";
    public static final String COLUMN_SONG_NAME = "song_name";
    /**
     * Name the file has while downloading, kept so it can be renamed or cleaned up later.
     */
    public static final String COLUMN_TEMP_NAME = "temp_name";

    // Table Create Statements
    public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + "(" + COLUMN_ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + DOWNLOAD_ID + " INTEGER," + COLUMN_SONG_NO
            + " INTEGER," + COLUMN_SONG_NAME + " TEXT," + COLUMN_TEMP_NAME + " TEXT" + ")";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Raising the version therefore discards every pending download row rather than migrating
        // it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    public long insertDownloadSong(int downloadId, int songNo, String songName, String tempName) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_ID, downloadId);
        values.put(COLUMN_SONG_NO, songNo);
        values.put(COLUMN_SONG_NAME, songName);
        values.put(COLUMN_TEMP_NAME, tempName);

        // insert returns the new row id, or -1 if the row could not be written.
        long id = db.insert(TABLE_NAME, null, values);
        db.close();
        return id;
    }

    public Cursor getDownloadSong(long id) {
        SQLiteDatabase db = getReadableDatabase();

        // Matches one row by primary key with the id passed as a bound argument; the caller must
        // move the cursor and close it.
        return db.query(TABLE_NAME, new String[]{COLUMN_ID, DOWNLOAD_ID, COLUMN_SONG_NAME, COLUMN_SONG_NO, COLUMN_TEMP_NAME}, COLUMN_ID + "=?", new String[]{String.valueOf(id)}, null, null, null, null);
    }

    public Cursor getAllDownloads() {
        SQLiteDatabase db = getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + TABLE_NAME + ";";
        return db.rawQuery(selectQuery, null);
    }

    public int getDownloadCount() {
        SQLiteDatabase db = getReadableDatabase();
        // The count comes from loading every row and reading the cursor's size; zero means no
        // download is pending.
        String countQuery = "SELECT  * FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public int updateDownloadedSong(long id, int downloadId, int songNo, String songName, String tempName) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_ID, downloadId);
        values.put(COLUMN_SONG_NO, songNo);
        values.put(COLUMN_SONG_NAME, songName);
        values.put(COLUMN_TEMP_NAME, tempName);

        // Returns the number of rows changed, which is 0 when no row has that id.
        return db.update(TABLE_NAME, values, COLUMN_ID + " = " + id, null);
    }

    public void deleteDownloadedSong(String colName, long id) {
        SQLiteDatabase db = getWritableDatabase();
        // The caller chooses the column; an id of -1 matches no row, since autoincrement ids start
        // at 1.
        db.delete(TABLE_NAME, colName + " = " + id, null);
        db.close();
    }

}
