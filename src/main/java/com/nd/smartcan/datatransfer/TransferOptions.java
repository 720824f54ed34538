/*
 * Immutable per-download settings: the processor that performs the transfer, an optional
 * downloader that replaces the configured one, and the attachment and params the processor
 * receives. It is built through a Builder, and defaultOptions supplies a FileDownloadProcessor and
 * leaves everything else null.
 */
package com.nd.smartcan.datatransfer;

import com.nd.smartcan.download.http.FileDownloader;
import com.nd.smartcan.marker.Marker;
import com.nd.smartcan.download.processor.DataProcessor;

import java.util.Map;

public final class TransferOptions {

    private final DataProcessor processor;
    private final Object attachment;
    private final Map<String, Object> params;
    private final FileDownloader downloader;
    private final Marker storage;

    public Map<String, Object> getParams() {
        return params;
    }

    public Object getAttachment() {
        return attachment;
    }

    public FileDownloader getDownloader() {
        return downloader;
    }

    /**
     * The manager rejects options whose processor is null, so any options passed to downloadFile
     * need setProcessor.
     */
    public DataProcessor getProcessor() {
        return processor;
    }

    private TransferOptions(Builder builder) {
        processor = builder.processor;
        attachment = builder.attachment;
        params = builder.params;
        downloader = builder.downloader;
        storage = builder.storage;
    }

    public static TransferOptions defaultOptions() {
        return new Builder()
                .setProcessor(DataTransferExecutors.createProcessor())
                .build();
    }

    public static class Builder {
        private DataProcessor processor;
        private Object attachment = null;
        private Map<String, Object> params;
        private FileDownloader downloader;
        private Marker storage;

        public Builder() {
        }

        public Builder setProcessor(DataProcessor processor) {
            this.processor = processor;
            return this;
        }

        /**
         * When left null, tasks fall back to the downloader from the engine configuration.
         */
        public Builder setDownloader(FileDownloader downloader) {
            this.downloader = downloader;
            return this;
        }

        public TransferOptions build() {
            return new TransferOptions(this);
        }

    }

}
