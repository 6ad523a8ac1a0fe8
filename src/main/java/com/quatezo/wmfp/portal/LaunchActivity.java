/*
 * Runs the startup screen: based on the channel id from resources it may show a boot/readme image
 * and require agreement to a privacy page in a WebView. After agreement it requests permissions
 * and allocates a terminal serial number, then moves on to MainActivity. That move goes through
 * one global message id. onCreate registers its handler and onResume schedules it 10 s later.
 * onPause, the buttons and the 3 s boot timer remove the pending message, and onDestroy
 * unregisters the handler. PreferenceUtils carries the privacy agreement, first-open flag,
 * settings password and terminal SN across launches, while network work is posted on the global
 * MsgHandler.
 */
package com.quatezo.wmfp.portal;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tencent.bugly.crashreport.CrashReport;
import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.constant.Version;
import com.quatezo.wmfp.portal.engine.EngineSetHelper;
import com.quatezo.wmfp.utils.AndroidUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.PreferenceUtils;
import com.quatezo.wmfp.utils.TvbzLog;
import com.quatezo.wmfp.view.DialogPwd;

import org.json.JSONObject;

/**
 * 启动Activity
 */
public class LaunchActivity extends Activity {
    private TvbzLog sLog = new TvbzLog(LaunchActivity.class);

    private PreferenceUtils mPreferenceUtils;

    private final String PRIVACY_KEY = "privacy";
    private final String PASSWORD_KEY = "password";
    private final String FIRST_OPEN_KEY = "first_open";

    /**
     * Allocated per activity instance; the same id keys the handler registered in onCreate and
     * every start message scheduled or removed below.
     */
    private final int MsgId_StartMain = MsgHandler.allocGlobalMsgId();
    /**
     * Settings password: stays null unless channel is "0" (prefs, then the config fetch), and a
     * null or empty value lets the settings button skip the password dialog.
     */
    private String mPassword;
    private LinearLayout mBootLayout;
    private Button mIdsButton;
    private Button mSettingButton;
    /**
     * Created on the main thread in onCreate only for non-empty, non-"0" channels (or lazily in
     * allocSN); used for the delayed boot steps and for toasts.
     */
    private Handler mHandler;
    private LinearLayout mPrivacyLayout;
    private WebView mWebView;
    /** True from onResume to onPause: a paused screen gets its start from onResume. */
    private boolean mResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLog.i("onCreate(), enter!");

        AndroidUtils.hookWebView();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_launch);

        findViews();

        mPreferenceUtils = PreferenceUtils.getInstance(this);

        TextView version = findViewById(R.id.version_info);
        version.setText(version.getText() + Version.getVersion());

        // "0" hides the info links and skips the privacy and boot handling; "1" also runs the boot
        // image; any other non-empty value runs only the privacy flow; an empty id skips all of it
        // and leaves GlobalData.ChannelId unchanged.
        String chan = getString(R.string.channelId);
        sLog.i("onCreate(), channelId=" + chan);
        if (!TextUtils.isEmpty(chan)) {
            GlobalData.ChannelId = chan;
            if (!"0".equals(chan)) {
                mHandler = new Handler();
                PortalUrl.initialize(this);
                mBootLayout = (LinearLayout) findViewById(R.id.boot_layout);
                final boolean isFirstOpen = mPreferenceUtils.getBoolean(FIRST_OPEN_KEY, true);
                if (chan.equals("1")) {
                    mBootLayout.setVisibility(View.VISIBLE);
                    // Timeline on first open: boot layout visible at 0 s, readme art swapped in at
                    // 3 s, hidden at 8 s; on later opens it is hidden at 3 s and, if still
                    // resumed, MainActivity starts at 13 s.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFirstOpen) {
                                setReadmeResource();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBootLayout.setVisibility(View.GONE);
                                    }
                                }, 5000);
                                // Stored at the 3 s mark, so the next launch takes the short path
                                // below.
                                mPreferenceUtils.putBoolean(FIRST_OPEN_KEY, false);
                            } else {
                                mBootLayout.setVisibility(View.GONE);
                                // Clears any countdown onResume may have queued so only one 10 s
                                // start is pending.
                                MsgHandler.getGlobalMsgHandler().removeMessage(MsgId_StartMain);
                                // Left within the 3 s (e.g. a button already started a screen):
                                // no start here; onResume schedules it on return.
                                if (mResumed) {
                                    sLog.d("onCreate(), start main activity after 10s");
                                    MsgHandler.getGlobalMsgHandler().sendMessageDelay(MsgId_StartMain, 10000);
                                }
                            }
                        }
                    }, 3000);
                }

                //判断是否同意隐私政策
                boolean is_agree = mPreferenceUtils.getBoolean(PRIVACY_KEY, false);
                sLog.i("onCreate(), privacy=" + is_agree);
                mPrivacyLayout = (LinearLayout) findViewById(R.id.privacy_layout);
                // Without stored agreement the privacy page is shown and permissions and SN
                // allocation wait for btn_ok; with it they run immediately.
                if (!is_agree) {
                    mPrivacyLayout.setVisibility(View.VISIBLE);

                    mWebView = (WebView) findViewById(R.id.webview);
                    mWebView.setVerticalScrollBarEnabled(true);
                    mWebView.setHorizontalScrollBarEnabled(false);
                    mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                    mWebView.setFocusable(true);
                    mWebView.loadUrl("http://portal-host.example:88/privacy_page.html");
                    mWebView.requestFocus();
                } else {
                    requestPermissions();
                    allocSN();
                }
            } else {
                findViewById(R.id.version_info).setVisibility(View.INVISIBLE);
                findViewById(R.id.readme_info).setVisibility(View.INVISIBLE);
                findViewById(R.id.privacy_info).setVisibility(View.INVISIBLE);
            }
        }

        // Registered on every create whatever the channel; onDestroy removes it again.
        MsgHandler msgHandler = MsgHandler.getGlobalMsgHandler();
        msgHandler.addMsgHandler(MsgId_StartMain,
                new MsgHandler.MessageHandler() {
                    @Override
                    public void onHandleMessage(MsgHandler.Message msg) throws InterruptedException {
                        sLog.i("start main activity ...");
                        try {
                            startMainActivity();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // Only channel "0" seeds the password from prefs; on other channels mPassword is still
        // null here, so the fetch below does not run.
        if ("0".equals(GlobalData.ChannelId)) {
            mPassword = mPreferenceUtils.getString(PASSWORD_KEY, "91");
        }
        if (!TextUtils.isEmpty(mPassword)) {
            // Posted to the global MsgHandler; PortalUrl is initialized here too because onCreate
            // skips that for channel "0".
            msgHandler.post(new Runnable() {
                @Override
                public void run() {
                    PortalUrl.initialize(LaunchActivity.this);
                    String result = HttpUtils.httpGet(PortalUrl.getSystemConfig(), null);
                    if (result != null) {
                        try {
                            if (result.length() > 0) {
                                JSONObject json = new JSONObject(result);
                                // Only code "00000" replaces and persists the password; a null or
                                // empty response, malformed JSON or a missing field ends in the
                                // catch or is skipped, keeping the previous password.
                                if (JsonUtils.chkBeanField(json, "code", "00000")) {
                                    JSONObject data = json.getJSONObject("data");
                                    if (data != null) {
                                        mPassword = data.getString("termPassword");
                                        mPreferenceUtils.putString(PASSWORD_KEY, mPassword);
                                    }
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sLog.i("onResume(), enter! uptime=" + SystemClock.uptimeMillis());
        mResumed = true;

        // Removed first so repeated resumes never stack two countdowns.
        MsgHandler.getGlobalMsgHandler().removeMessage(MsgId_StartMain);

        // Non-"0" channels wait for privacy agreement and for the boot layout to be gone (the 3 s
        // timer in onCreate may schedule the start instead); channel "0" always schedules.
        if (!"0".equals(GlobalData.ChannelId)) {
            if ("0".equals(GlobalData.ChannelId) || !mPreferenceUtils.getBoolean(PRIVACY_KEY, false)) {
                return;
            }
            // 非显示阅读图片时直接进入主界面
            if (mBootLayout == null || mBootLayout.getVisibility() == View.VISIBLE) {
                return;
            }
        }

        sLog.d("onResume(), start main activity after 10s");
        // Example: resumed at time t, MainActivity opens at t+10 s unless a pause, button press or
        // the boot timer removes the message first.
        MsgHandler.getGlobalMsgHandler().sendMessageDelay(MsgId_StartMain, 10000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        sLog.i("onPause(), enter!");
        mResumed = false;
        // Without this removal a screen left in the background would still launch MainActivity
        // when the countdown fires.
        MsgHandler.getGlobalMsgHandler().removeMessage(MsgId_StartMain);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sLog.i("onDestroy(), enter!");
        MsgHandler.getGlobalMsgHandler().delMsgHandler(MsgId_StartMain);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On release, Back only dismisses a visible boot layout and is consumed; INVISIBLE passes
        // onResume's VISIBLE check, but no countdown starts until the next resume.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mBootLayout != null && mBootLayout.getVisibility() == View.VISIBLE) {
                mBootLayout.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * 按钮点击事件
     *
     * @param view
     */
    public void onButtonClick(View view) {
        // Click targets are routed by view id.
        switch (view.getId()) {
            case R.id.btn_ok:
                sLog.d("onButtonClick(), btn_ok");
                // Stored before the deferred steps so onResume and startMainActivity stop
                // blocking, then permissions and SN allocation run as they would in onCreate.
                mPreferenceUtils.putBoolean(PRIVACY_KEY, true);
                mPrivacyLayout.setVisibility(View.INVISIBLE);
                requestPermissions();
                allocSN();
                break;
            case R.id.btn_cancel:
                sLog.d("onButtonClick(), btn_cancel");
                // Refusal is stored, so startMainActivity keeps showing the agreement toast and
                // onResume schedules nothing.
                mPreferenceUtils.putBoolean(PRIVACY_KEY, false);
                mPrivacyLayout.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 5000);
                break;
            case R.id.ll_exit_notice:
                sLog.d("onButtonClick(), ll_exit_notice");
                mBootLayout.setVisibility(View.INVISIBLE);
                break;
            case R.id.privacy_info:
                //查看隐私政策
                sLog.d("onButtonClick(), privacy_info");
                mPrivacyLayout.setVisibility(View.VISIBLE);

                // onCreate only looks up the WebView when agreement was missing, so it can still
                // be null here.
                if (mWebView == null) {
                    mWebView = (WebView) findViewById(R.id.webview);
                }
                mWebView.setVerticalScrollBarEnabled(true);
                mWebView.setHorizontalScrollBarEnabled(false);
                mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
                mWebView.setFocusable(true);
                mWebView.loadUrl("http://portal-host.example:88/privacy_page.html");

                // Focus goes to the button matching the stored choice, so a remote-control user
                // lands on the current answer.
                boolean is_agree = PreferenceUtils.getInstance(this).getBoolean(PRIVACY_KEY, false);
                if (is_agree) {
                    findViewById(R.id.btn_ok).requestFocus();
                } else {
                    findViewById(R.id.btn_cancel).requestFocus();
                }
                break;
            case R.id.readme_info:
                sLog.d("onButtonClick(), readme_info");
                // Readme art is applied before showing so the layout never appears with its
                // default background.
                setReadmeResource();
                mBootLayout.setVisibility(View.VISIBLE);
                break;
            default:
                sLog.d("onButtonClick(), default");
                break;
        }
    }

    /**
     * Wires the two launcher buttons; both cancel the pending countdown before acting so
     * MainActivity or settings is not opened twice.
     */
    private void findViews() {
        mIdsButton = (Button) findViewById(R.id.ids_image_view);
        mSettingButton = (Button) findViewById(R.id.setting_image_view);

        mIdsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgHandler.getGlobalMsgHandler().removeMessage(MsgId_StartMain);
                // Still subject to the privacy check inside startMainActivity.
                startMainActivity();
            }
        });
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MsgHandler.getGlobalMsgHandler().removeMessage(MsgId_StartMain);
                // No password (every non-"0" channel, or an empty stored value) opens settings
                // without a dialog.
                if (TextUtils.isEmpty(mPassword)) {
                    enterSetting();
                    return;
                }
                DialogPwd dlg = new DialogPwd(LaunchActivity.this, new DialogPwd.CheckPwdListener() {
                    @Override
                    public void OnCheck(String pwd) {
                        sLog.w("OnCheck(), enter");
                        // mPassword was non-empty when the dialog opened; a mismatch only shows a
                        // toast and leaves the dialog flow to DialogPwd.
                        if (mPassword.equals(pwd)) {
                            enterSetting();
                        } else {
                            Toast.makeText(LaunchActivity.this, R.string.pwd_wrong, Toast.LENGTH_LONG).show();
                        }
                    }
                });

                dlg.show();
            }

            // Opens the engine menu activity by explicit class name in this package; any failure
            // to start it, such as a missing activity, becomes a toast.
            void enterSetting() {
                try {
                    Intent intent = new Intent();
                    ComponentName component = new ComponentName(getPackageName(), Constant.ENGINE_MENU_ACTIVITY_NAME);
                    intent.setComponent(component);
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(LaunchActivity.this, R.string.open_setting_fail, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Switches the boot layout to the readme image and turns its exit hint text and return icon
     * black to stay readable on it.
     */
    private void setReadmeResource() {
        mBootLayout.setBackgroundResource(R.drawable.read_me_new);
        findViewById(R.id.ll_exit_notice).setBackgroundResource(R.drawable.boder_black);
        TextView llPress = (TextView) findViewById(R.id.ll_press);
        TextView llExit = (TextView) findViewById(R.id.ll_exit);
        ImageView returnImage = (ImageView) findViewById(R.id.return_image);
        llPress.setTextColor(Color.BLACK);
        llExit.setTextColor(Color.BLACK);
        returnImage.setImageResource(R.drawable.black_return);
    }

    /**
     * Gate shared by the countdown handler and the launcher button: channel "0" or stored
     * agreement opens MainActivity, otherwise a toast asks for agreement.
     */
    private void startMainActivity() {
        if ("0".equals(GlobalData.ChannelId) || mPreferenceUtils.getBoolean(PRIVACY_KEY, false)) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(LaunchActivity.this, MainActivity.class));
            startActivity(intent);
        } else {
            // Posted through mHandler so the toast is shown on the Handler's looper even when the
            // call comes from the global message handler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LaunchActivity.this, "请同意《隐私政策》", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private final int REQUEST_PERMISSIONS = 201;

    /**
     * Returns true when a system request is pending, in which case Bugly is initialized later from
     * the result callback.
     */
    private boolean requestPermissions() {
        sLog.d("requestPermissions(), enter");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If either permission is missing both are requested together.
            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                sLog.d("requestPermissions(), to GRANTED PERMISSION!");
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE}, REQUEST_PERMISSIONS);
                return true;
            }
        }
        // Reached below API 23 or when both are already granted.
        initBugly();
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Only the first result, WRITE_EXTERNAL_STORAGE, decides; on grant the application
            // prepares its web page and Bugly starts.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ((TvbzApplication) getApplication()).checkToReserveWebPage();
                initBugly();
            } else {
                Toast.makeText(this,
                        "未授予软件相关权限,请到设置去开启权限",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sends the stored SN to EngineSetHelper on the global MsgHandler, stores any new SN returned
     * and announces it with a toast.
     */
    private void allocSN() {
        final String org = mPreferenceUtils.getTermSn();
        sLog.d("allocSN(), old sn:" + org);
        MsgHandler.getGlobalMsgHandler().post(new Runnable() {
            @Override
            public void run() {
                EngineSetHelper.ResData res = EngineSetHelper.allocTermSN(org);
                // A failed allocation leaves the stored SN and skips the screen report.
                if (res.res) {
                    final String sn = res.desc;
                    // A null or unchanged SN is not stored or announced.
                    if (sn != null && !sn.equals(org)) {
                        mPreferenceUtils.setTermSn(sn);
                        if (mHandler == null) {
                            mHandler = new Handler();
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LaunchActivity.this, "alloc sn:" + sn, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    }
                    // Reported after every successful allocation, including when the SN did not
                    // change.
                    EngineSetHelper.reportTermScreenInfo(LaunchActivity.this);
                }
            }
        });
    }

    /**
     * Starts Bugly crash reporting with the application context; called once permissions are in
     * place, from requestPermissions or its result callback.
     */
    private void initBugly() {
        sLog.d("initBugly(), enter");
        //配置bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

}
