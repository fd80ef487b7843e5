/*
 * Work run on CommService's background thread; its stored result is handed to onPostExectue on the
 * main thread.
 */
package com.obrorex.cloudService;

abstract class ServiceTask {
 
	protected int result;
	public abstract int doInServiceThread();
	
	public void onPostExectue(int result) { }
	
}
