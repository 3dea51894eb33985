/*
 * Serializable holder pairing a text with a string array; setItems keeps the given array itself,
 * not a copy.
 */
package com.dalrivia.snap_share_qr.a;

import java.io.Serializable;

public class HistoryEntry implements Serializable {

	private String text;
    private String[] items;
    
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setItems(String[] items) {
		this.items = items;		
	}
	public String[] getItems() {
		return this.items;
	}

}
