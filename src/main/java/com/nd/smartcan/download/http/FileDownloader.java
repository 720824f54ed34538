package com.nd.smartcan.download.http;

import com.nd.smartcan.download.core.DownloadResponse;

import java.util.Locale;
import java.util.Map;

/**
 * Downloader interface for download image, video etc data from source by given URL.
 *
 */
public interface FileDownloader {

    /**
     * download an InputStream from the given URL.
     *
     * @param imageUri URL to download from
     * @param extra    Auxiliary object
     * @param headers  request headers
     * @return response download response
     * @throws Exception
     */
    DownloadResponse download(String imageUri, Object extra, Map<String,Object> headers) throws Exception;

    /**
     * Represents supported schemes(protocols) of URI
     */
    enum Scheme {
        /**
         * UNKNOWN is the fallback. Its prefix "://" matches no http or https URL.
         */
        HTTP("http"), HTTPS("https"), UNKNOWN("");

        String scheme;
        String prefix;

        private Scheme(String scheme) {
            this.scheme = scheme;
            prefix = this.scheme + "://";
        }

        /**
         * Defines scheme of incoming URI
         */
        public static Scheme fromUrl(String url) {
            if (url != null) {
                for (Scheme s : values()) {
                    if (s.matchesPrefix(url)) {
                        return s;
                    }
                }
            }
            // A null or unmatched URL gives UNKNOWN, never null.
            return UNKNOWN;
        }

        private boolean matchesPrefix(String url) {
            return url.toLowerCase(Locale.US).startsWith(prefix);
        }
    }
}
