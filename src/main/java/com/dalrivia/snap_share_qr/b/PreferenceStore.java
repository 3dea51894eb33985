package com.dalrivia.snap_share_qr.b;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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
	 * Plain substring removal: removing "a" from "ab,a" gives "b", and removing the last item of
	 * "x,a" leaves "x,".
	 */
	public void remove(String s, String tok, Context context) {
		String listString = load(tok, "", context);

		//non rimuovere se la lista è vuota
		if (listString.equals("")) return;

		//rimuove l'elemento che corrisponde alla stringa in input
		listString = listString.replace(s+",","").replace(s, "");
		save(tok, listString, context);
	}
	/**
	 * This is a substring test, so "a" matches a stored "ab".
	 */
	public boolean contains(String s, String tok, Context context) {
		String listString = load(tok, "", context);
		if (!listString.equals("") && listString.indexOf(s)!=-1) {
			return true;
		}else{
			return false;
		}
	}
}
