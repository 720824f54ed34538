/*
 * Gson fills both private fields. Only getters are exposed.
 */
package com.jalvidor.base.common.entity;

import java.util.List;

/**
 * 报名列表: 符合条件的总数和列表项
 */
public class EnrollListResult {

    private int total;
    private List<EnrollItem> items;

    public int getTotal() {
        return total;
    }

    public List<EnrollItem> getItems() {
        return items;
    }
}
