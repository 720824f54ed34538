/*
 * Holds one home message, identified by an int id.
 */
package com.jalvidor.base.ui.home.entity;

/**
 * 首页消息中心的一条消息
 */
public class HomeMessageEn {

    public int message_id;

    public HomeMessageEn(int messageId) {
        this.message_id = messageId;
    }
}
