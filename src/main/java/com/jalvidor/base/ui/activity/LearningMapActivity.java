/*
 * Starts the learning-map extras page, adding FLAG_ACTIVITY_NEW_TASK when the given context is not
 * an Activity.
 */
package com.jalvidor.base.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 进阶地图
 */
public class LearningMapActivity extends ExtrasPageActivity {

    public static void launch(Context context) {
        Intent intent = new Intent(context, LearningMapActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
