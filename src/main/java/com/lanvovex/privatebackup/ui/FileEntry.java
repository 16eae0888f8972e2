/*
 * Mutable record of a file's name, timestamp and size, with an integer child list that starts
 * empty.
 */
package com.lanvovex.privatebackup.ui;

import java.util.ArrayList;

class FileEntry {

    public String name;
	public long timestamp;
    public long size;
    public ArrayList <Integer> children;

	public FileEntry ()
	{
        children = new ArrayList<Integer> ();
	}
}
