package com.dalrivia.snap_share_qr.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores a list as one comma-joined string under a key in the default shared preferences. Items
 * must not contain ','.
 */
public class PreferenceStore {
	private SharedPreferences prefs;
	
	/**
	 * An empty or missing value returns a list holding one empty string, not an empty list.
	 */
	public List<String> getList(String tok,Context context){
		String listString = load(tok, "", context);
		List<String> list = new ArrayList<String>(Arrays.asList(listString.split(",")));
		return list;
	}
	public void save(String tok, String s, Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(tok, s);
        editor.commit();
	}
	public String load(String tok, String default_, Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(tok, default_);
	}

	/**
	 * Prepends, so the newest item comes first: adding "b" to "a" gives "b,a".
	 */
	public void add(String s, String tok, Context context) {
		String listString = load(tok, "", context);
		if (!listString.equals("")) listString = s +","+listString;
		else listString = s;
		
		save(tok, listString, context);
	}

	/**
	 * Removes the items equal to s: removing "a" from "ab,a" gives "ab".
	 */
	public void remove(String s, String tok, Context context) {
		String listString = load(tok, "", context);

		//non rimuovere se la lista è vuota
		if (listString.equals("")) return;

		//rimuove l'elemento che corrisponde alla stringa in input
		List<String> list = getList(tok, context);
		list.removeAll(Arrays.asList(s));
		listString = TextUtils.join(",", list);
		save(tok, listString, context);
	}
	/**
	 * True when an item equals s; a stored "ab" does not contain "a".
	 */
	public boolean contains(String s, String tok, Context context) {
		String listString = load(tok, "", context);
		if (!listString.equals("") && Arrays.asList(listString.split(",")).contains(s)) {
			return true;
		}else{
			return false;
		}
	}
}
