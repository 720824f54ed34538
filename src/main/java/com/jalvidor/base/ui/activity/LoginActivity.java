/*
 * Password login screen. The button checks that tenant, user name and password are filled in, then
 * passes them to LoginManager. The result comes back through loginObserver, which is registered
 * for the activity's lifetime: success opens Home and closes this screen, and failure shows the
 * server message or a default text.
 */
package com.jalvidor.base.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvidor.base.R;
import com.jalvidor.base.base.ApiResponse;
import com.jalvidor.base.common.entity.LoginInfo;
import com.jalvidor.base.net.LoginManager;
import com.jalvidor.base.net.LoginObserver;
import com.jalvidor.base.ui.entity.ErrorInfo;

/**
 * 登录: 租户代码, 用户名, 密码
 */
public class LoginActivity extends TitlebarActivity {

    /**
     * 账号密码登录
     */
    private static final int AUTH_TYPE_PASSWORD = 1;

    private EditText tenantEdit;
    private EditText userEdit;
    private EditText passwordEdit;
    private TextView errorView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so results are not delivered to a
     * destroyed screen.
     */
    private final LoginObserver loginObserver = new LoginObserver() {
        @Override
        public void onLoginSuccess(ApiResponse<LoginInfo> response) {
            startActivity(new Intent(LoginActivity.this, HomeActivity.class));
            finish();
        }

        @Override
        public void onLoginFailure(ApiResponse<ErrorInfo> response) {
            ErrorInfo info = response.data;
            // Falls back to login_failed when the response has no data or an empty message.
            errorView.setText(info != null && !TextUtils.isEmpty(info.message) ? info.message : getString(R.string.login_failed));
            errorView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * 从 Application 退出登录时也会调用, 所以新开任务; 之前的界面都关掉
     */
    public static void launch(Context context, boolean showLoginPage, boolean fromRegister) {
        // All other screens are finished first, and CLEAR_TASK then makes Login the only screen in
        // the new task.
        BaseActivity.finishAll();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login);
        tenantEdit = findViewById(R.id.et_tenant);
        userEdit = findViewById(R.id.et_user_name);
        passwordEdit = findViewById(R.id.et_password);
        errorView = findViewById(R.id.tv_login_error);
        findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        appRuntime.registerCallback(loginObserver);
    }

    @Override
    protected void onDestroy() {
        appRuntime.unregisterCallback(loginObserver);
        super.onDestroy();
    }

    private void login() {
        String tenant = tenantEdit.getText().toString().trim();
        String user = userEdit.getText().toString().trim();
        // The password is sent as typed, without trimming, while tenant and user name are trimmed.
        String password = passwordEdit.getText().toString();
        // Fields are checked in screen order, and only the first empty one gets the error and
        // focus. A whitespace-only field counts as empty.
        for (EditText edit : new EditText[]{tenantEdit, userEdit, passwordEdit}) {
            if (TextUtils.isEmpty(edit.getText().toString().trim())) {
                edit.setError(getString(R.string.login_input_empty));
                edit.requestFocus();
                return;
            }
        }
        // Hides any earlier error before a new attempt.
        errorView.setVisibility(View.GONE);
        closeInputMethod(this);
        ((LoginManager) appRuntime.getManager(0)).login(AUTH_TYPE_PASSWORD, tenant, user, password, false, null);
    }
}
