/*
 * Checks at startup for a newer portal apk and web page bundle, applies them, and then closes so
 * the portal can take over. onCreate restores any web page backup left behind and posts a check to
 * a worker HandlerThread. The worker first applies update packages already present in the updates
 * directory, then waits for a network and asks the server what to fetch, or uses version data
 * passed in the launching Intent, and starts the downloads. Download callbacks become messages on
 * a main-thread handler, which verifies, extracts or installs, and finishes the activity. Shared
 * completion flags make the apk install wait until the web page download has succeeded or failed.
 */
package com.quatezo.wmfp.portal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.core.content.FileProvider;

import com.quatezo.jni.JniExecCmd;
import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.helper.TvModeHelper;
import com.quatezo.wmfp.portal.engine.EngineSetHelper;
import com.quatezo.wmfp.utils.AndroidUtils;
import com.quatezo.wmfp.utils.DateUtils;
import com.quatezo.wmfp.utils.FileDownLoad;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.GZipUtil;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.LogUtils;
import com.quatezo.wmfp.utils.MD5Utils;
import com.quatezo.wmfp.utils.PreferenceUtils;
import com.quatezo.wmfp.utils.ShellUtils;
import com.quatezo.wmfp.view.DialogAlert;
import com.quatezo.wmfp.view.Rotate3D;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work is split across two threads. WorkHandler runs the check and starts downloads on
 * "LauncherWorkThread". mUiHandler is created on the main thread, so view changes, download
 * results and installs after a download run there. Both threads read and write the m* flags and
 * DownloadInfo fields without locking.
 */
public class UpdateActivity extends Activity {
    private static final String TAG = "UpdateActivity";

    /**
     * These codes are handled only by WorkHandler, on the worker thread.
     */
    private static final class WorkMsgId {
        public static final int Msg_CheckUpdate = 0;
        public static final int Msg_Download_Apk = 1;
        public static final int Msg_Download_WebPage = 2;
    }

    /**
     * These codes are handled only by mUiHandler. Msg_Init_Download_UI has the same value as
     * WorkMsgId.Msg_Download_WebPage, but the two are sent to different handlers, so they never
     * meet.
     */
    private static final class UiMsgId {
        public static final int Msg_Download_Apk_Prgs = 3;
        public static final int Msg_Download_Apk_Ok = 4;
        public static final int Msg_Download_Apk_Fail = 5;
        public static final int Msg_Download_WebPage_Prgs = 6;
        public static final int Msg_Download_WebPage_Ok = 7;
        public static final int Msg_Download_WebPage_Fail = 8;
        public static final int Msg_Hide_Download_UI = 9;
        public static final int Msg_Init_Download_UI = 2;
        public static final int Msg_CheckToStartPortal = 12;
    }

    // 下载器
    private FileDownLoad mPortalDownLoader;
    /**
     * Each download has its own loader. A new loader replaces any older one only after the older
     * one is released, and the result handlers release it and set the field to null.
     */
    private FileDownLoad mWebpageDownLoader;

    private Context mContext = null;
    /**
     * The seed combines uptime with the hash of the terminal serial number. Units that start at
     * the same moment therefore draw different jitter for their retry delays.
     */
    private Random mRandom = null;
    private PreferenceUtils mPreferenceUtils = null;

    // 工作线程
    private Handler mWorkHandler = null;
    /**
     * The looper is quit in onDestroy, which drops any delayed Msg_CheckUpdate still waiting.
     * mWorkHandler is then set to null, so the "if (mWorkHandler != null)" guards stop further
     * rescheduling.
     */
    private HandlerThread mWorkThread = null;

    // mainlayout
    private LinearLayout mContainer = null;

    // 终端序列号
    private String mTermSN = null;

    // 是否处于暂停状态
    private boolean mbOnPause = false;

    // 是否处于工厂设置模式
    private boolean mbInFactorySetupMode = false;

    // 是否处于下载更新模式
    private boolean mbIsDwldUpdateMode = false;


    // 检查更新的最大重试次数
    private final int MaxChkUpdRetryCnt = 20;
    /**
     * This one counter is shared by all three retry sites: no update with files missing, no
     * network, and a failed web page update. Each retry raises it, and it is never reset.
     */
    private int chkUpdRetryCnt = 0;


    // 上次按返回键时间
    private long mLastPressBackTime = 0;

    // 通过Intent传入的新版本信息
    private JSONObject mNewVerJObj = null;

    // portal apk下载目录
    private String mPortalDwldPath = null;

    // 是否需要更新portal apk和网页包
    private boolean mNeedUpdatePortalApk = false;
    /**
     * These are set on the worker thread from the check result and read later by mUiHandler to
     * decide which bars to show and whether the other download is still outstanding. If the check
     * returns null they keep their previous values, which start as false.
     */
    private boolean mNeedUpdateWebpage = false;

    // 下载需要的信息
    private DownloadInfo mPortalApkDwInfo = null;
    /**
     * These are filled in by checkDownloadPortalCompsUpdateInfo and passed as the download's user
     * object. The listener tells the two downloads apart by reference equality with
     * mPortalApkDwInfo.
     */
    private DownloadInfo mWebpageDwInfo = null;

    /**
     * These four flags are the meeting point between the two downloads. The apk install and the
     * portal start go ahead only once the web page side is not needed, or its Ok or Failed flag is
     * set.
     */
    private boolean mPortalApkDownloadOk = false;
    private boolean mPortalApkDownloadFailed = false;
    private boolean mWebpageDownloadOk = false;
    private boolean mWebpageDownloadFailed = false;

    private boolean mbFirstResume = true;

    // UI Views
    private LinearLayout mCheckLayout = null;
    private TextView tvChecking = null;

    private LinearLayout mDownloadLayout = null;
    private ProgressBar mDownloadBar_PortalApk = null;
    private TextView tvDownloadTarget = null;
    private TextView tvDownloadProgress = null;

    private LinearLayout mDownloadLayout_webpage = null;
    private ProgressBar mDownloadBar_Webpage = null;
    private TextView tvDownloadTarget_webpage = null;
    private TextView tvDownloadProgress_webpage = null;

    private LinearLayout mUpgradingNoticeLayout = null;

    private Animation mLoadingAnim = null;
    private ImageView mLoadingImage = null;
    private Animation mUpdatingAnim = null;
    private ImageView mUpdatingImage = null;
    private FrameLayout mLoadingFrame = null;

    /**
     * A single dialog is created on first use and reused, with only its message changed, for every
     * later alert.
     */
    private DialogAlert mSetupDialog = null;


    /**
     * The order matters. Paths and URLs are set up before anything reads them. The backup restore
     * runs before the worker can touch the web page directory. The work handler exists before
     * Msg_CheckUpdate is sent to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate(), enter");

        PathCfg.checkInitDirs(this);

        PortalUrl.initialize(this);

        mContext = this;

        // 获取配置存储工具类
        mPreferenceUtils = PreferenceUtils.getInstance(mContext);

        // 设置layout
        setContentView(R.layout.activity_update);

        // 加载序列号
        mTermSN = mPreferenceUtils.getTermSn();

        // 随机数生成器
        mRandom = new Random(SystemClock.uptimeMillis() + (mTermSN != null ? mTermSN.hashCode() : 0));

        // 获取文件缓存目录作为apk下载路径
        mPortalDwldPath = PathCfg.getDir4FileCache();

        // 如有备份目录则尝试恢复
        checkToResumeWebpageDirWithBak();

        // 找到对应的view
        findView();

        // 创建本地工作线程
        mWorkThread = new HandlerThread("LauncherWorkThread");
        // HandlerThread.getLooper() on the next line waits until the thread has started its
        // looper, so start() must come first.
        mWorkThread.start();
        mWorkHandler = new WorkHandler(mWorkThread.getLooper());

        // The toast is created here on the main thread and only has its text updated later when a
        // local web page package has been applied.
        mWpkgUpdateToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);

        // 展示版本检测进度
        mUiHandler.sendEmptyMessage(UiMsgId.Msg_Init_Download_UI);

        // 通过intent判断是否有新版本升级提示, 避免联网判断升级
        try {
            // A launcher can pass the new-version JSON as the "NewVersion" extra.
            // checkDownloadPortalCompsUpdateInfo then uses it instead of asking the server.
            Intent intent = this.getIntent();
            if (intent != null && intent.hasExtra("NewVersion")) {
                String strNewVerJson = intent.getStringExtra("NewVersion");
                if (strNewVerJson != null && !strNewVerJson.isEmpty()) {
                    mNewVerJObj = new JSONObject(strNewVerJson);
                }
                // Intent data without "portalApkMd5" is discarded, so the network query is used
                // instead. If parsing fails with a JSONException, the field stays null with the
                // same effect.
                if (mNewVerJObj != null && !mNewVerJObj.has("portalApkMd5")) {
                    Log.e(TAG, "updateActivity,invalid mNewVerJObj:"+mNewVerJObj);
                    mNewVerJObj = null;
                }
            }
        }catch (JSONException e){
            Log.e(TAG, "updateActivity,parse JSONException:" + e.getMessage());
        }

        // This is the only check sent from outside the worker. Later checks are delayed retries
        // that the worker and mUiHandler schedule themselves.
        mWorkHandler.sendEmptyMessage(WorkMsgId.Msg_CheckUpdate);

    }

    /**
     * A "_bak" directory exists only between moving the live web page directory aside and either
     * restoring or deleting it. If one is found at startup, it is restored when it still holds a
     * valid page layout and deleted otherwise.
     */
    private void checkToResumeWebpageDirWithBak(){
        String webpageBakDir = PathCfg.getWebPage() + "_bak";
        File file = new File(webpageBakDir);
        if(file.exists()){
            if(checkPortalWebpageExist(webpageBakDir)){
                //需要恢复bak路径
                Log.d(TAG, "checkToResumeWebpageDirWithBak(), need Resume webpageBakDir = " + webpageBakDir);
                // The three commands remove the live directory, rename the backup into its place,
                // and open permissions again. They run as one shell line, so each runs even if the
                // one before it fails.
                String moveCmd = "busybox rm -rf " + PathCfg.getWebPage() + "; "
                        + "busybox mv -f " + webpageBakDir + " " + PathCfg.getWebPage() + "; "
                        + "busybox chmod -R 777 " + PathCfg.getWebPage() + "; " ;
                JniExecCmd.execCmd(moveCmd);
                // bak目录恢复立即生效
                refreshPortalWebpageEntry(null);
            }else{
                //删除临时备份包
                String rmcmd = "busybox rm -rf " + webpageBakDir;
                JniExecCmd.execCmd(rmcmd);
            }
        }
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume(), enter");

        super.onResume();

        // 从后台恢复时, apk已下载完成则重新触发下载完成处理
        if(mbOnPause && mPortalApkDownloadOk){
            // This runs only when the apk was already downloaded before the pause, for example
            // after the system installer was shown on top. Clearing the flag stops a second resume
            // from reposting.
            mbOnPause = false;

            // The whole download-ok handling runs again, including MD5 verification and the
            // install step. Any pending copy of the message is removed first so it runs once.
            Message msg = Message.obtain();
            msg.what = UiMsgId.Msg_Download_Apk_Ok;
            mUiHandler.removeMessages(msg.what);
            mUiHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause(), enter");

        super.onPause();

        // 修改后台状态
        mbOnPause = true;
        // Leaving the foreground ends key blocking in dispatchKeyEvent. Nothing in this class sets
        // mbIsDwldUpdateMode back to true until the next check finds an update.
        mbIsDwldUpdateMode = false;

        // 停止wpkg toast显示
        if(mWpkgUpdateToast != null){
            mWpkgUpdateToast.cancel();
        }

    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy(), enter");

        super.onDestroy();

        if(mWorkThread != null){
            try {
                // Quitting the looper drops queued and delayed work messages. A message that is
                // already running, such as a long sleep loop, still finishes on the worker thread.
                mWorkThread.getLooper().quit();
            } catch (Exception e){
                e.printStackTrace();
            }
            mWorkThread = null;

            if(mWorkHandler != null){
                mWorkHandler = null;
            }
        }

        // 停止wpkg toast显示
        if(mWpkgUpdateToast != null){
            mWpkgUpdateToast.cancel();
            mWpkgUpdateToast = null;
        }

        // mUiHandler is not cleared here, so download callbacks that arrive later can still post
        // to it.
        if(mSetupDialog != null) mSetupDialog.dismiss();

    }


    private void findView(){
        mCheckLayout = (LinearLayout)findViewById(R.id.check_layout);
        tvChecking = (TextView)findViewById(R.id.checking_text);
        mDownloadLayout = (LinearLayout)findViewById(R.id.download_layout);
        mDownloadBar_PortalApk = (ProgressBar)findViewById(R.id.download_progress);
        tvDownloadTarget = (TextView)findViewById(R.id.tv_download_target);
        tvDownloadProgress = (TextView)findViewById(R.id.tv_download_progress);
        mDownloadLayout_webpage = (LinearLayout)findViewById(R.id.download_layout_webpage);
        mDownloadBar_Webpage = (ProgressBar)findViewById(R.id.download_progress_webpage);
        tvDownloadTarget_webpage = (TextView)findViewById(R.id.tv_download_target_webpage);
        tvDownloadProgress_webpage = (TextView)findViewById(R.id.tv_download_progress_webpage);

        mContainer = (LinearLayout) findViewById(R.id.container);
        mUpgradingNoticeLayout = (LinearLayout)findViewById(R.id.ll_upgrading_notice);
        mLoadingFrame = (FrameLayout) findViewById(R.id.fl_loading_frame);
        mLoadingImage = (ImageView)findViewById(R.id.loadingImage);
        mUpdatingImage = (ImageView)findViewById(R.id.loadingImage_update);

        // This reads the layout width from the XML layout params, so it is meaningful only when
        // the image has a fixed width in pixels rather than a match or wrap constant.
        int loadingImgWidth = mLoadingImage.getLayoutParams().width;
        mLoadingAnim = new Rotate3D(1, 0f, 360f, loadingImgWidth / 2, 0);
        mLoadingAnim.setDuration(800);
        // The animation never ends, so onAnimationRepeat fires once per 800 ms cycle and drives
        // the text cycle below.
        mLoadingAnim.setRepeatCount(Animation.INFINITE);
        mLoadingAnim.setFillAfter(true);
        mLoadingAnim.setInterpolator(new LinearInterpolator());

        mUpdatingAnim = new Rotate3D(1, 0f, 360f, loadingImgWidth / 2, 0);
        mUpdatingAnim.setDuration(800);
        mUpdatingAnim.setRepeatCount(Animation.INFINITE);
        mUpdatingAnim.setFillAfter(true);

        mLoadingImage.startAnimation(mLoadingAnim);
        mLoadingAnim.setAnimationListener(new Animation.AnimationListener() {
            private int loadingCount = 0;

            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
                // Twelve steps take the dot count up from 0 to 6 and back down to 1, so one full
                // cycle lasts 12 × 0.8 s = 9.6 s. Trailing spaces keep every string the same
                // length so the text does not shift.
                switch (loadingCount++ % 12){
                    case 0:
                        tvChecking.setText("检查升级      ");
                        break;
                    case 1:
                        tvChecking.setText("检查升级.     ");
                        break;
                    case 2:
                        tvChecking.setText("检查升级..    ");
                        break;
                    case 3:
                        tvChecking.setText("检查升级...   ");
                        break;
                    case 4:
                        tvChecking.setText("检查升级....  ");
                        break;
                    case 5:
                        tvChecking.setText("检查升级..... ");
                        break;
                    case 6:
                        tvChecking.setText("检查升级......");
                        break;
                    case 7:
                        tvChecking.setText("检查升级..... ");
                        break;
                    case 8:
                        tvChecking.setText("检查升级....  ");
                        break;
                    case 9:
                        tvChecking.setText("检查升级...   ");
                        break;
                    case 10:
                        tvChecking.setText("检查升级..    ");
                        break;
                    case 11:
                        tvChecking.setText("检查升级.     ");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * This always returns false, and callers ignore the result. If the dialog is already showing,
     * only its text changes.
     */
    private boolean showDialogAlert(String msg){
        if(mSetupDialog == null){
            mSetupDialog = new DialogAlert(this, msg, null);
        }else{
            mSetupDialog.updateMsg(msg);
        }
        mSetupDialog.show();
        return false;
    }

    // 对shell参数加单引号转义
    private static String shellQuote(String arg){
        // The whole argument is wrapped in single quotes, and each embedded quote becomes '\''.
        // For example, a'b becomes 'a'\''b'. A null argument becomes the literal 'null' because of
        // String.valueOf.
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    // 校验文件md5是否与期望值一致
    private static boolean isFileMd5Match(File file, String expectedMd5){
        // A missing or empty expected digest never matches, so a download with no MD5 always
        // counts as failed. The comparison ignores case, so uppercase and lowercase hex digests
        // both match.
        if(expectedMd5 == null || expectedMd5.isEmpty()){
            return false;
        }
        String md5 = MD5Utils.digest(file);
        return md5 != null && md5.equalsIgnoreCase(expectedMd5);
    }


    /**
     * The method returns null when the serial number or the URL is missing, or the server reply
     * lacks code "00000". Otherwise it returns a three-element array where index 1 flags an apk
     * update and index 2 a web page update; index 0 is never set. The apk and web page parts have
     * separate try blocks, so a missing JSON key or an exception in one leaves only that flag
     * false. It also fills mPortalApkDwInfo and mWebpageDwInfo for the downloads.
     */
    private boolean[] checkDownloadPortalCompsUpdateInfo(){
        // 返回值, 标志portalApk, portalWebpage是否有更新
        boolean[] retVal = new boolean[3];

        // 检查参数和对象
        if(mTermSN == null || mTermSN.isEmpty()){
            Log.e(TAG, "checkDownloadPortalCompsUpdateInfo(), invalid term sn!");
            return null;
        }

        String strUpdateInfoUrl = PortalUrl.getPortalCompsUpdateInfoUrl();
        if(strUpdateInfoUrl == null || strUpdateInfoUrl.isEmpty()){
            Log.e(TAG, "checkDownloadPortalCompsUpdateInfo(), get url failed!");
            return null;
        }

        // 读取终端配置的最大联网重试次数
        String strTermConfig = FileUtils.readFromFile(PathCfg.getDir4Flags() + File.separator + "TermConfig.OnlineRetryMaxCount");
        // The retry count comes from a flag file holding a plain integer. If the file is missing,
        // empty or not a number, one attempt is made. For example, a file containing "3" gives
        // three tries inside EngineSetHelper.getNewVersion.
        int maxTryCnt = 1;
        if(strTermConfig != null && !strTermConfig.isEmpty()) {
            try {
                maxTryCnt = Integer.parseInt(strTermConfig);
            }catch (Exception e){
                maxTryCnt = 1;
            }
        }
        Log.d(TAG, "checkDownloadPortalCompsUpdateInfo(), max try cnt: " + maxTryCnt);

        // 获取服务端版本信息
        JSONObject jsonObj = mNewVerJObj;
        try{
            if(jsonObj == null) {
                // This branch runs only when no usable "NewVersion" extra was given. If the call
                // throws, jsonObj stays null, and the web page block below then fails with an
                // exception, which is logged as well.
                JSONObject respObj = EngineSetHelper.getNewVersion(mTermSN, strUpdateInfoUrl, maxTryCnt);
                if(!JsonUtils.chkBeanField(respObj, "code", "00000")){
                    Log.d(TAG, "checkDownloadPortalCompsUpdateInfo(), get update info fail! obj=" + respObj);
                    return null;
                }
                jsonObj = respObj.getJSONObject("data");
            }

            String strPortalApkMd5 = null;
            // Only channel "0" reads the apk MD5. On any other channel, strPortalApkMd5 stays null
            // and the condition below always skips the apk.
            if("0".equals(GlobalData.ChannelId)) {
                // portalApp升级只在指定通道生效, md5为空表示不需要升级
                strPortalApkMd5 = jsonObj.getString("portalApkMd5");
            }

            String strPortalApkMd5Old = mPreferenceUtils.getString(Constant.PREF_KEY_PortalApkMD5, "");
            String strPortalApkUrl = jsonObj.getString("portalApkUrl");

            // An apk update is needed when the URL is present and not the text "null", the new MD5
            // is non-empty and not "null", and it is not the case that the package is installed
            // and its stored MD5 already equals the new one. If the package was uninstalled, it is
            // fetched again even when the MD5 is unchanged.
            if((strPortalApkUrl != null && !strPortalApkUrl.equalsIgnoreCase("null")) &&
                    (strPortalApkMd5!= null && !strPortalApkMd5.isEmpty() && !strPortalApkMd5.equalsIgnoreCase("null")) &&
                    !(checkApkExist(Constant.APK_PKGNAME) && strPortalApkMd5.equals(strPortalApkMd5Old))) {
                Log.d(TAG, "checkDownloadPortalCompsUpdateInfo(), need update portal apk. md5={new=" + strPortalApkMd5 + ", old=" + strPortalApkMd5Old + "}");
                mPortalApkDwInfo = new DownloadInfo();
                mPortalApkDwInfo.fileMd5 = strPortalApkMd5;
                mPortalApkDwInfo.fileSize = jsonObj.getInt("portalApkSize");
                mPortalApkDwInfo.downloadUrl = strPortalApkUrl;

                // A relative path gets the file server prefix and a "/" where needed. For example,
                // "pkg/a.apk" becomes prefix + "/pkg/a.apk", while "/pkg/a.apk" has only the
                // prefix added.
                if (!mPortalApkDwInfo.downloadUrl.contains("://")) {
                    mPortalApkDwInfo.downloadUrl = PortalUrl.getFileUrlPrefix() + (mPortalApkDwInfo.downloadUrl.startsWith(File.separator) ? "" : File.separator) + mPortalApkDwInfo.downloadUrl;
                }
                if (mPortalApkDwInfo.downloadUrl != null && mPortalApkDwInfo.downloadUrl.contains(File.separator)) {
                    // The display name is the text after the last "/", for example "a.apk". It is
                    // used only for the progress label and for logs.
                    mPortalApkDwInfo.fileName = mPortalApkDwInfo.downloadUrl.substring(mPortalApkDwInfo.downloadUrl.lastIndexOf(File.separatorChar) + 1);
                }
                // The file name includes the MD5, so a complete earlier download of the same
                // version can be found again and reused by the worker without downloading it
                // again.
                mPortalApkDwInfo.dstPath = mPortalDwldPath + File.separator + "PortalApk_" + strPortalApkMd5 + ".apk";
                Log.d(TAG, "checkDownloadPortalCompsUpdateInfo(), need update portal apk. url=\"" + mPortalApkDwInfo.downloadUrl + "\", size=" + mPortalApkDwInfo.fileSize);
                retVal[1] = true;

                // LogUtils.debug, 升级下载详情
                LogUtils.debug(TAG, "need update portal apk. md5="+mPortalApkDwInfo.fileMd5
                        +", size="+mPortalApkDwInfo.fileSize
                        +", url="+mPortalApkDwInfo.downloadUrl
                        +", fileName="+mPortalApkDwInfo.fileName
                        +", dstPath="+mPortalApkDwInfo.dstPath
                        +", oldMd5="+(strPortalApkMd5Old==null||strPortalApkMd5Old.isEmpty()?"<n/a>":strPortalApkMd5Old));

            }else{
                Log.d(TAG, "checkDownloadPortalCompsUpdateInfo(), no need to update portal apk. md5=" + strPortalApkMd5Old);
            }
        }catch (Exception e){
            Log.e(TAG, "checkDownloadPortalCompsUpdateInfo(), check update for portal apk meet exception! e=" + e.getMessage());
        }

        try{
            // getString throws if the key is missing, which skips the web page update for this
            // check.
            String strPortalWebpageMd5 = jsonObj.getString("portalWebpageMd5");
            String strPortalWebpageMd5Old = mPreferenceUtils.getString(Constant.PREF_KEY_PortalWpMD5, "");
            // This mirrors the apk rule. The bundle is fetched unless a valid page layout already
            // exists and the stored MD5 equals the new one, so a damaged or empty page directory
            // forces a download even at the same version.
            if((strPortalWebpageMd5 != null && !strPortalWebpageMd5.isEmpty() && !strPortalWebpageMd5.equalsIgnoreCase("null")) &&
                    !(checkPortalWebpageExist(null) && strPortalWebpageMd5.equals(strPortalWebpageMd5Old))) {
                Log.d(TAG, "checkDownloadPortalCompsUpdateInfo(), need update portal webpage. md5={new=" + strPortalWebpageMd5 + ", old=" + strPortalWebpageMd5Old + "}");
                mWebpageDwInfo = new DownloadInfo();
                mWebpageDwInfo.fileMd5 = strPortalWebpageMd5;
                mWebpageDwInfo.fileSize = jsonObj.getInt("portalWebpageSize");
                mWebpageDwInfo.downloadUrl = jsonObj.getString("portalWebpageUrl");
                // A URL that is the text "null" leaves mWebpageDwInfo created but returns no flag,
                // so no download starts.
                if(mWebpageDwInfo.downloadUrl != null && !mWebpageDwInfo.downloadUrl.equalsIgnoreCase("null")) {
                    if (!mWebpageDwInfo.downloadUrl.contains("://")) {
                        mWebpageDwInfo.downloadUrl = PortalUrl.getFileUrlPrefix() + (mWebpageDwInfo.downloadUrl.startsWith(File.separator) ? "" : File.separator) + mWebpageDwInfo.downloadUrl;
                    }
                    if (mWebpageDwInfo.downloadUrl != null && mWebpageDwInfo.downloadUrl.contains(File.separator)) {
                        mWebpageDwInfo.fileName = mWebpageDwInfo.downloadUrl.substring(mWebpageDwInfo.downloadUrl.lastIndexOf(File.separatorChar) + 1);
                    }
                    // The archive goes to the cache directory, not the apk directory. Every check
                    // deletes leftover Webpage_*.tar.gz files there, so a partial archive is never
                    // reused.
                    mWebpageDwInfo.dstPath = PathCfg.getDir4Cache() + File.separator + "Webpage_" + strPortalWebpageMd5 + ".tar.gz";
                    Log.d(TAG, "checkDownloadPortalCompsUpdateInfo(), need update portal webpage. url=\"" + mWebpageDwInfo.downloadUrl + "\", size=" + mWebpageDwInfo.fileSize);
                    retVal[2] = true;

                    // LogUtils.debug, 升级下载详情
                    LogUtils.debug(TAG, "need update webpage package. md5="+mWebpageDwInfo.fileMd5
                            +", size="+mWebpageDwInfo.fileSize
                            +", url="+mWebpageDwInfo.downloadUrl
                            +", fileName="+mWebpageDwInfo.fileName
                            +", dstPath="+mWebpageDwInfo.dstPath
                            +", oldMd5="+(strPortalWebpageMd5Old==null||strPortalWebpageMd5Old.isEmpty()?"<n/a>":strPortalWebpageMd5Old));
                }
            }else{
                Log.d(TAG, "checkDownloadPortalCompsUpdateInfo(), no need to update portal webpage. md5=" + strPortalWebpageMd5Old);
            }
        }catch (Exception e){
            Log.e(TAG, "checkDownloadPortalCompsUpdateInfo(), check update for portal webpage meet exception! e=" + e.getMessage());
        }

        // A true flag only means a DownloadInfo was built. Whether a cached copy is used is
        // decided later, by the worker.
        return retVal;
    }

    /**
     * GET_UNINSTALLED_PACKAGES also matches packages removed with their data kept, so this can
     * report true for a package that is no longer installed.
     */
    private boolean checkApkExist(String packageName) {
        if (packageName == null || "".equals(packageName)) {
            Log.e(TAG, "checkApkExist(), invalid param! ");
            return false;
        }
        try {
            PackageManager pm = getPackageManager();
            // getApplicationInfo returns info only for the requested name, so the name check is
            // normally true. When the name is not known, the lookup throws and the catch below
            // handles it.
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            if (packageName.equals(info.packageName)) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "checkApkExist(), NameNotFoundException !! " + packageName);
            // If the package manager does not know the name, the package still counts as present
            // when its data directory under /data/data exists.
            File file = new File("/data/data/" + packageName);
            if (file.exists()) {
                Log.d(TAG, "NameNotFoundException,but packageName path exsit !!");
                return true;
            } else
                return false;
        }
    }

    /**
     * A valid page layout is either exactly one entry that is a directory holding an .html or .htm
     * file, or two or more entries where at least one name at the top ends in .html or .htm. A
     * single file, for example only index.html, counts as not valid. A null or empty argument
     * checks the live web page directory.
     */
    private boolean checkPortalWebpageExist(String webpageDir){
        File rootFile = new File((webpageDir == null || webpageDir.isEmpty() ? PathCfg.getWebPage() : webpageDir));
        if(rootFile.exists() && rootFile.isDirectory()){
            String[] list = rootFile.list();
            if(list != null) {
                // With one entry, only a directory can qualify. An .html file that is the only
                // entry fails here because the check looks inside it as a folder.
                if (list.length == 1){
                    File file = new File(rootFile, list[0]);
                    if(file.isDirectory()){
                        // 查看子目录中是否有首页
                        list = file.list();
                        if(list != null && list.length > 0){
                            for(String lp : list){
                                lp = lp.toLowerCase();
                                if((lp.endsWith(".html") || lp.endsWith(".htm")) && lp.length() > 0){
                                    return true;
                                }
                            }
                        }
                    }
                }else if(list.length > 1){
                    // 查看目录中子项是否有首页
                    for(String lp : list){
                        // The names are lowercased first, so INDEX.HTM also counts as a page.
                        lp = lp.toLowerCase();
                        if((lp.endsWith(".html") || lp.endsWith(".htm")) && lp.length() > 0){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * This uses the same layout rule as checkPortalWebpageExist and stores the folder that
     * actually holds the page in PREF_KEY_WebPageDirPath: the single subdirectory, or the root
     * itself. If nothing qualifies, the stored path is left unchanged.
     */
    private void refreshPortalWebpageEntry(String webpageDir){
        File rootFile = new File(webpageDir == null || webpageDir.isEmpty() ? PathCfg.getWebPage() : webpageDir);
        if(rootFile.exists() && rootFile.isDirectory()){
            String[] list = rootFile.list();
            if(list != null) {
                if (list.length == 1){
                    File file = new File(rootFile, list[0]);
                    if(file.isDirectory()){
                        // 查看子目录中是否有首页
                        list = file.list();
                        if(list != null && list.length > 0){
                            for(String lp : list){
                                lp = lp.toLowerCase();
                                if((lp.endsWith(".html") || lp.endsWith(".htm"))){
                                    mPreferenceUtils.putString(Constant.PREF_KEY_WebPageDirPath, file.getAbsolutePath());
                                    return;
                                }
                            }
                        }
                    }
                }else if(list.length > 1){
                    // 查看目录中子项是否有首页
                    for(String lp : list){
                        lp = lp.toLowerCase();
                        if((lp.endsWith(".html") || lp.endsWith(".htm"))){
                            mPreferenceUtils.putString(Constant.PREF_KEY_WebPageDirPath, rootFile.getAbsolutePath());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * The install has three paths. In TV mode with the command service, the MD5 and date are
     * stored first and restored if the install reports failure. In TV mode without it, the system
     * installer is opened and counted as success once it starts. Outside TV mode, the apk is
     * copied into /system/app and the device reboots. bDelAfterExec deletes the apk afterwards,
     * except on the installer path.
     */
    private boolean installApkBackground(String filePath, String apkMd5, boolean bDelAfterExec){
        Log.d(TAG, "installApkBackground(), enter. isTvMode: "+(TvModeHelper.isTvMode())+", path="+filePath);
        boolean bRet = false;
        if(TvModeHelper.isTvMode()){
            // TV模式
            if(TvModeHelper.getInstance(mContext).hasCmdService()) {
                Log.d(TAG, "installApkBackground(), has TvbzCmdService exec cmd!");
                if (new File(filePath).exists()) {
                    // The old values are kept so the stored version does not change when
                    // installWithCmdService returns false.
                    String oldDate = mPreferenceUtils.getString(Constant.PREF_KEY_PortalApkUpdateDate, "");
                    String oldMd5 = mPreferenceUtils.getString(Constant.PREF_KEY_PortalApkMD5, "");
                    mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkMD5,apkMd5);
                    mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkUpdateDate, DateUtils.formatDate(new Date()));
                    bRet = TvModeHelper.getInstance(mContext).installWithCmdService(filePath);
                    // On this path a missing file leaves bRet false without touching the stored
                    // values, so the caller's retry loop simply tries again.
                    if(!bRet) {
                        mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkUpdateDate, oldDate);
                        mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkMD5, oldMd5);
                    }
                }
            }else{
                // 无命令服务时通过系统安装界面安装
                mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkMD5,apkMd5);
                mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkUpdateDate, DateUtils.formatDate(new Date()));
                // The stored MD5 is set before the user has confirmed the install, so a cancelled
                // install still records the new version.
                bRet = installApk(mContext, filePath);
                // 安装界面在返回后才读取文件, 不能删除
                bDelAfterExec = false;
            }
        }else{
            // 非TV模式, 拷贝到系统应用目录
            String cmd = "cp -f "+shellQuote(filePath)+" /system/app/portal.signed.apk; " +
                    "chmod 666 /system/app/portal.signed.apk; " +
                    "rm -f /system/app/Portal*.apk;";
            // The copy goes to the lowercase name portal.signed.apk. The later "rm -f
            // /system/app/Portal*.apk" matches only names that start with an uppercase "Portal",
            // so the new copy survives while older packages with that prefix are removed. The path
            // is quoted, but the fixed system paths are not.
            bRet = JniExecCmd.execCmd(cmd);
            // The version is recorded before the reboot because the reboot ends the process.
            if(bRet){
                mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkUpdateDate, DateUtils.formatDate(new Date()));
                mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkMD5, apkMd5);
                // 本地需要重启设备来完成apk的安装
                JniExecCmd.execCmd("reboot");
            }
        }

        // Deletion happens whatever bRet is, so a failed install with bDelAfterExec set leaves no
        // file for the manual install dialog that callers show afterwards.
        if(bDelAfterExec){
            Log.d(TAG, "installApkBackground(), delete file, path="+filePath);
            File file = new File(filePath);
            file.delete();
        }
        return bRet;
    }


    private boolean installApk(Context context, String path) {
        // A missing install permission is only logged. The installer is still opened, and the
        // system decides what happens next.
        if (checkCallingOrSelfPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "installApk(), not have permission to install apk");
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            File file = new File(path);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority string has to match a provider declared in the manifest, and the
                // file must lie under one of its configured paths. Otherwise getUriForFile throws
                // IllegalArgumentException and this method returns false.
                Uri apkUrl = FileProvider.getUriForFile(context, "com.quatezo.portal.fileprovider", file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUrl, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            // FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the installer. Success only
            // means the screen was opened, not that the apk was installed.
            context.startActivity(intent);
            return true;
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException is caught here. An installer that cannot be started is
            // not handled by this method.
            e.printStackTrace();
        }
        return false;
    }

    private void checkToStartPortalApk(){
        Log.d(TAG, "checkToStartPortalApk(), enter!");
        // Portal已在前台时仅记录日志
        if(Constant.APK_PKGNAME.equals(AndroidUtils.getCurrentActivityPkg(mContext))) {
            // The foreground check only adds a log line. Both outcomes go on to startPortalApk.
            Log.d(TAG, "current is portalApk running front!!");
        }
        // This is reached from both the worker thread and mUiHandler, so it must not touch views
        // directly.
        startPortalApk();
    }

    private boolean startPortalApk(){
        Log.d(TAG, "startPortalApk(), enter!");

        // Views are hidden through mUiHandler, so this works even when called on the worker
        // thread.
        mUiHandler.sendEmptyMessage(UiMsgId.Msg_Hide_Download_UI);
        // No portal activity is launched here. The update screen closes, and its work thread stops
        // in onDestroy.
        finish();
        return true;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Any network in the CONNECTED state counts, whichever type it is.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        Log.e(TAG, "isNetworkAvailable(), network not available! cm=" + cm);
        return false;
    }


    /**
     * This handles the check and download-start messages one at a time on the worker thread. The
     * check can block for many seconds in sleeps and network calls, and that holds up any later
     * work messages.
     */
    private class WorkHandler extends Handler {
        /**
         * The directory check runs once for this handler. The flag is set before the checks, so a
         * failing directory stops only the first run.
         */
        private boolean mbCheckedDirs = false;

        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage(), [" + "WorkThread" +"] enter. msg=" + msg);

            switch (msg.what) {
                case WorkMsgId.Msg_CheckUpdate:{

                    File[] files4WebpageUpdate = null;

                    // 存量网页升级包处理逻辑
                    files4WebpageUpdate = new File(PathCfg.getDir4Updates()).listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return (name.startsWith("PortalPkg-") && name.endsWith(".tar.gz"));
                        }
                    });
                    // Only the first matching file is handled. File.listFiles gives no order, so
                    // if there are several packages it is not defined which one is applied.
                    if (files4WebpageUpdate != null && files4WebpageUpdate.length > 0 && files4WebpageUpdate[0] != null) {
                        File file = files4WebpageUpdate[0];
                        String fileName = file.getName();
                        // The MD5 is taken from the name between "PortalPkg-" (10 characters) and
                        // ".tar.gz" (7 characters). For example, "PortalPkg-1a2b.tar.gz" gives
                        // "1a2b".
                        String webpageMd5New = fileName.substring(10, fileName.length() - 7);
                        String webpageMd5Old = mPreferenceUtils.getString(Constant.PREF_KEY_PortalWpMD5, "");
                        Log.d(TAG, "handleMessage(), process exist webpage update. md5=\"" + webpageMd5New + "\", oldMd5=\"" + webpageMd5Old + "\", file=\"" + file.getAbsolutePath() + "\"");
                        // 网页不存在或版本不同时需要更新
                        if(!checkPortalWebpageExist(null) || !webpageMd5New.equals(webpageMd5Old)) {
                            // bRet stays true when only the tar command fails but GZipUtil then
                            // succeeds. It turns false on any failed unpack or validation step.
                            boolean bRet = true;
                            String webpagePkgPath = file.getAbsolutePath();
                            // rootFile refers to the live path. After the backup move in Step 1,
                            // it points at the new, freshly created directory.
                            File rootFile = new File(PathCfg.getWebPage());

                            // webpage备份目录
                            String webpageDirBak = PathCfg.getWebPage() + "_bak";

                            // Step 1. 备份当前网页目录, 处理失败时可恢复
                            if (rootFile.exists()) {
                                // A backup is made only when the current page layout is valid. A
                                // directory that exists but is invalid is neither backed up nor
                                // emptied, so the package is unpacked over what is already there.
                                if (checkPortalWebpageExist(null) &&
                                        !JniExecCmd.execCmd("busybox rm -rf " + webpageDirBak + "; " +
                                                "busybox mv -f " + PathCfg.getWebPage() + " " + webpageDirBak + "; " +
                                                "busybox mkdir -p " + PathCfg.getWebPage() + " && busybox chmod 777 " + PathCfg.getWebPage() + "; ")) {
                                    Log.e(TAG, "handleMessage(), move webpage dir to bak failed!");
                                }
                            } else {
                                // If the directory is missing, it is created world-writable. No
                                // backup exists in this case, so a failure later cannot be undone.
                                if (!JniExecCmd.execCmd("busybox mkdir -p " + PathCfg.getWebPage() + " && busybox chmod 777 " + PathCfg.getWebPage())) {
                                    Log.e(TAG, "handleMessage(), create webpage dir failed!");
                                }
                            }

                            // Step 2. 赋予更新包可读权限
                            if (!JniExecCmd.execCmd("busybox chmod 666 " + shellQuote(webpagePkgPath))) {
                                // A failed chmod is only logged, and unpacking is still attempted.
                                Log.e(TAG, "handleMessage(), chmod webpage package failed! file=" + webpagePkgPath);
                            }

                            // Step 3. 解压更新包
                            if (!JniExecCmd.execCmd("busybox tar -xzf " + shellQuote(webpagePkgPath) + " -C " + PathCfg.getWebPage())) {
                                Log.e(TAG, "handleMessage(), uncompress protal zip failed! file=" + webpagePkgPath);
                                // GZipUtil is tried only after the busybox tar command reports
                                // failure.
                                if (!GZipUtil.unGZipFile(webpagePkgPath, PathCfg.getWebPage())) {
                                    bRet = false;
                                    Log.e(TAG, "handleMessage(), unTarGz webpage zip failed! file=" + webpagePkgPath);
                                }
                            }

                            // Step 4. 赋予解压后所有文件读写权限
                            if(bRet) {
                                // The "*" glob does not match dot files, so hidden entries keep
                                // their unpacked permissions.
                                if (!JniExecCmd.execCmd("busybox chmod -R 777 " + PathCfg.getWebPage() + File.separator + "*")) {
                                    Log.e(TAG, "handleMessage(), chmod webpage dir failed!");
                                }
                            }

                            // Step 5. 检查解压后文件内容是否有效
                            if(bRet) {
                                // The same layout rule as checkPortalWebpageExist is applied to
                                // the unpacked result, plus a move step for the single-folder
                                // case.
                                String[] datas = rootFile.list();
                                if (datas != null && datas.length > 0) {
                                    // With a single entry, the contents of the folder are moved up
                                    // into the root. The emptied folder stays here, so the root
                                    // then holds more than one entry, which the layout rule
                                    // accepts because the page now sits at the top.
                                    if (datas.length == 1) {
                                        // 只有一个子目录时检查其中是否有首页
                                        File mainfolder = new File(rootFile, datas[0]);
                                        if (mainfolder.isDirectory()) {
                                            String[] subDatas = mainfolder.list();
                                            bRet = false;
                                            if (subDatas != null && subDatas.length > 0) {
                                                for (String lp : subDatas) {
                                                    lp = lp.toLowerCase();
                                                    if (lp.endsWith(".html") || lp.endsWith(".htm")) {
                                                        bRet = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!bRet) {
                                                Log.e(TAG, "handleMessage(), invalid content in webpage directory (2)!");
                                            } else {
                                                // 拍平目录
                                                String mvCmd = "busybox mv -f " + mainfolder.getAbsolutePath() + File.separator + "* " + rootFile.getAbsolutePath() + File.separator;
                                                // The move is tried with ShellUtils first and
                                                // JniExecCmd only if that fails. Both use the same
                                                // unquoted glob command.
                                                if (!ShellUtils.execCmd(mvCmd) && !JniExecCmd.execCmd(mvCmd)) {
                                                    bRet = false;
                                                    Log.e(TAG, "handleMessage(), move content in webpage directory failed!");
                                                }
                                            }
                                        } else {
                                            bRet = false;
                                            Log.e(TAG, "handleMessage(), invalid content in webpage directory (1)!");
                                        }
                                    } else {
                                        // 查看目录中子项是否有首页
                                        bRet = false;
                                        // With two or more entries, a page file at the top is
                                        // enough, and no move is needed.
                                        for (String lp : datas) {
                                            lp = lp.toLowerCase();
                                            if (lp.endsWith(".html") || lp.endsWith(".htm")) {
                                                bRet = true;
                                                break;
                                            }
                                        }
                                        if (!bRet) {
                                            Log.e(TAG, "handleMessage(), invalid content in webpage directory (3)!");
                                        }
                                    }
                                } else {
                                    bRet = false;
                                    Log.e(TAG, "handleMessage(), empty in webpage directory!");
                                }
                            }

                            if (bRet) {
                                // The page path is refreshed before the MD5 is stored, so the
                                // stored version always refers to a page path that has just been
                                // recorded.
                                refreshPortalWebpageEntry(null);

                                mPreferenceUtils.putString(Constant.PREF_KEY_PortalWpMD5, webpageMd5New);
                                mPreferenceUtils.putString(Constant.PREF_KEY_PortalWpUpdateDate, DateUtils.formatDate(new Date()));
                                // This runs on the worker thread using the toast created in
                                // onCreate.
                                mWpkgUpdateToast.setText("已更新界面（" + webpageMd5New + "）");
                                mWpkgUpdateToast.show();
                                Log.d(TAG, "handleMessage(), process exists webpage update ok! md5=\"" + webpageMd5New + "\", oldMd5=\"" + webpageMd5Old + "\", file=\"" + file.getAbsolutePath() + "\"");

                                // LogUtils.debug, 升级包处理结束
                                LogUtils.debug(TAG, "process exists webpage package ok. md5=" + webpageMd5New +", size="+file.length()
                                        +", fileName="+file.getName()
                                        +", oldMd5=" + webpageMd5Old);

                                // 更新成功, 删除备份包
                                File rm_tmp = new File(webpageDirBak);
                                // The backup is removed only after success, so a crash before this
                                // line leaves it for checkToResumeWebpageDirWithBak to restore at
                                // the next start.
                                if(rm_tmp.exists()){
                                    JniExecCmd.execCmd("busybox rm -rf " + webpageDirBak);
                                }
                            } else {
                                Log.e(TAG, "handleMessage(), process exist webpage update failed. md5=\"" + webpageMd5New + "\", oldMd5=\"" + webpageMd5Old + "\", file=\"" + file.getAbsolutePath() + "\"");

                                // LogUtils.error, 升级包处理结束
                                LogUtils.error(TAG, "process exists webpage package failed. md5=" + webpageMd5New+", size="+file.length()
                                        +", fileName="+file.getName()
                                        +", oldMd5="+webpageMd5Old);

                                //发现失败时尝试资源找回
                                if(new File(webpageDirBak).exists()){
                                    // 删除webpage并使用备份包恢复
                                    String moveCmd = "busybox rm -rf " + PathCfg.getWebPage() + "; "
                                            + "busybox mv -f " + webpageDirBak + " " + PathCfg.getWebPage() + "; "
                                            + "busybox chmod -R 777 " + PathCfg.getWebPage() + "; " ;
                                    // The restore runs only when Step 1 actually made a backup. If
                                    // there is none, the failed contents stay in the live
                                    // directory.
                                    JniExecCmd.execCmd(moveCmd);
                                    refreshPortalWebpageEntry(null);
                                }
                            }
                        }
                        // The package is deleted in every case, including when its MD5 already
                        // matched and nothing was applied, so each dropped package is handled only
                        // once.
                        try{
                            file.delete();
                        }catch (Exception e){
                            // 升级包删除异常, 不影响
                        }
                    }
                    // 存量portal apk升级包处理逻辑
                    files4WebpageUpdate = new File(PathCfg.getDir4Updates()).listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return (name.startsWith("PortalApp-") && name.endsWith(".apk"));
                        }
                    });
                    // The list variable is reused here for the apk search. Again, only the first
                    // match is handled.
                    if (files4WebpageUpdate != null && files4WebpageUpdate.length > 0 && files4WebpageUpdate[0] != null) {
                        File file = files4WebpageUpdate[0];
                        String fileName = file.getName();
                        // The MD5 is taken from the name between "PortalApp-" (10 characters) and
                        // ".apk" (4 characters). For example, "PortalApp-9f3c.apk" gives "9f3c".
                        String apkMd5New = fileName.substring(10, fileName.length() - 4);
                        String apkMd5Old = mPreferenceUtils.getString(Constant.PREF_KEY_PortalApkMD5, "");
                        Log.d(TAG, "handleMessage(), process exist portal apk update. md5=\"" + apkMd5New + "\", oldMd5=\"" + apkMd5Old + "\", file=\"" + file.getAbsolutePath() + "\"");
                        // Installing is skipped when the package exists and the stored MD5 already
                        // equals the one in the file name.
                        if(!checkApkExist(Constant.APK_PKGNAME) || !apkMd5New.equals(apkMd5Old)) {
                            boolean bOk = false;

                            try {
                                // The worker waits 3 s before the first install attempt. That
                                // wait, and the retry loop below, block every other work message.
                                Thread.sleep(3000);
                                Log.d(TAG, "sleep to install exist apk...");
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // 执行后台安装动作
                            for (int i = 0; !bOk && i < 10; i++) {
                                // Up to 10 attempts are made 1 s apart, for at most about 9 s of
                                // extra waiting. bDelAfterExec is false so the file is still there
                                // for the next attempt.
                                bOk = installApkBackground(file.getAbsolutePath(), apkMd5New, false);
                                if (!bOk) {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (bOk) {
                                Log.d(TAG, "handleMessage(), process exist portal apk update ok. md5=\"" + apkMd5New + "\", oldMd5=\"" + apkMd5Old + "\", file=\"" + file.getAbsolutePath() + "\"");

                                // LogUtils.debug, 升级包处理结束
                                LogUtils.debug(TAG, "process exists portal apk ok. md5=" + apkMd5New+", size="+file.length()
                                        +", fileName="+file.getName()
                                        +", oldMd5="+apkMd5Old);

                                // installApkBackground has already stored these on its successful
                                // paths. This writes them again with the same MD5 and a fresh
                                // date.
                                mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkMD5, apkMd5New);
                                mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkUpdateDate, DateUtils.formatDate(new Date()));
                                // A successful install ends this check early. No network check, no
                                // further Msg_CheckUpdate and no portal start come from this
                                // message, the apk file is not deleted, and super.handleMessage is
                                // skipped. Outside TV mode, the install has already triggered a
                                // reboot.
                                return;
                            } else {
                                Log.e(TAG, "handleMessage(), process exist portal apk update failed. md5=\"" + apkMd5New + "\", oldMd5=\"" + apkMd5Old + "\", file=\"" + file.getAbsolutePath() + "\"");

                                // LogUtils.error, 升级包处理结束
                                LogUtils.error(TAG, "process exists portal apk failed. md5=" + apkMd5New+", size="+file.length()
                                        +", fileName="+file.getName()
                                        +", oldMd5="+apkMd5Old);
                            }
                        }

                        // The package is deleted after a failed install, or when no install was
                        // needed.
                        try{
                            file.delete();
                        }catch (Exception e){
                            // 升级包删除异常, 不影响
                        }
                    }

                    // 删除缓存路径下webpage临时文件
                    JniExecCmd.execCmd("busybox rm -rf " + PathCfg.getDir4Cache() + File.separator + "Webpage_*.tar.gz; ");

                    // 检查依赖的目录是否都已经建立
                    if(!mbCheckedDirs){
                        // These three directories must exist and be readable, writable and
                        // traversable. On the first failure the check stops, and no retry is
                        // scheduled, so the screen stays on the checking state.
                        mbCheckedDirs = true;
                        String[] dirList = new String[]{ PathCfg.getDir4Base(),
                                PathCfg.getDir4Cache(),
                                PathCfg.getWebPage()};
                        for (int i=0; i<dirList.length; i++){
                            String lp = dirList[i];
                            File file = new File(lp);
                            if(!file.exists()){
                                Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] dir not exist! dir=" + lp);
                                return;
                            }
                            if(!file.canRead()){
                                Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] dir not readable! dir=" + lp);
                                return;
                            }
                            if(!file.canWrite()){
                                Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] dir not writeable! dir=" + lp);
                                return;
                            }
                            if(!file.canExecute()){
                                Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] dir not accessable! dir=" + lp);
                                return;
                            }
                        }
                    }

                    // 工作线程获取网络连接状态
                    boolean bNetConnected = isNetworkAvailable();
                    // The worker polls up to 10 more times, 1 s apart, before treating the device
                    // as offline. An interrupted sleep does not advance the counter, so that try
                    // is repeated.
                    for(int i=0; !bNetConnected && i<10; ){
                        try {
                            Log.d(TAG, "net work unvalid currently,try to get state after 1s..."+i);
                            Thread.sleep(1000);
                            bNetConnected = isNetworkAvailable();
                            i++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if(bNetConnected){
                        // 获取更新包信息以自动升级软件
                        boolean[] bNeedUpdate = checkDownloadPortalCompsUpdateInfo();
                        // A null result leaves both need flags as they were, so the branch below
                        // treats the check as "no update needed".
                        if(bNeedUpdate != null){
                            // Portal Apk
                            mNeedUpdatePortalApk = bNeedUpdate[1];
                            // Msg_Init_Download_UI may be sent twice when both items need
                            // updating. The handler reads both flags each time, so the second run
                            // only resets the bars again.
                            if(mNeedUpdatePortalApk){
                                mUiHandler.sendEmptyMessage(UiMsgId.Msg_Init_Download_UI);
                                Log.d(TAG, "handleMessage(), [" + "WorkThread" +"] need to update portal apk");
                            }

                            // Portal WebPage
                            mNeedUpdateWebpage = bNeedUpdate[2];
                            if(mNeedUpdateWebpage){
                                mUiHandler.sendEmptyMessage(UiMsgId.Msg_Init_Download_UI);
                                Log.d(TAG, "handleMessage(), [" + "WorkThread" +"] need to update portal webpage");
                            }
                        }

                        // 无需更新时直接启动portal
                        if(!mNeedUpdatePortalApk && !mNeedUpdateWebpage){
                            // 标志检查无更新动作
                            Log.d(TAG, "handleMessage(), [" + "WorkThread" +"] no need to update portal apk or webpage");
                            // With no update to apply, the portal starts only when both the app
                            // and a valid page are already present. Otherwise this counts as a
                            // failed check.
                            boolean apkExist = checkApkExist(Constant.APK_PKGNAME);
                            boolean webpageExist = checkPortalWebpageExist(null);
                            if(apkExist && webpageExist) {
                                // 直接进正式界面
                                Log.d(TAG, "handleMessage(), [" + "WorkThread" +"] directly start portal apk");
                                checkToStartPortalApk();
                            }else{
                                if(!apkExist){
                                    Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] portal apk not exist!");
                                }
                                if(!webpageExist){
                                    Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] portal webpage not exist!");
                                }

                                // 未超过重试上限时延迟后重新检查更新, 延迟随次数递增
                                if(chkUpdRetryCnt++ <= MaxChkUpdRetryCnt){
                                    // The delay is (count before this retry) × (10000 + jitter
                                    // 0..4999) + 3000 ms. The first retry waits 3 s, the second
                                    // 13–18 s, and the twenty-first waits 203–302.98 s. A count of
                                    // 21 or more schedules nothing.
                                    if (mWorkHandler != null) mWorkHandler.sendEmptyMessageDelayed(WorkMsgId.Msg_CheckUpdate, (chkUpdRetryCnt-1)* (10000+Math.abs(mRandom.nextInt(5000))) + 3000);
                                }
                            }
                        }else{
                            // 标志需要更新, 本地有缓存包采用缓存包进行升级处理, 没有则开始下载
                            mbIsDwldUpdateMode = true;

                            // Portal APK
                            if(mNeedUpdatePortalApk){
                                // From here until onPause, dispatchKeyEvent swallows every key.
                                boolean bLocalPkgExist = false;

                                // A complete earlier download with the same MD5 in its name is
                                // reused without fetching it again. This comparison is
                                // case-sensitive, unlike isFileMd5Match, which ignores case.
                                if(mPortalApkDwInfo != null && mPortalApkDwInfo.dstPath != null && new File(mPortalApkDwInfo.dstPath).exists()){
                                    String strMd5 = MD5Utils.digest(new File(mPortalApkDwInfo.dstPath));
                                    if(strMd5 != null && strMd5.equals(mPortalApkDwInfo.fileMd5)){
                                        bLocalPkgExist = true;

                                        Message msg1 = Message.obtain();
                                        msg1.what = UiMsgId.Msg_Download_Apk_Ok;
                                        // The cached apk goes straight to the download-ok handling
                                        // on the main thread, as if the download had just
                                        // finished.
                                        mUiHandler.removeMessages(msg1.what);
                                        mUiHandler.sendMessage(msg1);
                                    }
                                }

                                // All PortalApk_*.apk files in the download directory are deleted
                                // before a fresh download, including copies of other versions.
                                if(!bLocalPkgExist){
                                    // 清除所有过期apk更新包
                                    JniExecCmd.execCmd("busybox rm -rf " + mPortalDwldPath + File.separator + "PortalApk_*.apk; ");

                                    // 开始下载apk
                                    if (mWorkHandler != null) mWorkHandler.sendEmptyMessage(WorkMsgId.Msg_Download_Apk);
                                }
                            }

                            // Portal WebPage
                            if(mNeedUpdateWebpage){
                                // The web page download is queued after the apk one on the same
                                // worker. The two results then reach mUiHandler in whatever order
                                // they complete.
                                if (mWorkHandler != null) mWorkHandler.sendEmptyMessage(WorkMsgId.Msg_Download_WebPage);
                            }
                        }
                    }else{
                        // With no network, the code falls back to the existing app and page. If
                        // either is missing, it retries on the same growing schedule as above.
                        Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] network not connected!");

                        // 检查portal apk和webpage是否存在并启动主页
                        boolean apkExist = checkApkExist(Constant.APK_PKGNAME);
                        boolean webpageExist = checkPortalWebpageExist(null);
                        if(apkExist && webpageExist) {
                            // 直接进正式界面
                            Log.d(TAG, "handleMessage(), [" + "WorkThread" +"] directly start portal apk");
                            checkToStartPortalApk();
                        }else{
                            if(!apkExist){
                                Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] portal apk not exist!");
                            }
                            if(!webpageExist){
                                Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] portal webpage not exist!");
                            }

                            // 未超过重试上限时延迟后重新检查更新
                            if(chkUpdRetryCnt++ <= MaxChkUpdRetryCnt){
                                if (mWorkHandler != null) mWorkHandler.sendEmptyMessageDelayed(WorkMsgId.Msg_CheckUpdate, (chkUpdRetryCnt-1)* (10000+Math.abs(mRandom.nextInt(5000))) + 3000);
                            }
                        }
                    }
                    break;
                }
                case WorkMsgId.Msg_Download_Apk: {
                    if(mPortalApkDwInfo != null) {
                        Log.d(TAG, "handleMessage(), [" + "WorkThread" + "] start download portal apk. url=" + mPortalApkDwInfo.downloadUrl + ", path=" + mPortalApkDwInfo.dstPath);
                        // An earlier loader is released before a new one is made. This matters
                        // when a check runs again while a loader is still held.
                        if (mPortalDownLoader != null) {
                            mPortalDownLoader.release();
                        }
                        mPortalDownLoader = new FileDownLoad(mContext);
                        // The DownloadInfo object is passed as user data so that the listener can
                        // tell by reference which download reported.
                        mPortalDownLoader.download(mPortalApkDwInfo.downloadUrl, mPortalApkDwInfo.dstPath, mFileDownloadListener, mPortalApkDwInfo);
                    }else{
                        Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] invalid portal apk download info!");
                    }
                    break;
                }
                case WorkMsgId.Msg_Download_WebPage: {
                    if(mWebpageDwInfo != null) {
                        Log.d(TAG, "handleMessage(), [" + "WorkThread" + "] start download webpage. url=" + mWebpageDwInfo.downloadUrl + ", path=" + mWebpageDwInfo.dstPath);
                        // checkDownloadPortalCompsUpdateInfo has already made relative URLs
                        // absolute. Any URL still lacking "://" gets the prefix joined directly,
                        // with no "/" added.
                        if (mWebpageDwInfo.downloadUrl != null && !mWebpageDwInfo.downloadUrl.contains("://")) {
                            String baseurl = PortalUrl.getFileUrlPrefix();
                            if (baseurl == null || baseurl.isEmpty()) {
                                Log.e(TAG, "getFileUrlPrefix failed!");
                                // An empty prefix returns without posting a failure message, so
                                // neither the ok nor the failed flag is set for this download.
                                return;
                            }
                            mWebpageDwInfo.downloadUrl = baseurl + mWebpageDwInfo.downloadUrl;
                        }
                        if (mWebpageDownLoader != null) {
                            mWebpageDownLoader.release();
                        }
                        mWebpageDownLoader = new FileDownLoad(mContext);
                        // The web page loader uses the same listener as the apk loader and is told
                        // apart only by the mWebpageDwInfo object it carries.
                        mWebpageDownLoader.download(mWebpageDwInfo.downloadUrl, mWebpageDwInfo.dstPath, mFileDownloadListener, mWebpageDwInfo);
                    }else{
                        Log.e(TAG, "handleMessage(), [" + "WorkThread" +"] invalid webpage download info!");
                    }
                    break;
                }
            }

            // The early returns in this method skip this call.
            super.handleMessage(msg);
        }
    }

    /**
     * This builds the views for a ViewSwitcher: each is a black ImageView stretched with FIT_XY to
     * fill its FrameLayout parent.
     */
    private class OnFactorylmpl implements ViewSwitcher.ViewFactory {

        @Override
        public View makeView() {
            ImageView iView = new ImageView(UpdateActivity.this);
            iView.setBackgroundColor(Color.BLACK);
            iView.setScaleType(ImageView.ScaleType.FIT_XY);
            // FILL_PARENT is the older name for MATCH_PARENT and has the same value.
            iView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT));
            return iView;
        }
    }


    /**
     * One instance describes one download. fileSize is the byte count from the server and is used
     * only for progress. dstPath has the MD5 in its name, and fileMd5 is checked once the download
     * completes.
     */
    private static class DownloadInfo{
        public String fileName;
        public String downloadUrl = null;
        public String fileMd5 = null;
        /**
         * A size of 0, from an initial value or from the server, keeps the progress bar at 0%
         * rather than dividing by zero.
         */
        public int fileSize = 0;
        public String dstPath = "";
    }

    // UI消息处理
    private Handler mUiHandler = new Handler() {

        // The no-argument Handler binds to the looper of the thread running the field
        // initialisers, which for an Activity is the main thread. That is why view updates and
        // installs after a download are safe to run here.
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                // When this is sent from onCreate, both need flags are still false, so it only
                // hides the checking layout. The worker sends it again once updates are known.
                case UiMsgId.Msg_Init_Download_UI:{
                    // 设置界面
                    mCheckLayout.setVisibility(View.GONE);

                    if(mNeedUpdatePortalApk){
                        mDownloadLayout.setVisibility(View.VISIBLE);
                        mUpgradingNoticeLayout.setVisibility(View.VISIBLE);
                        mDownloadBar_PortalApk.setMax(100);
                        mDownloadBar_PortalApk.setProgress(0);
                    }

                    if(mNeedUpdateWebpage){
                        mDownloadLayout_webpage.setVisibility(View.VISIBLE);
                        // isShown is false until the activity window is attached and visible, so
                        // the notice may be set visible again here. Doing that again has no
                        // further effect.
                        if(!mUpgradingNoticeLayout.isShown()) {
                            mUpgradingNoticeLayout.setVisibility(View.VISIBLE);
                        }
                        mDownloadBar_Webpage.setMax(100);
                        mDownloadBar_Webpage.setProgress(0);
                    }

                    break;
                }
                case UiMsgId.Msg_Download_Apk_Prgs: {
                    if(mPortalApkDwInfo != null){
                        // arg1 is compared with fileSize, so it is treated as bytes received. The
                        // 100L keeps the product in long: 25,000,000 × 100 would overflow an int.
                        // For example, arg1 = 3,145,728 of 12,582,912 gives 25 and the text "25%
                        // (3.0M/12.0M)".
                        int progress = mPortalApkDwInfo.fileSize > 0 ? (int)(msg.arg1*100l/mPortalApkDwInfo.fileSize) : 0;
                        mDownloadBar_PortalApk.setProgress(progress);
                        tvDownloadTarget.setText(mPortalApkDwInfo.fileName);
                        tvDownloadProgress.setText(String.format("%d%% (%.1fM/%.1fM)", progress, msg.arg1/(1024.0*1024.0), mPortalApkDwInfo.fileSize/(1024.0*1024.0)));
                    }
                    break;
                }
                case UiMsgId.Msg_Download_Apk_Ok: {
                    // 触发安装
                    boolean bInstallOk = false;

                    // The loader is released first. This message can also come from a cached apk,
                    // with no loader, or from onResume, after it was already released.
                    if(mPortalDownLoader != null){
                        mPortalDownLoader.release();
                        mPortalDownLoader = null;
                    }

                    if(mPortalApkDwInfo != null){
                        Log.d(TAG, "handleMessage(), portal apk download ok. path=" + mPortalApkDwInfo.dstPath);
                        mDownloadBar_PortalApk.setProgress(100);
                        tvDownloadProgress.setText("");

                        File file = new File(mPortalApkDwInfo.dstPath);
                        Log.w(TAG, "handleMessage(), exists=" + file.exists()+", isFile="+file.isFile());
                        // The file must exist, be a regular file and match the expected MD5,
                        // ignoring case. A mismatch is handled as a failed download.
                        if(file.exists() && file.isFile() && isFileMd5Match(file, mPortalApkDwInfo.fileMd5)){
                            file.setExecutable(true, false);
                            file.setReadable(true, false);
                            // The apk is made world-readable, both through File and through chmod
                            // 777, so the installer or command service can read it from this app's
                            // cache directory.
                            JniExecCmd.execCmd("busybox chmod 777 " + shellQuote(file.getAbsolutePath()));
                            mPortalApkDownloadOk = true;

                            // 网页包无需更新或已下载结束后再进行安装流程
                            if (!mNeedUpdateWebpage || (mNeedUpdateWebpage && (mWebpageDownloadOk || mWebpageDownloadFailed))) {
                                Log.d(TAG, "handleMessage(), install portal apk background");
                                // The file is deleted after the install unless the system
                                // installer path is used.
                                if (!installApkBackground(mPortalApkDwInfo.dstPath, mPortalApkDwInfo.fileMd5, true)) {
                                    // LogUtils.error, 安装失败
                                    LogUtils.error(TAG, "install portal apk failed. md5=" + mPortalApkDwInfo.fileMd5
                                            + ", size=" + mPortalApkDwInfo.fileSize
                                            + ", url=" + mPortalApkDwInfo.downloadUrl
                                            + ", fileName=" + mPortalApkDwInfo.fileName
                                            + ", dstPath=" + mPortalApkDwInfo.dstPath);

                                    //已下载的文件后台安装失败时给出对话框提示,给予用户手动安装处理升级
                                    showDialogAlert(getString(R.string.installapk_background_failed) + mPortalApkDwInfo.dstPath);
                                } else if (TvModeHelper.isTvMode()) {
                                    // LogUtils.debug, 安装成功
                                    LogUtils.debug(TAG, "install portal apk ok. md5=" + mPortalApkDwInfo.fileMd5
                                            + ", size=" + mPortalApkDwInfo.fileSize
                                            + ", url=" + mPortalApkDwInfo.downloadUrl
                                            + ", fileName=" + mPortalApkDwInfo.fileName
                                            + ", dstPath=" + mPortalApkDwInfo.dstPath);
                                    // bInstallOk is true only in TV mode. Outside TV mode, a
                                    // successful install has already started a reboot, and the
                                    // portal start below also runs.
                                    bInstallOk = true;
                                }
                            }
                        } else {
                            LogUtils.error(TAG, "download portal apk failed. md5="+mPortalApkDwInfo.fileMd5
                                    +", size="+mPortalApkDwInfo.fileSize
                                    +", url="+mPortalApkDwInfo.downloadUrl
                                    +", fileName="+mPortalApkDwInfo.fileName
                                    +", dstPath="+mPortalApkDwInfo.dstPath);

                            //增加弹框提示
                            showDialogAlert(getString(R.string.download_failed_apk)+"  "+new File(mPortalApkDwInfo.downloadUrl).getName());
                            tvChecking.setText(getString(R.string.download_failed_apk));
                        }
                    }

                    // A missing mPortalApkDwInfo, or a failed check, marks the apk as failed. That
                    // lets a web page handler that finishes later go on without it.
                    if (!mPortalApkDownloadOk)
                        mPortalApkDownloadFailed = true;

                    // 没有安装成功的, 升级流程继续运行
                    if (!bInstallOk && (!mNeedUpdateWebpage || (mNeedUpdateWebpage && (mWebpageDownloadOk || mWebpageDownloadFailed)))
                            && checkPortalWebpageExist(null)) {
                        // The portal starts once the web page side is settled and a valid page
                        // exists. If the page is still downloading, its own handler starts the
                        // portal instead.
                        checkToStartPortalApk();
                    }

                    break;
                }
                // Marking the apk as failed first lets a web page handler that finishes later go
                // on without waiting for it.
                case UiMsgId.Msg_Download_Apk_Fail: {
                    mPortalApkDownloadFailed = true;

                    if(mPortalDownLoader != null){
                        mPortalDownLoader.release();
                        mPortalDownLoader = null;
                    }

                    if(mPortalApkDwInfo != null){
                        Log.e(TAG, "download portal apk failed, path=" + mPortalApkDwInfo.downloadUrl);
                        LogUtils.error(TAG, "download portal apk failed. md5="+mPortalApkDwInfo.fileMd5
                                +", size="+mPortalApkDwInfo.fileSize
                                +", url="+mPortalApkDwInfo.downloadUrl
                                +", fileName="+mPortalApkDwInfo.fileName
                                +", dstPath="+mPortalApkDwInfo.dstPath);

                        // The partial or failed file is deleted so that the next check cannot
                        // reuse it from the cache.
                        try{
                            File file = new File(mPortalApkDwInfo.dstPath);
                            file.delete();
                        }catch (Exception e){

                        }

                        // 增加失败提示文字
                        showDialogAlert(getString(R.string.download_failed_apk)+"  "+new File(mPortalApkDwInfo.downloadUrl).getName());
                    }

                    // The portal starts only when the web page side is settled and a valid page
                    // exists. Otherwise the screen stays with the dialog, and no retry is
                    // scheduled from here.
                    if(!mNeedUpdateWebpage || (mNeedUpdateWebpage && (mWebpageDownloadOk || mWebpageDownloadFailed))) {
                        if (checkPortalWebpageExist(null)) {
                            checkToStartPortalApk();
                        }
                    }
                    break;
                }
                case UiMsgId.Msg_Download_WebPage_Prgs: {
                    if(mWebpageDwInfo != null){
                        // This uses the same byte-to-percent calculation as the apk progress
                        // above.
                        int progress = mWebpageDwInfo.fileSize > 0 ? (int)(msg.arg1*100l/mWebpageDwInfo.fileSize) : 0;
                        mDownloadBar_Webpage.setProgress(progress);

                        String fileName = mWebpageDwInfo.fileName;
                        // The ".tar.gz" ending is removed for display, for example "web_v2.tar.gz"
                        // shows as "web_v2".
                        if(fileName != null && !fileName.isEmpty() && fileName.endsWith(".tar.gz")){
                            fileName = fileName.substring(0, fileName.length()-7);
                        }
                        tvDownloadTarget_webpage.setText(fileName);
                        tvDownloadProgress_webpage.setText(String.format("%d%% (%.1fM/%.1fM)", progress, msg.arg1/(1024.0*1024.0), mWebpageDwInfo.fileSize/(1024.0*1024.0)));
                    }
                    break;
                }
                case UiMsgId.Msg_Download_WebPage_Ok: {
                    // 下载成功, 解压并替换网页目录
                    boolean bRet = true;

                    // The loader is released before the unpacking work because this handler's
                    // result no longer depends on it.
                    if(mWebpageDownLoader != null){
                        mWebpageDownLoader.release();
                        mWebpageDownLoader = null;
                    }

                    if(mWebpageDwInfo != null){
                        Log.d(TAG, "handleMessage(), portal webpage download ok. path=" + mWebpageDwInfo.dstPath);
                        mDownloadBar_Webpage.setProgress(100);
                        tvDownloadProgress_webpage.setText("");

                        // webpage备份目录
                        String webpageDirBak = PathCfg.getWebPage() + "_bak";

                        // Step 1. 检查webpage压缩包是否存在
                        File file = new File(mWebpageDwInfo.dstPath);
                        // An archive smaller than 1 MiB (1,048,576 bytes) is rejected before its
                        // MD5 is even checked, so any valid bundle must be at least that size.
                        if(!file.exists() || file.length() < 1024*1024 || !isFileMd5Match(file, mWebpageDwInfo.fileMd5)){
                            bRet = false;
                            Log.d(TAG, "handleMessage(), download webpage tar not exist or too small! path=" + mWebpageDwInfo.dstPath);
                        }

                        // 直接解压到网页目录
                        if(bRet) {
                            // Step 2. 检查webpage目录是否存在, 存在则备份
                            File rootFile = new File(PathCfg.getWebPage());
                            if (rootFile.exists()) {
                                // As in the worker path, the live directory is backed up only when
                                // it holds a valid page. Otherwise the archive is unpacked over
                                // its current contents.
                                if (checkPortalWebpageExist(null)) {
                                    String moveCmd = "busybox rm -rf " + webpageDirBak + "; "
                                            + "busybox mv -f " + PathCfg.getWebPage() + " " + webpageDirBak + "; "
                                            + "busybox mkdir -p " + PathCfg.getWebPage() + " && busybox chmod 777 " + PathCfg.getWebPage() + "; ";
                                    // The move is tried with ShellUtils first and repeated through
                                    // JniExecCmd only if that fails. The same pattern is used for
                                    // the later shell steps in this handler.
                                    if (!ShellUtils.execCmd(moveCmd) && !JniExecCmd.execCmd(moveCmd)) {
                                        Log.e(TAG, "handleMessage(), move webpage dir to bak failed!");
                                    }
                                }
                            } else {
                                if (!JniExecCmd.execCmd("busybox mkdir -p " + PathCfg.getWebPage() + " && busybox chmod 777 " + PathCfg.getWebPage())) {
                                    Log.e(TAG, "handleMessage(), create webpage dir failed!");
                                }
                            }

                            // Step 3. 赋予webpage压缩包可读权限
                            if (!JniExecCmd.execCmd("busybox chmod 666 " + shellQuote(mWebpageDwInfo.dstPath))) {
                                Log.e(TAG, "handleMessage(), chmod webpage package failed! file=" + mWebpageDwInfo.dstPath);
                            }

                            // Step 4. 解压缩web页面, 共执行两次
                            String tarCmd = "busybox tar -xzf " + shellQuote(mWebpageDwInfo.dstPath) + " -C " + PathCfg.getWebPage();
                            // The archive is unpacked twice onto the same directory. Each pass
                            // falls back to GZipUtil if tar fails, and a GZipUtil failure stops
                            // further passes.
                            for (int i = 0; bRet && i < 2; i++) {
                                if (!JniExecCmd.execCmd(tarCmd)) {
                                    Log.e(TAG, "handleMessage(), uncompress webpage zip failed! file=" + mWebpageDwInfo.dstPath);
                                    if (!GZipUtil.unGZipFile(mWebpageDwInfo.dstPath, PathCfg.getWebPage())) {
                                        bRet = false;
                                        Log.e(TAG, "handleMessage(), unTarGz webpage zip failed! file=" + mWebpageDwInfo.dstPath);
                                    }
                                }
                            }

                            // Step 5. 赋予webpage目录读写权限
                            if (bRet) {
                                // "*" skips dot files, so their permissions stay as they were
                                // unpacked.
                                String chmodCmd = "busybox chmod -R 777 " + PathCfg.getWebPage() + File.separator + "*";
                                if (!ShellUtils.execCmd(chmodCmd) && !JniExecCmd.execCmd(chmodCmd)) {
                                    Log.e(TAG, "handleMessage(), chmod webpage dir failed!");
                                }

                                // 解压后没有有效网页时尝试用备份恢复
                                if (!checkPortalWebpageExist(null)) {
                                    // If the unpacked result has no valid layout, the backup is
                                    // restored at once or, if the backup itself is invalid,
                                    // deleted. This leaves no backup for the restore step further
                                    // down.
                                    checkToResumeWebpageDirWithBak();
                                    bRet = false;
                                }
                            }

                            // Step 6. 检查webpage目录直接或下一级目录是否有首页, 没有就不算下载成功
                            if (bRet) {
                                // Unlike the worker path, an empty listing here passes the length
                                // check and falls into the multi-entry search, which finds no page
                                // and fails.
                                String[] datas = rootFile.list();
                                if (datas != null) {
                                    if (datas.length == 1) {
                                        // 只有一个子目录时检查其中是否有首页
                                        File mainfolder = new File(rootFile, datas[0]);
                                        if (mainfolder.isDirectory()) {
                                            String[] subDatas = mainfolder.list();
                                            bRet = false;
                                            if (subDatas != null && subDatas.length > 0) {
                                                for (String lp : subDatas) {
                                                    lp = lp.toLowerCase();
                                                    if (lp.endsWith(".html") || lp.endsWith(".htm")) {
                                                        bRet = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!bRet) {
                                                Log.e(TAG, "handleMessage(), invalid content in webpage directory (2)!");
                                            } else {
                                                // 拍平目录
                                                String mvCmd = "busybox mv -f " + mainfolder.getAbsolutePath() + File.separator + "* " + rootFile + File.separator;
                                                // Only when ShellUtils does the move is the emptied
                                                // folder removed afterwards. If the JniExecCmd
                                                // fallback did the move, the empty folder stays
                                                // beside the moved files.
                                                if (!ShellUtils.execCmd(mvCmd)) {
                                                    if (!JniExecCmd.execCmd(mvCmd)) {
                                                        bRet = false;
                                                        Log.e(TAG, "handleMessage(), move content in webpage directory failed!");
                                                    }
                                                } else {
                                                    Log.e(TAG, "handleMessage(),rm useless directory after remmoved: " + mainfolder.getAbsolutePath());
                                                    if (!ShellUtils.execCmd("busybox rm -rf " + mainfolder.getAbsolutePath())) {
                                                        JniExecCmd.execCmd("busybox rm -rf " + mainfolder.getAbsolutePath());
                                                    }
                                                }
                                            }
                                        } else {
                                            bRet = false;
                                            Log.e(TAG, "handleMessage(), invalid content in webpage directory (1)!");
                                        }
                                    } else {
                                        // 查看目录中子项是否有首页
                                        bRet = false;
                                        for (String lp : datas) {
                                            lp = lp.toLowerCase();
                                            if (lp.endsWith(".html") || lp.endsWith(".htm")) {
                                                bRet = true;
                                                break;
                                            }
                                        }
                                        if (!bRet) {
                                            Log.e(TAG, "handleMessage(), invalid content in webpage directory (3)!");
                                        }
                                    }
                                } else {
                                    bRet = false;
                                    Log.e(TAG, "handleMessage(), empty in webpage directory!");
                                }
                            }

                            // Step 7. 刷新webpagedir并记录版本
                            if (bRet) {
                                // The stored page path must be refreshed before mWebpageDownloadOk
                                // is set, because a later portal start reads that path.
                                refreshPortalWebpageEntry(null);
                                String oldMd5 = mPreferenceUtils.getString(Constant.PREF_KEY_PortalWpMD5);
                                mPreferenceUtils.putString(Constant.PREF_KEY_PortalWpMD5, mWebpageDwInfo.fileMd5);
                                mPreferenceUtils.putString(Constant.PREF_KEY_PortalWpUpdateDate, DateUtils.formatDate(new Date()));
                                Log.d(TAG, "handleMessage(), extract portal webpage package success. md5=" + mWebpageDwInfo.fileMd5 + ", oldMd5=" + oldMd5);
                                // This is the only place that sets web page success. Every other
                                // outcome of this handler counts as a failure below.
                                mWebpageDownloadOk = true;
                            }
                        }

                        // LogUtils.debug/LogUtils.error, webpage文件下载结束
                        if (!mWebpageDownloadOk) {
                            // Setting the failed flag lets a pending apk handler go on to install
                            // the apk.
                            mWebpageDownloadFailed = true;

                            LogUtils.error(TAG, "download webpage package failed. md5="+mWebpageDwInfo.fileMd5
                                    +", size="+mWebpageDwInfo.fileSize
                                    +", url="+mWebpageDwInfo.downloadUrl
                                    +", fileName="+mWebpageDwInfo.fileName
                                    +", dstPath="+mWebpageDwInfo.dstPath);

                            // 文件下载失败
                            showDialogAlert(getString(R.string.download_failed_webpage)+"  "+new File(mWebpageDwInfo.dstPath).getName());
                        } else {
                            LogUtils.debug(TAG, "download webpage package ok. md5="+mWebpageDwInfo.fileMd5
                                    +", size="+mWebpageDwInfo.fileSize
                                    +", url="+mWebpageDwInfo.downloadUrl
                                    +", fileName="+mWebpageDwInfo.fileName
                                    +", dstPath="+mWebpageDwInfo.dstPath);
                        }

                        // 根据结果恢复或删除备份目录
                        if(new File(webpageDirBak).exists()){
                            // On failure, the previous pages are put back. On success, the backup
                            // is deleted. If checkToResumeWebpageDirWithBak already ran, no backup
                            // remains and neither happens.
                            if(!mWebpageDownloadOk){
                                // 删除webpage并使用备份包恢复
                                String moveCmd = "busybox rm -rf " + PathCfg.getWebPage() + "; "
                                        + "busybox mv -f " + webpageDirBak + " " + PathCfg.getWebPage() + "; "
                                        + "busybox chmod -R 777 " + PathCfg.getWebPage() + "; " ;
                                if(!ShellUtils.execCmd(moveCmd)){
                                    JniExecCmd.execCmd(moveCmd);
                                }
                                refreshPortalWebpageEntry(null);
                            }else{
                                // 删除临时备份包
                                String rmcmd = "busybox rm -rf " + webpageDirBak;
                                if(!ShellUtils.execCmd(rmcmd)){
                                    // 再执行一次
                                    JniExecCmd.execCmd(rmcmd);
                                }
                            }
                        }

                        // 删除下载的压缩包
                        try{
                            // The archive is deleted whatever the outcome. Each check also deletes
                            // leftover Webpage_*.tar.gz files.
                            file = new File(mWebpageDwInfo.dstPath);
                            file.delete();
                        }catch (Exception e){
                            Log.e(TAG, "handleMessage(), delete webpage gzip package failed! path=" + mWebpageDwInfo.dstPath + ", e=" + e.getMessage());
                        }

                        // 网页更新失败且没有可用网页时, 延迟后重新检查更新
                        if (!mWebpageDownloadOk && !checkPortalWebpageExist(null)) {
                            // A retry is scheduled only when the update failed and no valid page
                            // exists. It uses the same counter and delay formula as the worker.
                            if(chkUpdRetryCnt++ <= MaxChkUpdRetryCnt){
                                if (mWorkHandler != null) mWorkHandler.sendEmptyMessageDelayed(WorkMsgId.Msg_CheckUpdate, (chkUpdRetryCnt-1)* (10000+Math.abs(mRandom.nextInt(5000))) + 3000);
                            }
                        } else {
                            // 已下载的Portal包在网页包处理结束后进行安装流程
                            boolean bInstallOk = false;
                            // This is the deferred apk install: it runs when the apk finished
                            // first and was only waiting for the web page result.
                            if (mNeedUpdatePortalApk && mPortalApkDownloadOk) {
                                bInstallOk = installApkBackground(mPortalApkDwInfo.dstPath, mPortalApkDwInfo.fileMd5, true);
                                if (!bInstallOk) {
                                    LogUtils.error(TAG, "install portal apk failed. md5=" + mPortalApkDwInfo.fileMd5
                                            + ", size=" + mPortalApkDwInfo.fileSize
                                            + ", url=" + mPortalApkDwInfo.downloadUrl
                                            + ", fileName=" + mPortalApkDwInfo.fileName
                                            + ", dstPath=" + mPortalApkDwInfo.dstPath);

                                    //已下载的文件后台安装失败时给出对话框提示,给予用户手动安装处理升级
                                    showDialogAlert(getString(R.string.installapk_background_failed) + mPortalApkDwInfo.dstPath);
                                    //挂载安装失败时不阻塞程序正常进入
                                } else if (TvModeHelper.isTvMode() && TvModeHelper.getInstance(mContext).hasCmdService()) {
                                    // LogUtils.debug, 安装成功
                                    LogUtils.debug(TAG, "install portal apk ok. md5=" + mPortalApkDwInfo.fileMd5
                                            + ", size=" + mPortalApkDwInfo.fileSize
                                            + ", url=" + mPortalApkDwInfo.downloadUrl
                                            + ", fileName=" + mPortalApkDwInfo.fileName
                                            + ", dstPath=" + mPortalApkDwInfo.dstPath);
                                    // This runs only in TV mode with the command service, where
                                    // installApkBackground has already stored the same values.
                                    mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkMD5,mPortalApkDwInfo.fileMd5);
                                    mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkUpdateDate, DateUtils.formatDate(new Date()));
                                }
                            }


                            // When only the web page changed, the whole process is killed instead
                            // of finishing. An apk install, whether it succeeded or failed, leads
                            // instead to checkToStartPortalApk.
                            if(mWebpageDownloadOk && !mNeedUpdatePortalApk){
                                // 只更新网页包时结束进程
                                android.os.Process.killProcess(android.os.Process.myPid());
                            } else {
                                checkToStartPortalApk();
                            }
                        }
                    }

                    break;
                }

                case UiMsgId.Msg_Download_WebPage_Fail: {
                    // The flag is set before anything else so that an apk result arriving later
                    // sees the web page side as settled.
                    mWebpageDownloadFailed = true;

                    // The loader is released and cleared so that a later download starts from a
                    // fresh instance.
                    if(mWebpageDownLoader != null){
                        mWebpageDownLoader.release();
                        mWebpageDownLoader = null;
                    }


                    // The failed archive is deleted, and the dialog shows the name from the URL.
                    if(mWebpageDwInfo != null){
                        Log.e(TAG, "download webpage package failed, path=" + mWebpageDwInfo.downloadUrl);
                        LogUtils.error(TAG, "download webpage package failed. md5="+mWebpageDwInfo.fileMd5
                                +", size="+mWebpageDwInfo.fileSize
                                +", url="+mWebpageDwInfo.downloadUrl
                                +", fileName="+mWebpageDwInfo.fileName
                                +", dstPath="+mWebpageDwInfo.dstPath);

                        try{
                            File file = new File(mWebpageDwInfo.dstPath);
                            file.delete();
                        }catch (Exception e){
                            // 出错不返回, 避免影响其他组件更新
                        }

                        // 文件下载失败
                        showDialogAlert(getString(R.string.download_failed_webpage)+"  "+new File(mWebpageDwInfo.downloadUrl).getName());
                    }

                    // 需要更新Portal包时处理安装
                    if (mNeedUpdatePortalApk) {
                        // If the apk is still downloading, nothing is done here. Its ok or fail
                        // handler sees mWebpageDownloadFailed and continues from there.
                        boolean bInstallOk = false;
                        // Installing now is allowed because the web page side has settled, even
                        // though it failed.
                        if (mPortalApkDownloadOk) {
                            bInstallOk = installApkBackground(mPortalApkDwInfo.dstPath, mPortalApkDwInfo.fileMd5, true);
                            if (!bInstallOk) {
                                //已下载的文件后台安装失败时给出对话框提示,给予用户手动安装处理升级
                                showDialogAlert(getString(R.string.installapk_background_failed) + mPortalApkDwInfo.dstPath);
                                if (checkPortalWebpageExist(null)) {
                                    checkToStartPortalApk();
                                }
                            } else {
                                // After a successful install the portal is not started here. In TV
                                // mode the install takes over, and outside TV mode the device
                                // reboots.
                                mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkMD5, mPortalApkDwInfo.fileMd5);
                                mPreferenceUtils.putString(Constant.PREF_KEY_PortalApkUpdateDate, DateUtils.formatDate(new Date()));
                            }
                        } else if (mPortalApkDownloadFailed) {
                            // The apk failed as well, so the portal starts with what is already
                            // present, provided a valid page exists.
                            if (checkPortalWebpageExist(null)) {
                                checkToStartPortalApk();
                            }
                        }
                    } else {
                        // With no apk pending, the portal starts only if the old pages are still
                        // valid. Otherwise the screen stays with the failure dialog, and no retry
                        // is scheduled from here.
                        if (checkPortalWebpageExist(null)) {
                            checkToStartPortalApk();
                        }
                    }
                    break;
                }

                case UiMsgId.Msg_Hide_Download_UI: {
                    // isShown also needs the window to be visible. If it is not, the layouts keep
                    // their current visibility, which is acceptable because finish() follows.
                    if(mUpgradingNoticeLayout.isShown()){
                        mDownloadLayout.setVisibility(View.GONE);
                        mDownloadLayout_webpage.setVisibility(View.GONE);
                        mUpgradingNoticeLayout.setVisibility(View.GONE);
                    }
                    if(mCheckLayout.isShown()){
                        mCheckLayout.setVisibility(View.GONE);
                    }
                    break;
                }
                // This runs the portal start on the main thread. It behaves the same as calling
                // checkToStartPortalApk directly.
                case UiMsgId.Msg_CheckToStartPortal:{
                    checkToStartPortalApk();
                    break;
                }
            }
        }
    };

    /**
     * FileDownLoad calls these methods, and each one only posts a message. The work itself happens
     * on the main thread through mUiHandler.
     */
    private FileDownLoad.DownloadListener mFileDownloadListener = new FileDownLoad.DownloadListener() {

        @Override
        public void downloadProcess(String path, int progress, Object objval) {
            Message msg = Message.obtain();
            // Identity comparison: any user object other than mPortalApkDwInfo, including null, is
            // treated as the web page download.
            msg.what = (objval == mPortalApkDwInfo ? UiMsgId.Msg_Download_Apk_Prgs : UiMsgId.Msg_Download_WebPage_Prgs);
            msg.arg1 = progress;
            mUiHandler.sendMessage(msg);
        }

        @Override
        public void downloadOk(String path, int filesize, Object objval) {

            Log.i(TAG, "downloadOk! desFile="+path+",userData="+objval);

            // A completion report without user data is dropped, so neither download is marked ok
            // or failed.
            if(objval == null){
                Log.e(TAG, "downloadOk,but userData is null!!");
                return;
            }

            Message msg = Message.obtain();
            msg.what = (objval == mPortalApkDwInfo ? UiMsgId.Msg_Download_Apk_Ok : UiMsgId.Msg_Download_WebPage_Ok);
            msg.arg1 = filesize;
            // Removing the pending copy first means only one completion message for a download is
            // queued at a time.
            mUiHandler.removeMessages(msg.what);
            mUiHandler.sendMessage(msg);
        }

        @Override
        public void downloadFail(String path, Object objval) {
            Message msg = Message.obtain();
            msg.what = (objval == mPortalApkDwInfo ? UiMsgId.Msg_Download_Apk_Fail : UiMsgId.Msg_Download_WebPage_Fail);
            // Pending progress messages for this download are removed, so a stale percentage is
            // not drawn after the failure handling.
            mUiHandler.removeMessages( objval == mPortalApkDwInfo ? UiMsgId.Msg_Download_Apk_Prgs : UiMsgId.Msg_Download_WebPage_Prgs);
            mUiHandler.removeMessages(msg.what);
            mUiHandler.sendMessage(msg);
        }

    };

    /**
     * This is created in onCreate and cancelled in onPause and onDestroy. The worker updates and
     * shows it when a local web page package has been applied.
     */
    private Toast mWpkgUpdateToast = null;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // While an update is downloading, or factory setup mode is on, every key event is consumed
        // and never reaches the views or onKeyDown.
        if (mbIsDwldUpdateMode || mbInFactorySetupMode) {
            Log.d(TAG, "Ignore KeyEvent mode! mbIsDwldUpdateMode=" + mbIsDwldUpdateMode + ",mbInFactorySetupMode=" + mbInFactorySetupMode);
            return true;
        }

        return super.dispatchKeyEvent(event);

    }


    /**
     * This only logs the key and then uses the default handling, which includes Back finishing the
     * activity when keys are not blocked.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown(), enter. keyCode=" + keyCode+", event="+event);
        return super.onKeyDown(keyCode, event);
    }

}
