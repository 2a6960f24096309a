/*
 * Stores and loads notes in a SQLite "Notes" table and keeps the editor and the note list in step
 * with it. readNote fills the activity's note editor from one row, decodes the binary "Splines"
 * blob and rebuilds each stroke's path and bounding box in pixels. saveCurrentNote encodes the
 * strokes in the same layout and inserts a new row or updates the current one, then patches the
 * adapter of the activity's note list. Each method opens its own database handle and closes it on
 * every exit path. Failures return false and leave a text in the helper's errorMessage, which
 * getMessage exposes.
 */
package com.evvazo.notepad;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NoteDatabaseWrapper {

	/**
	 * The activity whose noteEdit and noteList every method reads and writes, so it must outlive
	 * this wrapper.
	 */
	protected EditorActivity m_activity;
	/**
	 * Supplies database handles and holds the last error text; only readNote clears that text, so
	 * a message from an earlier failure stays until it is overwritten.
	 */
	protected NoteDatabaseHelper m_helper;
    
    public NoteDatabaseWrapper(EditorActivity activity) {
        m_activity = activity;
        m_helper = new NoteDatabaseHelper(activity);
    } 
    
    public String getMessage() {
        return m_helper.errorMessage;
    }
    
    /**
     * Reads note from database according to note ID.
     * If argument == 0, reads last note in database.
     * If meets an exception or the database is empty, returns false.
     * 
     * @param id note ID
     * @return boolean
     */
    public boolean readNote(long id) {
        // MAX over an empty table still returns one row, whose value reads back as 0, so the
        // readID == 0 test below is what detects an empty table.
        String sqlStr = "select max(NoteID) as LastID from Notes";
        SQLiteDatabase db = m_helper.getReadableDatabase();
        long readID = id;
        m_helper.errorMessage = ("");
        // The editor is reset before any query, so on a false return it is left empty and its
        // noteID is not restored.
        m_activity.noteEdit.reset();
        Cursor c;
        if (id == 0) {
            try {
                c = db.rawQuery(sqlStr, new String[]{});
            }
            catch (SQLException e) {
                m_helper.errorMessage = (e.getMessage());
                db.close();
                return false;
            }

            //Retrieve the last NoteID which is the maximum.
            if (!c.moveToFirst())
                readID = 0;
            else {
                int columnIndex = c.getColumnIndex("LastID");
                readID = c.getLong(columnIndex);
            }
            if (readID == 0) {
                c.close();
                db.close();
                //If the database is empty, delete it.
                m_activity.deleteDatabase("notepad.db");
                m_helper.errorMessage = (m_activity.getString(R.string.notice_database_empty));
                return false;
            }
            c.close();
        }
        // The id is a long converted with Long.toString, so only digits and a minus sign can reach
        // the SQL text.
        sqlStr = "select * from Notes where NoteID=" + Long.toString(readID);
        try {
            c = db.rawQuery(sqlStr, new String[]{});
        }
        catch (SQLException e) {
            m_helper.errorMessage = (e.getMessage());
            db.close();
            return false;
        }

        //If cannot find the record.
        if (!c.moveToFirst()) {
            m_helper.errorMessage = (m_activity.getString(R.string.warning_note_not_found));
            c.close();
            db.close();
            return false;
        }

        byte[] blob = null;
        int columnIndex = 0;
        try {
            m_activity.noteEdit.setText(c.getString(c.getColumnIndex("Note")));
            m_activity.noteEdit.title = c.getString(c.getColumnIndex("Title"));
            m_activity.noteEdit.fileName = c.getString(c.getColumnIndex("FileName"));
            m_activity.noteEdit.filePath = c.getString(c.getColumnIndex("FilePath"));
            columnIndex = c.getColumnIndex("Splines");
            // A NULL Splines column means the note has no strokes, and blob stays null so decoding
            // is skipped.
            if (!c.isNull(columnIndex))
                blob = c.getBlob(columnIndex);
        }
        catch (SQLException e) {
            m_helper.errorMessage = (e.getMessage());
            db.close();
            return false;
        }
        c.close();
        db.close();

        // noteID is set only after the row has been read, so the editor never carries an id whose
        // text failed to load.
        m_activity.noteEdit.noteID = readID;
        
        if (blob != null) {
            // Blob layout, big-endian as ByteBuffer defaults: a stroke count, then per stroke
            // point count, color, dpWidth and an isBack flag as four ints, then x,y floats for
            // each point. It must match the layout written by saveCurrentNote.
            ByteBuffer buffer = ByteBuffer.wrap(blob);
            NoteDataObject.Spline spline;
            int numOfSplines = buffer.getInt();
            for (int i=0; i<numOfSplines; i++) {
            	int p = buffer.getInt();
            	spline = new NoteDataObject.Spline(p);
            	m_activity.noteEdit.splines.add(spline);
            	spline.color = buffer.getInt();
            	spline.dpWidth = buffer.getInt();
            	if (buffer.getInt() > 0)
            		spline.isBack = true;
            	for (int j=0; j<p; j++) {
            		spline.dpPts[j].x = buffer.getFloat();
            		spline.dpPts[j].y = buffer.getFloat();
            	}
            	// Process path...
            	float x = spline.dpPts[0].x * m_activity.noteEdit.density;
            	float y = spline.dpPts[0].y * m_activity.noteEdit.density;
            	// The box starts as the first point, so a coordinate can never be both left of
            	// left and right of right; that is why else-if is enough below.
            	spline.bBox.left = x;
				spline.bBox.right = x;
				spline.bBox.top = y;
				spline.bBox.bottom = y;
				spline.path.moveTo(x, y);
				float lastx = x;
				float lasty = y;
				int lastPoint = p-1;
				for (int j=1; j<lastPoint; j++) {
					x = spline.dpPts[j].x * m_activity.noteEdit.density;
					y = spline.dpPts[j].y * m_activity.noteEdit.density;
					if (x < spline.bBox.left)
						spline.bBox.left = x;
					else if (x > spline.bBox.right)
						spline.bBox.right = x;
					if (y < spline.bBox.top)
						spline.bBox.top = y;
					else if (y > spline.bBox.bottom)
						spline.bBox.bottom = y;
					// Smooths the stroke by using the previous point as the control point and the
					// midpoint as the end. Example at density 1 with points (0,0),(10,0),(20,10):
					// moveTo(0,0), quadTo(0,0,5,0), then lineTo(20,10) below.
					spline.path.quadTo(lastx, lasty, (x+lastx)/2, (y+lasty)/2);
					lastx = x;
					lasty = y;
				}
				x = spline.dpPts[lastPoint].x * m_activity.noteEdit.density;
				y = spline.dpPts[lastPoint].y * m_activity.noteEdit.density;
				if (x < spline.bBox.left)
					spline.bBox.left = x;
				else if (x > spline.bBox.right)
					spline.bBox.right = x;
				if (y < spline.bBox.top)
					spline.bBox.top = y;
				else if (y > spline.bBox.bottom)
					spline.bBox.bottom = y;
				// The final point is joined with a straight line so the path ends exactly on it.
				spline.path.lineTo(x, y);
				// Growing the box by the full stroke width on every side makes it cover the drawn
				// line's thickness, not just the point centres.
				float width = spline.dpWidth * m_activity.noteEdit.density;
				spline.bBox.left -= width;
				spline.bBox.right += width;
				spline.bBox.top -= width;
				spline.bBox.bottom += width;
	        }
        }
        return true;
    }
      
    /**
     * Deletes note from database according to argument: note ID.
     * If meets an exception, returns false.
     * 
     * @param id note ID
     * @return boolean
     */
    public boolean deleteNote(long id) {
        SQLiteDatabase db = m_helper.getWritableDatabase();
        // Deleting an id that matches no row still returns true; only an SQLException gives false.
        String sqlStr = "delete from Notes where NoteID=" + Long.toString(id);
        try {
            db.execSQL(sqlStr);
        }
        catch (SQLException e) {
            m_helper.errorMessage = (e.getMessage());
            db.close();
            return false;
        }
        db.close();
        return true;
    }
        
    /**
     * Saves the current note to the database.
     * If meets any exception, returns false. 
     *
     * @return boolean
	 */
	public boolean saveCurrentNote() {
		// noteID 0 marks a note that has no row yet, so it is inserted; any other id updates the
		// existing row.
		if (m_activity.noteEdit.noteID == 0) {
			int length = 4;
			ByteBuffer buffer;
			int i, j;
			NoteDataObject.Spline spline;
			for (i=0; i<m_activity.noteEdit.splines.size(); i++) {
				spline = m_activity.noteEdit.splines.get(i);
				// Each stroke takes 16 bytes of header plus 8 bytes per point (shift by 3).
				// Example: one stroke of 3 points gives 4 + 16 + 24 = 44 bytes.
				length += 16;
				length += spline.dpPts.length << 3;
			}
			buffer = ByteBuffer.allocate(length);
			buffer.putInt(m_activity.noteEdit.splines.size());
			for (i=0; i<m_activity.noteEdit.splines.size(); i++) {
				spline = m_activity.noteEdit.splines.get(i);
				buffer.putInt(spline.dpPts.length);
				buffer.putInt(spline.color);
				buffer.putInt(spline.dpWidth);
				if (spline.isBack)
					buffer.putInt(1);
				else
					buffer.putInt(0);
				for (j=0; j<spline.dpPts.length; j++) {
					buffer.putFloat(spline.dpPts[j].x);
					buffer.putFloat(spline.dpPts[j].y);
				}
			}
			String content = "";
			try {
				// Reading a very long text can exhaust memory; that is reported as an error rather
				// than allowed to crash the save.
				content = m_activity.noteEdit.getText().toString();
			}
			catch (OutOfMemoryError e) {
				m_helper.errorMessage = (m_activity.getResources().getString(R.string.error_out_of_memory));
				return false;
			}
			SQLiteDatabase db;
			try {
				db = m_helper.getWritableDatabase();
			}
			catch (Exception e) {
				m_helper.errorMessage = (e.getMessage());
				return false;
			}
			long indexValue = 0;
			String sqlStr = "select max(IndexValue) as LastIndex from Notes";
			Cursor c;
			try {
				c = db.rawQuery(sqlStr, new String[]{});
			}
			catch (SQLException e) {
		        m_helper.errorMessage = (e.getMessage());
		        db.close();
		        return false;
		    }
			if (c.moveToFirst()) {
		        int columnIndex = c.getColumnIndex("LastIndex");
		        indexValue = c.getLong(columnIndex);
			}
			c.close();
			// A new note's IndexValue is one INDEX_INCREMENT above the current maximum; an empty
			// table gives INDEX_INCREMENT itself.
			indexValue += SettingsActivity.INDEX_INCREMENT;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date now = new Date();
			String nowStr = formatter.format(now);
			if (m_activity.noteEdit.title.equals("")) {
				//Extract the first few characters as title, if failed use now.
				try {
					// Example: a 30-character text gives its first 24 characters plus "...", 27
					// characters in all; an empty text gets the untitled string.
					if (content.length() > 24) { 
						m_activity.noteEdit.title = 
							(content.substring(0, 24) +
							"...");
					}
					else if (content.length() > 0)
						m_activity.noteEdit.title = content;
					else
						m_activity.noteEdit.title = (m_activity.getResources().getString(R.string.untitled));
				}
				catch (IndexOutOfBoundsException e) {
					m_activity.noteEdit.title = ("note: " + nowStr);
				}
				catch (OutOfMemoryError e) {
					m_helper.errorMessage = (m_activity.getResources().getString(R.string.error_out_of_memory));
					db.close();
					return false;
				}
			}
			if (m_activity.noteEdit.fileName.equals("")) {
				SimpleDateFormat fileNameFormatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.getDefault());
				// The default file name carries the save time to the minute, for example
				// note-<date>_<hh-mm>.txt.
				m_activity.noteEdit.fileName = ("note-" + fileNameFormatter.format(now) + ".txt");
			}
			ContentValues cv = new ContentValues();
			cv.put("Title", m_activity.noteEdit.title);
			cv.put("FileName", m_activity.noteEdit.fileName);
			cv.put("FilePath", m_activity.noteEdit.filePath);
			cv.put("Note", content);
			cv.put("CreateTime", nowStr);
			cv.put("Splines", buffer.array());
			// New notes always go into folder 0.
			cv.put("FolderID", "0");
			cv.put("IndexValue", Long.toString(indexValue));
			long newID = 0;
			try {
				newID = db.insertOrThrow("Notes", null, cv);
			}
			catch (SQLException e) {
				m_helper.errorMessage = (e.getMessage());
		        db.close();
				return false;
			}
			// Storing the new row id makes the next save take the update branch instead of
			// inserting again.
			m_activity.noteEdit.noteID = newID;
			db.close();
			NoteListView.Item item = new NoteListView.Item();
			item.dbID = newID;
			item.title = m_activity.noteEdit.title;
			item.createTime = nowStr;
			item.indexValue = indexValue;
			NoteListAdapter adapter = (NoteListAdapter)(m_activity.noteList.getAdapter());
			boolean itemInserted = false;
			// The new item goes in front of the first top-level non-folder item, so it follows the
			// leading folders and heads the loose notes; if none exists it is appended.
			for (i=0; i<adapter.getCount(); i++) {
				NoteListView.Item succeeder = adapter.getItem(i);
				if (!succeeder.isFolder && (succeeder.parent == null)) {
					adapter.insert(item, i);
					itemInserted = true;
					break;
				}
			}
			if (!itemInserted)
				adapter.add(item);
			adapter.notifyDataSetChanged();
			
		}
		else {
			SQLiteDatabase db;
			try {
				db = m_helper.getWritableDatabase();
			}
			catch (Exception e) {
				m_helper.errorMessage = (e.getMessage());
				return false;
			}
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date now = new Date();
			String nowStr = formatter.format(now);
			ContentValues cv = new ContentValues();
			// CreateTime is overwritten on every save, so it records the last save time and not
			// creation.
			cv.put("CreateTime", nowStr);
			// Only changed parts are written: Note when the text changed and Splines when the
			// strokes changed; unchanged columns keep their stored values.
			if (m_activity.noteEdit.textIsModified) {
				String content;
				try {
					content = m_activity.noteEdit.getText().toString();
				}
				catch (OutOfMemoryError e) {
					m_helper.errorMessage = (m_activity.getResources().getString(R.string.error_out_of_memory));
					db.close();
					return false;
				}
				cv.put("Note", content);
			}
			if (m_activity.noteEdit.splineIsModified) {
				int length = 4;
				ByteBuffer buffer;
				int i, j;
				NoteDataObject.Spline spline;
				for (i=0; i<m_activity.noteEdit.splines.size(); i++) {
					spline = m_activity.noteEdit.splines.get(i);
					length += 16;
					length += spline.dpPts.length << 3;
				}
				buffer = ByteBuffer.allocate(length);
				buffer.putInt(m_activity.noteEdit.splines.size());
				for (i=0; i<m_activity.noteEdit.splines.size(); i++) {
					spline = m_activity.noteEdit.splines.get(i);
					buffer.putInt(spline.dpPts.length);
					buffer.putInt(spline.color);
					buffer.putInt(spline.dpWidth);
					if (spline.isBack)
						buffer.putInt(1);
					else
						buffer.putInt(0);
					for (j=0; j<spline.dpPts.length; j++) {
						buffer.putFloat(spline.dpPts[j].x);
						buffer.putFloat(spline.dpPts[j].y);
					}
				}
				cv.put("Splines", buffer.array());
			}
			try {
				// Unlike deleteNote, the id is passed as a bound argument.
				db.update("Notes", cv, "NoteID=?", new String[]{Long.toString(m_activity.noteEdit.noteID)});
			}
			catch (SQLException e) {
				m_helper.errorMessage = (e.getMessage());
		        db.close();
				return false;
			}
			db.close();
			//Update time stamp in ListView
			NoteListAdapter adapter = (NoteListAdapter)(m_activity.noteList.getAdapter());
			NoteListView.Item item, child;
			boolean itemIsFound = false;
			// The saved note may sit at the top level or inside a folder's children, so both are
			// searched; itemIsFound lets a match in a child list end the outer loop too.
			for (int i=0; i<adapter.getCount(); i++) {
				item = adapter.getItem(i);
				if (item.isFolder) {
					for (int j=0; j<item.children.size(); j++) {
						child = item.children.get(j);
						if (child.dbID == m_activity.noteEdit.noteID) {
							child.createTime = nowStr;
							// viewHolder is null when the row has no view, so only the item's
							// field changes and the label is refreshed when the row is next shown.
							if (child.viewHolder != null) {
								TextView tv = (TextView)child.viewHolder.findViewById(R.id.createtime_label);
								tv.setText(nowStr);
							}
							itemIsFound = true;
							break;
						}
					}
				}
				else {
					if (item.dbID == m_activity.noteEdit.noteID) {
						item.createTime = nowStr;
						if (item.viewHolder != null) {
							TextView tv = (TextView)item.viewHolder.findViewById(R.id.createtime_label);
							tv.setText(nowStr);
						}
						break;
					}
				}
				if (itemIsFound)
					break;
			}
		}
		// The modified flags are cleared only here, after a successful insert or update; every
		// failure returns earlier and leaves them set so the next save writes again.
		m_activity.noteEdit.textIsModified = false;
		m_activity.noteEdit.splineIsModified = false;
		return true;
	}
}
