package com.torsavio.smartbaseutils.net.bean;

/**
 * 网络接口返回实体的基类
 */
public class MarsNetEntity {
}
