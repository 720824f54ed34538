/*
 * Handles an exam row the same way as a task row, but shows the pass or fail icon only when both
 * showStudyStatus and showScore are true.
 */
package com.jalvidor.base.ui.binder;

import android.content.Context;
import android.view.View;

import com.jalvidor.base.ui.entity.TaskDetailEn;

/**
 * 考试任务的一行: 同 TaskItemBinder, 但不公布成绩(showScore 为 false)的考试不显示通过/未通过
 */
public class ExamItemBinder extends TaskItemBinder {

    public ExamItemBinder(View itemView) {
        super(itemView);
    }

    public void bind(Context context, TaskDetailEn.TaskItem item, boolean showStudyStatus, boolean showScore, boolean inPlan) {
        bind(context, item, showStudyStatus && showScore);
    }
}
