/*
 * Orders FileEntry objects by timestamp, largest first, for sorting lists of raw objects.
 */
package com.lanvovex.privatebackup.ui;

import java.util.Comparator;

class FileEntryDateComparator implements Comparator {

    public int compare (Object o1, Object o2)
    {
        // Casts both arguments, so any non-FileEntry element throws ClassCastException.
        return compareDateDesc ((FileEntry) o1, (FileEntry) o2);
    }


	// Newest entries first.
	public int compareDateDesc (FileEntry sr1, FileEntry sr2)
	{
		return  Long.valueOf (sr2.timestamp).compareTo (sr1.timestamp);
	}

}
