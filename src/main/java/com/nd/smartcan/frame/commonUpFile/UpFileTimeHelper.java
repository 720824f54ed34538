/*
 * Holds the static resetTime entry point that TimeChangeReceiver calls on every time-change
 * broadcast.
 */
package com.nd.smartcan.frame.commonUpFile;

public class UpFileTimeHelper {		

	
	public static void resetTime(){		
	}
	
}
