/*
 * Generic EventBus payload holding an int type and typed data.
 */
package com.jalvidor.base.common.entity.event;

/**
 * EventBus 上的应用事件: 类型和数据
 */
public class BusEvent<T> {

    public int type;
    public T data;

    public BusEvent(int type, T data) {
        this.type = type;
        this.data = data;
    }
}
