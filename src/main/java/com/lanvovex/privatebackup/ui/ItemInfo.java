package com.lanvovex.privatebackup.ui;

/**
 * Holds an item's error flag, message and detail.
 */
class ItemInfo {
	/**
	 * hasError defaults to false; message and detail stay null until set.
	 */
	public boolean hasError;
	public String message = null;
	public String detail = null;
}
