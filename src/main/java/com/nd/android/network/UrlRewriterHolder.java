/*
 * Holds one process-wide URL rewriter in a static field, null until set, which NetworkClient reads
 * before every request.
 */
package com.nd.android.network;

import com.nd.android.core.network.common.UrlRewriter;

/**
 * 该类用于设置url的重写规则
 * 
 * 默认情况为空
 */
public class UrlRewriterHolder {
	private static UrlRewriter rewriter;

	public static void setRewriter(UrlRewriter r) {
		rewriter = r;
	}

	public static UrlRewriter getRewriter() {
		return rewriter;
	}
}
