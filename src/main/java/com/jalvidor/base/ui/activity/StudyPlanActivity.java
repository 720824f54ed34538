package com.jalvidor.base.ui.activity;

/**
 * 学习安排
 */
public class StudyPlanActivity extends ExtrasPageActivity {
}
