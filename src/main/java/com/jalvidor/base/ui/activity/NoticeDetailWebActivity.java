package com.jalvidor.base.ui.activity;

/**
 * 通知详情(extra "billNo": 通知单号)
 */
public class NoticeDetailWebActivity extends ExtrasPageActivity {
}
