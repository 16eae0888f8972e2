package com.lanvovex.privatebackup.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter that shows several adapters one after another, each under a header view.
 */
public abstract class SectionedAdapter extends BaseAdapter {
	protected abstract View createHeaderView(String title, int index, View convertView, ViewGroup parent);

	/**
	 * Sections are shown in insertion order. Each one occupies one header row plus its adapter's
	 * rows.
	 */
	private List sections = new ArrayList();

	/**
	 * View type 0 is reserved for headers. Section item types are shifted to start at 1.
	 */
	static private int headerViewType = 0;

	public void addSection(String title, Adapter adapter) {
		sections.add(new SectionEntry(title, adapter));
	}

	/*	Returns the section entry for a header, else the item of the section's adapter. */
	@Override
	public Object getItem(int position) {
		// With sections of 2 and 3 items, positions map as follows: 0 is a header, 1-2 are the
		// first section, 3 is a header, and 4-6 are the second section. Positions past the end
		// return null.
		for (Iterator it = sections.iterator(); it.hasNext(); ) {
			SectionEntry section = (SectionEntry) it.next();
			if (position == 0) // Section Title
				return section;
			int size = section.adapter.getCount() + 1;
			if (position < size) // Within Adapter Range
				return section.adapter.getItem(position - 1);
			position -= size; // Cycle to the next section
		}

		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Iterator it = sections.iterator(); it.hasNext(); ) {
			SectionEntry section = (SectionEntry) it.next();
			total += section.adapter.getCount() + 1; // add one for header
		}
		return total;
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever a section grows or shrinks.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus every section's own type count.
		int total = 1; // Count our header view
		for (Iterator it = sections.iterator(); it.hasNext(); ) {
			SectionEntry section = (SectionEntry) it.next();
			total += section.adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1; // Non-header views start at index 1
		for (Iterator it = sections.iterator(); it.hasNext(); ) {
			SectionEntry section = (SectionEntry) it.next();
			if (position == 0) // Section header
				return headerViewType;

			int size = section.adapter.getCount() + 1;

			if (position < size) // Within Adapter Range
				return type + section.adapter.getItemViewType(position - 1);

			position -= size;
			type += section.adapter.getViewTypeCount(); // Cycle to the next
            // section
		}
		// -1 means the position is past the last section.
		return -1; // We didn't find it
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected.
		return (getItemViewType(position) != headerViewType);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionCount = 0;
		for (Iterator it = sections.iterator(); it.hasNext(); ) {
			SectionEntry section = (SectionEntry) it.next();
			if (position == 0) // Section Header
				return createHeaderView(section.title, sectionCount, convertView, parent);

			int size = section.adapter.getCount() + 1;

			if (position < size) // Within Adapter Range
				return section.adapter.getView(position - 1, convertView, parent);

			sectionCount++;
			position -= size; // Cycle to the next section
		}
		return null;
	}
}
