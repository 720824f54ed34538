package com.jalvidor.base.ui.activity;

/**
 * 直播详情(extra "id": 直播 id, long)
 */
public class LiveDetailActivity extends ExtrasPageActivity {
}
