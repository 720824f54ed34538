package com.nd.smartcan.api2;

import java.util.Map;

/**
 * 特定的方法，
 * 用于标记执行一定操作
 */
public interface  ActionHandler
{
    /**
     * 真正的调用
     *  @param params 输入的参数
     * @return 返回值
     */
     Object handle(Map<String, Object> params);
}
