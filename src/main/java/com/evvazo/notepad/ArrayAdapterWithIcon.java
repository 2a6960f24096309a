/*
 * Builds the rows of a dialog list: the stock dialog item layout shows each string, and getView
 * puts the icon resource with the same index on the row's left.
 */
package com.evvazo.notepad;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Dialog menu rows: each shows its text with the icon at the same position to its left.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

	/**
	 * Icon resource IDs, parallel to the items. It needs at least as many entries as there are
	 * items, or getView throws on the missing index.
	 */
	private Integer[] m_iconIDs;

	public ArrayAdapterWithIcon(Context context, String[] items, Integer[] iconIDs) {
		super(context, android.R.layout.select_dialog_item, items);
		m_iconIDs = iconIDs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView text = (TextView) view.findViewById(android.R.id.text1);
		// The text and view come from the super call; only the left drawable and its gap from the
		// text are set here.
		text.setCompoundDrawablesWithIntrinsicBounds(m_iconIDs[position], 0, 0, 0);
		text.setCompoundDrawablePadding(getContext().getResources().getDimensionPixelSize(R.dimen.cell_padding));
		return view;
	}
}
