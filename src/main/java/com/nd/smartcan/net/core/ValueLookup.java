package com.nd.smartcan.net.core;

/**
 * Key-to-value lookup; the type of the returned value depends on the implementation.
 */
public interface ValueLookup {

	/**
	 * 根据一串key，寻找对应的value，并返回
	 * @param key 要查找的key
	 * @return 返回找到的值
	 */
	Object lookup(String key);
}
