/*
 * Renders list dialog rows as black text with a leading icon, which the owning ListDialog picks
 * from the list id and the row position.
 */
package com.torrabex.hifi;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

@SuppressWarnings("rawtypes")
class IconArrayAdapter extends ArrayAdapter {

	final ListDialog listDialog;
	final int listId;

	@SuppressWarnings("unchecked")
	IconArrayAdapter(ListDialog listDialog, Context context, int resource,
			int textViewResourceId, List list, int listId) {
		super(context, resource, textViewResourceId, list);
		this.listDialog = listDialog;
		this.listId = listId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v = super.getView(position, convertView, parent);
		TextView textView = (TextView) v.findViewById(android.R.id.text1);
		textView.setTextColor(Color.BLACK);
		// An icon id of 0 leaves the row without a drawable.
		textView.setCompoundDrawablesWithIntrinsicBounds(
				listDialog.getIconResource(listId, position), 0, 0, 0);
		// Converts 5 dp to pixels, rounding to nearest: density 1.5 gives 7.5 + .5 = 8, and
		// density 2 gives 10.5, which the cast turns into 10.
		int pad = (int) (5 * listDialog.getResources().getDisplayMetrics().density + .5f);
		textView.setCompoundDrawablePadding(pad);
		return v;
	}
}
