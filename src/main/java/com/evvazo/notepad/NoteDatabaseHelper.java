package com.evvazo.notepad;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.ByteBuffer;

public class NoteDatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "notepad.db";
    /**
     * Raising this calls onUpgrade(). The onCreate() schema and the version-1 upgrade must produce
     * the same tables.
     */
    public static final int DB_VERSION = 2;

    public String errorMessage = "";   

    public NoteDatabaseHelper(Context context) {
        // Calls the super constructor, requesting the default cursor factory.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sqlStr;
        
        StringBuilder query = new StringBuilder("CREATE TABLE Notes (");
        query.append("NoteID      INTEGER PRIMARY KEY,");
        query.append("Title       TEXT,");
        query.append("FileName    TEXT,");
        query.append("FilePath    TEXT,");
        query.append("Note        TEXT,");
        query.append("CreateTime  DATETIME,");
        query.append("Splines     BLOB,");
        query.append("FolderID    INTEGER,");
        query.append("IndexValue  INTEGER)");
        sqlStr = query.toString();
        // A failure is left in errorMessage and thrown on, so the caller's transaction is rolled
        // back and the database is created again on the next open.
        errorMessage = "";
        try {
            db.execSQL(sqlStr);
        }
        catch(Exception ex) {
            errorMessage = ex.getMessage();
            throw ex;
        }
        
        query = new StringBuilder("CREATE TABLE Folders (");
        query.append("FolderID    INTEGER PRIMARY KEY,");
        query.append("Title       TEXT,");
        query.append("IndexValue  INTEGER)");
        sqlStr = query.toString();
        try {
            db.execSQL(sqlStr);
        }
        catch(Exception ex) {
            errorMessage = ex.getMessage();
            throw ex;
        }
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 is migrated in place. Any other old version loses all notes and folders.
        if (oldVersion == 1) {
            // Adds the columns Splines, FolderID and IndexValue to Notes and
            // creates the Folders table. Splines is set to an empty spline
            // list, FolderID to 0 and IndexValue to NoteID * 100.

            String sqlStr;

            sqlStr = "CREATE TABLE Folders (FolderID    INTEGER PRIMARY KEY,"
                    + "Title       TEXT,IndexValue  INTEGER)";
            errorMessage = "";
            try {
                db.execSQL("ALTER TABLE Notes ADD COLUMN Splines BLOB");
                db.execSQL("ALTER TABLE Notes ADD COLUMN FolderID INTEGER");
                db.execSQL("ALTER TABLE Notes ADD COLUMN IndexValue INTEGER");


                // Converts All Data
                ByteBuffer buffer = ByteBuffer.allocate(4); // An integer value (4 bytes)
                buffer.putInt(0);
                ContentValues cv = new ContentValues();
                cv.put("Splines", buffer.array());
                db.update("Notes", cv, null, null);

                db.execSQL("UPDATE Notes SET FolderID = 0");

                // For example, NoteID 7 gets IndexValue 700.
                db.execSQL("UPDATE Notes SET IndexValue = NoteID * 100");

                                
                // Folders is created last. A failure is thrown on, so the whole upgrade is rolled
                // back and tried again on the next open.
                db.execSQL(sqlStr);
            }
            catch(Exception ex) {
                errorMessage = ex.getMessage();
                throw ex;
            }
        }
        else {
            // No catch here: a failure in this branch propagates out of onUpgrade().
            db.execSQL("DROP TABLE IF EXISTS Folders");
            db.execSQL("DROP TABLE IF EXISTS Notes");
            onCreate(db);
        }
    }

    /**
     * Returns the new row ID, or 0 if the database cannot be opened or the insert fails.
     */
    public long addFolder(String title, long indexValue) {
        SQLiteDatabase db;
        try {
            db = this.getWritableDatabase();
        }
        catch(Exception ex) {
            errorMessage = ex.getMessage();
            return 0L;
        }

        ContentValues cv = new ContentValues();
        cv.put("Title", title);
        // The value is passed as text. SQLite stores it as an integer because the column has
        // INTEGER affinity.
        cv.put("IndexValue", Long.toString(indexValue));
        
        long ret = 0L;

        try {
            ret = db.insertOrThrow("Folders", null, cv);
        }
        catch(SQLException sqlex) {
            errorMessage = sqlex.getMessage();
        }
        // The database is closed after each insert. The next call reopens it through
        // getWritableDatabase().
        db.close();     
        return ret;
    }

}
