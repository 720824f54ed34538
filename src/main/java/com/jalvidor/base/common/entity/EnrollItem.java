/*
 * One entry in an enroll list, holding its display name.
 */
package com.jalvidor.base.common.entity;

/**
 * 报名列表里的一项
 */
public class EnrollItem {

    public String name;
}
