package com.nd.smartcan.api2;

import java.util.List;
import java.util.Map;

/**
 * A page of records with children, headers, properties and extras. cast converts the current
 * record to the given class, and it carries the page index, page size and total, and the finished
 * and has-more flags.
 */
public interface Entity {

    <T> T cast(Class<T> clazz);

    void setPageIndex(int pageIndex);

    void setExtra(Object extra);

    void setJsConvertor(String jsConvertor);

    void setChildren(List<DataSource> children);

    void setHeaders(Map<String, String> headers);

    void setFinished(boolean finished);

    int getTotal();

    void setPageSize(int pageSize);

    void setHasMore(boolean hasMore);

    List<DataSource> getChildren();

    void setProperties(Map<String, Object> properties);

    void setExtras(Map<String, String> extras);

    void setTotal(int total);
    /**
     * 移动到下一条数据
     */
    boolean moveNext();

    int getPageIndex();

    boolean isFinished();

    boolean hasMore();

    Map<String, Object> getProperties();

}
