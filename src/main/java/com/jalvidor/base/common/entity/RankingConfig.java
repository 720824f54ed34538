/*
 * Gson-filled ranking switches. A missing switch object leaves its getter null.
 */
package com.jalvidor.base.common.entity;

/**
 * 排行榜配置: 各处的排行榜是否开放
 */
public class RankingConfig {

    private Switch task;

    /**
     * 学习计划的排行榜
     */
    public Switch getTask() {
        return task;
    }

    public static class Switch {
        private boolean open;

        public boolean isOpen() {
            // False when the field is absent from the JSON.
            return open;
        }
    }
}
