/*
 * Counts failed attempts and lets the caller retry up to a maximum number of times, pausing a
 * fixed number of seconds between tries.
 */
package com.nd.android.http.retry;

import android.os.SystemClock;

import com.nd.android.http.error.HttpException;

public class RetryPolicy implements Cloneable {
	public static RetryPolicy DEFAULT = new RetryPolicy(0, 0);

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}

	private int mNum, mSeconds;
	private int mRetries;

	public RetryPolicy(int num, int seconds) {
		mNum = num;
		mSeconds = seconds;
	}

	public void setMaxRetries(int num) {
		mNum = num;
	}

	/**
	 * The count is raised before the check, so with num 2 the first two failures return and the
	 * third throws; DEFAULT throws on the first.
	 */
	public void retryOrThrow(HttpException e) throws HttpException {
		mRetries++;// next
		if (!isRetryable())
			throw e;
		if (mSeconds > 0)
			SystemClock.sleep(mSeconds * 1000L);
	}

	protected boolean isRetryable() {
		return mRetries <= mNum;
	}

	/**
	 * The clone also copies the current retry count; only the fallback starts again from zero.
	 */
	public RetryPolicy copy() {
		try {
			return (RetryPolicy) super.clone();
		} catch (CloneNotSupportedException e) {
			return new RetryPolicy(mNum, mSeconds);
		}
	}

}
