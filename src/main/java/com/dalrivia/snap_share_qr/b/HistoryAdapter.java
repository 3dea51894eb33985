/*
 * Binds rows of a database cursor to history list rows. Each row shows a timestamp, an icon and
 * one or two text lines chosen by the row's TYPE, plus a checkbox that is visible only in
 * selection mode. Ticks are recorded in checkedItems, keyed by the row's _ID as a string, and
 * checkedCount tracks how many are 1. As in the address list, the tag on a recycled checkbox keeps
 * each tick with the right row. Timestamps are formatted with the language saved under the
 * Language preference.
 */
package com.dalrivia.snap_share_qr.b;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivia.snap_share_qr.PayloadUtils;
import com.dalrivia.snap_share_qr.R;
import com.dalrivia.snap_share_qr.a.DataKeys;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HistoryAdapter extends SimpleCursorAdapter {

	private LayoutInflater inflater;
	/**
	 * Keys are row _ID values as strings, e.g. "42"; 1 means ticked and 0 unticked.
	 */
	public Map<String, Integer> checkedItems = new HashMap<String, Integer>();
	public Integer checkedCount = 0;
	/**
	 * Only switches checkbox visibility in getView; it does not clear checkedItems or
	 * checkedCount.
	 */
	public boolean selectionMode = false;
	public boolean allChecked = false;
	/**
	 * Read once in the constructor, so a later change to the Language preference needs a new
	 * adapter.
	 */
	private String language;
	private static class HistoryViewHolder {
		TextView firstLine;
		TextView secondLine;
		TextView timeLine;
		ImageView icon;
		CheckBox checkBox;
	}
	private Context context;
	private PreferenceStore prefs;

	public HistoryAdapter(Context context, int textViewResourceId) {
		// Built with no cursor and with empty from and to arrays, so SimpleCursorAdapter maps no
		// columns itself and getView does all the binding; no rows show until a cursor is set.
		super(context, textViewResourceId, null, new String[0], new int[0], 0);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setContext(context);
		prefs = new PreferenceStore();
		language = prefs.load("Language", "",context);
	}

	public void setContext(Context c) {
		this.context = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// getItem returns the adapter's cursor moved to this position, so the reads below take
		// this row's columns.
		Cursor item = (Cursor) getItem(position);

		final HistoryViewHolder h;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.history_item_row, null);
			h = new HistoryViewHolder();

			h.firstLine = (TextView) convertView.findViewById(R.id.txtFirstField);
			h.secondLine = (TextView) convertView.findViewById(R.id.txtSecondField);
			h.timeLine = (TextView) convertView.findViewById(R.id.txtTimeStamp);
			h.icon = (ImageView) convertView.findViewById(R.id.historyIcon);
			h.checkBox = (CheckBox) convertView.findViewById(R.id.rdbDefault);

			h.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The count changes only when the row's entry does, not when a bind sets the
					// box to the state the entry already holds.
					if (isChecked) {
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
			h = (HistoryViewHolder)convertView.getTag();
		}

		if (selectionMode) {
			h.checkBox.setVisibility(View.VISIBLE);
		}else{
			h.checkBox.setVisibility(View.GONE);
		}

		Long rowId = PayloadUtils.getSafeLong(item,BaseColumns._ID);

		// The tag must be set before the setChecked call at the end, because setChecked fires the
		// listener, which reads this tag to find the row's entry.
		h.checkBox.setTag(String.valueOf(PayloadUtils.getSafeLong(item,BaseColumns._ID)));



		String stringTimeStamp = PayloadUtils.getSafeString(item, DataKeys.DATA);
		// If parsing or formatting throws, the trace is printed and the time line is left
		// unchanged.
		try {
			// Called on every bind, before formatting, with the language read at construction.
			PayloadUtils.setReadableLocale(language);
			Date d = PayloadUtils.parseTimestamp(stringTimeStamp);
			String timestamp = PayloadUtils.formatReadable(d);
			h.timeLine.setText(timestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// TYPE picks the branch, and the match is exact and case-sensitive, e.g. "E-Mail" or
		// "counter-A"; any other value falls through to the generic branch.
		String type = PayloadUtils.getSafeString(item, DataKeys.TYPE);
		String serialNumber = PayloadUtils.getSafeString(item, DataKeys.SERIAL_NUMBER);
		
		if (type.equals("URL")) {
			String url = PayloadUtils.getSafeString(item, DataKeys.ADDRESS_URL);
			// URLs of 35 characters or more are cut to their first 35, so a 50-character URL shows
			// characters 0 to 34.
			if(url.length()>=35){
				url = url.substring(0, 35);
			}
			h.firstLine.setText(url);
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_url);
		} else if (type.equals("E-Mail")) {
			String mailTo = PayloadUtils.getSafeString(item, DataKeys.ADDRESS_MAIL_TO);
			h.firstLine.setText(mailTo);
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_email);
		} else if (type.equals("SMS")) {
			String autoString = PayloadUtils.getSafeString(item, DataKeys.SMS_NUMBER);
			h.firstLine.setText(autoString);
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_sms);
		} else if (type.equals("TEXT")) {
			String text = PayloadUtils.getSafeString(item, DataKeys.TEXT);
			// Texts of 60 or more characters are likewise cut to their first 60.
			if(text.length()>=60){
				text = PayloadUtils.getSafeString(item, DataKeys.TEXT).substring(0, 60);
			}
			h.firstLine.setText(text);
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_doc);
		} else if (type.equals("QRCustom")) {
			// This branch and the binary, counter-A and error-list branches show type and serial
			// number, e.g. "binary - 123", with the QR code icon.
			h.firstLine.setText(type+" - "+serialNumber);
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_qrcode);

		} else if (type.equals("PHONE")) {
			String phoneNumber = PayloadUtils.getSafeString(item, DataKeys.PHONE_NUMBER);
			if(phoneNumber!=null){
				h.firstLine.setText(phoneNumber);
			}else{
				h.firstLine.setText("");
			}
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_phone);
		} else if (type.equals("VCARD") || type.equals("MECARD")) {
			String text = PayloadUtils.getSafeString(item, DataKeys.TEXT);
			if(text!=null){

				String sep = ";";
				// A MECARD is reshaped line by line: "MECARD:N:Doe,Jane;ORG:Acme;" becomes
				// "MECARD:\nN:Doe,Jane\nORG:Acme\n", and its name parts are split on ',' instead
				// of the ';' used by vCards.
				if(PayloadUtils.isMecard(text)){
					text = text.replace(";", "\n").replace("MECARD:", "MECARD:\n");
					sep = ",";
				}

				String name = PayloadUtils.findLineValue(text, "N:");
				// Each separator in the name becomes a space, so name parts show as words.
				name = name.replace(sep, " ");
				h.firstLine.setText(name);
				String org = PayloadUtils.findLineValue(text, "ORG:");
				h.secondLine.setText(org);
				// The second line is set VISIBLE again here because a recycled view may have had
				// it hidden by a row of another type.
				h.secondLine.setVisibility(View.VISIBLE);
			}
			else{
				h.firstLine.setText("");
				h.secondLine.setText("");
			}

			h.icon.setImageResource(R.drawable.icon_vcard);
		} else if (type.equals("CALENDAR")) {
			String summary = PayloadUtils.getSafeString(item, DataKeys.CALENDAR_SUMMARY);
			String description = PayloadUtils.getSafeString(item, DataKeys.CALENDAR_DESCRIPTION);
			if(summary!=null){
				h.firstLine.setText(summary);
			}else{
				h.firstLine.setText("");
			}
			h.secondLine.setVisibility(View.VISIBLE);
			if(description!=null){
				h.secondLine.setText(description);
			}else{
				h.secondLine.setText("");
			}

			h.icon.setImageResource(R.drawable.icon_calendar);
		} else if(type.equals("binary")){
			h.firstLine.setText(type+" - "+serialNumber);
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_qrcode);
		} else if(type.equals("counter-A")){
			h.firstLine.setText(type+" - "+serialNumber);
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_qrcode);
		} else if(type.equals("error-list")){
			h.firstLine.setText(type+" - "+serialNumber);
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_qrcode);
		} else {		
			// Unknown types show the row _ID read above, e.g. "42", with the generic icon.
			h.firstLine.setText(rowId.toString());
			h.secondLine.setVisibility(View.GONE);

			h.icon.setImageResource(R.drawable.icon_generic);
		} 
		
		// With allChecked every bound row is ticked and counted once; otherwise the box shows the
		// row's own entry, so a reused view does not carry another row's tick.
		if (allChecked) {
			h.checkBox.setChecked(true);
			// A put that returns 1 means the row was already counted, so scrolling back over it
			// does not count it twice.
			if (!Integer.valueOf(1).equals(checkedItems.put(String.valueOf(PayloadUtils.getSafeLong(item,BaseColumns._ID)), 1)))
				checkedCount += 1;
		}else{
			h.checkBox.setChecked(Integer.valueOf(1).equals(checkedItems.get(String.valueOf(PayloadUtils.getSafeLong(item,BaseColumns._ID)))));
		}
		
		return convertView;
	}
}
