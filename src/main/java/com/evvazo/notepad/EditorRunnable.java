/*
 * Does slow editor work off the UI thread: it copies the notes database to or from external
 * storage, or renders the editor's text and strokes into a JPEG file. The caller sets cmd and
 * arg1, then runs the object on another thread. run() reports every outcome by sending a message
 * to MyHandler. MyHandler runs on the thread that built the object; it dismisses the activity's
 * progressDlg, then shows an error dialog, opens a share chooser, swaps in the imported database,
 * or shows a toast. The handler reads paths back through activity.runnable, so that field must
 * refer to this instance.
 */
package com.evvazo.notepad;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class EditorRunnable implements Runnable
{
	/**
	 * One of the ACTION_ constants. Any other value makes run() do nothing and send no message, so
	 * the progress dialog stays open.
	 */
	public int cmd = 0;
	/**
	 * Source file for import; target file for export and JPEG output.
	 */
	public String arg1 = ""; // string or path.
	/**
	 * Set by an import to the path of the temporary copy, which the handler then renames over
	 * notepad.db.
	 */
	public String arg2 = "";
	
	protected EditorActivity m_activity;
	protected MyHandler m_handler;
	public EditorRunnable(EditorActivity activity)
	{
		m_activity = activity;
		// A Handler built with no looper argument binds to the constructing thread's looper, so
		// messages sent from run() are handled on that thread.
		m_handler = new MyHandler(activity);
	}
	
	public static final int ACTION_SHARE_AS_JPEG = 102;
	public static final int ACTION_SAVE_AS_JPEG = 103;
	public static final int ACTION_EXPORT_DATABASE = 104;
	public static final int ACTION_IMPORT_DATABASE = 105;

	// Processing messages
	protected static final int MSG_COMPLETED = 0;
	protected static final int MSG_ERROR_MESSAGE = 1;
	protected static final int MSG_JPEG_CREATED = 2;
	protected static final int MSG_DATABASE_COPIED = 3;
	
	static class MyHandler extends Handler
	{
		/**
		 * A weak reference lets queued messages outlive a destroyed activity without keeping it in
		 * memory.
		 */
		private WeakReference <EditorActivity> m_activity;
		public MyHandler(EditorActivity activity) 
		{
			m_activity = new WeakReference <EditorActivity>(activity);
		}
	
		@Override
		public void handleMessage(Message msg)
		{
			EditorActivity activity = m_activity.get();
			super.handleMessage(msg);
			// Any exception while dismissing, including an absent dialog or activity, ends
			// handling, and the message is then dropped.
			try {
				activity.progressDlg.dismiss();
			}
			catch(Exception e) {
				return;
			}
			activity.progressDlg = null;
			if(msg.what == MSG_ERROR_MESSAGE) {
				new AlertDialog.Builder(activity)
	  		      .setTitle(R.string.warning)
	  		      .setMessage((String)msg.obj)
	  		      .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.dismiss();
					}
	  		      })
	  		      .show(); 
			}
			else if(msg.what == MSG_JPEG_CREATED) {
	            Intent share = new Intent(android.content.Intent.ACTION_SEND);
	            share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
	            share.setType("image/jpeg");
	            // Shares the file that run() just wrote at this path.
	            Uri uri = Uri.fromFile(new File(activity.runnable.arg1)); // filePath
	            share.putExtra(Intent.EXTRA_STREAM, uri);
	            activity.startActivity(Intent.createChooser(share, activity.getString(R.string.share)));
			}
			else if(msg.what == MSG_DATABASE_COPIED) {
				// Replace notepad.db with notepad.tmp.
	        	File dbFile = activity.getDatabasePath("notepad.db");
	        	File newDbFile = new File(activity.runnable.arg2);
	        	if(dbFile.exists()) dbFile.delete();
	        	newDbFile.renameTo(dbFile);
	        	// Reopen.
	        	activity.noteList.onCreate();
	        	NoteDatabaseWrapper db = new NoteDatabaseWrapper(activity);
	        	db.readNote(0L);
	        	Toast.makeText(activity, R.string.notice_completed, Toast.LENGTH_LONG).show();
	        	
			}
			else {
				Toast.makeText(activity, R.string.notice_completed, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Characters after which a wrapped line may end.
	 */
	private final char[] m_seps = { ' ', ',', '.', ';', '?', '!', '\r' };
	@Override
	public void run()
	{
		// Declared outside the try so that finally can close them. A second close on an already
		// closed channel has no effect.
		FileChannel src = null, dest = null;
		
		if(cmd == ACTION_IMPORT_DATABASE) {
			// Import database, from external to internal storage.
			File externalFile = new File(arg1); // filePath
			// Copies into a temporary file first, so the live database is replaced only once the
			// copy has finished.
			File internalNewFile = m_activity.getDatabasePath("notepad.tmp");
			arg2 = internalNewFile.getAbsolutePath();
			try {
				src = new FileInputStream(externalFile).getChannel();
				dest = new FileOutputStream(internalNewFile).getChannel();
		        // Copies src.size() bytes into the destination, starting at position 0.
		        dest.transferFrom(src, 0, src.size());
				src.close();
				dest.close();
			} catch (Exception e) {
				 Message msg = new Message();
	         	 msg.what = MSG_ERROR_MESSAGE;
	         	 msg.obj = e.getMessage();
	         	 m_handler.sendMessage(msg);
	         	 return;
			}
			finally {
				try { src.close(); } catch (Exception e) { }
				try { dest.close(); } catch (Exception e) { }
			}
			m_handler.sendEmptyMessage(MSG_DATABASE_COPIED);
		}
		else if(cmd == ACTION_EXPORT_DATABASE) {
			// Export database, from internal to external storage.
			File internalFile = m_activity.getDatabasePath("notepad.db");
			File externalFile = new File(arg1); // filePath
			try {
				src = new FileInputStream(internalFile).getChannel();
				dest = new FileOutputStream(externalFile).getChannel();
		        dest.transferFrom(src, 0, src.size());
				src.close();
				dest.close();
			} catch (Exception e) {
				 Message msg = new Message();
	         	 msg.what = MSG_ERROR_MESSAGE;
	         	 msg.obj = e.getMessage();
	         	 m_handler.sendMessage(msg);
	         	 return;
			}
			finally {
				try { src.close(); } catch (Exception e) { }
				try { dest.close(); } catch (Exception e) { }
			}
			m_handler.sendEmptyMessage(MSG_COMPLETED);
		}
		else if(cmd == ACTION_SHARE_AS_JPEG || cmd == ACTION_SAVE_AS_JPEG) {
			// Create JPEG file.
			Bitmap bmp = null;
			// The image is as wide as the editor and at least as tall; its height grows below to
			// fit all the text.
			int cxMax = m_activity.noteEdit.getWidth();
			int cyMax = m_activity.noteEdit.getHeight();
			int pad = m_activity.getResources().getDimensionPixelSize(R.dimen.cell_padding);
			// Width left for text between the left and right padding.
			int CX = cxMax - 2 * pad;
			float curY = pad;
			float lastH = 0.0f;
			Paint paint = new Paint(
				  Paint.ANTI_ALIAS_FLAG
				| Paint.LINEAR_TEXT_FLAG
				| Paint.SUBPIXEL_TEXT_FLAG);
			paint.setStyle(Paint.Style.FILL);
	        paint.setTextAlign(Paint.Align.LEFT);
	        paint.setTypeface(m_activity.noteEdit.getTypeface());
	        paint.setTextSize(m_activity.noteEdit.getTextSize());
	        
	        // Break text into lines.
	        ArrayList <TextLine> lines = new ArrayList <TextLine>();
	        String sep, str = "";
	        try {
	        	str = m_activity.noteEdit.getText().toString();
	        }
	        catch(OutOfMemoryError e) {
		         Message msg = new Message();
	         	 msg.what = MSG_ERROR_MESSAGE;
	         	 msg.obj = m_activity.getString(R.string.error_out_of_memory);
	         	 m_handler.sendMessage(msg);
	        }
	        boolean isSeparator;
			int len, pos = 0, nLastSep, strLen = str.length();
			while(pos < strLen) {
				TextLine line = new TextLine();
				lines.add(line);
				// Number of characters, starting at pos, whose measured width fits in CX.
				len = paint.breakText(str, pos, strLen, true, CX, null);
				// Check \n.
				for(int n = 0; n < len; n ++) {
					sep = str.charAt(pos + n) + "";
					if(sep.equals("\n")) {
						len = n + 1;
						line.isEndOfLine = true;
						break;
					}
				}
				// Check separator, unless a newline already ended the line.
				if(pos + len < strLen && ! line.isEndOfLine) {
					sep = str.charAt(pos + len) + "";
					if(sep != null) {
						isSeparator = false;
						for(int i = 0; i < m_seps.length; i ++) {
							if(sep.charAt(0) == m_seps[i]) { // sequential separators
								isSeparator = true;
								break;
							}
						}
						if(! isSeparator) {
							// Find a separator from the last character.
							nLastSep = -1;
							for(int i = pos + len - 1; i >= pos; i --) {
								sep = str.charAt(i) + "";
								if(sep != null) {
									isSeparator = false;
									for(int k = 0; k < m_seps.length; k ++) {
										if(sep.charAt(0) == m_seps[k]) {
											isSeparator = true;
											break;
										}
									}
									if(isSeparator) {
										nLastSep = i; 
										break;
									}
								}
							}
							// With no separator in the line, the word is split at the fitted
							// length.
							if(nLastSep >= 0 && nLastSep - pos + 1 < len) 
								len = nLastSep - pos + 1; // Cut word to avoid overflow.
						}
						else {
							// Add a separator character before wrapping the text.
							len ++;
						}
					}
				}
				
				if(pos + len < strLen) {
					line.str = str.substring(pos, pos + len);
				}
				else {
					line.str = str.substring(pos);
				}
				
				pos += len;
				
			    // lastH keeps the tallest line height seen so far, so line spacing never shrinks.
			    // Example: with curY = 10 and lastH = 20, the baseline y is 30, and curY advances
			    // by LINE_SPACING_MULTIPLIER * 20.
			    paint.getTextBounds(line.str, 0, line.str.length(), line.bounds);
			    float H = line.bounds.height();
			    if(H > lastH) lastH = H;
				line.y = curY + lastH;
				curY += NoteDataObject.LINE_SPACING_MULTIPLIER * lastH;
			}
			// Adds bottom padding to match the top padding.
			curY += pad;

			// Create bmp.
			if((int)curY > cyMax) 
				cyMax = (int)curY;
			
			try {
				// RGB_565 uses 2 bytes per pixel and has no alpha channel.
				bmp = Bitmap.createBitmap(cxMax, cyMax, Bitmap.Config.RGB_565);
			}
			catch(OutOfMemoryError e) {
		         Message msg = new Message();
	         	 msg.what = MSG_ERROR_MESSAGE;
	         	 msg.obj = m_activity.getString(R.string.error_out_of_memory);
	         	 m_handler.sendMessage(msg);
	         	 return;
			}
			
			// Create canvas.
			Canvas canvas = new Canvas(bmp);
			
			// Draw background.
			if(m_activity.noteEdit.bgBitmap != null) {
				Bitmap backBitmap = m_activity.noteEdit.bgBitmap;
				float dpX = backBitmap.getWidth() * m_activity.noteEdit.density;
				float dpY = backBitmap.getHeight() * m_activity.noteEdit.density;
				float r = 1.0f / m_activity.noteEdit.density; // px to bitmap pixel
				// Only right and bottom change, so every tile is cut from the image's top-left
				// corner and partial edge tiles are cropped rather than scaled.
				Rect sr = new Rect(0, 0, 1, 1); // seed
				RectF dr = new RectF(0, 0, 1, 1);
				while(dr.top < cyMax) {
					float H = cyMax - dr.top;
					if(H > dpY) 
						H = dpY;
					dr.bottom = dr.top + H;
					sr.bottom = (int)(H * r);
					dr.left = 0;
					while(dr.left < cxMax) {
						float W = cxMax - dr.left;
						if(W > dpX)
							W = dpX;
						dr.right = dr.left + W;
						sr.right = (int)(W * r);
						canvas.drawBitmap(backBitmap, sr, dr, null);
						dr.left = dr.right;
					}
					dr.top = dr.bottom;
				}
			}
			
			// Draw behind lines.
			paint.setDither(true); 
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
	        for(int i = 0; i < m_activity.noteEdit.splines.size(); i ++) {
	        	NoteDataObject.Spline spline = m_activity.noteEdit.splines.get(i);
	        	if(! spline.isBack) 
	        		continue;
	        	paint.setColor(spline.color);
				// Stroke widths are kept in dp and converted with the editor's density.
				paint.setStrokeWidth(spline.dpWidth * m_activity.noteEdit.density);
				canvas.drawPath(spline.path, paint);
	        }
			
			// Draw text lines.
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(m_activity.noteEdit.getCurrentTextColor());
	        for(int i = 0; i < lines.size(); i ++) {
	        	TextLine line = lines.get(i);
	        	if(line.str.length() > 0)
	        		canvas.drawText(line.str.trim(), pad, line.y, paint);
	        }
			
	        // Draw lines.
			paint.setStyle(Paint.Style.STROKE);
	        for(int i = 0; i < m_activity.noteEdit.splines.size(); i ++) {
	        	NoteDataObject.Spline spline = m_activity.noteEdit.splines.get(i);
	        	if(spline.isBack) 
	        		continue;
	        	paint.setColor(spline.color);
				paint.setStrokeWidth(spline.dpWidth * m_activity.noteEdit.density);
				canvas.drawPath(spline.path, paint);
	        }
			
	        // Compress to JPEG file.
			File outputFile = new File(m_activity.runnable.arg1); // filePath
	        // Removes any old file so that it is replaced rather than appended to.
	        if(outputFile.exists()) outputFile.delete();
	        
	        // Save as JPEG.
	        BufferedOutputStream bos = null;
	        try {
				bos = new BufferedOutputStream(new FileOutputStream(outputFile));
				// JPEG quality 100, the highest the encoder accepts.
				bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                bos.flush();
                bos.close();
                bmp.recycle();
			} catch (Exception e) {
	    		// Deletes any partly written file so that no broken image is left behind.
	    		if(outputFile.exists()) outputFile.delete();
        		 Message msg = new Message();
	         	 msg.what = MSG_ERROR_MESSAGE;
	         	 msg.obj = e.getMessage();
	         	 m_handler.sendMessage(msg);
			}
			finally {
				try { bos.close(); } catch (Exception e) { }
			}
	        
	        if(cmd == ACTION_SHARE_AS_JPEG)
	        	 m_handler.sendEmptyMessage(MSG_JPEG_CREATED);
	        else
	        	 m_handler.sendEmptyMessage(MSG_COMPLETED);
		}
	}
	
	/**
	 * One wrapped line of the rendered text: its characters, its baseline y, whether a newline
	 * ended it, and the bounds buffer that getTextBounds fills.
	 */
	static class TextLine {
		public String str = "";
		public float y = 0;
		public boolean isEndOfLine = false;
		public Rect bounds = new Rect();
	}
}
