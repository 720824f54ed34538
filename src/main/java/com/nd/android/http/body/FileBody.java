/*
 * Pairs a file with a required mime type so its contents can be streamed to an output stream as a
 * request body. Length and file name come from the file when asked, not when the body is built.
 */
package com.nd.android.http.body;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/** File data with an associated mime type. */
public class FileBody implements TypedOutput {
    private final String mimeType;
    private final File file;

    public FileBody(String mimeType, File file) {
        if (mimeType == null) throw new NullPointerException("mimeType");
        if (file == null) throw new NullPointerException("file");
        this.mimeType = mimeType;
        this.file = file;
    }

    @Override public String getMimeType() {
        return mimeType;
    }

    @Override public long getLength() {
        // File.length() returns 0 when the file is missing, so the length may not match what
        // writeTo can deliver.
        return file.length();
    }

    @Override public String getFileName() {
        return file.getName();
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        byte[] buffer = new byte[0x1000]; // 4K
        FileInputStream in = new FileInputStream(file);
        try {
            // Reads in 4K chunks and writes only the c bytes each read filled, until read signals
            // end of stream with -1.
            for (int c; (c = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, c);
            }
        } finally {
            in.close();
        }
    }

    @Override public String toString() {
        return file.getAbsolutePath() + " (" + getMimeType() + ")";
    }

    /**
     * Only the file is compared, not the mime type, which matches hashCode using just the file.
     */
    @Override public boolean equals(Object o) {
        return o instanceof FileBody && file.equals(((FileBody) o).file);
    }

    @Override public int hashCode() {
        return file.hashCode();
    }
}
