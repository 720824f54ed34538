/*
 * Opens a buffered file stream for writing, creating any missing parent directories first so a
 * file in a new folder can be written.
 */
package com.nd.smartcan.log2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 打开文件输出流
 */
public final class FileOutputs {

    private FileOutputs() {
    }

    /**
     * 打开带缓冲的文件输出流, 需要时先创建上级目录
     *
     * @param append true 追加到已有内容之后
     */
    public static OutputStream open(File file, boolean append, int bufferSize) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The mkdirs result is not checked; if the directories still do not exist, the
            // FileOutputStream constructor throws.
            parent.mkdirs();
        }
        return new BufferedOutputStream(new FileOutputStream(file, append), bufferSize);
    }
}
