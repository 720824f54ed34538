/*
 * Pairs an SDK name with content and prints both from toString.
 */
package com.nd.sdp.router;

public class SdkMessage {
    private String sdkName;
    private String content;

    @Override
    public String toString() {
        return "sdkName=" + sdkName + ",content=" + content;
    }
}
