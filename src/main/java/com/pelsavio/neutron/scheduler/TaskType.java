package com.pelsavio.neutron.scheduler;

/**
 * The ordinal indexes the scheduler's executor array, so order matters.
 */
public enum TaskType
{
	/**
	 * These are submitted directly without a database row.
	 */
	PRIORITY, 

	/** this type tasks are to upload files from local device to server */
	UPLOAD, 

	/**  this type tasks are to download files from server to local device */
	DOWNLOAD,

	MISC;
}
