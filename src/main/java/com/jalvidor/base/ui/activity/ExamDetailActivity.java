/*
 * Extras page for an exam task. launch puts the exam id and name, the source, the long plan id and
 * the plan name under the key constants.
 */
package com.jalvidor.base.ui.activity;

import android.content.Context;
import android.content.Intent;

/**
 * 考试详情(培训计划里的考试任务)
 */
public class ExamDetailActivity extends ExtrasPageActivity {

    public static final String EXAM_ID = "exam_id";
    public static final String EXAM_NAME = "exam_name";
    public static final String FROM = "from";
    public static final String PLAN_ID = "plan_id";
    public static final String PLAN_NAME = "plan_name";

    public static void launch(Context context, String examId, String examName, String from, long planId, String planName) {
        Intent intent = new Intent(context, ExamDetailActivity.class);
        intent.putExtra(EXAM_ID, examId);
        intent.putExtra(EXAM_NAME, examName);
        intent.putExtra(FROM, from);
        intent.putExtra(PLAN_ID, planId);
        intent.putExtra(PLAN_NAME, planName);
        // No NEW_TASK flag is added, so callers need an Activity context.
        context.startActivity(intent);
    }
}
