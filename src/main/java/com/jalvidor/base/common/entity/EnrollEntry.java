package com.jalvidor.base.common.entity;

/**
 * 报名记录
 */
public class EnrollEntry {
}
