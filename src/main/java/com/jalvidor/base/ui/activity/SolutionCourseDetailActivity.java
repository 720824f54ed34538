/*
 * Extras page for a series-course task. launcher puts plan and task ids as strings, unlike
 * CourseDetailActivity's long ids, so readers must use getStringExtra.
 */
package com.jalvidor.base.ui.activity;

import android.content.Context;
import android.content.Intent;

/**
 * 连播课程详情(培训计划里的连播任务)
 */
public class SolutionCourseDetailActivity extends ExtrasPageActivity {

    public static final String PLAN_ID = "plan_id";
    public static final String TASK_ID = "task_id";

    public static void launcher(Context context, String planId, String taskId) {
        Intent intent = new Intent(context, SolutionCourseDetailActivity.class);
        intent.putExtra(PLAN_ID, planId);
        intent.putExtra(TASK_ID, taskId);
        // No NEW_TASK flag is added, so pass an Activity context.
        context.startActivity(intent);
    }
}
