package com.jalvidor.base.common.entity;

import java.io.Serializable;

/**
 * 报名中心的分类, 随 Intent 传给报名中心
 */
public class Classification implements Serializable {
}
