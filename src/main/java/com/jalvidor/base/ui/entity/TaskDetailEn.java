/*
 * Holds a training plan as public fields: its type, name, validity dates, image, status and
 * rewards, plus its list of TaskItem rows. Dates and rewards are kept as strings.
 */
package com.jalvidor.base.ui.entity;

import java.util.ArrayList;

/**
 * 培训计划详情: 计划本身和它的任务项
 */
public class TaskDetailEn {

    /**
     * training(线上课), elective(选修), ...
     */
    public String plan_type;
    public String plan_name;
    public String valid_time_start;
    public String valid_time_end;
    public String training_type_code_name;
    public String plan_img_url;
    /**
     * passed, invalid(已过期), ...
     */
    public String status;
    public String experience;
    public String gold;
    public ArrayList<TaskItem> my_task_items;

    /**
     * One task in the plan; the binders read its finished flag and pass state to choose the study
     * status icon.
     */
    public static class TaskItem {
        public long task_id;
        /**
         * course, exam, survey, solution
         */
        public String task_type;
        public String task_name;
        public String task_img_url;
        public String valid_time_start;
        public String valid_time_end;
        /**
         * invalid: 已过期
         */
        public String valid_status;
        /**
         * TaskItemBinder counts only the exact value "passed" as a pass.
         */
        public String pass_state;
        public int finish_count;
        /**
         * Together with the caller's showStudyStatus flag, decides whether any pass or fail icon
         * is shown.
         */
        public boolean is_finished;
        public boolean valid_click;
        public boolean is_lock;
        public boolean show_score;
    }
}
