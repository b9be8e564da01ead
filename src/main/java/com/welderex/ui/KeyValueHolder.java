/*
 * Mutable pair of string key and value, with plain getters and setters.
 */
package com.welderex.ui;

public class KeyValueHolder {

	String key;
	String value;
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
}
