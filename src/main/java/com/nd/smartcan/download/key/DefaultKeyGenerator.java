/*
 * Builds a download key by joining url, destPath and the flag with "||", so ("u", "/p", true)
 * gives "u||/p||isDownFile=true".
 */
package com.nd.smartcan.download.key;

public class DefaultKeyGenerator implements KeyGenerator{

    @Override
    public String generate(String url, String destPath, boolean isDownFile) {

        StringBuilder key = new StringBuilder();
        key.append(url)
                .append("||").append(destPath)
                .append("||").append("isDownFile=").append(isDownFile);
        return key.toString();
    }
}
