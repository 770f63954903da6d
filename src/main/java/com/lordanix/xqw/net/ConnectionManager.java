/*
 * Lazily creates one shared fixed-size thread pool and runs submitted tasks such as AsyncHttpTask
 * on it.
 */
package com.lordanix.xqw.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionManager {
	private static final int DEFAULT_CAPACITY=10;
	private static ConnectionManager manager;
	private ExecutorService pool;
	private int capacity;
	private ConnectionManager (int capacity) {
		this.capacity = capacity;
		pool = Executors.newFixedThreadPool(capacity);
	}

	public static ConnectionManager getInstance() {
		if (manager == null) {
			manager = new ConnectionManager(DEFAULT_CAPACITY);
		}
		return manager;
	}
	
	/**
	 * The capacity only matters on the call that creates the instance; later calls return the
	 * existing pool unchanged.
	 */
	public static ConnectionManager getInstance(int capacity) {
		if (manager == null) {
			manager = new ConnectionManager(capacity);
		}
		return manager;
	}
	
	public void commitSession(Runnable sesstion){
		pool.submit(sesstion);
	}
	
	/**
	 * shutdownNow interrupts running tasks and drops queued ones; the singleton keeps this stopped
	 * pool, which rejects later submissions.
	 */
	public void stop() {
        pool.shutdownNow();
	}

	public int getCapacity() {
		return capacity;
	}

	
	
}
