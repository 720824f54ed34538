package com.nd.smartcan.api.request;

import java.util.UUID;

/**
 * Passed to SessionFailoverRequest when DownloadManager picks the session download path.
 */
public interface UuidProvider {
    /**
     * 获取UUID
     * @return UUID
     */
    UUID getUuid();
}
