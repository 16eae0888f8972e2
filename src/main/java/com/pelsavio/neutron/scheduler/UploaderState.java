package com.pelsavio.neutron.scheduler;

/**
 * State of the CameraUploader worker thread.
 */
enum UploaderState
{
	Stopped, Sleeping, Waiting, Running;
}
