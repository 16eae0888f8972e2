package com.lanvovex.privatebackup.ui;

/**
 * One row of the folder list: its checked state, shown name and folder path.
 */
class ItemInfo {
	/**
	 * checked defaults to false; name and path stay null until set.
	 */
	public boolean checked;
	public String name = null;
	public String path = null;
}
