package com.nd.android.http.body;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A builder for form-encoded request bodies, which are encoded to HTTP using a
 * simple format where key/value pairs are separated by '&', keys are separated
 * from values with '=', and both keys and values are percent encoded.
 */
public final class FormBody implements TypedOutput {
	/**
	 * Holds the encoded pairs; getLength and writeTo both read this buffer.
	 */
	final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	/** Add new key-value pair. Both keys and values will be percent encoded. */
	public FormBody add(String name, String value) {
		return add(name, true, value, true);
	}

	/**
	 * Add new key-value pair. If {@code encodeName} and {@code encodeValue} is
	 * true, both keys and values will be percent encoded. Otherwise they will
	 * added and used as is.
	 */
	public FormBody add(String name, boolean encodeName, String value,
			boolean encodeValue) {
		if (name == null)
			throw new NullPointerException("name");
		if (value == null)
			throw new NullPointerException("value");
		// The separator goes before every pair but the first, so there is no leading or trailing
		// '&'.
		if (buffer.size() > 0)
			buffer.write('&');
		try {
			// Encoded, add("a", "b&c") writes a=b%26c. Unencoded, a raw '&' or '=' is written
			// unchanged and shifts the pair boundaries.
			name = encodeName ? Uri.encode(name, "UTF-8") : name;
			value = encodeValue ? Uri.encode(value, "UTF-8") : value;
			buffer.write(name.getBytes("UTF-8"));
			buffer.write('=');
			buffer.write(value.getBytes("UTF-8"));
			return this;
		} catch (IOException e) {
			throw new RuntimeException(e); // Unlikely.
		}
	}

	@Override
	public long getLength() {
		return buffer.size();
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		out.write(buffer.toByteArray());
	}

	@Override
	public String getFileName() {
		return null;
	}

	@Override
	public String getMimeType() {
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}
}
