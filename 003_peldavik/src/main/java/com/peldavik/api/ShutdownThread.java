/*
 * Thread whose run method simply calls shutdown on the given ApiService.
 */
package com.peldavik.api;

class ShutdownThread extends Thread {
	ShutdownThread(ApiService service) {
		this.service = service;
	}
	
	public void run() {
		service.shutdown();
	}
	
	final ApiService service;
}
