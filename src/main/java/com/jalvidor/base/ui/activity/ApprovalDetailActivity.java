/*
 * Opens an extras page carrying the approval id as a long extra under "id".
 */
package com.jalvidor.base.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 审批详情(extra "id": 审批 id)
 */
public class ApprovalDetailActivity extends ExtrasPageActivity {

    public static void launch(Context context, long id) {
        Intent intent = new Intent(context, ApprovalDetailActivity.class).putExtra("id", id);
        // Starting from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
