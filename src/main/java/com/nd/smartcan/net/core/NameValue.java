/*
 * Holds a name and a value string, set only in the constructor and read through final getters.
 */
package com.nd.smartcan.net.core;

public class NameValue {
	private String name;
	private String value;
	
	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * 获取名字
	 */
	public final String getName() {
		return name;
	}
	/**
	 * 获取值
	 */
	public final String getValue() {
		return value;
	}
	
}
