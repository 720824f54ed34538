/*
 * Enumerates server environments, each with a fixed integer code, and files every constant into a
 * static SparseArray keyed by that code as it is constructed. getRegistry creates the array on
 * first use from inside the constructor, because enum constants are built before any static field
 * initializer would run.
 */
package com.nd.smartcan.accountclient;

import android.util.SparseArray;

/**
 * 服务器环境类型。
 * @deprecated
 */
@Deprecated
public enum Environment {
    /**
     * 产品环境
     */
    Product(0),

    /**
     * 开发环境
     * @deprecated 这个环境已废弃
     */
    @Deprecated
    Development(1),

    /**
     * 测试环境
     * @deprecated 这个环境已废弃
     */
    @Deprecated
    Test(2),

    /**
     * 质检环境
     * @deprecated 这个环境已废弃
     */
    @Deprecated
    QA(3),

    /**
     * 准产品环境
     */
    PreProduct(4),

    /**
     * AWS环境
     */
    AWS(5),
    /*
     *  PartyHome环境
     */
    PartyHome(6);



    /**
     * Has no initializer: one would run after the constants are built and would replace the filled
     * array with an empty one.
     */
    private static SparseArray<Environment> registry;

    private static synchronized SparseArray<Environment> getRegistry() {
        if (null == registry) {
            registry = new SparseArray<Environment>();
        }

        return registry;
    }

    /**
     * 构造方法
     */
    private Environment(int code) {
        this.code = code;

        // Codes 0 to 6 are distinct, so each constant gets its own slot; a repeated code would
        // replace the earlier entry.
        getRegistry().put(code, this);
    }

    /**
     * 获取代码
     */
    public int getCode() {
        return this.code;
    }

    private int code;
}
