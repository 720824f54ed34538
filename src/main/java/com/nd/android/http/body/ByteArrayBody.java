package com.nd.android.http.body;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ByteArrayBody implements TypedOutput {

    private final String mimeType;
    private final byte[] bytes;

    /**
     * Create a new instance from the specified byte array.
     *
     * @param mimeType The mime type of the data, or {@code null}.
     * @param bytes The actual data represented by this body.
     */
    public ByteArrayBody(String mimeType, byte[] bytes) {
        // A null type falls back to a generic one instead of failing, unlike FileBody.
        if (mimeType == null) mimeType = "application/unknown";
        if (bytes == null) throw new NullPointerException("bytes");
        this.mimeType = mimeType;
        // The array is kept, not copied; later changes by the caller show in the body.
        this.bytes = bytes;
    }

    /**
     * Data represented by this body.
     */
    public byte[] getBytes() {
        return bytes;
    }

    @Override public String getMimeType() {
        return mimeType;
    }

    @Override public long getLength() {
        return bytes.length;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ByteArrayBody that = (ByteArrayBody) o;
        if (!Arrays.equals(bytes, that.bytes)) return false;
        if (!mimeType.equals(that.mimeType)) return false;

        return true;
    }

    /**
     * Uses the same two fields that equals compares, so equal bodies hash alike.
     */
    @Override public int hashCode() {
        return mimeType.hashCode() * 31 + Arrays.hashCode(bytes);
    }

    @Override public String toString() {
        return "TypedByteArray[length=" + getLength() + "]";
    }

	@Override
	public String getFileName() {
		return null;
	}
}
