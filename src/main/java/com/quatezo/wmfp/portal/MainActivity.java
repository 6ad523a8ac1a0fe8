/*
 * Hosts the terminal's portal web page in a full-screen WebView and runs everything around it:
 * startup checks, choosing online or offline content, media playback, on-screen messages and
 * remote-control key combinations. Work that may block runs on a HandlerThread, whose WorkHandler
 * sends WorkMsg codes to the msgProc_ methods; mUiHandler sends UiMsg codes to the uiMsgProc_
 * methods on the main thread. The page calls native code through the objects injected as
 * window.wmfp and window.wmfpMedia, and native code answers by calling the page's apkMessage
 * function. Storage broadcasts and a startup scan of the local cache choose between U-disk,
 * stand-alone and export packages, and each path ends in a StartOfflineModel message that reloads
 * the page with an offlineType query parameter. mountDir records which mounted volume supplied the
 * package, so that only the removal of that volume makes the activity fall back to cached content
 * or back online.
 */
package com.quatezo.wmfp.portal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.constant.TermConfigKeys;
import com.quatezo.wmfp.helper.AppListHelper;
import com.quatezo.wmfp.helper.ExtDevOfflineTaskFinder;
import com.quatezo.wmfp.helper.IdsHelper;
import com.quatezo.wmfp.helper.MsgHelper;
import com.quatezo.wmfp.helper.PowerOnOffHelper;
import com.quatezo.wmfp.helper.SyncDirHelper;
import com.quatezo.wmfp.helper.TermConfigHelper;
import com.quatezo.wmfp.helper.TimeHelper;
import com.quatezo.wmfp.helper.TvModeHelper;
import com.quatezo.wmfp.msg.LocalMsgClient;
import com.quatezo.wmfp.play.BasePlayer;
import com.quatezo.wmfp.play.MediaType;
import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.portal.engine.EngineMenuListActivity;
import com.quatezo.wmfp.portal.engine.EngineSetHelper;
import com.quatezo.wmfp.utils.AndroidUtils;
import com.quatezo.wmfp.utils.DebugUtils;
import com.quatezo.wmfp.utils.DirScanner;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.InverseCall;
import com.quatezo.wmfp.utils.LogUtils;
import com.quatezo.wmfp.utils.MD5Utils;
import com.quatezo.wmfp.utils.MediaUtils;
import com.quatezo.wmfp.utils.MessageAlertUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.PreferenceUtils;
import com.quatezo.wmfp.utils.RebootListener;
import com.quatezo.wmfp.utils.ShellUtils;
import com.quatezo.wmfp.utils.StringUtils;
import com.quatezo.wmfp.utils.TvbzKeyCode;
import com.quatezo.wmfp.utils.TvbzLog;
import com.quatezo.wmfp.view.IVideoView;
import com.quatezo.wmfp.view.Rotate3D;
import com.quatezo.wmfp.webserver.WebServer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint checks for enabled JavaScript and added JavaScript interfaces are silenced because
 * findViews turns on the first and registers two bridge objects.
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
public class MainActivity extends Activity{
    private TvbzLog sLog = new TvbzLog(MainActivity.class);

    private static final String TAG = "MainActivity";
    // Static logger tagged with the JsInf4MediaPlayer class, so every page-driven playback call is
    // logged under the bridge's tag rather than the activity's.
    private static final TvbzLog mediaLog = new TvbzLog(JsInf4MediaPlayer.class);
    private Context mContext = null;
    // The main thread's id, captured in onCreate; showToast compares the calling thread against it
    // to decide whether to show the toast at once or post it to mUiHandler.
    private long mUiThreadId = 1;

    // Increments once per marquee message shown natively and is formatted as eight hex digits, so
    // id 10 becomes "Signage-0000000A" in uiMsgProc_ShowMessage.
    private int mGlobalMsgId = 0;

    // 工作线程
    private Handler mWorkHandler = null;
    // Created once in onCreate and quit in onDestroy; mWorkHandler is bound to its looper, so
    // every WorkMsg handler and posted work runnable runs one at a time, in order, on this single
    // thread.
    private HandlerThread mWorkHandlerThread = null;

    // 业务类
    private IdsHelper mTaskHelper = null;                   // 命令集辅助类
    private PowerOnOffHelper mPowerOnOffHelper = null;      // 开关机辅助类
    private SyncDirHelper mSyncDirHelper = null;            // 同步目录的业务辅助类
    private MsgListener mMsgListener = null;                // 消息接收/分发
    private MsgHelper mMsgHelper = null;                    // Msg（插播消息/滚动消息）消息业务类
    private MessageAlertUtils mMessageAlertUtils = null;    // 插播消息/滚动消息的界面刷新类
    // While true, uiMsgProc_ShowMessage returns at once and the page draws messages itself; the
    // page changes it through setMsgShowByWeb.
    private boolean mShowMsgByWeb = true;    // 页面是否自己显示插播消息/滚动消息

    private PreferenceUtils mPreferenceUtils ;

    // 媒体控制类
    private AudioManager mAudioManager = null;
    private BasePlayer mMediaPlayer = null;

    // Lock held around mMediaPlayer calls in the msgProc_ media handlers, which run on the work
    // thread.
    private final Object mMediaMutex = new Object();

    // 广播接收器：接收（系统）广播
    private final MyBroadcastReceiver mBroadcastReceiver = new MyBroadcastReceiver();

    /* start: 门户按键组合定义与处理字段 */
    private boolean mGK_InGroupKeyMode = false;
    // Holds up to four key codes of a key combination; slot 3 must be OK or ENTER before
    // dealPortalGroupKeys acts on the sequence.
    private int[] mGK_GroupKeys = new int[4];
    // Index of the next free slot in mGK_GroupKeys; reset to 0 when a sequence starts, times out
    // or completes.
    private int mGK_GroupKeyIdx = 0;
    // Uptime of the last recorded combination key; a gap of more than 3000 ms to the next key
    // drops the sequence.
    private long mGK_LastRecordKeyTimeMs = 0;
    /* end: 门户按键组合定义与处理字段 */

    // 网络状态
    private boolean mNetState = true;

    // Set once by msgProc_TermReboot, so repeated reboot messages run the pre-reboot actions and
    // schedule the reboot only one time.
    private boolean mbRebooted = false;     // 是否已发起重启

    // True between onResume and onPause; play requests from the page are dropped while it is
    // false, both in the bridge and again on the work thread.
    private boolean mbOnResume = false;     // 是否处于 onResume 状态

    /* 页面显示用成员 */
    private String mImgInterval = "10";
    private WebView mWebView = null;
    // Set in onPageFinished to the last finished URL; onResume reloads it, and
    // uiMsgProc_SendMsgToWebPage sends nothing while it is null or empty.
    private String mCurWebPageUrl = null;
    private LinearLayout mLoadingLayout = null;
    private ImageView mLoadingImgBg = null;
    private ImageView mLoadingImage = null;
    private Animation mLoadingAnim = null;
    // The surface handed to mMediaPlayer through setVideoView each time msgProc_StartMediaPlaying
    // starts a file.
    private IVideoView mVideoView = null;

    // 文字转声音
    private TextToSpeech mTextToSpeech = null;
    // Becomes true only when the speech engine initialised and accepted the Chinese locale;
    // broadcast() refuses to speak until then.
    private boolean mBroadcastOk = false;

    // 同步目录回调实现
    private SyncDirHelper.Callback mSyncDirCallback = new SyncDirHelper.Callback() {
        @Override
        public void onSyncEnd() {
            // At the end of a directory sync the file cache is refreshed with 100, while single
            // file additions and deletions below pass 6000; the value goes unchanged to
            // IdsHelper.updateFileCache.
            mTaskHelper.updateFileCache(100);
        }

        @Override
        public void onAfterAddFile(String filePathName, boolean isOK) {
            mTaskHelper.updateFileCache(6000);
        }

        @Override
        public void onAfterDeleteFile(String filePathName, boolean isOK) {
            mTaskHelper.updateFileCache(6000);
        }

        @Override
        public void onSyncProgress(final String fileName, double finishedFileSize, double totalFileSize) {
            // Progress can arrive many times per file; each call posts a store-info report to the
            // global MsgHandler instead of reporting inside the sync callback.
            MsgHandler.getGlobalMsgHandler().post(new Runnable() {
                @Override
                public void run() {
                    EngineSetHelper.reportTermStoreInfo(MainActivity.this);
                }
            });
        }
    };

    private GestureDetector mGestureDetector;

    // 手势监听：从屏幕左边缘向右滑动时执行返回
    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Either event can be null for a fling, and no edge swipe can be judged without both
            // points, so such a fling is not consumed.
            if (e1 == null || e2 == null) {
                return false;
            }
            Log.d(TAG, "event1.getRawX()=" + e1.getRawX() + ", event2.getRawX()=" + e2.getRawX());
            // Back fires only for a rightward fling that starts within 5 px of the left edge and
            // travels more than 50 px: from x=3 to x=120 goes back, from x=10 to x=200 is ignored
            // because it started too far in.
            if (!(e1.getRawX() > e2.getRawX()) && e1.getRawX() <= 5.0F
                    && e2.getRawX() - e1.getRawX() > 50.0F) {
                onBackPressed();
            }
            // Every fling with both events is reported as consumed, whether or not it triggered
            // back.
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event makes the detector report it as handled, so the activity's
            // onTouchEvent keeps receiving the rest of the gesture and onFling can fire.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLog.d("onCreate(), enter");

        // Called before setContentView, so it runs before the layout inflates the WebView.
        AndroidUtils.hookWebView();

        // 屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 设置视图
        setContentView(R.layout.activity_main);
        // 渠道号从 strings.xml 获取
        GlobalData.ChannelId = getString(R.string.channelId);

        // 初始化
        mContext = this;
        // Captured here, on the thread that runs onCreate, for showToast's thread check.
        mUiThreadId = Thread.currentThread().getId();
        mGestureDetector = new GestureDetector(mContext, mGestureListener);
        // 获取偏好设置和默认设置
        mPreferenceUtils = PreferenceUtils.getInstance(mContext);
        // On first run no page directory is stored yet, so the default web page directory is
        // scanned and a directory holding an .htm/.html file is saved for the later entry URL
        // lookup.
        if (TextUtils.isEmpty(mPreferenceUtils.getString(Constant.PREF_KEY_WebPageDirPath))) {
            refreshPortalWebpageEntry(null);
        }

        // The return value is not used, so even when this starts the engine menu and calls
        // finish(), the rest of onCreate still runs.
        checkToJumpEnginePage();

        // 启动次数++
        GlobalData.launchCount++;

        // 终端唯一标识ID
        GlobalData.termSn = mPreferenceUtils.getTermSn();
        GlobalData.termId = mPreferenceUtils.getTermId();
        GlobalData.termType = mPreferenceUtils.getTermType();

        LogUtils.debug(TAG, "portal apk on create. uptime=" + SystemClock.uptimeMillis()
                        + ", launcherCount=" + GlobalData.launchCount + ", termSn=" + GlobalData.termSn);

        // Must run before any play request, because msgProc_StartMediaPlaying builds local play
        // URLs from PortalUrl.getFileUrlPrefix().
        PortalUrl.initialize(this);
        // 查找页面元素
        findViews();

        // 给视图设置触摸事件
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
             public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touch events are only copied into the gesture detector; returning false leaves
                // the WebView and the video view handling touches as usual.
                mGestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });

        mTaskHelper = IdsHelper.getInstance(this);
        mPowerOnOffHelper = PowerOnOffHelper.getInstance();
        mSyncDirHelper = SyncDirHelper.getInstance(this);
        // Removed again in onDestroy, so the singleton SyncDirHelper stops calling into a
        // destroyed activity.
        mSyncDirHelper.addCallback(mSyncDirCallback);

        // The work thread is created only once per activity instance and every WorkMsg below is
        // sent to its handler.
        if(mWorkHandlerThread == null){
            mWorkHandlerThread = new HandlerThread("MainWorkThread");
            mWorkHandlerThread.start();
            mWorkHandler = new WorkHandler(mWorkHandlerThread.getLooper());
        }

        // Inverse-call registration, text-to-speech setup and WebServer startup are queued as the
        // first work item, so they finish before the offline check queued further down runs on the
        // same thread.
        mWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                // 在工作线程中初始化，避免阻塞UI线程
                registerInverseCallMethod();
                loadSpeech();
                WebServer.getInstance(MainActivity.this);
            }
        });

        mMsgListener = MsgListener.getInstance(this);
        mMsgHelper = MsgHelper.getInstance(this);
        mMessageAlertUtils = MessageAlertUtils.getInstance(this);

        // 媒体播放器相关
        mMediaPlayer = BasePlayer.getInstance(this, MediaType.Vod);
        mMediaPlayer.setCallBack(mMediaCallback);
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // 检测是否需要更新设备相关程序
        String reportedApkMd5 = mPreferenceUtils.getString(Constant.PREF_KEY_PortalApkMD5, "");
        String reportedGzipMd5 = mPreferenceUtils.getString(Constant.PREF_KEY_PortalWpMD5, "");
        // The stored portal APK and web-package MD5 values are passed in so TvModeHelper can
        // compare them when deciding on an update.
        TvModeHelper.getInstance(this).checkToUpdate(reportedApkMd5, reportedGzipMd5, null);
        Log.d(TAG, "onCreate(), TvModeHelper.isTvMode() = " + TvModeHelper.isTvMode());

        // 检查是否应该进入单机模式
        mWorkHandler.post(new Runnable() {
            // Startup content choice on the work thread: a cached U-disk package wins, then a
            // cached stand-alone or export package; only when neither exists does the network
            // check start, and that check later requests online mode.
            @Override
            public void run() {
                // 检查本地缓存
                if (checkToUPanPath(PathCfg.getDir4OfflineContent())) {
                    // 本地缓存的U盘包
                    sLog.w("onCreate(), enter offline by local cached content");
                }
                else if (checkToEnterOfflineByPath(PathCfg.getDir4OfflineContent())) {
                    // 本地缓存的单机包/导出包
                    sLog.w("onCreate(), enter offline by local cached content");
                }
                else {
                    // 网络检测由此处抛出请求在线的命令
                    sLog.d("onCreate(), not enter offline by local cached content, need request online");
                    // Removing first keeps at most one CheckNetwork pending, since
                    // msgProc_CheckNetwork may already have queued its own retry.
                    mWorkHandler.removeMessages(WorkMsg.CheckNetwork);
                    mWorkHandler.sendEmptyMessage(WorkMsg.CheckNetwork);
                }

                // Mounted volume paths collected by reflection are handed to
                // ExtDevOfflineTaskFinder, which reports package paths found on them.
                final List<String> usbPaths = getUSBPaths(mContext);
                sLog.i("onCreate(), usb paths = "+ usbPaths);
                ExtDevOfflineTaskFinder.getInstance(new ExtDevOfflineTaskFinder.OfflineTaskFinedCb() {
                    @Override
                    public void onFind(final String filePathName) {
                        if(null != filePathName && !filePathName.isEmpty()) {
                            final Intent intent = new Intent();
                            intent.setData(Uri.parse("file://" + filePathName));
                            MsgHandler.getGlobalMsgHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    bcProc_MediaMounted(intent);
                                }
                            });
                        }
                    }
                }, usbPaths);
            }
        });

        // Self-repeating task: after an initial 15000 ms it prints memory info with the argument
        // 20480, then re-posts itself every 15000 ms for as long as the global handler runs.
        MsgHandler.getGlobalMsgHandler().postDelay(new Runnable() {
            @Override
            public void run() {
                DebugUtils.printAppMemInfo(MainActivity.this, 20480);
                MsgHandler.getGlobalMsgHandler().postDelay(this, 15000);
            }
        }, 15000);
    }

    @Override
    protected void onDestroy() {
        sLog.d("onDestroy(), enter");
        super.onDestroy();
        // stop() drops any speech still queued before shutdown() releases the engine, and the
        // field is cleared so later code sees no engine.
        if (mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        // quit() discards messages still queued on the work looper, so pending network checks,
        // play requests or offline switches never run after destroy.
        if(mWorkHandlerThread != null) {
            mWorkHandlerThread.quit();
            mWorkHandlerThread = null;
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.removeCallback(mMediaCallback);
        }
        if(mWebView != null) {
            mWebView.destroy();
        }

        // 后勤处理
        SyncDirHelper.getInstance(this).removeCallback(mSyncDirCallback);
        // Resetting to 0 puts the state back to one of the two values (0 or 3) for which
        // msgProc_CheckNetwork requests online mode again.
        GlobalData.onlineState = 0;
    }

    @Override
    protected void onPause() {
        sLog.d("onPause(), enter");
        super.onPause();
        // From here on, play requests from the page are ignored until the next onResume.
        mbOnResume = false;
        if (mMsgListener != null) {
            mMsgListener.notifyOnResume(false);
        }

        Log.d(TAG, "onPause(), abandon audio focus");
        // Paired with the focus request in onResume, so audio focus is held only while the
        // activity is in the foreground.
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        sLog.d("onStop(), enter!");
        // The receiver is unregistered in onStop but registered in onResume; bStartRecv inside the
        // receiver makes repeated starts or stops do nothing.
        mBroadcastReceiver.stopReceiver();
    }

    @Override
    protected void onResume() {
        sLog.d("onResume(), enter! mCurWebPageUrl=" + mCurWebPageUrl);
        super.onResume();
        mbOnResume = true;

        // 刷新portable和pf(preference), 等同于重新获取设备和偏好管理对象
        PortableAPI.getInstance(this);
        // Fetching both singletons again with this activity is meant to refresh the device API and
        // preference objects before they are used below.
        PreferenceUtils.getInstance(this);

        // 在调用 OnResume 的时候注册广播。
        mBroadcastReceiver.startReceiver();

        // 更新插播消息/滚动消息显示
        mUiHandler.removeMessages(UiMsg.ShowMessage);
        // Removing the pending ShowMessage first keeps one refresh in the queue instead of
        // stacking a new one on every resume.
        mUiHandler.sendEmptyMessage(UiMsg.ShowMessage);

        if (mMsgListener != null) {
            mMsgListener.notifyOnResume(true);
        }

        Log.d(TAG, "onResume(), request audio focus");
        // Music-stream focus is requested for the whole foreground period; a refusal is only
        // logged and playback still goes ahead.
        int ret = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (ret != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "onResume(), request audio focus failed!");
        }

        // 屏幕方向设置
        checkScreenOrientation();

        // 音量处理
        resetAudioVolume();

        // mCurWebPageUrl stays null until a page has finished loading, so the first resume after
        // onCreate loads nothing here and the online or offline path loads the page instead.
        if (mCurWebPageUrl != null) {
            mWebView.loadUrl(mCurWebPageUrl);
        }
    }

    private void resetAudioVolume(){
        // In offline mode the configured volume is left alone, so this also covers the ResetVolume
        // inverse call.
        if(mTaskHelper != null && mTaskHelper.getOfflineMode()){
            sLog.d("resetAudioVolume(), offline ignore reset audio volume");
            return;
        }

        sLog.d("resetAudioVolume(), enter!");

        // The configured volume is a percentage; values outside 0..100 are clamped before scaling
        // to the stream's range.
        int volume = TermConfigHelper.getInstance(this).getAsInteger(
                TermConfigKeys.Volume.name(),
                Integer.parseInt(TermConfigKeys.Volume.getDefValue()));
        if(volume < 0){
            volume = 0;
        }
        else if(volume > 100){
            volume = 100;
        }

        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Integer arithmetic truncates: with a maximum of 15 and volume 60 the index is 15*60/100
        // = 9, and volume 33 gives 495/100 = 4.
        int index = maxVolume * volume / 100;
        sLog.d("resetAudioVolume()" + ", volume=" + volume + ", dst=" + index);

        // FLAG_PLAY_SOUND asks the system to play its feedback tone for the new level.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_PLAY_SOUND);
    }

    // 按键分发：先处理组合键，再处理单个按键
    @SuppressWarnings("deprecation")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        int repeatCount = event.getRepeatCount();
        String keyName = TvbzKeyCode.getKeyCodeName(keyCode);
        sLog.d("dispatchKeyEvent(), enter. keyCode=" + keyCode
                + ((keyName != null && !keyName.isEmpty()) ? ("(" + keyName + ")") : "")
                + ", scanCode=" + event.getScanCode()
                + ", action=" + action + ", repeatCnt=" + repeatCount);

        // 组合键事件处理
        if (dealPortalGroupKeys(keyCode, event)) {
            // A key that completes a known combination is consumed here; every other key,
            // including earlier keys of a combination, goes on to normal dispatch.
            return true;
        }

        // 单个按键事件处理
        if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_TAB) {
            // TAB on key-down opens the engine menu directly, the same target as the LEFT, DOWN,
            // MENU, OK combination.
            sLog.d("dispatchKeyEvent(), start engine menu");
            startSettingActivity();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    // Returns a raw List of mount paths whose volume state is "mounted"; on any exception it
    // returns whatever was collected before the failure.
    private List getUSBPaths(Context context){
        //存放所有U盘路径的列表集合
        List list = new ArrayList();
        StorageManager storageManager = (StorageManager)context
                .getSystemService(Context.STORAGE_SERVICE);
        try {
            //使用反射得到方法getVolumePaths
            String[] paths = (String[]) StorageManager.class.getMethod("getVolumePaths").invoke(storageManager);
            if (paths != null && paths.length > 0) {
                for (String path : paths) {
                    // The state is a string, and only "mounted" lets a path through.
                    String res = (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(
                            storageManager, path);
                    //只有挂载的外部存储器路径才能添加到列表集合里
                    if ("mounted".equals(res)) {
                        if(!"emulated".contains(path)){
                            list.add(path);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches the views did not consume reach the activity and go to the same gesture
        // detector, so an edge swipe works anywhere on screen.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * 查找页面元素
     */
    private void findViews() {

        // The display metrics are passed to correctScreenPixel, and GlobalData.scrWidth and
        // scrHeight are read right after; the page scale and the media rect conversion in play()
        // both depend on them.
        AndroidUtils.correctScreenPixel(getResources().getDisplayMetrics());
        int scrWidth = GlobalData.scrWidth;
        int scrHeight = GlobalData.scrHeight;
        sLog.e("scrWidth="+GlobalData.scrWidth+", scrHeight="+GlobalData.scrHeight);

        //Webview
        WebView.setWebContentsDebuggingEnabled(true);
        mWebView = findViewById(R.id.webview);

        //设置事件监听
        mWebView.setWebViewClient(new MyWebViewClient());
        // A transparent WebView background lets the video view laid out in the same layout show
        // through the page where it leaves areas clear.
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色

        // 以 1280 为基准按屏幕长边缩放
        int k = (scrWidth > scrHeight ? scrWidth : scrHeight)*100/1280;
        // The scale is the longer screen side relative to 1280, in percent: 1920x1080 gives
        // 1920*100/1280 = 150, and a 720x1280 portrait screen gives 100.
        mWebView.setInitialScale(k);

        mWebView.setKeepScreenOn(true);

        WebSettings webSettings = mWebView.getSettings();

        //让WebView能够执行JavaScript脚本
        webSettings.setJavaScriptEnabled(true);
        String agent = webSettings.getUserAgentString();
        StringBuilder sb = new StringBuilder();
        // A null system user agent is treated as empty before the fixed token is appended.
        sb.append(null == agent ? "" : agent);
        sb.append(" tvbz.wmfp.wpkg/1.0 ");
        webSettings.setUserAgentString(sb.toString());
        // LOAD_NO_CACHE makes every page and resource load go to its source instead of the HTTP
        // cache, so content updates show at the next load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Consuming long clicks stops the WebView from starting text selection or its default
        // context menu.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        // 注入方法到JS中
        mWebView.addJavascriptInterface(new JsInf4Wmfp(), "wmfp");
        // Two bridges are exposed: window.wmfp for terminal info, speech, materials and messages,
        // and window.wmfpMedia for the native player; only @JavascriptInterface methods are
        // callable from the page.
        mWebView.addJavascriptInterface(new JsInf4MediaPlayer(), "wmfpMedia");

        //loading
        mLoadingLayout = (LinearLayout) findViewById(R.id.ll_loading_img);
        mLoadingImgBg = (ImageView) findViewById(R.id.loading_background);
        mLoadingImage = (ImageView) findViewById(R.id.loadingImage);

        //loading图片
        ViewGroup.LayoutParams layoutParams = mLoadingImage.getLayoutParams();
        // The rotation pivot is half the loading image's layout width, read from its LayoutParams.
        mLoadingAnim = new Rotate3D(1, 0, 360, layoutParams.width / 2, 0);
        // One full turn every 800 ms, repeated without end until onPageFinished clears the
        // animation.
        mLoadingAnim.setDuration(800);//设置动画持续时间
        mLoadingAnim.setRepeatCount(Animation.INFINITE);
        mLoadingAnim.setFillAfter(true);
        mLoadingAnim.setInterpolator(new LinearInterpolator());//不停顿
        // The spin starts after 1000 ms and only while the loading layout is still visible, so a
        // page that finishes within a second never starts the animation.
        mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLoadingLayout.isShown()) {
                    mLoadingImage.startAnimation(mLoadingAnim);
                }
            }
        }, 1000);

        //VideoView
        mVideoView = (IVideoView) findViewById(R.id.VideoView);
    }

    // 处理门户按键组合
    private boolean dealPortalGroupKeys(int keyCode, KeyEvent event) {
        // Only the first key-down of each press counts; auto-repeat and key-up events never touch
        // the combination state.
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            // 组合键以左键开始
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // LEFT always restarts at slot 0, so LEFT pressed in the middle of a sequence
                // starts a fresh one.
                mGK_InGroupKeyMode = true;
                mGK_GroupKeyIdx = 0;
            }

            if (mGK_InGroupKeyMode) {
                long curTimeMs = SystemClock.uptimeMillis();
                // The first key is exempt (index 0); after that a gap over 3000 ms ends the
                // sequence: LEFT at t=0 then 9 at t=4000 drops the sequence and 9 is not recorded.
                if (mGK_GroupKeyIdx != 0 && curTimeMs - mGK_LastRecordKeyTimeMs > 3000) {
                    mGK_InGroupKeyMode = false;
                    mGK_GroupKeyIdx = 0;
                }
                if (mGK_InGroupKeyMode) {
                    // The key is stored at the current index and the index advances, so four
                    // accepted keys fill slots 0 to 3.
                    int keyIdx = mGK_GroupKeyIdx++;
                    mGK_GroupKeys[keyIdx] = keyCode;
                    mGK_LastRecordKeyTimeMs = curTimeMs;

                    // After the fourth key the sequence ends whether it matched or not, so the
                    // next combination has to begin with LEFT again.
                    if (mGK_GroupKeyIdx == mGK_GroupKeys.length) {
                        mGK_InGroupKeyMode = false;
                        mGK_GroupKeyIdx = 0;

                        // 所有的组合键都是以OK/确定键为结束
                        if (mGK_GroupKeys[3] == KeyEvent.KEYCODE_DPAD_CENTER
                                || mGK_GroupKeys[3] == KeyEvent.KEYCODE_ENTER) {
                            // Left, 组合键
                            if (mGK_GroupKeys[0] == KeyEvent.KEYCODE_DPAD_LEFT) {
                                if (mGK_GroupKeys[1] == KeyEvent.KEYCODE_9) {
                                    // 左，9，1，确定：跳转到引擎菜单
                                    if (mGK_GroupKeys[2] == KeyEvent.KEYCODE_1) {
                                        sLog.d("dealPortalGroupKeys(), jump to launcher's engine menu");

                                        Intent jump2Engine = new Intent();
                                        jump2Engine.setComponent(new ComponentName(getPackageName(),
                                                Constant.ENGINE_MENU_ACTIVITY_NAME));
                                        startActivity(jump2Engine);

                                        // Returning true consumes the final OK key so the page
                                        // does not also act on it.
                                        return true;
                                    }
                                    // 左，9，3，确定：重启终端
                                    else if (mGK_GroupKeys[2] == KeyEvent.KEYCODE_3) {
                                        sLog.d("dealPortalGroupKeys(), reboot terminal now");

                                        PortableAPI api = PortableAPI.getInstance(mContext);
                                        // Reboots straight away through PortableAPI, without the
                                        // pre-reboot actions of msgProc_TermReboot.
                                        api.rebootTerm();
                                        return true;
                                    }
                                    // 左，9，4，确定：暂不支持
                                    else if (mGK_GroupKeys[2] == KeyEvent.KEYCODE_4) {
                                        // This combination is consumed and only logged.
                                        sLog.d("dealPortalGroupKeys(), Left,9,4,Ok do not suport now!");
                                        return true;
                                    }
                                }
                                // 左，下，菜单，确定：门户设置
                                else if (mGK_GroupKeys[1] == KeyEvent.KEYCODE_DPAD_DOWN
                                        && mGK_GroupKeys[2] == KeyEvent.KEYCODE_MENU) {
                                    // Opens the engine menu through the same helper as the TAB
                                    // key.
                                    startSettingActivity();
                                    return true;
                                }
                            }
                            // 右，9，1，确定：图片浏览器
                            else if (mGK_GroupKeys[0] == KeyEvent.KEYCODE_DPAD_RIGHT
                                    && mGK_GroupKeys[1] == KeyEvent.KEYCODE_9
                                    && mGK_GroupKeys[2] == KeyEvent.KEYCODE_1) {
                                // Only logged; nothing is started and the key is not consumed, so
                                // it falls through to the false return.
                                sLog.d("dealPortalGroupKeys(), start image browser app");
                            }
                        }
                    }
                }
            }
        }

        // Keys that are recorded into a combination still reach the page, since only a matched,
        // completed combination returns true.
        return false;
    }

    // Starts the engine menu activity of this package by the class name in
    // Constant.ENGINE_MENU_ACTIVITY_NAME.
    private void startSettingActivity() {
        Intent startEngineMenu = new Intent();
        startEngineMenu.setComponent(new ComponentName(getPackageName(),
                Constant.ENGINE_MENU_ACTIVITY_NAME));
        startActivity(startEngineMenu);
    }

    /**
     * 加载语音服务
     */
    private void loadSpeech() {
        // The speech engine package comes from the TtsType preference, with a fixed package name
        // as the default when none is stored.
        String ttsType = mPreferenceUtils.getString("TtsType", "com.iflytek.tts");
        sLog.d("loadSpeech(), enter! tts=" + ttsType);

        // Initialisation is asynchronous; broadcast() stays disabled until onInit reports success
        // and an accepted language.
        mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    List<TextToSpeech.EngineInfo> engineInfos = mTextToSpeech.getEngines();
                    for (TextToSpeech.EngineInfo engineInfo : engineInfos) {
                        sLog.d("loadSpeech(), engineInfo.name:" + engineInfo.name);
                    }
                    // Speech rate 0.8 is slower than the normal 1.0.
                    mTextToSpeech.setSpeechRate(0.8f);
                    int result = mTextToSpeech.setLanguage(Locale.CHINESE);
                    // Any result other than missing data or not supported, including a country or
                    // variant fallback, counts as usable.
                    if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                        mBroadcastOk = true;
                    }
                }
            }
        }, ttsType);
    }

    private boolean checkToJumpEnginePage() {
        PreferenceUtils pref = PreferenceUtils.getInstance(this);

        String serverIp = pref.getServerIp();
        String termSn = pref.getTermSn();
        // A server IP is only required when the channel id is "0"; a terminal SN is always
        // required, and either gap sends the user to the engine menu.
        boolean isEmptyIp = "0".equals(GlobalData.ChannelId)?TextUtils.isEmpty(serverIp):false;
        boolean isEmptySn = TextUtils.isEmpty(termSn);
        if (isEmptyIp || isEmptySn) {
            Intent intent = new Intent(MainActivity.this, EngineMenuListActivity.class);
            startActivity(intent);
            // finish() only asks for the activity to close; onCreate keeps running after this
            // method returns.
            finish();
            return true;
        }

        return false;
    }

    /**
     * 消息处理
     */
    private void msgProc_RequestOnline(Message message) {
        // A blocking lookup by SN on the work thread; res false or a null result leads to the
        // offline fallback in the else branch.
        EngineSetHelper.TermInfoData termInfoData = EngineSetHelper.getTermInfo(mPreferenceUtils.getTermSn());
        if (termInfoData != null && termInfoData.res) {
            // The id and the type are written to preferences only when they differ, so an
            // unchanged terminal causes no preference writes.
            if (GlobalData.termId != termInfoData.TermId){
                GlobalData.termId = termInfoData.TermId;
                mPreferenceUtils.setTermId(termInfoData.TermId);
            }
            if (GlobalData.termType != termInfoData.Type){
                GlobalData.termType = termInfoData.Type;
                mPreferenceUtils.setTermType(termInfoData.Type);
            }
            GlobalData.meetingSeatId = termInfoData.MeetingSeatId;
            // State 2 keeps msgProc_CheckNetwork from requesting online again, since it only does
            // that for states 0 and 3.
            GlobalData.onlineState = 2;

            //设置clientId
            LocalMsgClient.setClientID(GlobalData.termId);
            // The message client gets its client id, host and port before the receive listener is
            // attached.
            LocalMsgClient.setConnectionHostPort(mPreferenceUtils.getServerIp(), LocalMsgClient.DefListenPort);
            // Messages from the server go to mMsgListener from here on.
            LocalMsgClient.getInstance().setMsgRecvListener(mMsgListener);

            // 保存终端位置
            String desc = mPreferenceUtils.getTermPosDesc();
            // Position code and description are stored together, and only when the server's
            // description is present and differs from the stored one.
            if (termInfoData.PosiDesc != null && !termInfoData.PosiDesc.equals(desc)) {
                mPreferenceUtils.setTermPosDesc(termInfoData.PosiDesc);
                mPreferenceUtils.setTermPosCode(termInfoData.PosiType);
            }

            //屏幕方向设置
            int orientation = mPreferenceUtils.getRequestedOrientation();
            sLog.i("msgProc_RequestOnline(), orientation: "+orientation);
            // The server's orientation replaces the stored one only when present and different,
            // and is then applied at once through checkScreenOrientation.
            if (!TextUtils.isEmpty(termInfoData.Orientation)) {
                if (orientation != Integer.parseInt(termInfoData.Orientation)) {
                    PreferenceUtils.getInstance(mContext).setRequestedOrientation(Integer.parseInt(termInfoData.Orientation));
                    checkScreenOrientation();
                }
            }

            // 访问主页面
            String indexUrl;
            sLog.i("msgProc_RequestOnline(), termInfoData.IndexUrl="+termInfoData.IndexUrl);
            // Entry choice: the server's IndexUrl first, then the entry page found in the
            // configured web page directory, else the blank page, which also triggers the
            // not-configured toast.
            if (!TextUtils.isEmpty(termInfoData.IndexUrl)){
                indexUrl = termInfoData.IndexUrl;
            }else{
                // 使用设置的默认地址
                String dirPath = mPreferenceUtils.getString(Constant.PREF_KEY_WebPageDirPath, null);
                if (!TextUtils.isEmpty(dirPath)) {
                    indexUrl = this.getEntryUrlByDir(dirPath);
                    if (indexUrl == null) {
                        indexUrl = Constant.BLANK_HTML;
                    }
                }
                else {
                    indexUrl = Constant.BLANK_HTML;
                }
            }

            if (Constant.BLANK_HTML.equals(indexUrl)) {
                showToast(true, "入口未配置！！！");
            }
            else {
                showToast(true, "启动在线模式运行");
            }

            if (!indexUrl.startsWith("http://") && !indexUrl.startsWith("file://")) {
                indexUrl = "http://" + indexUrl;
            }

            sLog.d("msgProc_RequestOnline(), online ok, index:"+indexUrl);
            final String url = indexUrl;
            // WebView may only be driven from the main thread, so the load is posted to mUiHandler
            // instead of run on the work thread.
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });

            sLog.d("msgProc_RequestOnline(), online success, start sync data ...");

            //网络成功回调
            mWorkHandler.sendEmptyMessageDelayed(WorkMsg.ReportTermInfo, 1500);
            // Once online, the helpers start their own update cycles, each with the delay passed
            // to it, and the terminal version report is queued 1500 ms later.
            mPowerOnOffHelper.update();
            mSyncDirHelper.checkToUpdate(null, 5000);
            mTaskHelper.checkToUpdate(100);
            TermConfigHelper.getInstance(this).checkToUpdate(5000);
            TimeHelper.getInstance();
            this.updateMessage();
        }else{
            // Failure here does not schedule another online attempt; the export-or-cache offline
            // page is loaded instead.
            sLog.e("msgProc_RequestOnline(), get term info fail, sn:" + mPreferenceUtils.getTermSn());
            showToast(true, "获取终端信息失败，启动离线运行");
            // Any pending offline switch is replaced, so only one reload with offlineType=offline
            // is queued.
            mWorkHandler.removeMessages(WorkMsg.StartOfflineModel);
            mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkMsg.StartOfflineModel, OFFLINE_MODE_EXPORT_OR_CACHE, -1));
        }
    }

    // arg1 values for StartOfflineModel; msgProc_StartOfflineModel maps 1, 3 and everything else
    // to the offlineType names standAlone, standAloneUpan and offline.
    private final static int OFFLINE_MODE_ALONE = 1;
    private final static int OFFLINE_MODE_EXPORT_OR_CACHE = 2;
    private final static int OFFLINE_MODE_UPAN_ALONE = 3;

    private void msgProc_StartOfflineModel(Message message){
        // arg1 carries the mode and arg2 is always -1 at the senders in this file.
        int type = message.arg1;
        String indexUrl;
        // 使用设置的默认地址
        String dirPath = mPreferenceUtils.getString(Constant.PREF_KEY_WebPageDirPath, null);
        // The entry page always comes from the configured web page directory; offline mode never
        // uses the server's IndexUrl.
        if (!TextUtils.isEmpty(dirPath)) {
            indexUrl = this.getEntryUrlByDir(dirPath);
            if (indexUrl == null) {
                indexUrl = Constant.BLANK_HTML;
            }
        }
        else {
            indexUrl = Constant.BLANK_HTML;
        }

        // 没配置引擎
        if (Constant.BLANK_HTML.equals(indexUrl)) {
            // Without an entry page nothing is loaded, and the message client stays in place
            // because the method returns before freeing it.
            showToast(true, "入口未配置");
            return;
        }
        // 配置了引擎
        String mode;
        // StartOfflineUPanModel is sent with 3 and StartOfflineModel with 1 or 2, all arriving
        // here through the shared case in WorkHandler.
        if (type == OFFLINE_MODE_ALONE) {
            mode = "standAlone";
        }
        else if (type == OFFLINE_MODE_UPAN_ALONE) {
            mode = "standAloneUpan";
        }
        else {
            mode = "offline";
        }
        showToast(true, "启动离线模式运行：" + mode);
        indexUrl += "?offlineType=" + mode;

        sLog.d("msgProc_StartOfflineModel(), index:"+indexUrl);
        final String url = indexUrl;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });

        // The server message client is released because offline content does not use it;
        // msgProc_RequestOnline configures it again when online mode comes back.
        LocalMsgClient.freeInstance();
    }

    // 按优先级查找目录下的入口网页
    private String getEntryUrlByDir(String dirPath) {
        sLog.w("getEntryUrlByDir(), dirPath=" + dirPath);
        if (dirPath != null && dirPath.toLowerCase().startsWith("file://")) {
            dirPath = dirPath.substring(7);
        }

        // Null, empty and relative paths give null; both callers then fall back to the blank page.
        if (dirPath == null || dirPath.isEmpty() || dirPath.charAt(0) != '/') {
            sLog.e("getEntryUrlByDir(), invalid dir path: \"" + dirPath + "\"");
            return null;
        }

        // 优先访问 <path>/index/index.htm(l)，其次再访问 <path>/index.htm(l)
        String[] tryPaths = {
                dirPath + "/index/index.html",
                dirPath + "/index/index.htm",
                dirPath + "/index.html",
                dirPath + "/index.htm"};

        // The first candidate that exists and is readable wins, so /web/index/index.html beats
        // /web/index.html.
        for (String tryPath : tryPaths) {
            File file = new File(tryPath);
            if (file.exists() && file.canRead()) {
                return "file://"+file.getAbsolutePath();
            }
        }

        // 直接访问根路径下匹配到的第一个htm(l)文件
        String[] childs = new File(dirPath).list();
        // Fallback: the first name in File.list() order ending in lowercase .htm or .html;
        // File.list() promises no order, so with several such files any one may be picked.
        if (childs != null && childs.length > 0) {
            for (String fname : childs) {
                if (fname.endsWith(".htm") || fname.endsWith(".html")) {
                    return "file://" + new File(dirPath, fname).getAbsolutePath();
                }
            }
        }

        sLog.e("getEntryUrlByDir(), not find entry url under dir path: \"" + dirPath + "\"");
        // Null tells the caller to use the blank page.
        return null;
    }

    /**
     * 消息处理
     */
    private void msgProc_TermReboot(Message message) {
        // Guarded by mbRebooted, which is never cleared, so the activity runs this at most once.
        if (!mbRebooted) {
            mbRebooted = true;

            sLog.d("msgProc_TermReboot(), do necessary actions first of all");
            // Pre-reboot actions run before anything is disconnected, then the reboot is
            // scheduled.
            RebootListener.doBeforeRebootActions();

            sLog.d("msgProc_TermReboot(), reboot the terminal");
            // isByUser is false and the reboot itself happens 6000 ms later on mUiHandler.
            rebootTerminal(false, 6*1000);
        }
    }

    private void msgProc_CheckNetwork(Message message) {
        // arg1 carries the failure count between retries; the first message has arg1 0, and
        // negative values are treated as 0.
        int retryCount = (message.arg1 > 0) ? message.arg1 : 0;

        // The old state is kept so the page is told only when availability changes.
        boolean oldNetState = mNetState;
        mNetState = isNetworkAvailable();
        if (mNetState) {
            // Online mode is requested only from states 0 and 3, so a terminal already online does
            // not reload its page on every check.
            if (GlobalData.onlineState == 0 || GlobalData.onlineState == 3) {
                mWorkHandler.removeMessages(WorkMsg.RequestOnline);
                mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkMsg.RequestOnline));
            }
            // The app list check is kicked off on every check that finds a connected network.
            AppListHelper.getInstance(mContext).checkToUpdate(null, 5000);
        }
        else {
            // Retry trace: the first failure makes the count 1 with toast "1" and the next check 6
            // s later; failures 1 to 5 show a toast, and the fifth, about 24 s after the first,
            // also starts offline mode.
            retryCount += 1;
            if (retryCount < 6) {
                showToast(true, "请检查网络 " + retryCount);
            }
            Message msg = mWorkHandler.obtainMessage();
            msg.what = WorkMsg.CheckNetwork;
            msg.arg1 = retryCount;
            mWorkHandler.removeMessages(WorkMsg.CheckNetwork);
            // Checks go on every 6 s after offline mode starts, silently from the sixth failure
            // on, so online mode is requested as soon as the network returns.
            mWorkHandler.sendMessageDelayed(msg, 6 * 1000);

            // Offline mode starts exactly once per failure run, on the fifth failure; the count
            // keeps rising afterwards and never equals 5 again.
            if (retryCount == 5) {
                mWorkHandler.removeMessages(WorkMsg.StartOfflineModel);
                mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkMsg.StartOfflineModel, OFFLINE_MODE_EXPORT_OR_CACHE, -1));
            }
        }

        // 如果网络状态发生变化，则通知页面
        if (mNetState != oldNetState) {
            // The page receives apkMessage("networkEvent", "NetworkOnline" or "NetworkOffline")
            // only on a change.
            String netStateStr = mNetState ? "NetworkOnline" : "NetworkOffline";
            mUiHandler.sendMessage(mUiHandler.obtainMessage(UiMsg.SendMsgToWebPage, -1, -1,
                    new Object[]{ NETWORK_EVENT, netStateStr} ));
        }
    }

    /**
     * 上报设备的版本信息
     */
    private void msgProc_ReportTermInfo(Message msg) {
        // Sent 1500 ms after online mode succeeds.
        EngineSetHelper.reportTermVersionsInfo(mContext);
    }

    private void msgProc_StartMediaPlaying(Message message) {
        // obj is the Object[] {url, left, top, width, height} built by JsInf4MediaPlayer.play,
        // with the rect already converted to screen pixels; the ints are unboxed from Integer by
        // the casts.
        String filePathName = (String)((Object[])message.obj)[0];
        int left = (int)((Object[])message.obj)[1];
        int top = (int)((Object[])message.obj)[2];
        int width = (int)((Object[])message.obj)[3];
        int height = (int)((Object[])message.obj)[4];

        // Rect takes right and bottom edges, so the width and height are added to the origin.
        final Rect videoRect = new Rect(left, top, left+width, top+height);

        sLog.d("msgProc_StartMediaPlaying(), enter."
                + " url=\"" + filePathName + "\","
                + " rect={" + videoRect.left + "," + videoRect.top + "," + videoRect.width() + "," + videoRect.height() + "}"
                + ", mMediaPlayer=" + mMediaPlayer);

        // Checked again because the message may run after onPause even though play() checked when
        // it queued it.
        if (!mbOnResume) {
            sLog.e("msgProc_StartMediaPlaying(), not on resume status, just ignore!");
            return ;
        }

        // Player calls are made under mMediaMutex; the rect update is posted to the main thread
        // and runs outside the lock.
        synchronized (mMediaMutex) {
            if (mMediaPlayer == null) {
                sLog.e("msgProc_StartMediaPlaying(), invalid media player! mMediaPlayer=" + mMediaPlayer);
            }
            else {

                // Only bare paths are rewritten; URLs with a scheme, paths under /data/data and
                // null or empty values go to the player unchanged.
                if (filePathName != null && !filePathName.isEmpty()
                        && !filePathName.contains("://")
                        && !filePathName.startsWith("/data/data"))
                {
                    // "video/a.mp4" becomes "/video/a.mp4" before the file URL prefix is added in
                    // front.
                    if (filePathName.charAt(0) != '/') {
                        filePathName = "/" + filePathName;
                    }
                    filePathName = PortalUrl.getFileUrlPrefix() + filePathName;
                }
                // The view is set before play so the player has a surface to draw into.
                mMediaPlayer.setVideoView(mVideoView);
                // The rect change touches views and goes to the main thread, while play below runs
                // here at once, so playback may begin before the new rect is applied.
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMediaPlayer.setVideoRect(videoRect);
                    }
                });
                // Playback always starts from position 0.
                mMediaPlayer.play(filePathName, 0);
                LogUtils.debug(TAG, "start playing. uptime=" + SystemClock.uptimeMillis());
            }
        }
    }

    private void msgProc_StopMediaPlaying(Message message) {
        // Stop goes through the same lock as start, so it cannot overlap a start in progress.
        synchronized (mMediaMutex) {
            if (mMediaPlayer == null) {
                sLog.e("msgProc_StopMediaPlaying(), get media player failed!");
            } else {
                mMediaPlayer.stop();
                LogUtils.debug(TAG, "stop playing. uptime="+SystemClock.uptimeMillis());
            }
        }
    }

    private void msgProc_SeekMediaPlaying(Message message) {
        int second = message.arg1;

        synchronized (mMediaMutex) {
            if (mMediaPlayer != null) {
                // The page sends whole seconds and the player takes milliseconds: 90 becomes
                // 90000.
                mMediaPlayer.seekTo(second*1000);
            }
        }
    }

    private void msgProc_PauseMediaPlaying(Message message) {
        synchronized (mMediaMutex) {
            if (mMediaPlayer != null) {
                mMediaPlayer.pause();
            }
        }
    }

    private void msgProc_ResumeMediaPlaying(Message message) {
        synchronized (mMediaMutex) {
            if (mMediaPlayer != null) {
                mMediaPlayer.resume();
            }
        }
    }

    private void msgProc_SetMediaLoop(Message message) {
        synchronized (mMediaMutex) {
            // Only a Boolean payload is accepted; the sender wraps the page's flag with
            // Boolean.valueOf.
            if (mMediaPlayer != null && message != null && message.obj != null && message.obj instanceof Boolean) {
                mMediaPlayer.setLoop((Boolean) message.obj);
            }
        }
    }

    private void msgProc_SetMediaRect(Message message) {
        // The payload must be a Rect in screen pixels; it is applied on the main thread like in
        // msgProc_StartMediaPlaying.
        if (message != null && message.obj != null && message.obj instanceof Rect) {
            final Rect playRect = (Rect)message.obj;
            synchronized (mMediaMutex) {
                if (mMediaPlayer != null) {
                    mUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mMediaPlayer.setVideoRect(playRect);
                        }
                    });
                }
            }
        }
    }

    // Used by msgProc_TermReboot and the RebootTerminal inverse call; delayTimeMs of 0 or less
    // reboots without waiting.
    private void rebootTerminal(final boolean isByUser, final int delayTimeMs) {
        sLog.d("rebootTerminal(), enter. byUser=" + isByUser + ", delayTimeMs=" + delayTimeMs);
        // The message client is released first, whether or not the reboot permission is held.
        LocalMsgClient.freeInstance();
        // Without the SHUTDOWN permission the terminal is not rebooted; the app is restarted
        // instead after a toast.
        if (AndroidUtils.isPermission(mContext, "android.permission.SHUTDOWN")) {
            // 启动服务，主动断开与服务器连接
            Intent intent = new Intent();
            intent.setAction(Constant.MSG_SERVICE_ACTION);
            intent.setPackage(this.getPackageName());
            // The service is started within this package with IsByUser, so it can disconnect from
            // the server before the reboot.
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_FROM_BACKGROUND);
            intent.putExtra("IsByUser", isByUser);
            mContext.startService(intent);

            // 重启
            if (delayTimeMs > 0) {
                // The delay runs on the main looper, which keeps going while the work thread moves
                // on.
                mUiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sLog.d("msgProc_TermReboot(), send broadcast to reboot");
                        PortableAPI api = PortableAPI.getInstance(mContext);
                        api.rebootTerm();
                    }
                }, delayTimeMs);
            }
            else {
                PortableAPI api = PortableAPI.getInstance(mContext);
                api.rebootTerm();
            }
        }
        else {
            // Fallback when the permission check fails.
            showToast(true, "Reboot Permission denied!");
            AndroidUtils.restartApp(mContext);
        }
    }

    // 音频焦点改变回调接口
    private final AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus changes are only logged; playback is not paused or ducked when focus is lost.
            Log.d(TAG, "onAudioFocusChange(), enter. event=" + focusChange);
        }
    };

    /**
     * 更新消息
     */
    private void updateMessage() {
        // 获取在线滚动消息和插播消息
        mMsgHelper.checkToUpdate(new MsgHelper.EventListener() {
            @Override
            public void onUpdateOk() {
                sLog.d("onUpdateOk(), message update ok");
                // The refresh triggered by a successful update replaces any pending one; 10000 is
                // passed to checkToUpdate as given.
                mUiHandler.removeMessages(UiMsg.ShowMessage);
                mUiHandler.sendEmptyMessage(UiMsg.ShowMessage);
            }
        }, 10000);
    }

    // Forwards only completion and errors to the page; prepared, buffering and info events are
    // ignored.
    private final BasePlayer.MediaCallback mMediaCallback = new BasePlayer.MediaCallback() {

        @Override
        public void onPrepared(MediaType mediaType, int s) {
        }

        @Override
        public void onCompletion(MediaType mediaType) {
            // Sent through mUiHandler because evaluateJavascript must run on the main thread,
            // whatever thread the player calls back on.
            mUiHandler.sendMessage(mUiHandler.obtainMessage(UiMsg.SendMsgToWebPage, -1, -1,
                    new Object[]{ MEDIA_EVENT, "onCompletion"}));
        }

        @Override
        public void onError(MediaType mediaType, int i) {
            // The error code is not forwarded; the page only learns that an error happened.
            mUiHandler.sendMessage(mUiHandler.obtainMessage(UiMsg.SendMsgToWebPage, -1, -1,
                    new Object[]{ MEDIA_EVENT, "onError"}));
        }

        @Override
        public void onBufferingUpdate(MediaType mediaType, int i) {

        }

        @Override
        public void onInfo(MediaType mediaType, int i) {

        }
    };

    // First argument of apkMessage for network changes; the second is "NetworkOnline" or
    // "NetworkOffline".
    private final String NETWORK_EVENT = "networkEvent";
    private final String MEDIA_EVENT = "mediaEvent";

    // Runs on the main thread through mUiHandler; obj must be an Object[] whose first two entries
    // are the method name and the data.
    @SuppressLint("HandlerLeak")
    private void uiMsgProc_SendMsgToWebPage(Message message) {
        // Both fields are copied to locals once so the checks and the call below use the same
        // values.
        String pageUrl = mCurWebPageUrl;
        WebView webView = mWebView;
        // Nothing is sent before the first page has finished loading; such messages are dropped,
        // not queued.
        if (pageUrl != null && !pageUrl.isEmpty()) {
            if (webView == null) {
                sLog.d("sendMsgToWebPage(), webview not exist!");
            }
            else {
                // Both entries are cast to String, so callers must pass strings or null.
                String method = (String)((Object[])message.obj)[0];
                String data = (String)((Object[])message.obj)[1];

                // String.valueOf turns null into the text "null" before quoting, and
                // ("networkEvent", "NetworkOnline") becomes
                // apkMessage("networkEvent","NetworkOnline") with both arguments as JS string
                // literals.
                sLog.d("sendMsgToWebPage(), call apkMessage(\"" + method + "\",\"" + data + "\")");

                // 参数按 JS 字符串字面量转义后再执行
                webView.evaluateJavascript("apkMessage(" + JSONObject.quote(String.valueOf(method)) + ","
                        + JSONObject.quote(String.valueOf(data)) + ")", null);
            }
        }
        else {
            sLog.d("sendMsgToWebPage(), not loaded any webpage yet!");
        }
    }

    @SuppressLint("HandlerLeak")
    private void uiMsgProc_ShowMessage(Message message) {
        sLog.w("uiMsgProc_ShowMessage(), enter! mShowMsgByWeb=" + mShowMsgByWeb);

        // 消息交给web页面显示，这里直接跳过
        if (mShowMsgByWeb) {
            // The page is drawing messages itself, so no native marquee is shown or polled.
            return;
        }

        // Null until onCreate has fetched the singleton; without it messages are not shown or
        // polled.
        if (mMessageAlertUtils != null) {
            // 依次处理顶部、底部滚动消息
            boolean hasMsg = false;
            // Top first, then bottom; each position shows its next message or has its scroll area
            // hidden.
            MsgHelper.ShowType[] showTypes
                    = new MsgHelper.ShowType[]{MsgHelper.ShowType.MarqueeTop, MsgHelper.ShowType.MarqueeBottom};
            for (MsgHelper.ShowType showType : showTypes) {
                String message2Show = mMsgHelper.getNextShowMsg(showType);
                if (message2Show != null && !message2Show.isEmpty()) {
                    hasMsg = true;
                    // A new id is taken for every message shown, so repeats of the same text get
                    // different ids.
                    int msgIdx = mGlobalMsgId++;
                    sLog.d("msgProc_showMessage(), show message for " + showType + ". idx=" + msgIdx + ", msg=\"" + message2Show + "\"");
                    mMessageAlertUtils.dealMessage(String.format("Signage-%08X", msgIdx),
                            String.valueOf(showType.getValue()), message2Show);
                }
                else {
                    sLog.d("msgProc_showMessage(), no message for " + showType);
                    // A position without a message has its scroll area hidden, so an old marquee
                    // does not stay on screen.
                    mMessageAlertUtils.hideScrollMsg(showType == MsgHelper.ShowType.MarqueeTop
                            ? MessageAlertUtils.MsgType.ScrollTop
                            : MessageAlertUtils.MsgType.ScrollBottom);
                }
            }

            // Polling every 10 s happens only when neither position has a message; while one
            // scrolls, the next refresh comes from the scroll-done broadcast or a message update.
            if (!hasMsg) {
                mUiHandler.sendEmptyMessageDelayed(UiMsg.ShowMessage, 10 * 1000);
            }
        }
        else {
            sLog.e("msgProc_showMessage(), invalid mMessageAlertUtils");
        }
    }

    @SuppressLint("HandlerLeak")
    private void uiMsgProc_HideMessage(Message message) {
        sLog.d("uiMsgProc_HideMessage(), enter!");
        // Both scroll areas are hidden; pending show requests were already removed by
        // setMsgShowByWeb.
        if (mMessageAlertUtils != null) {
            mMessageAlertUtils.hideScrollMsg(MessageAlertUtils.MsgType.ScrollTop);
            mMessageAlertUtils.hideScrollMsg(MessageAlertUtils.MsgType.ScrollBottom);
        }
        else {
            sLog.e("uiMsgProc_HideMessage(), invalid mMessageAlertUtils");
        }
    }

    // Created by the no-argument Handler constructor while the activity is constructed on the main
    // thread, so it is bound to the main looper and all its cases run there.
    @SuppressLint("HandlerLeak")
    private final Handler mUiHandler = new Handler() {
        public void handleMessage(Message message) {
            switch (message.what) {
                case UiMsg.SendMsgToWebPage :
                    uiMsgProc_SendMsgToWebPage(message);
                    break;
                case UiMsg.ShowMessage :
                    uiMsgProc_ShowMessage(message);
                    break;
                case UiMsg.HideMessage :
                    uiMsgProc_HideMessage(message);
                    break;
                default:
                    break;
            }
            // The base handleMessage is still called after dispatch, for every code including
            // unknown ones.
            super.handleMessage(message);
        };
    };

    // Codes for mUiHandler only; their values may equal WorkMsg codes because the two handlers
    // never share a queue.
    private static class UiMsg {
        static final int SendMsgToWebPage = 0x01;
        static final int ShowMessage = 0x02;
        static final int HideMessage = 0x03;
    }

    // Codes for the work thread handler; each maps to one msgProc_ method in WorkHandler.
    private static class WorkMsg {
        /*************************************************
         * 工作线程处理的消息
         **************************************************/
        static final int RequestOnline = 0x03E9;    // 请求门户主页
        static final int TermReboot = 0x03EA;   // 重启设备
        static final int NewMessage = 0x03EB;   // 新消息

        /**
         * Playback codes sent from the JsInf4MediaPlayer bridge; play and stop remove each other's
         * pending messages so the latest request wins.
         */
        static final int StartMediaPlaying = 0x0073;
        static final int StopMediaPlaying = 0x0074;
        static final int SeekMediaPlaying = 0x0075;
        static final int PauseMediaPlaying = 0x0076;
        static final int ResumeMediaPlaying = 0x0077;
        static final int SetMediaLoop = 0x0078;     // 设置播放器点播内容是否自动循环
        static final int SetMediaRect  = 0x0079;

        static final int CheckNetwork = 0x03EC;     // 检查网络是否可用
        static final int ReportTermInfo = 0x03ED;   //上报设备的版本信息
        /**
         * StartOfflineModel and StartOfflineUPanModel share one handler, and arg1 picks the mode.
         */
        static final int StartOfflineModel = 0x03EE;   //启动单机模式
        static final int StartOfflineUPanModel = 0x03EF;   //启动单机U盘模式
    }

    // Bound to the HandlerThread's looper in onCreate, so every case below runs serially on that
    // thread and may block it.
    private class WorkHandler extends Handler{
        public WorkHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            sLog.d("handleMessage(), enter. msg=" + msg);
            switch(msg.what){
                case WorkMsg.RequestOnline:
                    msgProc_RequestOnline(msg);
                    break;
                case WorkMsg.TermReboot:    // 重启
                    msgProc_TermReboot(msg);
                    break;
                case WorkMsg.StartMediaPlaying :
                    msgProc_StartMediaPlaying(msg);
                    break;
                case WorkMsg.StopMediaPlaying :
                    msgProc_StopMediaPlaying(msg);
                    break;
                case WorkMsg.SeekMediaPlaying :
                    msgProc_SeekMediaPlaying(msg);
                    break;
                case WorkMsg.PauseMediaPlaying :
                    msgProc_PauseMediaPlaying(msg);
                    break;
                case WorkMsg.ResumeMediaPlaying :
                    msgProc_ResumeMediaPlaying(msg);
                    break;
                case WorkMsg.SetMediaLoop :
                    msgProc_SetMediaLoop(msg);
                    break;
                case WorkMsg.SetMediaRect :
                    msgProc_SetMediaRect(msg);
                    break;
                case WorkMsg.CheckNetwork :
                    msgProc_CheckNetwork(msg);
                    break;
                case WorkMsg.ReportTermInfo:
                    msgProc_ReportTermInfo(msg);
                    break;
                // Both offline codes land here; the U-disk path sends StartOfflineUPanModel with
                // mode 3.
                case WorkMsg.StartOfflineModel:
                case WorkMsg.StartOfflineUPanModel:
                    msgProc_StartOfflineModel(msg);
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }
    }

    // 网络是否可用
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Any network in CONNECTED state counts as available; connecting or suspended networks
            // do not.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // The first connected network found ends the search with true.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // 屏幕方向设置，并提示当前方向
    private void checkScreenOrientation() {
        // The stored preference is the single source of the orientation; msgProc_RequestOnline
        // updates it before calling this.
        int orientation = mPreferenceUtils.getRequestedOrientation();
        // Only a different orientation is requested, so an unchanged value causes no configuration
        // change.
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }

        // Orientations other than the four listed leave the description null, and the toast then
        // prints "null".
        String orientationDesc = null;
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            orientationDesc = "横屏";
        }
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            orientationDesc = "竖屏";
        }
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            orientationDesc = "反向横屏";
        }
        else if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            orientationDesc = "反向竖屏";
        }
        Toast.makeText(mContext, "当前屏幕:" + orientationDesc, Toast.LENGTH_LONG).show();
    }

    // JavaScript bridge exposed as window.wmfp; its methods are called on the WebView's bridge
    // thread, not the main thread, so view work goes through mUiHandler.
    private final class JsInf4Wmfp{
        /**
         * Log tag for the bridge methods.
         */
        private final static String JS_TAG = "JsInf4Wmfp";    // Info tag

        /**
         * 终端信息
         * @return json数据
         */
        @JavascriptInterface
        public String getInfo(){
            // Server address and ports, the terminal id and SN, position and seat id are gathered
            // into one JSON object for the page.
            try{
                PreferenceUtils pref = PreferenceUtils.getInstance(mContext);

                JSONObject json = new JSONObject();
                json.put("ip", pref.getServerIp());
                json.put("port", pref.getServerPort());
                json.put("filePort", pref.getFileServerPort());
                json.put("termId", GlobalData.termId);
                json.put("sn", pref.getTermSn());
                json.put("posCode", pref.getTermPosCode());
                json.put("posDesc", pref.getTermPosDesc());
                json.put("meetingSeatId", GlobalData.meetingSeatId);
                // Pretty-printed with an indent of 2; on a JSON error the page receives null.
                return json.toString(2);
            }catch (JSONException e){
                e.printStackTrace();
                Log.e(JS_TAG, "getInfo(), exception, e=" + e.getMessage());
            }
            return null;
        }

         /** 文字转声音
          * @param text 中文字符串
         */
        @JavascriptInterface
        public boolean broadcast(String text){
            // Until the engine has initialised with an accepted language every call returns false
            // and nothing is spoken.
            if (!mBroadcastOk) {
                Log.e(JS_TAG, "broadcast(), TextToSpeech init error!");
                return false;
            }
            else {
                // QUEUE_ADD appends to the speech queue, so several calls are spoken one after
                // another instead of cutting each other off.
                mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
                return true;
            }
        }
        /**
         * 获取ids的配置信息
         */
        @JavascriptInterface
        public String getIdsJson(){
            // The IdsHelper content is returned to the page as is.
            String content = mTaskHelper.getContent();
            Log.e(JS_TAG, "getIdsJson(), " + content);
            return content;
        }

        /**
         * 获取物料文件的存储路径
         * @param materialName 物料文件名
         */
        @JavascriptInterface
        public String getMaterialPath(String materialName){
            String filePathName = mTaskHelper.getPath(materialName);
            Log.d(JS_TAG, "getMaterialPath(), materialName=" + materialName + ", path=" + filePathName);
            // An unknown material name gives an empty path and the page receives null.
            if (!TextUtils.isEmpty(filePathName)) {
                // 音视频用本地文件地址，图片用拦截映射的地址
                if(MediaUtils.endsWithVideoFormat(materialName) ||
                        MediaUtils.endsWithAudioFormat(materialName)){
                    return "file://" + filePathName;
                }
                return "http://androidimg" + filePathName;
            }
            return null;
        }

        @JavascriptInterface
        public String getMaterialPath4Upan(String materialName){
            // The name is taken as a path and only prefixed, with no lookup and no existence
            // check.
            return "file://" + materialName;
        }

        /**
         * 获取图片间隔时间
         */
        @JavascriptInterface
        public String getImageInterval() {
           // "10" by default; startUPanTask replaces it with the text of the package's
           // interval.txt.
           return mImgInterval;
        }

        @JavascriptInterface
        public boolean setMsgShowByWeb(boolean showByWeb) {
            Log.d(JS_TAG, "setMsgShowByWeb(), org=" + mShowMsgByWeb + ", new=" + showByWeb);
            // The new flag is stored before the queue is touched, so a ShowMessage already running
            // sees it at its next check.
            mShowMsgByWeb = showByWeb;
            // Handing display to the page cancels pending native shows and hides, then hides both
            // native marquees once; handing it back fetches messages, which then triggers
            // ShowMessage.
            if (mShowMsgByWeb) {
                mUiHandler.removeMessages(UiMsg.ShowMessage);
                mUiHandler.removeMessages(UiMsg.HideMessage);
                mUiHandler.sendEmptyMessage(UiMsg.HideMessage);
            }
            else {
                updateMessage();
            }
            return true;
        }

        @JavascriptInterface
        public String getNetworkState() {
            Log.d(JS_TAG, "getNetworkState(), mNetState=" + mNetState
                    + ", connect=" + mbConnectServerStatus);
            // Online needs a connected network and a server status that is unknown (null) or true:
            // network up with status null gives "NetworkOnline", status false gives
            // "NetworkOffline".
            return (mNetState && (mbConnectServerStatus == null
                    || (mbConnectServerStatus != null && mbConnectServerStatus.booleanValue()))) ?
                    "NetworkOnline" : "NetworkOffline";
        }
    }

    // JavaScript bridge exposed as window.wmfpMedia; commands are queued to the work thread, and
    // the getters read the player directly on the bridge thread.
    private final class JsInf4MediaPlayer {
        @JavascriptInterface
        public void play(String url, int left, int top, int width, int height) {
            mediaLog.i("play(), enter!"
                    + " url=" + url
                    + ", left=" + left
                    + ", top=" + top
                    + ", width=" + width
                    + ", height=" + height);

            // 检查是否在页面激活状态
            if (!mbOnResume) {
                // Requests made while the activity is not resumed are dropped here, before any
                // message is queued.
                mediaLog.e("play(), portal apk is not on resume status");
                return ;
            }

            // 左顶点坐标和宽高由发起方标准宽高（横屏：1280x720, 竖屏：720x1280）对应的像素点还原为终端真实像素点
            if (left < 0 || top < 0 || width < 0 || height < 0
                    || ((left > 0 || top > 0) && (width == 0 || height == 0)))
            {
                // Reached for any negative value, or for a non-zero origin with zero width or
                // height; an all-zero rect passes through.
                mediaLog.e("play(), invalid rect!");
                return ;
            }

            // 标准宽高缺省为横屏
            int baseWidth = 1280, baseHeight = 720;
            // 竖屏时交换宽高
            if (GlobalData.scrWidth < GlobalData.scrHeight) {
                // A portrait screen uses a 720x1280 base so page coordinates keep matching the
                // screen's orientation.
                baseWidth = 720;
                baseHeight = 1280;
            }

            // 换算为终端真实像素点
            int left1 = (int)(GlobalData.scrWidth * (float)left / (float)baseWidth);
            int top1 = (int)(GlobalData.scrHeight * (float)top / (float)baseHeight);
            int width1 = (int)(GlobalData.scrWidth * (float)width / (float)baseWidth);
            int height1 = (int)(GlobalData.scrHeight * (float)height / (float)baseHeight);
            mediaLog.d("play(), after convert: left=" + left1 + ", top=" + top1
                    + ", width=" + width1 + ", height=" + height1);

            // Any queued stop or start is dropped first, so only the newest play request runs.
            mWorkHandler.removeMessages(WorkMsg.StopMediaPlaying);
            mWorkHandler.removeMessages(WorkMsg.StartMediaPlaying);
            mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkMsg.StartMediaPlaying, new Object[]{
                    url, left1, top1, width1, height1}));
        }

        @JavascriptInterface
        public void stop() {
            mediaLog.d("stop(), enter.");
            // Removing a queued start keeps a play issued just before stop from starting after it.
            mWorkHandler.removeMessages(WorkMsg.StartMediaPlaying);
            mWorkHandler.removeMessages(WorkMsg.StopMediaPlaying);
            // A delay of 0 queues the stop right away, behind any work already running on the
            // thread.
            mWorkHandler.sendMessageDelayed(mWorkHandler.obtainMessage(WorkMsg.StopMediaPlaying), 0);
        }

        @JavascriptInterface
        public void setLoop(boolean loop) {
            mediaLog.d("setLoop(), enter. loop=" + loop);
            // Only the latest loop setting stays queued.
            mWorkHandler.removeMessages(WorkMsg.SetMediaLoop);
            mWorkHandler.sendMessageDelayed(mWorkHandler.obtainMessage(WorkMsg.SetMediaLoop, -1, -1, Boolean.valueOf(loop)), 0);
        }

        @JavascriptInterface
        public void pause() {
            mediaLog.d("pause(), enter");
            // Pause and resume are not deduplicated; each call queues its own message.
            mWorkHandler.sendEmptyMessage(WorkMsg.PauseMediaPlaying);
        }

        @JavascriptInterface
        public void resume() {
            mediaLog.d("resume(), enter.");
            mWorkHandler.sendEmptyMessage(WorkMsg.ResumeMediaPlaying);
        }

        @JavascriptInterface
        public int getDuration() {
            mediaLog.d("getDuration(), enter.");
            // Milliseconds to whole seconds, truncated: 90500 ms gives 90; without a player it
            // returns 0.
            return mMediaPlayer != null ? mMediaPlayer.getDuration()/1000 : 0;
        }

        @JavascriptInterface
        public int getCurrentPosition() {
            int pos = mMediaPlayer != null ? mMediaPlayer.getCurrentPosition()/1000 : 0;
            mediaLog.d("getCurrentPosition(), position:" + pos);
            return pos;
        }

        @JavascriptInterface
        public void setCurrentPosition(int posInSeconds) {
            mediaLog.d("setCurrentPosition(), enter. second=" + posInSeconds);
            // arg1 carries the seconds; msgProc_SeekMediaPlaying converts them to milliseconds.
            mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkMsg.SeekMediaPlaying, posInSeconds, 0));
        }

        @JavascriptInterface
        public boolean isPlaying() {
            mediaLog.d("isPlaying(), enter.");
            // Read directly from the player on the bridge thread, without the work queue, so it
            // reflects the state at the moment of the call.
            return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
        }
    }

    // H5界面消息处理
    private Boolean mbConnectServerStatus = null;

    // ============  存储更新时候使用 start ===============
    /* 存储更新使用 */
    private String mountDir = null;
    // Set while a ShellScript.txt run is in progress, under mExecShellMutex, so a second mount
    // during a run skips the script check.
    private boolean mbExecShell = false;
    private final Object mExecShellMutex = new Object();

    // Serialized to a file in the cache directory to remember the MD5s of scripts that must run
    // only once.
    private static final class Md5List implements Serializable {
        /**
         * A fixed id keeps record files written earlier readable by readSerializableFromFile.
         */
        private static final long serialVersionUID = 5273043916968543630L;
        /**
         * At most 100 entries, oldest first; checkToExecScriptInUms drops entries from the front
         * past that.
         */
        public List<String> md5s = null;
    }
    // ============  存储更新时候使用 end ===============

    private void setConnectStatus(boolean status) {
        sLog.w("setConnectStatus(), connect=" + status + ", mbConnectServerStatus=" + mbConnectServerStatus);
        // 通知web，原先为null时不通知
        if (mbConnectServerStatus != null) {
            // The first call after startup only records the status; from the second call on the
            // page is told on every call, even when the status did not change.
            String netState = status ? "NetworkOnline" : "NetworkOffline";
            mUiHandler.sendMessage(mUiHandler.obtainMessage(UiMsg.SendMsgToWebPage, -1, -1,
                    new Object[]{ NETWORK_EVENT, netState} ));
        }
        // getNetworkState treats null as connected, so until the first call only the network state
        // decides.
        mbConnectServerStatus = Boolean.valueOf(status);
    }

    /**
     * invokeMethod 映射的方法
     */
    private void registerInverseCallMethod(){
        // 重启终端
        InverseCall.registerInverseMethod("RebootTerminal", new InverseCall.InverseCallInf() {
            @Override
            public Object call(String methodStr, Object... args) {
                // Exactly two arguments are required, a Boolean for isByUser and an Integer delay
                // in ms: (true, 0) reboots at once.
                if (args == null || args.length != 2 || args[0] == null || !(args[0] instanceof Boolean)
                        || args[1] == null || !(args[1] instanceof Integer)) {
                    sLog.e("InverseMethod.RebootTerminal(), invalid args");
                    return false;
                }
                else {
                    // The reboot runs on the caller's thread; only the delayed reboot itself is
                    // posted to mUiHandler.
                    rebootTerminal((Boolean)args[0], (Integer)args[1]);
                    return true;
                }
            }
        });

        // 显示 Toast
        InverseCall.registerInverseMethod("ShowToast", new InverseCall.InverseCallInf() {
            @Override
            public Object call(String methodStr, Object... args) {
                if (args == null) {
                    sLog.e("InverseMethod.ShowToast(), invalid args");
                    return false;
                }
                else {
                    // One non-empty String gives a short toast; a Boolean plus a String shows a
                    // long toast when the Boolean is true.
                    if (args.length == 1 && args[0] != null && args[0] instanceof String) {
                        String content = (String)args[0];
                        if (content != null && !content.isEmpty()) {
                            showToast(false, content);
                            return true;
                        }
                    }
                    else if (args.length == 2 && args[0] != null && args[0] instanceof Boolean
                            && args[1] != null && args[1] instanceof String) {
                        String content = (String)args[1];
                        if (content != null && !content.isEmpty()) {
                            showToast((Boolean)args[0], content);
                            return true;
                        }
                    }

                    // Anything else, including empty text or other argument counts, returns false
                    // and shows nothing.
                    return false;
                }
            }
        });

        InverseCall.registerInverseMethod("SendMsgToWebPage", new InverseCall.InverseCallInf() {
            @Override
            public Object call(String methodStr, Object... args) {
                if (args == null) {
                    sLog.e("InverseMethod.SendMsgToWebPage(), invalid args");
                    return false;
                }
                else {
                    // The first argument must be a String method name; the second is passed on as
                    // data and is cast to String on the main thread.
                    if (args.length == 2 && args[0] != null && args[0] instanceof String) {
                        mUiHandler.sendMessage(mUiHandler.obtainMessage(UiMsg.SendMsgToWebPage, -1, -1,
                                new Object[]{ args[0], args[1]} ));
                        return true;
                    }

                    return false;
                }
            }
        });
        InverseCall.registerInverseMethod("UpdateMessage", new InverseCall.InverseCallInf() {
            @Override
            public Object call(String methodStr, Object... args) {
                // The alert view is told its list changed before new messages are fetched.
                if (mMessageAlertUtils != null) {
                    mMessageAlertUtils.notifyMsgListChanged();
                }
                updateMessage();
                return true;
            }
        });

        // 恢复标准音量大小
        InverseCall.registerInverseMethod("ResetVolume", new InverseCall.InverseCallInf() {
            @Override
            public Object call(String methodStr, Object... args) {
                // Offline mode makes this do nothing, through the check in resetAudioVolume.
                resetAudioVolume();
                return true;
            }
        });

        // 通知是否联网
        InverseCall.registerInverseMethod("SetConnectStatus", new InverseCall.InverseCallInf() {
            @Override
            public Object call(String methodStr, Object... args) {
                if (args == null) {
                    sLog.e("InverseMethod.SetConnectStatus(), invalid args");
                    return false;
                }
                else {
                    // Exactly one Boolean argument is accepted; the first call only records it,
                    // later calls notify the page.
                    if (args.length == 1 && args[0] != null && args[0] instanceof Boolean) {
                        setConnectStatus((Boolean)args[0]);
                        return true;
                    }

                    return false;
                }
            }
        });
    }

    private void showToast(final boolean show, final String showMsg){
        // Null or empty text, or a missing context, shows nothing.
        if ((mContext != null) && (null != showMsg) && !showMsg.isEmpty()) {
            // Toasts are made on the main thread; calls from the work thread or a bridge thread
            // are posted to mUiHandler.
            if (Thread.currentThread().getId() == mUiThreadId) {
                Toast.makeText(mContext, showMsg,
                        show ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
            else {
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mContext, showMsg,
                                show ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    // WebViewClient
    private class MyWebViewClient extends WebViewClient{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            sLog.d("onPageStarted(), enter. url=" + url);
        }

        @Override  /* 页面加载完成时回调 */
        public void onPageFinished(WebView view, String url) {
            // Empty URLs are ignored entirely, so mCurWebPageUrl keeps its previous value.
            if (url == null || url.isEmpty()) {
                return;
            }

            // mCurWebPageUrl below becomes the target of onResume reloads and the gate for
            // apkMessage calls.
            super.onPageFinished(view, url);

            sLog.d("onPageFinished(), enter. new=\"" + url + "\", old=\"" + (mCurWebPageUrl != null ? mCurWebPageUrl : "") + "\"");

            // 保存当前页面的URL
            mCurWebPageUrl = url;

            // 隐藏loading等待动画
            if (mLoadingLayout.isShown() && !"about:blank".equalsIgnoreCase(url)) {
                // The loading overlay goes away on the first finished page that is not
                // about:blank, and stays hidden afterwards because isShown is then false.
                mLoadingImage.clearAnimation();
                mLoadingLayout.setVisibility(View.GONE);
                mLoadingImgBg.setVisibility(View.GONE);
                mLoadingImage.setVisibility(View.GONE);
            }
        }

        @Override /* 页面加载资源错误时回调 */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            sLog.e("onReceivedError(), enter. failingUrl=\"" + failingUrl + "\", error=" + errorCode + "(" + description + ")");
        }

        @Override /* 页面加载资源错误时回调（新） */
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // getErrorCode and getDescription need API 23 and getUrl needs API 21, so older levels
            // log less detail.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sLog.e("onReceivedError(), enter. url=\"" + request.getUrl() + "\", error=" + error.getErrorCode() + "(" + error.getDescription() + ")");
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sLog.e("onReceivedError(), enter. url=\"" + request.getUrl() + "\"");
            }
            else {
                sLog.e("onReceivedError(), enter. request=" + request);
            }
        }

        @Override/* 映射图片资源 */
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
             //拦截URL，图片用本地的显示
            if (url.startsWith("http://androidimg")) {
                String imageUrl = url.replace("http://androidimg", "");
                BufferedInputStream bis;
                try {
                    bis = new BufferedInputStream(new FileInputStream(imageUrl.trim()));
                    // Every mapped file is served as image/jpg whatever its real type; the stream
                    // is handed to the WebView, which reads it.
                    return new WebResourceResponse("image/jpg", "UTF-8", bis);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
            // Other URLs, and mapped files that cannot be opened, get the default loading.
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Loads with certificate errors are cancelled instead of continued.
            handler.cancel();// 证书错误时取消加载
        }

        //点击HTML页面中的连接时，回调这个方法
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // 返回值为true表示自己处理，不让父类跳转。
            return false;
        }
    }

    //WebChrome
    private class MyWebChromeClient extends WebChromeClient{
        //处理JS中的Alert事件
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Alerts and console messages keep the default behaviour.
            return super.onJsAlert(view, url, message, result);
        }

        //控制台消息
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    // 广播接收器，接收：资源挂载/卸载、滚动消息结束、网络状态通知
    private final class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * Guarded by synchronized(this) so registration and unregistration happen at most once
         * each per start/stop cycle.
         */
        private boolean bStartRecv = false;

        // 启动接收器
        public void startReceiver() {
            synchronized (this) {
                if(!bStartRecv){
                    sLog.d("startReceiver(), enter");

                    // The flag flips to true before registering, so a second startReceiver call
                    // does nothing.
                    bStartRecv = ! bStartRecv;
                    IntentFilter taskIf = new IntentFilter();
                    taskIf.addAction(Intent.ACTION_MEDIA_MOUNTED);
                    taskIf.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                    taskIf.addAction(Intent.ACTION_MEDIA_REMOVED);
                    taskIf.addAction(Intent.ACTION_MEDIA_EJECT);
                    taskIf.addDataScheme("file");
                    registerReceiver(mBroadcastReceiver, taskIf);

                    // A filter with a data scheme does not match intents without data, so
                    // scroll-done and connectivity intents need this second filter.
                    IntentFilter msgIf = new IntentFilter();
                    msgIf.addAction(Constant.MSG_SCROLL_DONE);
                    msgIf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    // The same receiver is registered twice; one unregisterReceiver call removes
                    // both filters.
                    registerReceiver(mBroadcastReceiver, msgIf);
                }
            }
        }

        // 停止接收器
        public void stopReceiver() {
            synchronized (this) {
                if(bStartRecv){
                    sLog.d("stopReceiver(), enter");
                    bStartRecv = ! bStartRecv;
                    // Clearing the flag lets the next onResume register again.
                    unregisterReceiver(mBroadcastReceiver);
                }
            }
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Runs on the main thread; mount handling is posted to the work thread so the file
            // scans and shell commands do not block it.
            synchronized (this) {
                String action = intent.getAction();
                sLog.i("onReceive(), enter. action="+action);
                if(action.equals(Constant.MSG_SCROLL_DONE)){
                    onMsgScrollDone(intent);
                }
                else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // Only mNetState is updated and the page is not told; a later
                    // msgProc_CheckNetwork then compares against this new value.
                    boolean oldConn = mNetState;
                    mNetState = isNetworkAvailable();
                    sLog.w("network state changed! oldConn = " + oldConn
                            + ", mNetState = " + mNetState);
                    if (mNetState != oldConn) {
                        // 暂不处理
                    }
                }
                else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    // Mount processing copies and scans files, so it runs on the work thread in
                    // order with the other work messages.
                    mWorkHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bcProc_MediaMounted(intent);
                        }
                    });
                }
                else if (action.equals(Intent.ACTION_MEDIA_REMOVED)
                        || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                        || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                    // Removal, unmount and eject share one handler, which acts only when the
                    // affected path holds mountDir.
                    mWorkHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bcProc_MediaUnmounted(intent);
                        }
                    });
                }
            }
        }

        /**
         * A finished marquee triggers the next message at once, replacing any pending refresh.
         */
        private void onMsgScrollDone(Intent intent) {
            mUiHandler.removeMessages(UiMsg.ShowMessage);
            mUiHandler.sendEmptyMessage(UiMsg.ShowMessage);
        }
    }

    private void bcProc_MediaMounted(Intent intent) {
        // Only one mounted volume is used at a time; further mounts are refused until the used one
        // is removed.
        if (mountDir != null) {
            sLog.e("onReceive(), [mount] already used mount usb! mountDir=" + mountDir);
            showToast(false, "【数据包】已经正在使用数据包，忽略刚才插入的存储设备");
            return;
        }
        else if (!(intent.getDataString() != null && intent.getDataString().startsWith("file://"))) {
            sLog.e("onReceive(), [mount] invalid intent data! intent=" + intent);
            showToast(false, "【数据包】存储设备挂载路径无效");
            return;
        }
        final File mountedDir = new File(intent.getDataString().replace("file://", ""));
        // The directory must exist and be readable and searchable before anything on it is
        // scanned.
        if (!mountedDir.exists() || !mountedDir.canRead() || !mountedDir.canExecute())  {
            sLog.d("onReceive(), [mount] mount dir not available. dir=" + mountedDir.getAbsolutePath());
            showToast(false, "【数据包】存储设备挂载路径不存在或不可访问");
            return;
        }
        // ShellScript.txt checking is posted to the global handler, so the package scan here does
        // not wait for scripts.
        final String mntDirPath = mountedDir.getAbsolutePath();

        // 检查是否有 ShellScript.txt 文件，有的话运行里面所有命令
        MsgHandler.getGlobalMsgHandler().post(new Runnable() {
            @Override
            public void run() {
                checkToExecScriptInUms(new String[]{mntDirPath});
            }
        });

        // 确定待扫描单机内容的所有目录，包含外置存储挂载目录，即其内所有的子孙目录
        sLog.d("确定待扫描单机内容的所有目录，包含外置存储挂载目录，即其内所有的子孙目录");
        List<String> dirs = new LinkedList<String>();
        // The mounted root itself is always checked first.
        dirs.add(mountedDir.getAbsolutePath());

        // 通过子目录取得的所有目录
        Set<String> childDirs = DirScanner.getInstance()
                .scanDir4AllDir(mountedDir.getAbsolutePath(), null);
        // The scan may include the root again, so it is removed to avoid checking it twice before
        // the sort.
        if (childDirs != null && !childDirs.isEmpty()) {
            childDirs.remove(mountedDir.getAbsolutePath());
            if (!childDirs.isEmpty()) {
                dirs.addAll(childDirs);
            }
            // Sorting orders parents before their children: /mnt/usb < /mnt/usb/a < /mnt/usb/a/b,
            // so the shallowest package wins.
            if (dirs.size() > 1) {
                Collections.sort(dirs);
            }
        }

        // 按目录顺序检查数据包
        for (String dir : dirs) {
            if (dir == null || dir.isEmpty()) {
                continue;
            }
            File file = new File(dir);
            if (!file.exists() || !file.isDirectory() || !file.canRead()) {
                continue;
            }
            // In each directory a U-disk package is tried before a stand-alone or export package.
            if (checkToUPanPath(dir)) {
                // mountDir records the mounted root, not the subdirectory holding the package, so
                // removal of that volume is recognised later.
                mountDir = mountedDir.getAbsolutePath();
                return;
            }
            else if (checkToEnterOfflineByPath(dir)) {
                mountDir = mountedDir.getAbsolutePath();
                return;
            }
        }

        // 清空本地存储的所有缓存包
        File dir = new File(PathCfg.getDir4OfflineContent());
        // No package anywhere on the volume clears the local package cache, so a later startup
        // does not fall back to an old package.
        String[] files = dir.exists() ? dir.list() : null;
        if (files != null && files.length > 0) {
            showToast(false, "【数据包】清空本地保存的数据包");
            // busybox rm is tried first and plain rm is used if that fails; the contents of the
            // directory are removed, the directory stays.
            if (!ShellUtils.execCmd("(busybox rm -rf " + dir.getAbsolutePath() + File.separator + "* " +
                    " || rm -rf " + dir.getAbsolutePath() + File.separator + "* ); ")) {
                sLog.e("delete cached offline content failed!");
            }
        }

        // 没扫到合法的数据包，则退出单机模式
        checkToExitOffline();
    }

    private void bcProc_MediaUnmounted(Intent intent) {
        // Nothing to do when no mounted volume is in use.
        if (mountDir == null) {
            sLog.d("onReceive(), [mount] not used mount usb!");
            return;
        }
        else if (!(intent.getDataString() != null
                && intent.getDataString().startsWith("file://"))) {
            sLog.e("onReceive(), [mount] invalid intent data! action=" + intent.getAction()
                    + ", intent=" + intent);
            return;
        }
        // Prefix test: removing /mnt/usb matches mountDir /mnt/usb or any path under it; other
        // volumes are ignored.
        if (!mountDir.startsWith(intent.getDataString().replace("file://", ""))) {
            sLog.d("onReceive(), [mount] not remove used mount usb! mountDir=" + mountDir
                    + ", remove=" + intent.getDataString().replace("file://", ""));
            return;
        }

        Toast.makeText(mContext, "【数据包】U盘被拔出，停止使用数据包", Toast.LENGTH_SHORT).show();
        // Cleared before the fallback so the next mount is accepted.
        mountDir = null;

        // A package cached on the device takes over first; only without one does the terminal
        // leave offline mode.
        if (checkToEnterOfflineByPath(PathCfg.getDir4OfflineContent())) {
            return;
        }
        else {
            checkToExitOffline();
        }
    }

    private boolean checkToUPanPath(String usbRootPath){
        sLog.d("checkToUPanPath(), enter. dirPath="+usbRootPath);
        // Null, empty, missing or unreadable roots mean no U-disk package.
        if (usbRootPath == null || usbRootPath.isEmpty()) {
            return false;
        }
        File rootPathDir = new File(usbRootPath);
        if (!rootPathDir.exists() || !rootPathDir.isDirectory() || !rootPathDir.canRead()) {
            return false;
        }
        // The package is a folder named Constant.UPanDirName directly under the root.
        String uPanDirPath = usbRootPath + File.separator + Constant.UPanDirName;
        File file = new File(uPanDirPath);
       if(file.exists() && file.isDirectory()){
           // 找到有效的U盘数据包，进入单机模式
           sLog.d("checkToUPanPath(), 找到U盘数据包. uPanDirPath="+uPanDirPath);
           // Package size is measured before the copy for the free space check below.
           long size = FileUtils.getDirSize(file);
           // A package already inside the local cache is played from there without copying.
           if (usbRootPath.startsWith(PathCfg.getDir4OfflineContent())) {
               return startUPanTask(uPanDirPath);
           }
           else {
               // 本地空间不足以保存
               StatFs sf = new StatFs(PathCfg.getDir4OfflineContent());
               // The copy needs the package size plus 150 MiB (157286400 bytes) free: a 2 GiB
               // package needs 2 GiB plus 150 MiB, and with less it plays straight from the USB
               // path.
               if ((sf.getAvailableBlocksLong() * sf.getBlockSizeLong()) < (size + 150 * 1024 * 1024)) {
                   showToast(false, "【数据包】剩余空间不足，无法保存到终端本地");
                   return startUPanTask(uPanDirPath);
               }

               // 清空原有的任务信息，包含任务包、素材资料文件
               String cmd = "(busybox rm -rf " + PathCfg.getDir4OfflineContent() + File.separator + "*" +
                       " || rm -rf " + PathCfg.getDir4OfflineContent() + File.separator + "*" + ")";
               // The old cache and the task material are both wiped before the new package is
               // copied in, so files from an earlier package do not mix in.
               cmd += "; (busybox rm -rf " + PathCfg.getDir4TaskMetarial() + File.separator + "*" +
                       " || rm -rf " + PathCfg.getDir4TaskMetarial() + File.separator + "*" + ")";

               // 拷贝新的任务
               cmd += "; (busybox cp -rf " + FileUtils.shellQuote(file.getAbsolutePath()) + " " + PathCfg.getDir4OfflineContent() +
                       " || cp -rf " + FileUtils.shellQuote(file.getAbsolutePath()) + " " + PathCfg.getDir4OfflineContent() + ")";
               // Both a successful command and the copied folder in the cache are required before
               // the local copy is used.
               if (ShellUtils.execCmd(cmd) && new File(PathCfg.getDir4OfflineContent(), Constant.UPanDirName).exists()) {
                   showToast(false, "【数据包】已保存到终端本地");
                   return startUPanTask(PathCfg.getDir4OfflineContent() + File.separator + Constant.UPanDirName);
               }
               else {
                   // After a failed copy the method returns false, so the caller goes on to check
                   // for stand-alone or export packages.
                   showToast(false, "【数据包】保存到终端本地失败");
               }
           }
       }

       // No package folder, or a failed copy, gives false.
       return false;
    }

    private boolean startUPanTask(String uPanDirPath) {
        sLog.d("startUPanTask(), dirPath=" + uPanDirPath);
        showToast(false, "【数据包】已找到有效的U盘数据包");

        //读取图片播放间隔
        File file = new File(uPanDirPath, "interval.txt");
        // interval.txt is optional; without it the current image interval stays.
        if (file.exists() && file.isFile() && file.canRead()) {
            String text = FileUtils.readFromFile(file.getAbsolutePath());
            // The file's text is stored as FileUtils.readFromFile returns it and handed to the
            // page by getImageInterval.
            mImgInterval = text;
            sLog.d("startUPanTask(), mImgInterval=" + mImgInterval);
        } else {
            sLog.e("startUPanTask(), interval.txt file not available!");
        }

        // 遍历U盘包所有素材资源
        List<String> uPanFiles = DirScanner.getInstance().scanFile(
                uPanDirPath, new FileFilter() {

                    @Override
                    public boolean accept(File file) {
                        // Names must not start with a dot and must end in one of the listed
                        // lowercase extensions: "a.jpg" matches, "a.MP4" and ".a.jpg" do not.
                        return file.getName().matches("^[^.].*\\.(gif|png|webp|jpg|jpeg|mp4|ts|wmv|rm|mkv|flv|avi)$");
                    }
                }, 0, true);

        if (uPanFiles != null && !uPanFiles.isEmpty()) {
            // When the task is ready, StartOfflineUPanModel with mode 3 reloads the page with
            // offlineType=standAloneUpan.
            mTaskHelper.startOfflineMode4UPan(uPanFiles, new IdsHelper.EventListener() {
                @Override
                public void onUpdateOk() {
                    sLog.d("startUPanTask（），"
                            + " prepare to show task for stand-alone");
                    mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkMsg.StartOfflineUPanModel, OFFLINE_MODE_UPAN_ALONE, -1));
                }
            });
            return true;
        }

        // A package without matching media files does not count, so the caller goes on to the
        // other package types.
        return false;
    }

    private boolean checkToEnterOfflineByPath(String usbRootPath) {
        sLog.d("checkToEnterOfflineByPath(), enter. dirPath=" + usbRootPath);
        // Only terminal type 100 may use stand-alone or export packages; other types always return
        // false here.
        if (GlobalData.termType != 100) {
            sLog.e("checkToEnterOfflineByPath(), not support offline mode, term type:"
                    + GlobalData.termType);
            return false;
        }

        if (usbRootPath == null || usbRootPath.isEmpty()) {
            return false;
        }
        File rootPathDir = new File(usbRootPath);
        if (!rootPathDir.exists() || !rootPathDir.isDirectory() || !rootPathDir.canRead()) {
            return false;
        }
        // A stand-alone folder is checked before an export folder; when both exist only the
        // stand-alone package is used.
        File file = new File(usbRootPath, Constant.StandAloneDirName);
        // 单机内容目录
        if(file.exists() && file.isDirectory()) {

            // 找到有效的单机数据包，进入单机模式
            sLog.d("checkToEnterOfflineByPath(), find standalone offline. dirPath=" + usbRootPath);
            showToast(false, "【数据包】已找到有效的数据包");

            // The path ends with a separator; it is switched to the local copy when caching
            // succeeds.
            String idsPath = usbRootPath + File.separator + Constant.StandAloneDirName + File.separator;

            // 判断是否需要缓存到终端本地
            if (!usbRootPath.startsWith(PathCfg.getDir4OfflineContent())) {
                // 存在缓存标记文件时才缓存到本地
                boolean hasCacheFlg = new File(file, "cacheFlg.txt").exists();
                // Copying to local storage happens only when the package contains cacheFlg.txt.
                if (hasCacheFlg) {
                    long size = FileUtils.getDirSize(file);

                    // 本地空间不足以保存
                    StatFs sf = new StatFs(PathCfg.getDir4OfflineContent());
                    // Same rule as for U-disk packages: package size plus 150 MiB must be free,
                    // otherwise the package is used from USB.
                    if ((sf.getAvailableBlocksLong() * sf.getBlockSizeLong()) < (size + 150 * 1024 * 1024)) {
                        showToast(false, "【数据包】剩余空间不足，无法保存到终端本地");
                    } else {
                        // 清空原有的任务信息，包含任务包、素材资料文件
                        String cmd = "(busybox rm -rf " + PathCfg.getDir4OfflineContent() + File.separator + "*" +
                                " || rm -rf " + PathCfg.getDir4OfflineContent() + File.separator + "*" + ")";
                        cmd += "; (busybox rm -rf " + PathCfg.getDir4TaskMetarial() + File.separator + "*" +
                                " || rm -rf " + PathCfg.getDir4TaskMetarial() + File.separator + "*" + ")";

                        // 拷贝新的任务
                        cmd += "; (busybox cp -rf " + FileUtils.shellQuote(file.getAbsolutePath()) + " " + PathCfg.getDir4OfflineContent() +
                                " || cp -rf " + FileUtils.shellQuote(file.getAbsolutePath()) + " " + PathCfg.getDir4OfflineContent() + ")";
                        if (ShellUtils.execCmd(cmd) && new File(PathCfg.getDir4OfflineContent(), Constant.StandAloneDirName).exists()) {
                            showToast(false, "【数据包】已保存到终端本地");
                            // After a successful copy the task reads from the local cache, so it
                            // keeps working after the USB stick is removed.
                            idsPath = PathCfg.getDir4OfflineContent() + File.separator + Constant.StandAloneDirName + File.separator;
                        } else {
                            showToast(false, "【数据包】保存到终端本地失败");
                        }
                    }
                }
                // 删除上次缓存的本地包
                else {
                    // Without the flag, an older local copy of this package type is deleted, so
                    // the startup cache check does not find it later.
                    String lastPath = PathCfg.getDir4OfflineContent() + File.separator + Constant.StandAloneDirName;
                    if (new File(lastPath).exists()) {
                        FileUtils.deleteDir(lastPath);
                        sLog.d("delete last cached offline package! path = " + lastPath);
                    }
                }
            }

            // A changed task sends StartOfflineModel with mode 1 (standAlone); an unchanged one
            // only shows a toast and the page is not reloaded.
            mTaskHelper.startOfflineMode4StandAlone(idsPath, new IdsHelper.EventListener() {
                @Override
                public void onUpdateOk() {
                    sLog.d("onUpdateOk(), prepare to show task for stand-alone");
                    mWorkHandler.removeMessages(WorkMsg.StartOfflineModel);
                    // A pending offline switch is replaced so the page reloads once.
                    mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkMsg.StartOfflineModel, OFFLINE_MODE_ALONE, -1));
                }

                @Override
                public void onNotChanged() {
                    showToast(false, "【数据包】单机包内容无变化");
                }
            });

            // Messages are read from the same package path as the tasks.
            mMsgHelper.startOfflineMode4StandAlone(idsPath, new MsgHelper.EventListener() {
                @Override
                public void onUpdateOk() {
                    sLog.d("onUpdateOk(), prepare to show msg for stand-alone");
                }
            });

            // Online messages are removed only for stand-alone packages; export packages keep
            // them.
            mMsgHelper.removeAllOnlineMsg();
            return true;
        }

        // The export folder is checked only when no stand-alone folder was found.
        file = new File(usbRootPath, Constant.ExportDirName);
        // 导出内容目录
        if(file.exists() && file.isDirectory()) {
            // 找到有效的导出数据包，进入离线模式
            sLog.d("checkToEnterOfflineByPath(), find export offline. dirPath=" + usbRootPath);
            showToast(false, "【数据包】已找到有效的数据包");

            // Same caching rules as the stand-alone branch, using the export folder name.
            String idsPath = usbRootPath + File.separator + Constant.ExportDirName + File.separator;

            // 判断是否需要缓存到终端本地
            if (!usbRootPath.startsWith(PathCfg.getDir4OfflineContent())) {
                // 存在缓存标记文件时才缓存到本地
                boolean hasCacheFlg = new File(file, "cacheFlg.txt").exists();
                if (hasCacheFlg) {
                    long size = FileUtils.getDirSize(file);

                    // 本地空间不足以保存
                    StatFs sf = new StatFs(PathCfg.getDir4OfflineContent());
                    if ((sf.getAvailableBlocksLong() * sf.getBlockSizeLong()) < (size + 150 * 1024 * 1024)) {
                        showToast(false, "【数据包】剩余空间不足，无法保存到终端本地");
                    } else {
                        // 清空原有的任务信息，包含任务包、素材资料文件
                        String cmd = "(busybox rm -rf " + PathCfg.getDir4OfflineContent() + File.separator + "*" +
                                " || rm -rf " + PathCfg.getDir4OfflineContent() + File.separator + "*" + ")";
                        cmd += "; (busybox rm -rf " + PathCfg.getDir4TaskMetarial() + File.separator + "*" +
                                " || rm -rf " + PathCfg.getDir4TaskMetarial() + File.separator + "*" + ")";

                        // 拷贝新的任务
                        cmd += "; (busybox cp -rf " + FileUtils.shellQuote(file.getAbsolutePath()) + " " + PathCfg.getDir4OfflineContent() +
                                " || cp -rf " + FileUtils.shellQuote(file.getAbsolutePath()) + " " + PathCfg.getDir4OfflineContent() + ")";
                        // Success needs both the command result and the copied export folder.
                        if (ShellUtils.execCmd(cmd) && new File(PathCfg.getDir4OfflineContent(), Constant.ExportDirName).exists()) {
                            showToast(false, "【数据包】已保存到终端本地");
                            idsPath = PathCfg.getDir4OfflineContent() + File.separator + Constant.ExportDirName + File.separator;
                        } else {
                            showToast(false, "【数据包】保存到终端本地失败");
                        }
                    }
                }
                // 删除上次缓存的本地包
                else {
                    String lastPath = PathCfg.getDir4OfflineContent() + File.separator + Constant.ExportDirName;
                    if (new File(lastPath).exists()) {
                        FileUtils.deleteDir(lastPath);
                        sLog.d("delete last cached offline package! path = " + lastPath);
                    }
                }
            }

            // A changed task sends StartOfflineModel with mode 2, which loads the page with
            // offlineType=offline.
            mTaskHelper.startOfflineMode4Export(idsPath, new IdsHelper.EventListener() {
                @Override
                public void onUpdateOk() {
                    sLog.d("onUpdateOk(), prepare to show task for export");
                    mWorkHandler.removeMessages(WorkMsg.StartOfflineModel);
                    mWorkHandler.sendMessage(mWorkHandler.obtainMessage(WorkMsg.StartOfflineModel, OFFLINE_MODE_EXPORT_OR_CACHE, -1));
                }

                @Override
                public void onNotChanged() {
                    showToast(false, "【数据包】导出包内容无变化");
                }
            });

            mMsgHelper.startOfflineMode4Export(idsPath, new MsgHelper.EventListener() {
                @Override
                public void onUpdateOk() {
                    sLog.d("onUpdateOk(), prepare to show msg for export");
                }
            });

            // The export path leaves online messages in place.
            return true;
        }
        else {
            sLog.d("checkToEnterOfflineByPath(), not find offline. dirPath=" + usbRootPath);
            // The not-found toast is suppressed during the first 90 s after boot, so the startup
            // cache check stays silent.
            if (SystemClock.uptimeMillis() > 90 * 1000) {
                showToast(false, "【数据包】没有找到有效的数据包");
            }
            return false;
        }
    }

    private void checkToExitOffline() {
        sLog.d("checkToExitOffline(), enter");
        // Read before stopping the helpers, since stopping is expected to clear their offline
        // flags.
        boolean requestOnline = mTaskHelper.getOfflineMode() || mMsgHelper.getOfflineMode();

        // Each helper is stopped only if it is in offline mode; the callbacks only log the result.
        if (mTaskHelper.getOfflineMode()) {
            mTaskHelper.stopOfflineMode(new IdsHelper.EventListener() {
                @Override
                public void onUpdateOk() {
                    sLog.d("onReceive(), [mount] stopOfflineMode , task update ok");
                }
                @Override
                public void onUpdateFailed() {
                    sLog.d("onReceive(), [mount] stopOfflineMode , task update fail,show old task");
                }
            });
        }

        if (mMsgHelper.getOfflineMode()) {
            mMsgHelper.stopOfflineMode(new MsgHelper.EventListener() {
                @Override
                public void onUpdateOk() {
                    sLog.d("onReceive(), [mount] stopOfflineMode , msg update ok");
                }
                @Override
                public void onUpdateFailed() {
                    sLog.d("onReceive(), [mount] stopOfflineMode , msg update fail,show old msg");
                }
            });
        }

        // 之前处于离线模式且当前未在线时，重新检测网络并请求在线
        if (requestOnline && (GlobalData.onlineState == 0
                || GlobalData.onlineState == 3)) {
            // Online mode is requested only if something was offline and the state is 0 or 3;
            // otherwise the terminal keeps its current page.
            sLog.d("checkToExitOffline(), need request online now");
            mWorkHandler.removeMessages(WorkMsg.CheckNetwork);
            mWorkHandler.sendEmptyMessage(WorkMsg.CheckNetwork);
        }

    }

    // ====================== 执行脚本方式升级 ====================== //
    private void checkToExecScriptInUms(String[] dataPkgRootDirs) {
        // Null or empty input runs nothing.
        if (dataPkgRootDirs == null || dataPkgRootDirs.length <= 0) {
            return ;
        }

        // The flag is tested and set under the lock, so only one caller proceeds and later callers
        // return until the finally block clears it.
        synchronized (mExecShellMutex) {
            if (mbExecShell) {
                sLog.e("checkToExecScriptInUms(), still running, just ignore this checking");
                return;
            }
            else {
                mbExecShell = true;
            }
        }

        try {
            // The terminal model is compared with a script's "cfg model" line to skip scripts
            // meant for other models.
            String myTermModel = mPreferenceUtils.getTermModel();

            // 针对几个扫描单机包目录分别检查脚本
            for (String scanRootDir : dataPkgRootDirs) {
                // 检查是否有脚本
                String shellFilePath = null;
                // Each root is scanned for a file named exactly ShellScript.txt, with depth
                // argument 1; only the first match is used.
                List<String> scanFiles = DirScanner.getInstance().scanFile(scanRootDir, new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if ("ShellScript.txt".equals(file.getName())) {
                            return true;
                        }
                        return false;
                    }
                }, 1);
                if (scanFiles != null && !scanFiles.isEmpty()) {
                    shellFilePath = scanFiles.iterator().next();
                }

                if (shellFilePath == null || shellFilePath.isEmpty()) {
                    sLog.w("checkToExecScriptInUms(), cannot find \"ShellScript.txt\"!");
                } else {
                    // An empty or unreadable script shows a toast and moves on to the next root.
                    List<String> lines = FileUtils.readLinesFromFile(shellFilePath);
                    if (lines == null || lines.isEmpty()) {
                        sLog.e("checkToExecScriptInUms(), read \"ShellScript.txt\" failed!"
                                + " shellFilePath=" + shellFilePath);
                        showToast(false, "【脚本】 文件内容为空！");
                    } else {
                        // 去掉首行的 BOM
                        String line0 = lines.get(0);
                        // A leading U+FEFF or U+FFFE character is removed from the first line, so
                        // "#cfg" lines saved with a BOM are still recognised.
                        if (line0 != null && line0.length() >= 1
                                && (line0.charAt(0) == '\uFEFF' || line0.charAt(0) == '\uFFFE')) {
                            lines.remove(0);
                            line0 = line0.substring(1);
                            lines.add(0, line0);
                        }

                        // 解析 cfg 配置行和命令行，命令中的 %refpath 替换为脚本所在路径
                        final Pattern onceCfgPattern = Pattern.compile("^(#|//)cfg\\s+once(\\s+(yes|no|y|n))?\\s*$");
                        // Matches lines such as "#cfg once", "//cfg once no" or "#cfg model X1":
                        // group 3 is the once flag and group 2 the model.
                        final Pattern applyModelCfgPattern = Pattern.compile("^(#|//)cfg\\s+model\\s+([\\d\\w]+)\\s*$");
                        // Defaults: a script runs only once and applies to every model.
                        boolean onceFlg = true, applyModelFlg = true;
                        List<String> cmdList = new LinkedList <String>();
                        // %refpath is replaced by the script's folder: /mnt/usb/up/ShellScript.txt
                        // gives /mnt/usb/up.
                        String shellScriptDir = shellFilePath.substring(0, shellFilePath.lastIndexOf(File.separator));
                        for (String line : lines) {
                            if (line == null || line.isEmpty()) {
                                continue;
                            }
                            // 注释行：仅解析 cfg 配置
                            if (line.charAt(0) == '#' || (line.charAt(0) == '/' && line.charAt(1) == '/')) {
                                // Only comment lines starting with #cfg or //cfg are parsed; all
                                // other comments are skipped.
                                if (line.startsWith("#cfg") || line.startsWith("//cfg")) {
                                    // 检查是否只执行一次的设置
                                    Matcher onceCfgMatcher = onceCfgPattern.matcher(line);
                                    if (onceCfgMatcher.find()) {
                                        // A bare "cfg once" means yes; only no or n turns off the
                                        // once rule.
                                        String flg = onceCfgMatcher.group(3);
                                        if (flg == null || flg.equalsIgnoreCase("yes") || flg.equalsIgnoreCase("y")) {
                                            onceFlg = true;
                                        } else if (flg.equalsIgnoreCase("no") || flg.equalsIgnoreCase("n")) {
                                            onceFlg = false;
                                        }
                                    }
                                    // 检测终端型号是否支持，空的默认支持
                                    else {
                                        Matcher applyModelMatcher = applyModelCfgPattern.matcher(line);
                                        if (applyModelMatcher.find()) {
                                            String appModel = applyModelMatcher.group(2);
                                            if (appModel != null) {
                                                appModel = appModel.trim();
                                            }
                                            // A model mismatch needs both names to be non-empty;
                                            // an empty model on either side means the script
                                            // applies.
                                            if (appModel != null && !appModel.isEmpty()
                                                    && myTermModel != null && !myTermModel.isEmpty()
                                                    && !appModel.equalsIgnoreCase(myTermModel)) {
                                                // Parsing stops at the first mismatching model line
                                                // and the whole script is skipped.
                                                applyModelFlg = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Whitespace-only lines and indented comments are skipped.
                                if (line.matches("^\\s*$") || line.matches("^\\s*(#|//).*")) {
                                    continue;
                                } else {
                                    //命令中间带有#或者//，去除掉
                                    int idx = line.indexOf('#');
                                    // A '#' is searched before '//', so "echo 1 // note" becomes
                                    // "echo 1 ".
                                    if (idx < 0) {
                                        idx = line.indexOf("//");
                                    }
                                    // The cut happens only after position 0; the rest of the line
                                    // is kept as the command.
                                    if (idx > 0) {
                                        line = line.substring(0, idx);
                                    }

                                    if (line.contains("%refpath")) {
                                        // Each %refpath occurrence becomes the script folder.
                                        line = line.replaceAll("\\%refpath", shellScriptDir);
                                    }

                                    cmdList.add(line);
                                }
                            }
                        }

                        // A model mismatch wins over everything else, even if commands were
                        // already collected.
                        if (!applyModelFlg) {
                            sLog.e("checkToExecScriptInUms(), term model checking not match, ignore update");
                            showToast(false, "【脚本】 不适合本终端型号（" + myTermModel + "）！");
                        } else if (cmdList.isEmpty()) {
                            sLog.e("checkToExecScriptInUms(), nothing to execute");
                            showToast(false, "【脚本】 解析不出命令！");
                        } else {
                            // 以文件的MD5值为依据，只能执行一次
                            if (onceFlg) {
                                // The MD5 of the file's bytes is the key, so the same script on
                                // another stick counts as already run.
                                String shellMd5 = MD5Utils.digest(new File(shellFilePath));
                                if (shellMd5 == null || shellMd5.isEmpty()) {
                                    sLog.e("checkToExecScriptInUms(), calculate script md5 failed!"
                                            + " filePath=" + shellFilePath);
                                    showToast(false, "【脚本】 计算文件MD5失败！");
                                    continue;
                                }

                                try {
                                    // The record file lives in the cache directory and is named
                                    // after this class.
                                    String md5PathName = PathCfg.getDir4Cache()
                                            + File.separator + MainActivity.class.getName() + ".ShellScriptMd5List.bin";
                                    Md5List md5List = (Md5List) FileUtils.readSerializableFromFile(md5PathName);
                                    if (md5List == null) {
                                        md5List = new Md5List();
                                    }
                                    if (md5List.md5s == null) {
                                        md5List.md5s = new LinkedList<String>();
                                    }
                                    // A known MD5 skips this script and goes on to the next root.
                                    if (md5List.md5s.contains(shellMd5)) {
                                        sLog.w("checkToExecScriptInUms(), script already be executed!"
                                                + " filePath=" + shellFilePath);
                                        showToast(false, "【脚本】 文件已被执行过，本次直接忽略！");
                                        continue;
                                    }
                                    else {
                                        sLog.d("checkToExecScriptInUms(), only need be exec once!"
                                                + " filePath=" + shellFilePath);
                                        md5List.md5s.add(shellMd5);
                                        // 最多保留100条记录
                                        int delSize = md5List.md5s.size() - 100;
                                        // Trims from the front: with 101 entries delSize is 1 and
                                        // the oldest MD5 is dropped.
                                        for (int i = 0; i < delSize; ++i) {
                                            md5List.md5s.remove(0);
                                        }
                                        // The record is saved before the commands run, so a script
                                        // whose commands fail still counts as executed.
                                        FileUtils.writeSerializableToFile(md5PathName, md5List);
                                    }
                                } catch (Exception e) {
                                    // Failure to read or write the record is ignored and the
                                    // commands still run.
                                    ;
                                }
                            }

                            sLog.d("checkToExecScriptInUms(), execute cmd begin. filePath=" + shellFilePath
                                    + ", cnt=" + cmdList.size());
                            showToast(false, "【脚本】 开始执行 ...");

                            // Timing starts just before the first command, for the failure log and
                            // the duration in the final toast.
                            long startTime = SystemClock.uptimeMillis();
                            for (String cmd : cmdList) {
                                if (cmd == null || cmd.isEmpty()) {
                                    continue;
                                }

                                // Each line runs as its own command through ShellUtils.execCmd;
                                // the first failure stops the remaining commands.
                                boolean cmdRes = ShellUtils.execCmd(cmd);
                                if (cmdRes) {
                                    sLog.d("checkToExecScriptInUms(), \texec cmd ok. cmd=\"" + cmd + "\"");
                                }
                                else {
                                    long usedTimeMs = SystemClock.uptimeMillis() - startTime;
                                    sLog.e("checkToExecScriptInUms(), \texec cmd failed!"
                                            + " cmd=\"" + cmd + "\", usedTimeMs=" + usedTimeMs);
                                    showToast(false, "【脚本】 执行失败！");
                                    break;
                                }
                            }

                            long usedTimeMs = SystemClock.uptimeMillis() - startTime;
                            sLog.d("checkToExecScriptInUms(), execute cmd end. filePath=" + shellFilePath
                                    + ", usedTimeMs=" + usedTimeMs);
                            // The duration is added only when the run took 3000 ms or more, given
                            // in whole seconds.
                            showToast(false, "【脚本】 已执行完毕"
                                    + ((usedTimeMs >= 3000L) ? StringUtils.getTimeLenStr(usedTimeMs/1000L) : ""));
                        }
                    }
                }
            }
        }
        finally {
            // Released in finally so an exception during the run does not block later mounts from
            // running scripts.
            mbExecShell = false;
        }
    }

    /**
     * 功能：初始化/设置 门户首页目录
     * 参数：dirPath - 要扫描的网页目录，为空时使用默认网页目录
     */
    private void refreshPortalWebpageEntry(String dirPath) {
        // Null or empty input means the default web page directory from PathCfg.
        if (dirPath == null || dirPath.isEmpty()) {
            dirPath = PathCfg.getWebPage();
        }
        // Only an existing directory is scanned; otherwise nothing is stored and the preference
        // stays empty, so onCreate scans again next time.
        File rootDir = new File(dirPath);
        // 扫描目录中是否含有网页入口文件
        if (rootDir.exists() && rootDir.isDirectory()) {
            String[] fileNames = rootDir.list();
            // 目录下只有一项时，在该子目录中查找
            if (fileNames != null && fileNames.length == 1) {
                // A single entry is looked into: web/portal/index.html stores web/portal as the
                // page directory.
                File subDir = new File(rootDir, fileNames[0]);
                if (subDir.isDirectory()) {
                    String[] subNames = subDir.list();
                    if (subNames != null && subNames.length > 0) {
                        for (String fname : subNames) {
                            // Names are lowercased, so INDEX.HTML counts too.
                            fname = fname.toLowerCase();
                            if (fname.endsWith(".html") || fname.endsWith(".htm")) {
                                mPreferenceUtils.putString(
                                        Constant.PREF_KEY_WebPageDirPath, subDir.getAbsolutePath());
                                return ;
                            }
                        }
                    }
                }
            }
            else if (fileNames != null && fileNames.length > 1){
                // With several entries the root itself is stored when any of them ends in .htm or
                // .html.
                for (String fname : fileNames) {
                    fname = fname.toLowerCase();
                    if (fname.endsWith(".html") || fname.endsWith(".htm")) {
                        mPreferenceUtils.putString(
                                Constant.PREF_KEY_WebPageDirPath, rootDir.getAbsolutePath());
                        return ;
                    }
                }
            }
        }
    }
}
