/*
 * Mutable data for one help row: a count shown as text, plus three strings.
 */
package com.lanvovex.privatebackup.ui;

public class ResultHelpItem {
	public long count;
	public String type;
	public String simpleInfo;
	public String detailInfo;
}
