package com.nd.smartcan.api2;

import java.util.List;
import java.util.Map;

/**
 * A typed, named value with children, headers, properties and extras. cast converts it to the
 * given class, and it reports state and dirty, locked and deleted flags.
 */
public interface Entity {

    <T> T cast(Class<T> clazz);

    void setType(int type);

    void setValue(Object value);

    void setName(String name);

    void setChildren(List<DataSource> children);

    void setHeaders(Map<String, String> headers);

    void setEnabled(boolean enable);

    int getState();

    void setState(int state);

    void setVisible(boolean visible);

    List<DataSource> getChildren();

    void setProperties(Map<String, Object> properties);

    void setExtras(Map<String, String> extras);

    void setVersion(int version);
    /**
     * 是否脏数据
     */
    boolean isDirty();

    int getType();

    boolean isLocked();

    boolean isDeleted();

    Map<String, Object> getProperties();

}
