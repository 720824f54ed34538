/*
 * Holds the plan id and task id as two longs.
 */
package com.jalvidor.base.ui.entity;

/**
 * 过期任务确认的结果: 哪个计划的哪个任务
 */
public class ExpireConfirmEntity {

    public long planId;
    public long taskId;
}
