/*
 * Lets the user search note text and pick a result. Pressing the keyboard action or the search
 * button copies the trimmed query into the static Adapter.token. It then builds a new Adapter,
 * whose constructor reads that token, queries the Notes table in descending IndexValue order and
 * fills the list. Tapping a row returns RESULT_OK with that note's ID in the "NoteID" extra, and
 * the back button returns RESULT_CANCELED; both end the activity.
 */
package com.evvazo.notepad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class SearchActivity extends Activity {
	public SearchActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		EditText edit = (EditText)findViewById(R.id.search_textbox);
		// Any editor action, whatever its actionId, hides the soft keyboard and runs the same
		// search as the button; returning true marks the action as handled.
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				onSearchClicked(null);
				return true;
			}
		});
		ListView list = (ListView)findViewById(R.id.notelist);
		// The id argument comes from Adapter.getItemId, so it is the note's database ID rather
		// than the row position.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Intent intent = new Intent(SearchActivity.this, EditorActivity.class);
				intent.putExtra("NoteID", id);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		AdView adView = (AdView)this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}


	/**
	 * The editor listener calls this with a null view, so the method must not use its argument. An
	 * empty query leaves the current list untouched. The query is cut at its first apostrophe
	 * before it goes into the SQL text, so "ab'c" becomes "ab"; a query that starts with an
	 * apostrophe runs no search at all.
	 */
	public void onSearchClicked(View view) {
		EditText edit = (EditText)findViewById(R.id.search_textbox);
		Adapter.token = edit.getText().toString().trim();
		if (Adapter.token.length() != 0) {
			int pos = Adapter.token.indexOf('\'');
			if (pos != 0) {
				if (pos != -1) Adapter.token = Adapter.token.substring(0, pos);
				ListView list = (ListView)findViewById(R.id.notelist);
				// A new adapter is built on each search because the query runs only in the
				// constructor.
				Adapter adapter = new Adapter(this);
				list.setAdapter(adapter);
			}
		}
	}

	
	public void onClearClicked(View view) {
		((EditText)findViewById(R.id.search_textbox)).setText("");
	}

	public void onBackClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	
	
	/**
	 * Loads its whole result list once, at construction, and serves rows from memory.
	 */
	public static class Adapter extends BaseAdapter {

		public static class Item {
			public long noteID = 0;
			public String title = "";
			public String createTime = "";
			
			View view = null;
		}
		
		
		/**
		 * Shared by every Adapter instance and read only in the constructor, so it must be set
		 * before one is built; an empty token lists all notes.
		 */
		public static String token = "";
		
		private Context m_context = null;
		private ArrayList<Item> m_notes = null;
		
		public Adapter(Context context) {
			m_context = context;
			m_notes = new ArrayList<Item>();
			String sqlStr = "select NoteID, Title, CreateTime from Notes";
			// With token "milk" the clause becomes where Note like '%milk%', a substring match on
			// the note body.
			if (token.length() != 0) {
				sqlStr += " where Note like '%" + token + "%'";
			}
			sqlStr += " order by IndexValue desc";
			NoteDatabaseHelper helper = new NoteDatabaseHelper(m_context);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db.rawQuery(sqlStr, new String[0]);
			} catch (SQLException ex) {
				Toast.makeText(m_context, ex.getMessage(), Toast.LENGTH_SHORT).show();
				db.close();
				return;
			}
			// moveToFirst returns false on an empty result, so no rows are added.
			boolean bMoreRecord = cursor.moveToFirst();
			while (bMoreRecord) {
				Item item = new Item();
				item.noteID = cursor.getLong(cursor.getColumnIndex("NoteID"));
				item.title = cursor.getString(cursor.getColumnIndex("Title"));
				item.createTime = cursor.getString(cursor.getColumnIndex("CreateTime"));
				m_notes.add(item);
				bMoreRecord = cursor.moveToNext();
			}
			cursor.close();
			db.close();
		}
		
		
		@Override
		public int getCount() {
			return m_notes.size();
		}

		@Override
		public long getItemId(int pos) {
			// Returning the note ID here is what gives onItemClick its id argument.
			return m_notes.get(pos).noteID;
		}

		@Override
		public Object getItem(int pos) {
			return m_notes.get(pos);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// A recycled row view is reused, and only its two labels are rewritten.
			View v = view;
			if (v == null) {
				LayoutInflater inflater = 
						(LayoutInflater)m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.note_row, null);
			}
			TextView tv = (TextView)v.findViewById(R.id.title_label);
			tv.setText(m_notes.get(pos).title);
			tv = (TextView)v.findViewById(R.id.createtime_label);
			tv.setText(m_notes.get(pos).createTime);
			m_notes.get(pos).view = v;
			return v;
		}
		
	}
}
