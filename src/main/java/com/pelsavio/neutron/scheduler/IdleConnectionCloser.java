/*
 * A daemon-style sweeper that a connection manager's owner starts, then ends by calling shutdown.
 */
package com.pelsavio.neutron.scheduler;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ClientConnectionManager;

/**
 * Every 5 seconds closes the pool's expired connections and those idle for over 30 seconds, until
 * shutdown.
 */
class IdleConnectionCloser extends Thread {
	private final ClientConnectionManager connManager;
	/**
	 * volatile, so the loop sees a flag set from another thread without holding the lock.
	 */
	private volatile boolean shutdown;

	IdleConnectionCloser(ClientConnectionManager connManager) {
		super("IdleConnectionCloser");
		this.connManager = connManager;
	}

	@Override
	public void run() {
		try {
			while (!shutdown) {
				synchronized (this) {
					// wait gives up the monitor while it sleeps, so shutdown can take the lock and
					// notify at once. After waking, the two close calls still run one more time
					// before the flag is read.
					wait(5000);
					connManager.closeExpiredConnections();
					connManager.closeIdleConnections(30, TimeUnit.SECONDS);
				}
			}
		} catch (InterruptedException e) {
		}
	}

	public void shutdown() {
		shutdown = true;
		synchronized (this) {
			// Must be called inside the monitor, or notifyAll throws IllegalMonitorStateException.
			notifyAll();
		}
	}
}
