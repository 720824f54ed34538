package com.jalvidor.base.ui.activity;

/**
 * 直播播放(extra "title": 标题, "id": 直播 id, long)
 */
public class LivePlayActivity extends ExtrasPageActivity {
}
