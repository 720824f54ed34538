/*
 * Starts the tutor assessment page, passing the id as the "id" extra.
 */
package com.jalvidor.base.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 导师评估(extra "id": 进阶地图的评估 id)
 */
public class TutorAccessmentActivity extends ExtrasPageActivity {

    public static void launch(Context context, String id) {
        Intent intent = new Intent(context, TutorAccessmentActivity.class).putExtra("id", id);
        // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
