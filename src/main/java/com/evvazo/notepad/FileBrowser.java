package com.evvazo.notepad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks a file for EditorActivity. The "request" extra tells the job: 101 opens a file, a tap on
 * it chooses it; 102 to 104 save under the name field ("filename" extra) in the current folder.
 * The answer carries the extras filename, path and encoding.
 */
public class FileBrowser extends Activity {

	private int m_request;
	private File m_dir;
	// Entries of the current folder, in list order; the first is the parent when there is one.
	private ArrayList<File> m_files = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_browser);

		Bundle extras = getIntent().getExtras();
		m_request = extras.getInt("request");
		String path = extras.getString("path");
		File dir = (path != null) ? new File(path) : Environment.getExternalStorageDirectory();

		EditText nameText = (EditText) findViewById(R.id.filename_text);
		if (m_request == 101) {
			nameText.setVisibility(View.GONE);
			findViewById(R.id.choose_button).setVisibility(View.GONE);
		} else
			nameText.setText(extras.getString("filename"));

		ListView list = (ListView) findViewById(R.id.file_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				File file = m_files.get(pos);
				if (file.isDirectory())
					showFolder(file);
				else if (m_request == 101)
					answer(file.getName());
			}
		});
		showFolder(dir);
	}

	private void showFolder(File dir) {
		m_dir = dir;
		setTitle(dir.getPath());
		m_files.clear();
		ArrayList<String> names = new ArrayList<>();
		if (dir.getParentFile() != null) {
			m_files.add(dir.getParentFile());
			names.add("..");
		}
		File[] files = dir.listFiles();
		if (files == null) files = new File[0];
		Arrays.sort(files);
		// Folders first, then files.
		for (File f : files)
			if (f.isDirectory()) {
				m_files.add(f);
				names.add(f.getName() + "/");
			}
		for (File f : files)
			if (!f.isDirectory()) {
				m_files.add(f);
				names.add(f.getName());
			}
		ListView list = (ListView) findViewById(R.id.file_list);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	public void onChooseClicked(View v) {
		answer(((EditText) findViewById(R.id.filename_text)).getText().toString().trim());
	}

	private void answer(String fileName) {
		if (fileName.length() == 0) {
			Toast.makeText(this, R.string.warning_file_not_selected, Toast.LENGTH_SHORT).show();
			return;
		}
		Spinner encoding = (Spinner) findViewById(R.id.encoding_spinner);
		Intent intent = new Intent();
		intent.putExtra("filename", fileName);
		intent.putExtra("path", m_dir.getAbsolutePath());
		intent.putExtra("encoding", encoding.getSelectedItem().toString());
		setResult(RESULT_OK, intent);
		finish();
	}
}
