/*
 * Fills the plan header with the plan name, the start and end of the validity period, and a
 * linking word. The linking word changes when there is no end date.
 */
package com.jalvidor.base.ui.binder;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalvidor.base.R;
import com.jalvidor.base.ui.entity.TaskDetailEn;

/**
 * 培训计划详情的头部: 计划名和有效期
 */
public class TaskHeaderBinder {

    private final View headerView;

    public TaskHeaderBinder(View headerView) {
        this.headerView = headerView;
    }

    public void bind(TaskDetailEn plan) {
        ((TextView) headerView.findViewById(R.id.task_title)).setText(plan.plan_name);
        // TextUtils.isEmpty treats null and "" the same.
        boolean noStart = TextUtils.isEmpty(plan.valid_time_start);
        boolean noEnd = TextUtils.isEmpty(plan.valid_time_end);
        // The time row is hidden only when both dates are missing; with only a start date it
        // shows, worded with task_valid_after.
        headerView.findViewById(R.id.ll_study_time).setVisibility(noStart && noEnd ? View.GONE : View.VISIBLE);
        ((TextView) headerView.findViewById(R.id.tv_valid_time_start)).setText(plan.valid_time_start);
        ((TextView) headerView.findViewById(R.id.tv_valid_time_end)).setText(plan.valid_time_end);
        // 没有结束时间: "开始时间 之后"
        ((TextView) headerView.findViewById(R.id.tv_till_or_after)).setText(noEnd ? R.string.task_valid_after : R.string.task_valid_till);
    }
}
