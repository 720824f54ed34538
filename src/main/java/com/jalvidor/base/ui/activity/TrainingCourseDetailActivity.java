package com.jalvidor.base.ui.activity;

/**
 * 培训班详情(extra "id": 培训班 id)
 */
public class TrainingCourseDetailActivity extends ExtrasPageActivity {
}
