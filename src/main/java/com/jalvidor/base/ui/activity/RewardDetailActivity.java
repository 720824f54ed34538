/*
 * Extras page for reward details, launched with an int "type" extra, plus FLAG_ACTIVITY_NEW_TASK
 * when the context is not an Activity.
 */
package com.jalvidor.base.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 奖励明细(extra "type": 1 为到期的奖励)
 */
public class RewardDetailActivity extends ExtrasPageActivity {

    public static void launch(Context context, int type) {
        Intent intent = new Intent(context, RewardDetailActivity.class).putExtra("type", type);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
