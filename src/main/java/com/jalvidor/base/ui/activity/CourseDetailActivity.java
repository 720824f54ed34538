/*
 * Extras page for a course task, started with long plan and task ids under PLAN_ID and TASK_ID.
 */
package com.jalvidor.base.ui.activity;

import android.content.Context;
import android.content.Intent;

/**
 * 课程详情(培训计划里的课程任务)
 */
public class CourseDetailActivity extends ExtrasPageActivity {

    public static final String PLAN_ID = "plan_id";
    public static final String TASK_ID = "task_id";

    public static void launch(Context context, long planId, long taskId) {
        Intent intent = new Intent(context, CourseDetailActivity.class);
        intent.putExtra(PLAN_ID, planId);
        intent.putExtra(TASK_ID, taskId);
        // No NEW_TASK flag is added here, so the context passed in should be an Activity.
        context.startActivity(intent);
    }
}
