/*
 * Sets up one reused task row for a non-survey task. It shows the finished count, hides the time
 * status views and sets the study status icon from the task's finished and pass state.
 */
package com.jalvidor.base.ui.binder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.jalvidor.base.R;
import com.jalvidor.base.ui.entity.TaskDetailEn;

/**
 * 培训计划里非调研任务的一行: 完成人数和学习状态(调研行的时间状态在复用的行上收起)
 */
public class TaskItemBinder {

    protected final View itemView;

    public TaskItemBinder(View itemView) {
        this.itemView = itemView;
    }

    /**
     * showStudyStatus: 已完成的任务显示通过/未通过
     */
    public void bind(Context context, TaskDetailEn.TaskItem item, boolean showStudyStatus) {
        // Rows are reused across task types, so each bind sets every view's visibility again;
        // without this, a time status shown on a survey row would stay on this row.
        itemView.findViewById(R.id.finished_count).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.iv_time_status).setVisibility(View.GONE);
        itemView.findViewById(R.id.tv_time_status).setVisibility(View.GONE);
        ImageView studyStatus = itemView.findViewById(R.id.iv_study_status);
        // The icon appears only for a finished task when the caller allows it, and is hidden in
        // every other case.
        if (showStudyStatus && item.is_finished) {
            studyStatus.setVisibility(View.VISIBLE);
            // Any pass_state other than "passed", null included, shows the unpassed icon.
            studyStatus.setImageResource("passed".equals(item.pass_state) ? R.drawable.icon_learned_passed : R.drawable.icon_learned_unpassed);
        } else {
            studyStatus.setVisibility(View.GONE);
        }
    }
}
