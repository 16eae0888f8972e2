/*
 * Pairs a section's header title with the adapter supplying its rows.
 */
package com.lanvovex.privatebackup.ui;

import android.widget.Adapter;

class SectionEntry {
	String title;
	Adapter adapter;

	SectionEntry(String title, Adapter adapter) {
		this.title = title;
		this.adapter = adapter;
	}
}
