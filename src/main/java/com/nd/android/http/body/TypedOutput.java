package com.nd.android.http.body;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implementations here report in getLength exactly the bytes writeTo writes.
 */
public interface TypedOutput {

    /** Returns the mime type of this data. */
    String getMimeType();

    /** Length in bytes. */
    long getLength();

    /** Writes these bytes to the supplied {@link OutputStream}. */
    void writeTo(OutputStream out) throws IOException;
    
    /** Returns the file name of this data, or {@code null} if it has none. */
    String getFileName();
}
