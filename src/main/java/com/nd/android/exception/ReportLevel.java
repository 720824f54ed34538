/*
 * Severity of a report; toString gives the lower-case label stored with it.
 */
package com.nd.android.exception;

public enum ReportLevel {

	WARN("warn"), ERROR("error"), FATAL("fatal");

	private String label;

	ReportLevel(String label) {
		this.label = label;
	};

	@Override
	public String toString() {
		return label;
	}
}
