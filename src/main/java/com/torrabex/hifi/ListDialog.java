/*
 * Shows a titled pick list in a dialog fragment that the user cannot cancel, and sends row taps,
 * Cancel and, for list 4, Retry to MainActivity through small listener classes. The list id, title
 * and items are stored in the fragment arguments, so onCreateDialog can rebuild the same dialog
 * when the fragment is recreated. Row icons come from getIconResource.
 */
package com.torrabex.hifi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ListDialog extends DialogFragment {
	
	/**
	 * The "tag" key holds the list id that the Cancel and row callbacks pass back to the activity.
	 */
	public static ListDialog newInstance(int listId, ArrayList<String> items, String title) {
		ListDialog dialog = new ListDialog();
		Bundle args = new Bundle();
		args.putInt("tag", listId);
		args.putString("title", title);
		args.putStringArrayList("list", items);
		dialog.setArguments(args);
		return dialog;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int listId = getArguments().getInt("tag");
		String header = getArguments().getString("title");
		ArrayList<String> list = getArguments().getStringArrayList("list");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_TRADITIONAL);
		builder.setNegativeButton(getString(R.string.cancel_dlg), new CancelClickListener(this, listId));
		// list 4 holds devices and offers a retry
		if (listId == 4)
			builder.setPositiveButton(getString(R.string.retry_dlg), new RetryClickListener(this));
		// The dialog is built before the list view is wired, because the item listener needs a
		// reference to it to dismiss it.
		final AlertDialog dialog = builder.create();
		
		IconArrayAdapter adapter = new IconArrayAdapter(this, getActivity(),
				android.R.layout.simple_list_item_1, android.R.id.text1, 
				list, listId);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		@SuppressLint("InflateParams")
		View v = inflater.inflate(R.layout.listdialog, null);
		TextView titleView = (TextView)v.findViewById(R.id.list_title);
		titleView.setText(header);
		ListView listView = (ListView)v.findViewById(R.id.list_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener(this, dialog, listId));
		// Zero spacing lets the custom layout fill the whole dialog area.
		dialog.setView(v, 0, 0, 0, 0); // hack to fill window        
		dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_anim;
		// Back presses and outside touches do not close the dialog, so the user can only leave it
		// through a button or a row tap.
		setCancelable(false);
		return dialog;
	}
	
	// list 4: device list, list 5: media type list
	final int getIconResource(int listId, int position) {
		if (listId == 4) {
			return R.drawable.ic_device;
		} else if (listId == 5) {
			int res;
			switch (position) {
			case 0:
				res = R.drawable.ic_music;
				break;
			case 1:
				res = R.drawable.ic_video;
				break;
			case 2:
				res = R.drawable.ic_photo;
				break;
			case 3:
				res = R.drawable.ic_file;
				break;
			// Positions past 3 get 0, and so do list ids other than 4 and 5, which shows no icon.
			default:
				res = 0;
			}
			return res;
		} else {
			return 0;
		}
	}
}
