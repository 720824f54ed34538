/*
 * Imports a gzip-compressed snapshot of list records into the request cache, so a list DAO can
 * read them without paging through the API. importGzipStream unzips the stream and hands it to
 * importStream. importStream reads a binary header and length-prefixed JSON records, writes them
 * through saveBatch in groups of up to 1000, then records the snapshot's update time and expiry
 * against a signature. The signature is the MD5 hex of the list API URI expanded with org_id and
 * the page size, so imports for one org and page size share one signature.
 */
package com.nd.smartcan.accountclient.util;

import com.nd.smartcan.cache.CacheRequest;
import com.nd.smartcan.cache.RequestCache;
import com.nd.smartcan.json.JsonDocument;
import com.nd.smartcan.json.StringUtils;
import com.nd.smartcan.log.Log2;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.net.core.ClientResource;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * 增量数据缓存工具类
 */
public final class IncrementCacheUtil {

    /**
     * 导入增量数据
     *
     * @param orgId         组id
     * @param requestCache  请求缓存实例
     * @param requestConfig 缓存配置实例
     * @param stream        输入流
     * @param keyField      键字段
     * @throws IOException
     */
    private static void importStream(long orgId, final CacheRequest requestCache, CacheProxyConfig requestConfig, InputStream stream, final String keyField) throws IOException {
        // Layout, big-endian as DataInputStream reads it: an 8-byte update time, a 4-byte record
        // count, then for each record a 4-byte index, a 4-byte length and that many UTF-8 bytes of
        // JSON.
        final DataInputStream inputStream = new DataInputStream(stream);
        long updateTime = inputStream.readLong();
        int count = inputStream.readInt();
        Log2.error("IncrementCacheUtil", "updateTime=" + updateTime + ", count=" + count);
        List<Object> items = new ArrayList<Object>();

        final String signature = buildSignedQuery(orgId, requestConfig);
        // The configured expiry is taken through intValue and widened to long.
        final long expire = requestConfig.getExpire().intValue();

        for(int i = 0; i < count; ++i) {
            int index = inputStream.readInt();
            int len = inputStream.readInt();
            Log2.warn("IncrementCacheUtil", "index:" + index + ", len=" + len);
            // Reads from the underlying stream instead of the DataInputStream; DataInputStream
            // keeps no buffer of its own, so both share one position.
            String json = readString(stream, len);
            // Each record is parsed as a Map; the index is only logged.
            Map<String, Object> data = JsonDocument.getInstance().toObject(json, Map.class);
            items.add(data);
            // Flushing every 1000 records bounds memory: 2500 records are saved as 1000, 1000 and
            // then 500 after the loop.
            if(items.size() >= 1000) {
                saveBatch(items, requestCache, signature, expire, keyField);
                items.clear();
            }

            Log2.warn("IncrementCacheUtil", json);
        }
        inputStream.close();

        if(!items.isEmpty()) {
            saveBatch(items, requestCache, signature, expire, keyField);
        }
        // Done after the last batch, so the list is stamped with the snapshot's updateTime and
        // expiry only once every row has been stored.
        RequestCache.getInstance().updateListTick(updateTime, signature);
        RequestCache.getInstance().setListExpire(expire, signature);

    }

    public static void importGzipStream(long orgId, CacheRequest cacheRequest, CacheProxyConfig listRequest, InputStream inputStream, final String keyField) throws IOException {
        GZIPInputStream ungzippedStream = new GZIPInputStream(inputStream);
        importStream(orgId, cacheRequest, listRequest, ungzippedStream, keyField);
        ungzippedStream.close();
    }

    private static String readString(InputStream stream, int len) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // copyLarge copies at most len bytes; if the stream ends early the JSON string is shorter.
        org.apache.commons.io.IOUtils.copyLarge(stream, outputStream, 0L, len);
        return outputStream.toString("UTF-8");
    }

    /**
     * 构建签名结果
     *
     * @param orgId         组id
     * @param requestConfig 缓存配置实例
     * @return 签名结果
     */
    private static String buildSignedQuery(long orgId, CacheProxyConfig requestConfig) {
        Map<String, Object> uriParams = new HashMap<String, Object>();
        uriParams.put("org_id", orgId);

        ClientResource resource = new ClientResource(requestConfig.getApi());

        resource.addUriParams(uriParams);
        // Only org_id and __count are supplied before the URI is expanded and hashed.
        resource.addUriParam("__count", requestConfig.getPagesize());

        return StringUtils.md5Hex(resource.expandUri().getBytes());
    }

    /**
     * 保存一次批量数据
     *
     * @param items        待保存的数据
     * @param cache        缓存接口
     * @param signedQuery  签名结果
     * @param expire       失效时间
     * @param primaryField 主键属性名
     */
    private static void saveBatch(List<Object> items, final CacheRequest cache, final String signedQuery, final long expire, final String primaryField) {
        // data is passed empty; listData marks the write as increment mode with tick 0 and page 0,
        // and uses the key field as the sort field too.
        HashMap<String,  Object> data = new HashMap<String, Object>();
        Map<String,  Object> listData = new HashMap<String, Object>();
        listData.put("keyField", primaryField);
        listData.put("sortField", primaryField);
        listData.put("tick", 0L);
        listData.put("expire", expire);
        listData.put("page", 0);
        listData.put("incrementMode", true);
        listData.put("lastSeq", "");
        listData.put("encrypt", null);
        RequestCache.getInstance().updateListCache(signedQuery, cache, items, data, listData);
    }

}
