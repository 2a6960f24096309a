/*
 * Lets the user choose background, text colour, typeface and text size for notes, and previews
 * each choice live on the editor view. Each setting except text size is stored in the default
 * shared preferences as an index into one of the parallel static arrays. Text size is stored as a
 * float. onCreate reads the stored values into fields, and the click, radio and seek-bar handlers
 * change only those fields and the preview. onOkClicked writes all four values to preferences,
 * while onBackClicked discards them.
 */
package com.evvazo.notepad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class SettingsActivity extends Activity {
	public final static boolean DEBUG = false;
	
	public final static boolean ADVIEW_ENABLED = true;
	
	public final static int BUFFER_SIZE = 2048;
	
	public  final static float DEFAULT_TEXT_SIZE = 18.0f;
	/**
	 * Index i here, in bgRepeatedIDs and in m_bgButtonIDs refers to the same background, so the
	 * three arrays must keep the same length and order; the stored "Background" preference indexes
	 * all three.
	 */
	public static final int[] bgResIDs = 
		new int[] { 
				R.drawable.paper, R.drawable.grid, R.drawable.yellow, R.drawable.cyan, R.drawable.green, 
				R.drawable.pink, R.drawable.table, R.drawable.bear, R.drawable.flowers, R.drawable.sakura 
		};
	private static final int[] bgRepeatedIDs = 
		new int[] { 
				R.drawable.paper_repeat, R.drawable.grid_repeat, R.drawable.yellow_repeat, R.drawable.cyan_repeat, R.drawable.green_repeat, 
				R.drawable.pink_repeat, R.drawable.table_repeat, R.drawable.bear_repeat, R.drawable.flowers_repeat, R.drawable.sakura_repeat 
		};
	private static final int[] m_bgButtonIDs = 
		new int[] { 
				R.id.paper_button, R.id.grid_button, R.id.yellow_button, R.id.cyan_button, R.id.green_button, 
				R.id.pink_button, R.id.table_button, R.id.bear_button, R.id.flowers_button, R.id.sakura_button 
		};
	/**
	 * Opaque ARGB text colours, matched by index to m_clrButtonIDs and to the stored "ForeColor"
	 * preference.
	 */
	public  final static int[] foreColors = 
			new int[] { 
					0xff202020, 0xff2f4f4f, 0xffb22222, 0xff800080, 0xffa52a2a, 
					0xff006400, 0xff556b2f, 
					0xff008080, 0xff000080, 0xff483d8b 
				};
	private static final int[] m_clrButtonIDs = 
		new int[] { 
				R.id.black_color, R.id.dark_slate_gray, R.id.firebrick_color, R.id.purple_color, R.id.brown_color, 
				R.id.dark_green, R.id.dark_olive_green, R.id.teal_color, R.id.navy_color, R.id.dark_slate_blue 
		};
	/**
	 * Order must match m_typefaceButtonIDs, because the "Typeface" preference stores an index into
	 * both.
	 */
	public  final static Typeface[] typefaces = 
			new Typeface[] { 
					Typeface.SANS_SERIF, Typeface.MONOSPACE, Typeface.SERIF
				};
	private static final int[] m_typefaceButtonIDs = 
		new int[] { 
				R.id.typeface_sans, R.id.typeface_monospace, R.id.typeface_serif
		};

	public final static long INDEX_INCREMENT = 100;
	
	public static final float DEFAULT_LINE_WIDTH = 4.0f;
	public static final int ERASER_SIZE = 8;
	public static final int MARKER_PEN_WIDTH = 3;
	public static final int MARKER_PEN_COLOR = 0xff000000;
	
	public static final int HIGHLIGHTER_WIDTH = 11;
	public static final int HIGHLIGHTER_COLOR = 0xffccccff;
	
	
	/**
	 * Working copies of the preferences; the handlers change them, and only onOkClicked writes
	 * them back.
	 */
	private float m_textSize = DEFAULT_TEXT_SIZE;
	private int m_faceIndex = 0;
	private int m_bgIndex = 0;
	private int m_colorIndex = 0;

	
	public SettingsActivity() {
		
	}

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		final TextView editText = (TextView)findViewById(R.id.editor);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		m_colorIndex = pref.getInt("ForeColor", 0);
		
		m_bgIndex = pref.getInt("Background", 0);
		// The current background button gets a red backdrop to mark it as selected;
		// onBitmapClicked moves this mark.
		ImageButton button = (ImageButton)findViewById(m_bgButtonIDs[m_bgIndex]);
		button.setBackgroundColor(0xffff0000);
		
		m_faceIndex = pref.getInt("Typeface", 0);
		RadioButton radioButton = (RadioButton)findViewById(m_typefaceButtonIDs[m_faceIndex]);
		radioButton.setChecked(true);
		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.typeface_bar);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The checked radio button's ID is matched against the button ID array to find the
				// typeface index.
				for (int i = 0; i < m_typefaceButtonIDs.length; i++) {
					if (checkedId == m_typefaceButtonIDs[i]) {
						editText.setTypeface(typefaces[i]);
						m_faceIndex = i;
						break;
					}
				}
			}
		});

		m_textSize = pref.getFloat("TextSize", DEFAULT_TEXT_SIZE);
		SeekBar sizeBar = (SeekBar)findViewById(R.id.textsize_bar);
		// The bar has ten steps, 0 to 9, and step 4 means the default size of 18.
		sizeBar.setMax(9);
		if (m_textSize == DEFAULT_TEXT_SIZE) sizeBar.setProgress(4);
		else if (m_textSize > DEFAULT_TEXT_SIZE) {
			// Inverse of the mapping in onProgressChanged for larger sizes: 36 gives round((2.0 -
			// 1.0) / 0.2) + 4 = 9.
			int pos = Math.round((m_textSize/DEFAULT_TEXT_SIZE - 1.0f)/0.2f) + 4;
			sizeBar.setProgress(pos);
		} else {
			// Inverse for smaller sizes: 14.4 gives round(0.8 / 0.2) - 1 = 3.
			int pos = Math.round(m_textSize/DEFAULT_TEXT_SIZE/0.2f) - 1;
			sizeBar.setProgress(pos);
		}
		sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Above step 4 each step adds 20% of the default, so step 9 gives 2.0 * 18 = 36.
				// Below it the size is (step + 1) * 20% of the default, so step 0 gives 3.6 and
				// step 3 gives 14.4.
				if (progress == 4) m_textSize = DEFAULT_TEXT_SIZE;
				else if (progress > 4) {
					progress -= 4;
					m_textSize = (1.0f + progress * 0.2f) * DEFAULT_TEXT_SIZE;
				} else {
					progress += 1;
					m_textSize = progress * 0.2f * DEFAULT_TEXT_SIZE;
				}
				editText.setTextSize(m_textSize);
			}
		});
		
		
		// The preview uses the repeating variant of the background drawable, not the bgResIDs
		// entry.
		editText.setBackgroundResource(bgRepeatedIDs[m_bgIndex]);
		editText.setTypeface(typefaces[m_faceIndex]);
		editText.setTextColor(foreColors[m_colorIndex]);
		editText.setTextSize(m_textSize);
		
		if (ADVIEW_ENABLED) {
			AdView adView = (AdView)findViewById(R.id.adView);
			if (adView != null) {
				AdRequest adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}
	}
	
	
	public void onBitmapClicked(View v) {
		// i starts past the end, so a view that matches no button leaves it out of range and the
		// method returns early; clicking the background that is already selected also does
		// nothing.
		int i = m_bgButtonIDs.length;
		for (int j = 0; j < m_bgButtonIDs.length; j++) {
			View button = findViewById(m_bgButtonIDs[j]);
			if (v.equals(button)) {
				i = j; 
				break;
			}
		}
		if (i >= m_bgButtonIDs.length || i == m_bgIndex) return;
		ImageButton imageButton = (ImageButton)findViewById(m_bgButtonIDs[i]);
		imageButton.setBackgroundColor(0xffff0000);
		imageButton = (ImageButton)findViewById(m_bgButtonIDs[m_bgIndex]);
		// Clearing the old button's backdrop to 0 makes it transparent, so only one button shows
		// the mark.
		imageButton.setBackgroundColor(0);
		m_bgIndex = i;
		TextView editText = (TextView)findViewById(R.id.editor);
		editText.setBackgroundResource(bgRepeatedIDs[i]);
	}
	
	/**
	 * Same lookup as onBitmapClicked, but only the preview colour changes; the colour buttons
	 * carry no selection mark.
	 */
	public void onColorClicked(View v) {
		int i = m_clrButtonIDs.length;
		for (int j = 0; j < m_clrButtonIDs.length; j++) {
			View button = findViewById(m_clrButtonIDs[j]);
			if (v.equals(button)) {
				i = j; 
				break;
			}
		}
		if (i >= m_clrButtonIDs.length || i == m_colorIndex) return;
		m_colorIndex = i;
		TextView editText = (TextView)findViewById(R.id.editor);
		editText.setTextColor(foreColors[m_colorIndex]);
	}
	
	public void onOkClicked(View v) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("Background", m_bgIndex);
		editor.putInt("Typeface", m_faceIndex);
		editor.putFloat("TextSize", m_textSize);
		editor.putInt("ForeColor", m_colorIndex);
		// commit writes synchronously, so the values are stored before RESULT_OK is returned.
		editor.commit();
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Leaves the stored preferences as they were, so any choices made on this screen are lost.
	 */
	public void onBackClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
