/*
 * Builds cached list and detail data layers for an entity type and reads cached pages back. Each
 * layer is created lazily from a CacheProxyConfig that holds the request key, mode "list" and the
 * API path, and is kept for reuse. loadDetail writes B3 trace headers and then the caller's values
 * into a detail layer before fetching. searchCache walks a paged query over the request key and
 * turns each row into a JSON string or an entity object.
 */
package com.nd.smartcan.frame.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.nd.smartcan.api2.Store;
import com.nd.smartcan.cache.PageResult;
import com.nd.smartcan.cache.RequestCache;
import com.nd.smartcan.datalayer.util.JsonUtil;
import com.nd.smartcan.frame.cache.CacheProxyConfig;
import com.nd.smartcan.frame.datalayer.DetailDataLayer;
import com.nd.smartcan.frame.datalayer.ListDataLayer;
import com.nd.smartcan.frame.exception.DataException;
import com.nd.smartcan.json.JsonUtils;
import com.nd.smartcan.log.Log2;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDao<T> extends BaseRequest<T> {

    protected ListDataLayer<T> listLayer;

    protected DetailDataLayer<T> detailLayer;

    /**
     * Hook for subclasses; listTask calls it only when the list layer is first built.
     */
    protected CacheProxyConfig buildListRequest() {
        return listRequest();
    }

    protected CacheProxyConfig buildDetailRequest() {
        return detailRequest();
    }

    protected CacheProxyConfig listRequest() {
        CacheProxyConfig request = new CacheProxyConfig()
                .withApiId(getRequestParam()).withMode("list")
                .withApi(getPathName());
        // Encrypt fields are attached only for a non-empty list; the default null, or an empty
        // list, leaves them off.
        if (getEncryptFields() != null && !getEncryptFields().isEmpty()) {
            return request.withEncryptFields(getEncryptFields());
        }
        return request;

    }

    protected void onStore(Store request) {
    }


    /**
     * Also uses mode "list"; for example, pathName "users" with path "42" gives the api
     * "users/42".
     */
    protected CacheProxyConfig detailRequest() {
        return new CacheProxyConfig()
                .withApiId(getRequestParam()).withMode("list")
                .withApi(getPathName() + "/" + getPath());

    }

    /**
     * Built on the first call and cached in listLayer; later calls return the same layer even if
     * the request inputs change.
     */
    protected ListDataLayer<T> listTask() {
        if (listLayer == null)
            listLayer = createListLayer(buildListRequest());
        return listLayer;

    }

    protected ListDataLayer<T> createListLayer(CacheProxyConfig request) {
        return new ListDataLayer<T>(request.getApiId(), request, getEntityClass());
    }

    protected DetailDataLayer<T> detailTask() {
        if (detailLayer == null)
            detailLayer = createDetailLayer(buildDetailRequest());
        return detailLayer;

    }

    protected DetailDataLayer<T> createDetailLayer(CacheProxyConfig request) {
        return new DetailDataLayer<T>(request.getApiId(), request, getEntityClass());

    }

    /**
     * Page and pageSize go straight to PageResult.ofPagedQuery together with this DAO's request
     * param; each row comes back as a map.
     */
    public List<T> searchCache(String groupBy, int page, int pageSize) {
        PageResult current = PageResult.ofPagedQuery(groupBy, getRequestParam(), true, page, pageSize, null);
        Class<T> entityType = getEntityClass();
        List<T> results = new ArrayList<T>();

        while (current.moveNext()) {
            Map<String, Object> map = current.getCurrentRow();
            // A String entity type gets each row serialised to a JSON string; any other type is
            // converted to the entity class by JsonUtil.convert.
            if (entityType != null
                    && entityType.getName().equals("java.lang.String")) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = JsonUtils.mapToJsonObject(map);
                } catch (JsonProcessingException e) {
                    Log2.debug("CacheDao", "searhListCache" + e.getMessage());
                } catch (JSONException e) {
                    Log2.debug("CacheDao", "searhListCache" + e.getMessage());
                }
                results.add((T) jsonObject.toString());
                continue;
            } else {
                results.add(JsonUtil.convert(map, entityType));
            }
        }


        return results;
    }

    /**
     * 写入跟踪头和参数后获取详情数据
     *
     * @param layer
     * @param values
     */
    public T loadDetail(DetailDataLayer<T> layer, Map<String, Object> values, boolean useCache) throws DataException {
        // The order is: trace headers, then onStore on the underlying Store, then the caller's
        // values, and only then the fetch.
        fillTraceHeaders(layer);
        onStore(layer.getDataLayer());
        layer.insertData(values);
        return layer.fetchDetail(useCache);
    }

    /**
     * 返回DAO对应的键值
     *
     * @return
     */
    public String getCacheKey() {
        // Resolves the table name for this DAO's request param through the RequestCache singleton.
        return RequestCache.getInstance().getTableName(getRequestParam());
    }

    /**
     * 更新详情层的数据，未指定时使用默认的详情层
     *
     * @param layer
     * @param values
     */
    public void saveDetail(DetailDataLayer<T> layer, Map<String, Object> values) {
        if (layer != null) {
            layer.updateData(values);
        } else {
            detailTask().updateData(values);
        }
    }

    /**
     * Sampled is "1" or "0" from isSampled; SpanId is the first 16 characters of the 32-character
     * TraceId, so both stay the same for this DAO instance.
     */
    private void fillTraceHeaders(DetailDataLayer<T> detailDataLayer) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("X-B3-Sampled", isSampled() ? "1" : "0");
        values.put("X-B3-TraceId", getTraceId());
        values.put("X-B3-SpanId", getSpanId());
        saveDetail(detailDataLayer, values);
    }

    /**
     * The default null means no encryption; override to return the field names that listRequest
     * attaches.
     */
    public List<String> getEncryptFields() {
        return null;
    }


}
