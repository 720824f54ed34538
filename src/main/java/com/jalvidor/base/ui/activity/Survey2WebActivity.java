/*
 * Extras page for a web survey. launch builds the survey address from the id with getUrl and
 * passes it, with source and plan details, as string extras.
 */
package com.jalvidor.base.ui.activity;

import android.content.Context;
import android.content.Intent;

import com.jalvidor.base.common.ServerUrls;

/**
 * 调研(网页): 打开 "url" 指向的调研页
 */
public class Survey2WebActivity extends ExtrasPageActivity {

    public static final String URL = "url";
    public static final String SOURCE = "source";
    public static final String PLAN_NAME = "plan_name";
    public static final String PLAN_ID = "plan_id";
    public static final String SOURCE_ID = "source_id";

    /**
     * 调研页的地址
     */
    public static String getUrl(String id) {
        // For id "42" this is webUrl followed by "survey/42"; a null id gives "survey/null".
        return ServerUrls.webUrl + "survey/" + id;
    }

    public static void launch(Context context, String id, String source, String planName, String planId, String sourceId) {
        Intent intent = new Intent(context, Survey2WebActivity.class);
        intent.putExtra(URL, getUrl(id));
        intent.putExtra(SOURCE, source);
        intent.putExtra(PLAN_NAME, planName);
        intent.putExtra(PLAN_ID, planId);
        intent.putExtra(SOURCE_ID, sourceId);
        // No NEW_TASK flag is added, so an Activity context is expected.
        context.startActivity(intent);
    }
}
