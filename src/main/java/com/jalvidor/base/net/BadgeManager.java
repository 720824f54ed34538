package com.jalvidor.base.net;

import com.jalvidor.lib.core.BusinessManager;

/**
 * 未读角标数
 */
public class BadgeManager extends BusinessManager {

    private int count;

    public void setCount(int count) {
        this.count = count;
    }
}
