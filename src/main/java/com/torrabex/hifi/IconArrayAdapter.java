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
	IconArrayAdapter(ListDialog listDialog, Context context, int rsId,
			int tvId, List list, int listId) {
		super(context, rsId, tvId, list);
		this.listDialog = listDialog;
		this.listId = listId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v = super.getView(position, convertView, parent);
		TextView mView = (TextView) v.findViewById(android.R.id.text1);
		mView.setTextColor(Color.BLACK);
		mView.setCompoundDrawablesWithIntrinsicBounds(
				listDialog.getIconResource(listId, position), 0, 0, 0);
		int pad = (int) (5 * listDialog.getResources().getDisplayMetrics().density + .5f);
		mView.setCompoundDrawablePadding(pad);
		return v;
	}
}
