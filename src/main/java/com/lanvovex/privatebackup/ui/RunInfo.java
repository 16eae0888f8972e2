package com.lanvovex.privatebackup.ui;

import com.lanvovex.privatebackup.b.DataType;

/**
 * Per-category row data. Numbers start at 0, flags at false, and category and name at null. The
 * exception is succeeded.
 */
class RunInfo {
	private DataType category;
	private int successCount;
	private String name;
	private int totalCount;
	private int total;
	private int icon;
	private boolean running;
	private boolean done;
	private boolean retrying;
	private boolean failed;
	/**
	 * A new row counts as succeeded until setSucceeded(false) is called.
	 */
	private boolean succeeded = true;

	/**
	 * @param successCount the successCount to set
	 */
	public void setSuccessCount(int successCount) {
		// Stored as given, with no range check.
		this.successCount = successCount;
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

	public void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public boolean isSucceeded() {
		return this.succeeded;
	}

	/**
	 * @return the category
	 */
	public DataType getCategory() {
		return category;
	}

	/**
	 * @param totalCount the totalCount to set
	 */
	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	/**
	 * @param running the running to set
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

	/**
	 * @return the successCount
	 */
	public int getSuccessCount() {
		return successCount;
	}

	/**
	 * @param total the total to set
	 */
	public void setTotal(int total) {
		this.total = total;
	}

	/**
	 * @param done the done to set
	 */
	public void setDone(boolean done) {
		this.done = done;
	}

	/**
	 * @return the totalCount
	 */
	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * @param icon the icon to set
	 */
	public void setIcon(int icon) {
		this.icon = icon;
	}

	/**
	 * @param retrying the retrying to set
	 */
	public void setRetrying(boolean retrying) {
		this.retrying = retrying;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the icon
	 */
	public int getIcon() {
		return icon;
	}

	/**
	 * @return the running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @return the done
	 */
	public boolean isDone() {
		return done;
	}

	/**
	 * @return the retrying
	 */
	public boolean isRetrying() {
		return retrying;
	}

	/**
	 * @return the failed
	 */
	public boolean isFailed() {
		return failed;
	}
}
