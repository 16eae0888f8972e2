package com.lanvovex.privatebackup.ui;

/**
 * Base interface for UI display
 */
public interface UiListener {
	/**
	 * Implemented by the activity hosting BackupFragment; onAttach throws if it is not.
	 */
	public void showDialog(String title, int errorCode);
	public void onServiceUnavailable();
    public void onAccountError();
    public void onBackupRequested();
}
