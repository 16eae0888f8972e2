package com.lanvovex.privatebackup.ui;

import com.lanvovex.privatebackup.b.DataType;

/**
 * Per-category row data. Numbers start at 0, flags at false, and category and name at null. The
 * exception is enabled.
 */
class RunInfo {
	private DataType category;
	private int errorCode;
	private String name;
	private int progress;
	private int total;
	private int current;
	private boolean done;
	private boolean cancelled;
	private boolean paused;
	private boolean failed;
	/**
	 * A new row counts as enabled until setEnabled(false) is called.
	 */
	private boolean enabled = true;

	/**
	 * @param errorCode the errorCode to set
	 */
	public void setErrorCode(int errorCode) {
		// Stored as given, with no range check.
		this.errorCode = errorCode;
	}

	public void setCategory(DataType category) {
		this.category = category;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * @return the category
	 */
	public DataType getCategory() {
		return category;
	}

	/**
	 * @param progress the progress to set
	 */
	public void setProgress(int progress) {
		this.progress = progress;
	}

	/**
	 * @param done the done to set
	 */
	public void setDone(boolean done) {
		this.done = done;
	}

	/**
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * @param cancelled the cancelled to set
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	/**
	 * @return the progress
	 */
	public int getProgress() {
		return progress;
	}

	/**
	 * @param current the current to set
	 */
	public void setCurrent(int current) {
		this.current = current;
	}

	/**
	 * @param paused the paused to set
	 */
	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the current
	 */
	public int getCurrent() {
		return current;
	}

	/**
	 * @return the done
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * @return the cancelled
	 */
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @return the paused
	 */
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @return the failed
	 */
	public boolean isFailed() {
		return failed;
	}
}
