package com.jalvidor.base.ui.activity;

/**
 * 推荐课程
 */
public class RecommendAllActivity extends ExtrasPageActivity {
}
