/*
 * Lets the signed-in user send free-text feedback or dial the company number, and reports page
 * time to Umeng analytics. Tapping confirm first checks connectivity. attemptFeed then copies the
 * text into a field and starts one FeedBack AsyncTask, which posts the text with the session id
 * read in onCreate. On success the screen closes. If the server reports the account is signed in
 * elsewhere, the app logs out and goes to LoginActivity; any other failure shows the error text.
 * The feedBack field holds the running task and is cleared when it finishes or is cancelled, which
 * blocks a second submission while one is pending.
 */
package com.bravozo.ifeilu.ifeilu.activity.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bravozo.ifeilu.ifeilu.R;
import com.bravozo.ifeilu.ifeilu.activity.LoginActivity;
import com.bravozo.ifeilu.ifeilu.util.HttpDataManager;
import com.bravozo.ifeilu.ifeilu.util.IfeiluInterfaceException;
import com.bravozo.ifeilu.ifeilu.util.IfeiluPreference;
import com.bravozo.ifeilu.ifeilu.util.NetUtil;
import com.bravozo.ifeilu.ifeilu.util.PhoneUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * 意见反馈
 */
public class FeedbackActivity extends FragmentActivity {

    // 取消button
    private TextView feedbackCancel_btn;
    // 确认button
    private TextView feedbackEnsure_btn;
    //反馈内容
    private EditText feedbackContent_et;
    //feedback内容
    private String content;
    //反馈接口类
    private FeedBack feedBack;
    //首选项
    private IfeiluPreference ifeiluPreference;
    //sessionID
    private String sessionId;
    // 联系我们按钮
    private TextView feedback_callphone_tv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedbackCancel_btn = (TextView) findViewById(R.id.feedbackCancel_btn);
        feedbackContent_et = (EditText) findViewById(R.id.feedbackContent_et);
        feedbackEnsure_btn = (TextView) findViewById(R.id.feedbackEnsure_btn);
        feedback_callphone_tv = (TextView) findViewById(R.id.feedback_callphone_tv);

        // 获取首选项
        ifeiluPreference = IfeiluPreference.getInstance(this);
        // The session id is read once here, and the background task later sends this stored copy.
        sessionId = ifeiluPreference.getSessionId();
        // getColor returns a color value, not a resource id, even though the variable is named
        // resId.
        int resId = getResources().getColor(R.color.text_color);
        feedbackContent_et.setTextColor(resId);

        feedbackCancel_btn.setOnClickListener(onClickListener);
        feedbackEnsure_btn.setOnClickListener(onClickListener);
        feedback_callphone_tv.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.feedbackCancel_btn:
                    finish();
                    //推出动画
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                    break;
                case R.id.feedbackEnsure_btn:

                    if (NetUtil.isNetworkConnected(FeedbackActivity.this)) {
                        attemptFeed();
                    } else {
                        Toast.makeText(FeedbackActivity.this, "请先连接网络", Toast.LENGTH_SHORT)
                                .show();
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                    break;
                case R.id.feedback_callphone_tv:
                    String number = FeedbackActivity.this.getResources().getString(
                            R.string.about_company_mobile_str);
                    PhoneUtil.showTelDialog(FeedbackActivity.this, number);
                    break;


                default:
                    break;
            }

        }
    };

    /**
     * 提交Feedback
     */
    public void attemptFeed() {
        // A task is already running, so the tap is ignored to avoid sending the same feedback
        // twice.
        if (feedBack != null) {
            return;
        }

        // 获取反馈内容
        content = feedbackContent_et.getText().toString();
        boolean cancel = false;

        System.out.println();
        // Only null or zero-length text is rejected; text made only of spaces passes
        // TextUtils.isEmpty and is submitted.
        if (TextUtils.isEmpty(content)) {
            cancel = true;
        }

        if (cancel) {
            Toast.makeText(this, R.string.feedback_no_data_str, Toast.LENGTH_SHORT).show();
        } else {
            feedBack = new FeedBack();
            feedBack.execute();
        }

    }

    /**
     * 提交反馈的异步任务
     */
    public class FeedBack extends AsyncTask<Void, Void, Boolean> {

        HttpDataManager httpDataManager = HttpDataManager.getInstance(FeedbackActivity.this);
        /**
         * This default message stays for ClientProtocolException and IOException, because only
         * IfeiluInterfaceException replaces it.
         */
        String errMsg ="请求超时";
        @Override
        protected Boolean doInBackground(Void... arg0) {

            try {
                httpDataManager.userFeedback(sessionId, content);
            } catch (IfeiluInterfaceException e) {
                // The server's comment replaces the default message, and onPostExecute compares it
                // to decide whether to force a logout.
                errMsg = e.getError().getComment();
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is cleared first, so a new submission is possible whatever the outcome.
            feedBack = null;
            if (success) {
                Toast.makeText(FeedbackActivity.this, R.string.feedback_commit_success_str,
                        Toast.LENGTH_SHORT).show();
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

            } else if("账号在别处已登录".equals(errMsg)){
                // This dialog opens only when the server comment exactly equals the
                // signed-in-elsewhere text. Its single button clears the stored login before going
                // to LoginActivity.
                new AlertDialog.Builder(FeedbackActivity.this)
                        .setTitle("警告")
                        .setMessage(
                                "您的账号在其他地方登录。请注意账号安全，如非本人操作请及时联系管理员")
                        .setNegativeButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        IfeiluPreference mPreference = IfeiluPreference
                                                .getInstance(FeedbackActivity.this);
                                        String mobile = mPreference.getCurrentUser();
                                        // Logout steps: remove the saved password and reset call
                                        // confirmation, the new-version flag and the lock flag,
                                        // which ends up false. The vlan cid is then set to "0".
                                        mPreference.removePassword(mobile);
                                        mPreference.putIsLock(true);
                                        mPreference.putConfirmBeforeCall(mobile, false);
                                        mPreference.putHasNewVersion(false);
                                        mPreference.putIsLock(false);
                                        mPreference.putVlanCid("0");

                                        mPreference.removeSession();
                                        Intent intent = new Intent(FeedbackActivity.this,
                                                LoginActivity.class);
                                        // CLEAR_TOP removes activities stacked above an existing
                                        // LoginActivity, so back does not return to screens that
                                        // belonged to the old session.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.push_right_in,
                                                R.anim.push_right_out);
                                    }
                                }).show();
            } else {
                // All other failures show the message, either the server comment or the default
                // one.
                Toast.makeText(FeedbackActivity.this, errMsg,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // After cancel(true) from onDestroy, AsyncTask calls onCancelled instead of
            // onPostExecute, so the field is cleared here.
            feedBack = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        MobclickAgent.onPageStart("意见反馈"); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
        IfeiluPreference mPreference = IfeiluPreference.getInstance(this);
        String mobile = mPreference.getCurrentUser();
        // The lock screen applies only when a session and a saved password both exist; otherwise
        // any pending lock flag is discarded.
        if (!mPreference.containSession() || !mPreference.containsPassword(mobile)) {
            mPreference.putIsLock(false);
        } else {
            if (mPreference.getIsLock()) {
                Intent intent = new Intent(FeedbackActivity.this, LockerActivity.class);
                startActivity(intent);
                // The flag is cleared right after LockerActivity is opened, so one lock request
                // shows the locker only once.
                mPreference.putIsLock(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This pairs with the onPageStart and onResume calls in onResume, so Umeng records the
        // time spent on this page.
        MobclickAgent.onPageEnd("意见反馈"); // 统计页面
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A submission still running is cancelled, so its answer opens no dialog on a closed screen.
        if (feedBack != null) {
            feedBack.cancel(true);
        }
    }
}
