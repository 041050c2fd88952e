/*
 * A Thread base whose volatile keepRunning flag lets a run loop see a stop request made from
 * another thread.
 */
package com.renvorio.mdcoder.util;

public class ThreadHelperUtil extends Thread{
	public volatile boolean keepRunning=true;
	
	public boolean isKeepRunning() {
		return keepRunning;
	}

	public void setKeepRunning(boolean keepRunning) {
		this.keepRunning = keepRunning;
	}
}
