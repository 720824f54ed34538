package com.jalvidor.base.ui.activity;

/**
 * 通知列表(extra "show_type": 1 为通知)
 */
public class MessageNoticeActivity extends ExtrasPageActivity {
}
