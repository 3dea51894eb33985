/*
 * Shows a list of strings as rows, each with a label and a checkbox. It records which strings are
 * ticked in checkedItems, keyed by the string itself, and counts the entries set to 1 in
 * checkedCount. Rows are recycled through a view holder. The listener is created once per view,
 * and each bind retags the checkbox with the current string, so the listener updates that string's
 * entry. Once allChecked is set, every later bind ticks its row.
 */
package com.dalrivia.snap_share_qr.b;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.dalrivia.snap_share_qr.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	/**
	 * Maps a string to 1 when ticked and 0 when unticked; strings never bound have no entry, and
	 * duplicate strings share one entry.
	 */
	public Map<String, Integer> checkedItems = new HashMap<String, Integer>();
	/**
	 * Equals the number of entries holding 1, because it moves only when a put changes an entry
	 * into or out of 1.
	 */
	public Integer checkedCount = 0;
	public boolean allChecked = false;
	private Context context;
	List<String> items;
	private static class AddressViewHolder {
		TextView label;
		CheckBox checkBox;
	}

	public AddressAdapter(Context context, int textViewResourceId, List<String> objects) {
		super(context, textViewResourceId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContext(context);
		this.items = objects;
	}

	public void setContext(Context c) {
		this.context = c;
	}

	@Override
	public Context getContext(){
		return this.context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String item = this.items.get(position);	

		final AddressViewHolder h;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.settings_address_row, null);
			h = new AddressViewHolder();

			h.label = (TextView) convertView.findViewById(R.id.txtFirstField);
			h.checkBox = (CheckBox) convertView.findViewById(R.id.rdbDefault);

			h.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The count changes only when the item's entry does.
					if (isChecked) {
						// put returns the old value: null or 0 means a new tick, so the count goes
						// from 0 to 1, while ticking the same string again returns 1 and leaves
						// the count unchanged.
						if (!Integer.valueOf(1).equals(checkedItems.put(h.checkBox.getTag().toString(), 1)))
							checkedCount += 1;
	    			} else {	    				
						if (Integer.valueOf(1).equals(checkedItems.put(h.checkBox.getTag().toString(), 0)))
							checkedCount -= 1;
	    			}					
				}
			});
			convertView.setTag(h);
		}else{
			h = (AddressViewHolder)convertView.getTag();
		}

		h.label.setText(item);
		// The tag must be set before setChecked below, because setChecked fires the listener,
		// which reads the tag to choose the entry.
		h.checkBox.setTag(item);

		// With allChecked every bound item is ticked and counted once; otherwise the box shows the
		// item's own entry.
		if (allChecked) {
			h.checkBox.setChecked(true);
			if (!Integer.valueOf(1).equals(checkedItems.put(item, 1)))
				checkedCount += 1;
		}else{
			h.checkBox.setChecked(Integer.valueOf(1).equals(checkedItems.get(item)));
		}

		return convertView;
	}
}
