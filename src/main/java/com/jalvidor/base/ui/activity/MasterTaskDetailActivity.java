/*
 * Extras page for a task detail. launch puts name, user_id, id and role as string extras, adding
 * FLAG_ACTIVITY_NEW_TASK outside an Activity context.
 */
package com.jalvidor.base.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 带教任务详情(extras "name": 任务名, 可为空; "user_id": 用户; "id": 任务 id; "role": 以什么身份看, 如 "learner")
 */
public class MasterTaskDetailActivity extends ExtrasPageActivity {

    public static void launch(Context context, String name, String userId, String id, String role) {
        Intent intent = new Intent(context, MasterTaskDetailActivity.class)
                .putExtra("name", name).putExtra("user_id", userId).putExtra("id", id).putExtra("role", role);
        // Without the flag, starting from a non-Activity context fails.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
