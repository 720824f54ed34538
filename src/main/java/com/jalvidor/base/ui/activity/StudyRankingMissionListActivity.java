package com.jalvidor.base.ui.activity;

/**
 * 学习计划排行榜: 由计划详情带 "MISS_NAME"(计划名) 和 "id"(计划 id) 打开
 */
public class StudyRankingMissionListActivity extends ExtrasPageActivity {
}
