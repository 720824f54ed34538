/*
 * Shows one learning plan: a header with the plan's image, type, title, time window, rewards,
 * certificate and ranking entry, and below it a pull-to-refresh list of the plan's task items. The
 * activity sends three requests through the enrollment manager: task detail, plan certificate and
 * ranking config. It gets the answers through the registered detailCallback, which ignores answers
 * meant for other plans and updates the shared taskItems list and the header views. Tapping a task
 * checks its lock, expiry and, for surveys, its time window. It then opens the matching detail
 * screen or shows a dialog.
 */
package com.jalvidor.base.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalvidor.base.R;
import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.base.ElnApplication;
import com.jalvidor.base.common.entity.CertificateList;
import com.jalvidor.base.common.entity.RankingConfig;
import com.jalvidor.base.common.entity.ServerMessage;
import com.jalvidor.base.common.util.CertificateUtil;
import com.jalvidor.base.common.util.DialogUtil;
import com.jalvidor.base.common.util.ImageUtil;
import com.jalvidor.base.common.util.MaidianHelper;
import com.jalvidor.base.net.EnrollListCallback;
import com.jalvidor.base.net.EnrollManager;
import com.jalvidor.base.thirdpart.list.XListView;
import com.jalvidor.base.ui.adapter.BaseListAdapter;
import com.jalvidor.base.ui.adapter.ListItemHolder;
import com.jalvidor.base.ui.binder.ExamItemBinder;
import com.jalvidor.base.ui.binder.TaskHeaderBinder;
import com.jalvidor.base.ui.binder.TaskItemBinder;
import com.jalvidor.base.ui.empty.EmptyEmbeddedContainer;
import com.jalvidor.base.ui.entity.ExpireConfirmEntity;
import com.jalvidor.base.ui.entity.TaskDetailEn;
import com.jalvidor.lib.ui.widget.ExpandableTextView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity for a single plan identified by taskId. It also acts as the list's refresh listener, so
 * a pull-down gesture ends up in onRefresh.
 */
public class TaskDetailActivity extends TitlebarActivity implements XListView.IXListViewListener {

    /**
     * Intent extra key for the entry type. Only TYPE_QR changes behaviour here: it sets the title
     * and whether zero rewards are hidden.
     */
    public static final String TYPE = "type";
    public static final String TASK_ID = "id";
    /**
     * Extra key carrying the plan name to the ranking screen opened from the header.
     */
    public static final String MISS_NAME = "MISS_NAME";
    public static final String TYPE_QR = "qr";
    /**
     * Replaced by the TYPE extra in readIntentType, so it may become null. Null or any value other
     * than TYPE_QR gives the default title and keeps the reward row visible.
     */
    private String taskType = "";

    private ExpandableTextView descriptionView;
    private TextView tipView;
    private TextView typeView;
    private TextView titleView;
    private LinearLayout rewardLayout;
    private TextView validStartView;
    private TextView validEndView;
    private TextView tillOrAfterView;
    private TextView deadlineView;
    private LinearLayout studyTimeLayout;
    private TextView experienceView;
    private TextView goldView;
    private ImageView rewardStatusView;
    private SimpleDraweeView courseImageView;
    private SimpleDraweeView certImageView;
    private LinearLayout certLayout;

    private RelativeLayout rankingLayout;

    private View headerView;
    private EmptyEmbeddedContainer emptyContainer;
    private XListView listView;


    /**
     * Set once the description text has been filled, so later detail responses do not overwrite
     * it.
     */
    private boolean descriptionSet;
    private String taskId;
    /**
     * Filled from the first successful detail response. Until then, taps on the ranking entry do
     * nothing.
     */
    private String planName;
    private TaskItemAdapter adapter;
    /**
     * Task rows shown by the adapter. The detail callback clears and refills this list in place,
     * then notifies the adapter.
     */
    private List<TaskDetailEn.TaskItem> taskItems = new ArrayList<>();

    /**
     * Starts the screen for a plan id. An empty or null id starts nothing.
     */
    public static void launcher(Context context, String taskId) {
        if (!TextUtils.isEmpty(taskId)) {
            Intent intent = new Intent(context, TaskDetailActivity.class);
            intent.putExtra(TASK_ID, taskId);
            context.startActivity(intent);
        }
    }

    /**
     * Same as the two-argument launcher, but also passes the entry type read by readIntentType.
     * The type may be null.
     */
    public static void launcher(Context context, String id, String taskType) {

        if (!TextUtils.isEmpty(id)) {
            Intent intent = new Intent(context, TaskDetailActivity.class);
            intent.putExtra(TASK_ID, id);
            intent.putExtra(TYPE, taskType);
            context.startActivity(intent);
        }
    }


    /**
     * Order matters here: the type must be read before the title is chosen, and the callback must
     * be registered before initViews fires the first load, so the responses are not missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        readIntentType();
        updateTitle();
        appRuntime.registerCallback(detailCallback);
        initViews();
    }

    /**
     * Reads only the entry type. The plan id itself is set in onResolveIntent or onRestoreData.
     */
    private void readIntentType() {
        Intent intent = getIntent();
        taskType = intent.getStringExtra(TYPE);
    }

    /**
     * A QR entry gets the plan title. Every other type, including null, gets the generic task
     * detail title.
     */
    private void updateTitle() {
        if (TYPE_QR.equals(taskType)) {  //扫码的标题改成“学习计划”
            setTitle(R.string.task_detail_plan);
        } else {
            setTitle(R.string.task_detail);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so responses arriving after destruction no
        // longer touch this activity's views.
        appRuntime.unregisterCallback(detailCallback);
    }

    /**
     * Keeps the plan id across state loss under the same key used for the intent extra.
     */
    @Override
    protected void onSaveData(Bundle outState) {
        outState.putString(TASK_ID, taskId);
    }

    /**
     * Falls back to an empty string when no id was saved.
     */
    @Override
    protected void onRestoreData(Bundle savedInstanceState) {
        taskId = savedInstanceState.getString(TASK_ID, "");
    }

    @Override
    protected void onResolveIntent(Intent intent) {
        taskId = intent.getStringExtra(TASK_ID);
    }


    /**
     * Receives enrollment responses. Every handler except the ranking one checks that the response
     * belongs to this plan before changing any view.
     */
    private EnrollListCallback detailCallback = new EnrollListCallback() {

        // planId is the plan the response is for. The object is a TaskDetailEn on success and a
        // ServerMessage on failure.
        public void respGetTaskDetail(boolean isok, Object object, String planId, boolean refresh) {

            // Responses for other plans are dropped without stopping this list's refresh
            // indicator.
            if (planId.equals(taskId)) {

                // Ends the pull-down animation whether the request succeeded or failed.
                listView.stopRefresh(true);

                if (isok) {
                    TaskDetailEn detail  = (TaskDetailEn) object;
                    if (detail != null) {
                        // The statistics event is sent at most once per activity instance, and
                        // only for the two plan types listed. Other types leave the flag false, so
                        // later responses check again.
                        if (!statReported) {
                            if (PLAN_TYPE_ONLINE.equals(detail.plan_type)) {
                                statReported = true;
                                MaidianHelper.sendMaidian(6, "线上课", 1, "", "");
                            }else if ("elective".equals(detail.plan_type)){
                                statReported = true;
                                MaidianHelper.sendMaidian(6, "选修", 3, "","");
                            }
                        }
                        emptyContainer.setType(EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_NORMAL);
                        bindPlanDetail(detail);
                        planName =  detail.plan_name;
                        // A response without a task list keeps the previous rows. With a list, the
                        // rows are replaced entirely.
                        if (detail.my_task_items != null ) {
                            taskItems.clear();
                            ArrayList<TaskDetailEn.TaskItem> items = detail.my_task_items;
                            for (int i = 0; i < items.size(); i++) {
                                // Copies the plan's time window onto each item, because the survey
                                // checks in the click handler and in bindItem read the times from
                                // the item, not from the plan.
                                items.get(i).valid_time_start = detail.valid_time_start;
                                items.get(i).valid_time_end = detail.valid_time_end;
                            }
                            taskItems.addAll(items);
                            adapter.notifyDataSetChanged();
                        }
                    }else{
                        emptyContainer.setType(EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_RETRY);
                    }
                }else {
                    //如果本地缓存没有数据则显示失败重试界面
                    if (taskItems.isEmpty()) {
                        emptyContainer.setType(EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_RETRY);
                    }
                    // Runs after the retry state may have been set. A matching server message then
                    // switches the container to the no-data style, even when cached rows exist.
                    ServerMessage message = (ServerMessage)object;
                    if (message != null && message.message != null) {
                        if(message.message.equals("计划状态不存在")){
                            emptyContainer.setType(EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_NODATA);
                        }
                    }
                }
            }
        }

        // Confirms a server-side expiry acknowledgement. It only acts when the payload is an
        // ExpireConfirmEntity for this plan and the task is still in taskItems.
        public void respExpireConfirm(boolean isOk, ApiResponse response) {
            super.respExpireConfirm(isOk, response);
            if (response.data instanceof ExpireConfirmEntity) {
                final ExpireConfirmEntity data = (ExpireConfirmEntity) response.data;
                // Compares against the numeric plan id, which is 0 when taskId is empty or not a
                // number.
                if (data.planId == getPlanId()) {
                    TaskDetailEn.TaskItem item = null;
                    for (TaskDetailEn.TaskItem it : taskItems) {
                        if (it.task_id == data.taskId) {
                            item = it;
                            break;
                        }
                    }
                    // Setting valid_click and is_finished makes needsExpireConfirm false for this
                    // item, so the next tap skips the expiry dialog. A task no longer listed is skipped.
                    if (item != null) {
                        item.is_finished = true;
                        item.valid_click = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        // Shows the plan's certificate. Only the first certificate in the list is used. An empty
        // or missing list leaves the certificate area unchanged.
        @Override
        public void respPostCert(boolean isOk, ApiResponse<CertificateList> response) {
            if (isOk && response.extra == getPlanId()) {
                final CertificateList certificateList = response.data;
                if (certificateList != null && certificateList.items != null && certificateList.items.size() > 0) {
                    // The image is set before the layout is shown, so the area does not appear
                    // empty.
                    certImageView.setImageURI(certificateList.items.get(0).certificate_img_url);
                    certLayout.setVisibility(View.VISIBLE);

                    certImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the certificate opens it with the first item's image and
                            // validity flag, the same item the thumbnail shows.
                            CertificateUtil.showCertificate(TaskDetailActivity.this, certificateList.items.get(0).certificate_img_url,
                                    certificateList.items.get(0).is_validity);
                        }
                    });
                }
            }
        }

        // Not filtered by plan id. Any successful config with the task ranking open makes the
        // entry visible, and nothing here hides it again.
        @Override
        public void respGetTaskRankingConfig(boolean isOk, RankingConfig data) {
            if (isOk && data != null) {
                // 学习计划显示排行榜
                if (data.getTask() != null && data.getTask().isOpen()) {

                    if (rankingLayout != null) {
                        rankingLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Builds the header and the list and wires their listeners. It ends by showing the loading
     * state and sending the first detail request.
     */
    private void initViews() {
        // Inflated without a parent, so it can be added as a list header below. Every header field
        // is looked up inside this view, not in the activity layout.
        headerView = View.inflate(this, R.layout.item_my_task_adapter_header, null);
        courseImageView = (SimpleDraweeView) headerView.findViewById(R.id.iv_course_image);
        typeView = (TextView) headerView.findViewById(R.id.task_type);
        titleView = (TextView) headerView.findViewById(R.id.task_title);
        descriptionView = (ExpandableTextView) headerView.findViewById(R.id.expand_text_view);
        tipView = (TextView) headerView.findViewById(R.id.task_tip);
        studyTimeLayout = (LinearLayout) headerView.findViewById(R.id.ll_study_time);
        validStartView = (TextView) headerView.findViewById(R.id.tv_valid_time_start);
        validEndView = (TextView) headerView.findViewById(R.id.tv_valid_time_end);
        tillOrAfterView = (TextView) headerView.findViewById(R.id.tv_till_or_after);
        deadlineView = (TextView) headerView.findViewById(R.id.tv_deadline);
        rewardLayout = (LinearLayout) headerView.findViewById(R.id.ll_reward);
        experienceView = (TextView) headerView.findViewById(R.id.reward_2);
        goldView = (TextView) headerView.findViewById(R.id.reward_1);
        rewardStatusView = (ImageView) headerView.findViewById(R.id.reward_accept_status);
        certImageView = (SimpleDraweeView) headerView.findViewById(R.id.iv_cert);
        certLayout = (LinearLayout) headerView.findViewById(R.id.ll_cert);
        rankingLayout = (RelativeLayout) headerView.findViewById(R.id.layout_task_rangking);
        // Opens the ranking list for this plan. Fast repeated taps are ignored.
        rankingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFastDoubleClick()) {
                    return;
                }
                // planName is only set after a successful detail response, so taps before that do
                // nothing.
                if (!TextUtils.isEmpty(planName)) {
                    Intent intent = new Intent(TaskDetailActivity.this, StudyRankingMissionListActivity.class);
                    intent.putExtra(MISS_NAME, planName);
                    intent.putExtra(TASK_ID, taskId);
                    startActivity(intent);
                }
            }
        });


        emptyContainer = (EmptyEmbeddedContainer) findViewById(R.id.empty_container);
        // The retry button sends the same three requests as the first load.
        emptyContainer.setEmptyInterface(new EmptyEmbeddedContainer.EmptyRetryCallback() {
            @Override
            public void doRetry() {
                loadTaskDetail(taskId);
            }
        });
        listView = (XListView) findViewById(R.id.listview);
        // Pull-down refresh is on and load-more is off, because the whole task list arrives in one
        // detail response.
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(TaskDetailActivity.this);
        listView.setPullLoadEnable(false);
        // Not selectable, so tapping the header does not reach the item click listener below.
        listView.addHeaderView(headerView, null, false);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Converts the list position to an index in taskItems. The offset of 2 assumes two
                // rows sit before the first task, one of them being headerView.
                final TaskDetailEn.TaskItem task = taskItems.get(position - 2);
                if (task == null) {
                    return;
                }
                if (task.is_lock) {
                    //先修任务未完成
                    return;
                }

                // An expired, unfinished task that has not been acknowledged shows a dialog. It
                // also sends an expiry confirmation straight away, without waiting for the dialog
                // button.
                if (needsExpireConfirm(task)) {
                    //过期任务点击时弹框
                    DialogUtil.showDialog(context, context.getString(R.string.honey_hint), context.getString(R.string.task_expire) + "！", context.getString(R.string.okay), new DialogUtil.DialogClickListener() {
                        @Override
                        public void onClick(DialogUtil dialog, View view) {
                            if (!task.task_type.equals("survey")) {
                                openTaskItem(task);
                            }
                        }
                    });
                    // The expiry request names the task kind as a source string. Course maps to
                    // "course", exam to "quiz", solution to "solution" and survey to "survey". Any
                    // other type sends an empty string.
                    EnrollManager em = ((EnrollManager) (ElnApplication.getInstance().getAppRuntime()).getManager(3));
                    String from = "";
                    if (task.task_type.equals("course")) {//课程
                        from = "course";
                    } else if (task.task_type.equals("exam")) {//考试
                        from = "quiz";
                    } else if (task.task_type.equals("solution")) {//连播
                        from = "solution";
                    }else if (task.task_type.equals("survey")) {
                        from = "survey";
                    }

                    // When the response comes back, respExpireConfirm marks the item finished and
                    // clicked. needsExpireConfirm is then false for it, so the next tap opens it
                    // directly.
                    em.expireConfirm(Long.parseLong(taskId), 0L, from, task.task_id);
                    return;
                } else {
                    //调查
                    if (task.task_type.equals("survey")) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date now = new Date();
                        // Surveys not needing confirmation are checked against their own time
                        // window, parsed as yyyy-MM-dd HH:mm:ss. After the end, the user gets a
                        // dialog whose button sends the expiry confirmation. Strictly inside the
                        // window, the survey opens. Before the start, a not-started message
                        // appears.
                        try {

                            //当前时间大于结束时间
                            if (now.compareTo(sdf.parse(task.valid_time_end)) > 0) {
                                DialogUtil.showDialog(context, context.getString(R.string.honey_hint), context.getString(R.string.task_expire) + "！", context.getString(R.string.okay), new DialogUtil.DialogClickListener() {
                                    @Override
                                    public void onClick(DialogUtil dialog, View view) {
                                        long planId = getPlanId();
                                         EnrollManager em = ((EnrollManager) (ElnApplication.getInstance().getAppRuntime()).getManager(3));
                                        String from = "survey";
                                    em.expireConfirm(planId, 0L, from, task.task_id);
                                    }
                                });
                                return;
                            }
                            //在时间范围内
                            else if (now.compareTo(sdf.parse(task.valid_time_start)) > 0 && now.compareTo(sdf.parse(task.valid_time_end)) < 0) {
                                // Both bounds are strict. A click at exactly the start or end time
                                // matches none of these branches and reaches openTaskItem below.
                                openTaskItem(task);
                                return;
                            }
                            //当前时间小于开始时间
                            else if (now.compareTo(sdf.parse(task.valid_time_start)) < 0) {
                                // A survey that has not started shows only a message and sends no
                                // request.
                                DialogUtil.showMessageDialog(context, context.getString(R.string.honey_hint), context.getString(R.string.unstart) + "！", context.getString(R.string.okay));
                                return;
                            }
                        } catch (Exception e) {
                            // unparsable dates fall through and open the task
                        }
                    }
                }

                // Reached by non-expired courses, exams and solutions, by surveys at an exact
                // boundary, and by surveys whose dates fail to parse.
                openTaskItem(task);
            }
        });
        // The adapter is built over the same taskItems list that the detail callback refills.
        adapter = new TaskItemAdapter(taskItems);
        listView.setAdapter(adapter);
        emptyContainer.setType(EmptyEmbeddedContainer.EmptyStyle.EmptyStyle_LOADING);
        // Cleared before the first load so that onResume does not send a second request while the
        // initial one is pending. bindPlanDetail sets it once a response has been shown.
        detailLoaded = false;
        loadTaskDetail(taskId);

    }

    //是否需要先弹窗再进入
    private boolean needsExpireConfirm(TaskDetailEn.TaskItem task) {
        // True only when the task's status is "invalid" and it is neither acknowledged nor
        // finished. For example, an invalid task with valid_click false and is_finished false
        // needs the dialog, while setting either flag skips it.
        return "invalid".equals(task.valid_status) && !task.valid_click && !task.is_finished;
    }

    /**
     * Parses taskId as a long. An empty id gives 0, and so does an unparsable one, which also
     * prints a stack trace. For example, "1024" gives 1024 and "abc" gives 0.
     */
    private long getPlanId() {
        long planId = 0;
        if (!TextUtils.isEmpty(taskId)) {
            try {
                planId = Long.parseLong(taskId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return planId;
    }

    /**
     * Starts the detail screen for the task's type, passing the numeric plan id or the raw taskId
     * as each screen expects. Types not listed start nothing.
     */
    private void openTaskItem(TaskDetailEn.TaskItem task) {
        switch (task.task_type) {
            case "course":
                CourseDetailActivity.launch(TaskDetailActivity.this, Long.parseLong(taskId), task.task_id);
                break;
            case "exam":
                ExamDetailActivity.launch(TaskDetailActivity.this, "" + task.task_id, task.task_name, "", Long.parseLong(taskId), planName);
                break;
            case "survey":
                Survey2WebActivity.launch(TaskDetailActivity.this, String.valueOf(task.task_id), "microCourse", planName, taskId, taskId);
                break;
            case "solution":
                SolutionCourseDetailActivity.launcher(TaskDetailActivity.this, taskId, String.valueOf(task.task_id));
                break;
        }
    }

    /**
     * Sends the detail, certificate and ranking-config requests together. Their results arrive
     * separately in detailCallback.
     */
    private void loadTaskDetail(String id) {
        EnrollManager em = ((EnrollManager) appRuntime.getManager(3));
        em.getTaskDetail(id);

        // The certificate request parses the id with Integer.parseInt, so the id must be a decimal
        // number within int range.
        em.getPlanCert(Integer.parseInt(id));
        em.getTaskRankingConfig();
    }

    /**
     * True once a detail response has been bound. It makes onResume refresh the screen when the
     * user comes back from a task.
     */
    private boolean detailLoaded;
    private boolean statReported;
    /**
     * plan_type value counted as the online-course statistic.
     */
    private static final String PLAN_TYPE_ONLINE = "training";

    /**
     * Fills the header from the plan and marks the detail as loaded. TaskHeaderBinder fills the
     * remaining header views from the same plan.
     */
    private void bindPlanDetail(TaskDetailEn plan) {
        detailLoaded = true;
        // An empty type name hides the label. Nothing here makes it visible again on a later bind.
        if (TextUtils.isEmpty(plan.training_type_code_name)) {
            typeView.setVisibility(View.GONE);
        }
        typeView.setText(plan.training_type_code_name);
        // The description text is taken from plan_name, and only on the first bind.
        if (!descriptionSet) {
            descriptionView.setText(plan.plan_name);
            descriptionSet = true;
        }
        courseImageView.setController(ImageUtil.buildController(courseImageView.getController(),
                plan.plan_img_url));
        new TaskHeaderBinder(headerView).bind(plan);

        // An invalid plan greys out both reward texts. Other statuses leave the colours as they
        // are.
        if ("invalid".equals(plan.status)) {
            experienceView.setTextColor(getResources().getColor(R.color.exp_gray));
            goldView.setTextColor(getResources().getColor(R.color.gold_gray));
        }

        // The reward row is hidden only for a QR entry where both experience and gold are the
        // string "0". A null value does not count as "0" here.
        if(TYPE_QR.equals(taskType)
                && "0".equals(plan.experience)
                && "0".equals(plan.gold)) {
            rewardLayout.setVisibility(View.GONE);
        } else {
            rewardLayout.setVisibility(View.VISIBLE);
        }
        // Each reward shows the coloured number followed by its unit string. For example,
        // experience "20" gives a coloured "20" and then the experience label.
        experienceView.setText(buildScoreText(plan.experience));
        experienceView.append(getString(R.string.experience_with_space_before));
        goldView.setText(buildScoreText(plan.gold));
        goldView.append(getString(R.string.gold_with_space_before));
        // The reward-accepted mark shows only when the plan status is "passed".
        if ("passed".equals(plan.status)) {
            rewardStatusView.setVisibility(View.VISIBLE);
        } else {
            rewardStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps a score in a colour span that covers every character. A null or empty score becomes
     * "0". For example, "120" gets a span from 0 to 3.
     */
    private SpannableString buildScoreText(String score) {
        if (TextUtils.isEmpty(score))
            score = "0";
        SpannableString text = new SpannableString(score);
        // An ARGB colour with full alpha, applied to the whole score.
        text.setSpan(new ForegroundColorSpan(0xfffc8108),
                0, score.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    /**
     * Pull-down refresh sends the same three requests as the first load.
     */
    @Override
    public void onRefresh() {
        loadTaskDetail(taskId);
    }

    /**
     * Never triggered in practice, because load-more is disabled in initViews.
     */
    @Override
    public void onLoadMore() {
        //nop
    }

    @Override
    public void onStartPullDown() {

    }

    /**
     * Refreshes when returning to the screen after the first successful load, so progress made in
     * a task screen shows up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (detailLoaded) {
            loadTaskDetail(taskId);
        }
    }

    /**
     * Binds one task row. The type icon, the survey time window, the study status and the lock are
     * each set per item.
     */
    class TaskItemAdapter extends BaseListAdapter<TaskDetailEn.TaskItem> {

        public TaskItemAdapter(List<TaskDetailEn.TaskItem> data) {
            super(data);
        }

        /**
         * The type icon is made visible first, because a reused row may have had it hidden by an
         * earlier course item.
         */
        @SuppressLint("ResourceAsColor")
        @Override
        protected void bindItem(ListItemHolder holder, TaskDetailEn.TaskItem item, int position) {

            holder.getTextView(R.id.task_name).setText(item.task_name);
            // Shows the count followed by a plural string chosen by that same count. For example,
            // a count of 1 picks the singular form.
            holder.getTextView(R.id.finished_count).setText(
                    item.finish_count + getResources().getQuantityString(R.plurals.some_people_finish, item.finish_count));
            ((SimpleDraweeView) holder.getView(R.id.task_img)).setImageURI(Uri.parse(ImageUtil.getImageUrl(item.task_img_url)));
            ImageView view = holder.getImageView(R.id.task_item_type);
            ImageView ivStudyStatue = holder.getImageView(R.id.iv_study_status);
            view.setVisibility(View.VISIBLE);

            // Course rows hide the type icon. Exam, survey and solution rows each get their own
            // icon, and any other type keeps the icon visible but unchanged.
            switch (item.task_type) {
                case "course":
                    view.setVisibility(View.GONE);
                    break;
                case "exam":
                    view.setImageResource(R.drawable.icon_type_exam);
                    break;
                case "survey":
                    view.setImageResource(R.drawable.icon_type_survey);
                    holder.getTextView(R.id.finished_count).setVisibility(View.INVISIBLE);
                    // Survey rows hide the finish count and show a time status from the item's
                    // copied plan window, using the same format and strict comparisons as the
                    // click handler.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date now = new Date();
                    holder.getImageView(R.id.iv_time_status).setVisibility(View.VISIBLE);
                    holder.getTextView(R.id.tv_time_status).setVisibility(View.VISIBLE);

                    // The three checks are separate ifs. A time exactly on a boundary matches none
                    // of them, so the icon and text stay as the layout or a previous binding left
                    // them.
                    try {
                        //当前时间大于结束时间
                        if (now.compareTo(sdf.parse(item.valid_time_end)) > 0) {
                            holder.getImageView(R.id.iv_time_status).setImageResource(R.drawable.main_delete);
                            holder.getTextView(R.id.tv_time_status).setText("已过期");
                            holder.getTextView(R.id.tv_time_status).setTextColor(getResources().getColor(R.color.red));
                        }
                        //在时间范围内
                        if (now.compareTo(sdf.parse(item.valid_time_start)) > 0 && now.compareTo(sdf.parse(item.valid_time_end)) < 0) {
                            holder.getImageView(R.id.iv_time_status).setImageResource(R.drawable.icon_on_live);
                            holder.getTextView(R.id.tv_time_status).setText("进行中");
                            holder.getTextView(R.id.tv_time_status).setTextColor(getResources().getColor(R.color.z_1_f));
                        }
                        //当前时间小于开始时间
                        if (now.compareTo(sdf.parse(item.valid_time_start)) < 0) {
                            holder.getImageView(R.id.iv_time_status).setImageResource(R.drawable.icon_wait);
                            holder.getTextView(R.id.tv_time_status).setText("尚未开始");
                            holder.getTextView(R.id.tv_time_status).setTextColor(getResources().getColor(R.color.z_1_f));
                        }
                    } catch (Exception e) {
                        // unparsable dates leave the time status as it is
                    }

                    Log.e("taskdebug", "state =" + item.pass_state + " type" + item.task_type);
                    // A passed survey shows the passed mark. A survey that is finished and
                    // acknowledged shows the unpassed mark and hides the time status. Any other
                    // survey hides the mark.
                    if ("passed".equals(item.pass_state)) {
                        ivStudyStatue.setVisibility(View.VISIBLE);
                        ivStudyStatue.setImageResource(R.drawable.icon_learned_passed);
                    } else if (item.valid_click && item.is_finished) {
                        ivStudyStatue.setVisibility(View.VISIBLE);
                        holder.getImageView(R.id.iv_time_status).setVisibility(View.GONE);
                        holder.getTextView(R.id.tv_time_status).setVisibility(View.GONE);
                        ivStudyStatue.setImageResource(R.drawable.icon_learned_unpassed);
                    } else {
                        ivStudyStatue.setVisibility(View.GONE);
                    }
                    break;
                case "solution":
                    view.setImageResource(R.drawable.icon_type_series);
                    break;

            }
            // Set for every row type, so a reused row never keeps a lock from another item.
            holder.getImageView(R.id.iv_lock).setVisibility(item.is_lock ? View.VISIBLE : View.GONE);
            // Surveys are fully handled above. Exam rows go through ExamItemBinder with the item's
            // show_score flag, and course and solution rows through TaskItemBinder.
            if (!item.task_type.equals("survey")) {
                if (item.task_type.equals("exam")) {
                    new ExamItemBinder(holder.getView(R.id.root)).bind(getApplicationContext(), item, true, item.show_score, true);
                } else {
                    new TaskItemBinder(holder.getView(R.id.root)).bind(getApplicationContext(), item, true);
                }
            }
        }

        /**
         * Layout inflated for every task row. The view ids looked up in bindItem are expected in
         * it.
         */
        @Override
        protected int getItemLayout() {
            return R.layout.item_my_task_detail_adapter;
        }
    }
}
