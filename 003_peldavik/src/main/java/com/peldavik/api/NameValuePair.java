/*
 * Plain holder for a name string and a value string, both mutable.
 */
package com.peldavik.api;

class NameValuePair {
	NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public String name;
	public String value;
}
