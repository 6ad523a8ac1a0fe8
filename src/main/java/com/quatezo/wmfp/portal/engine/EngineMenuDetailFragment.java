/*
 * Builds the content pane for one entry of an engineering settings menu, choosing the layout and
 * wiring in onCreateView from the item id given as a fragment argument. Slow work such as server
 * queries through EngineSetHelper, ping commands and serial number allocation runs on a
 * HandlerThread through mWorkHandler. Results come back to the main thread as mUiHandler messages
 * or posted Runnables that update views, show dialogs and write PreferenceUtils. onCreate must run
 * before onCreateView because it starts the thread and creates mWorkHandler, and onDestroy quits
 * that thread and shuts down any text-to-speech engine. Some items also run shell commands that
 * change routes or delete cached directories.
 */
package com.quatezo.wmfp.portal.engine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.StatFs;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.constant.Version;
import com.quatezo.wmfp.data.TermPowerOnOff;
import com.quatezo.wmfp.helper.PowerOnOffHelper;
import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.portable.gp.RK3288PortableAPI;
import com.quatezo.wmfp.portable.gp.RK3328PortableAPI;
import com.quatezo.wmfp.portal.R;
import com.quatezo.wmfp.utils.AndroidUtils;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.PreferenceUtils;
import com.quatezo.wmfp.utils.ShellUtils;
import com.quatezo.wmfp.view.DialogAlert;
import com.quatezo.wmfp.view.DialogPwd;
import com.quatezo.wmfp.view.MyEditText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Only the views of the item being shown are looked up, so most view fields stay null for the life
 * of a given instance; code that can run for any item, such as autoFillFocusTextWithDot, checks
 * its fields for null first.
 */
public class EngineMenuDetailFragment extends Fragment {
    private static final String TAG = "MenuDetailFragment";
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    /**
     * Set to the hosting activity in onCreate and used for dialogs, toasts, adapters and
     * PreferenceUtils.getInstance on both threads.
     */
    private Context mContext;
    private PreferenceUtils mPreferenceUtils;
    /**
     * The mItemId of this fragment to show.
     */
    private String mItemId = null;

    /* 服务器IP地址 */
    private MyEditText etServerip = null;
    private Button btnSetServerip = null;


    /* 终端SN */
    private MyEditText etStbSn = null;
    private TextView snModelText = null;
    private Button btnSetSn = null;

    /* 终端位置 */
    private MyEditText etStbPosi = null;
    private Button btnSetPosi = null;
    /**
     * Starts hidden or shown per the layout; it is made visible when the position list arrives or
     * the position text is clicked, and hidden again once an entry is picked.
     */
    private ListView lvAllPosi = null;
    /**
     * Display strings for positions. A successful server fetch fills it in server order, with
     * sub-positions prefixed by their parent; otherwise the UI handler falls back to the resource
     * array. It is written on the worker thread and read on the main thread.
     */
    private String[] allPosiDesc = null;
    /**
     * Position codes at the same indexes as allPosiDesc. Only a successful server fetch writes it,
     * so after a resource-array fallback it can be null while allPosiDesc is not.
     */
    private int[] allPosiPosCode = null;
    /**
     * Index of the last list pick or the last description matched when saving; -1 until either
     * happens. It is only written and logged, never used to choose the code.
     */
    private int curSelectedPosiIdx = -1;

    /**
     * The entry form and the saved-route display are exclusive panels; every path that shows one
     * hides the other.
     */
    private LinearLayout set_static_route;
    private LinearLayout get_static_route;
    private MyEditText etStaticRouteIp=null;
    private MyEditText etStaticRouteMask=null;
    private MyEditText etStaticRouteGw=null;
    private TextView tvStaticRouteIp=null;
    private TextView tvStaticRouteMask=null;
    private TextView tvStaticRouteGw=null;
    private Button btSetStaticRoute=null;
    private Button btDeleteStaticRoute=null;

    /**
     * Bound only for the restart item, where a click reboots the terminal or restarts the app.
     */
    private Button btnreboot=null;

    private Button btnTestServer;
    private Button btnTestBaidu;
    private TextView tvTestNetworkRes;

    /**
     * Labels come from mAllScreenOrientationType; the selected index 0 to 3 is turned into an
     * ActivityInfo orientation constant in the selection listener.
     */
    private Spinner swScreenOrtation=null;
    private Spinner mMediaPlayerType=null;

    /**
     * Created only for the voice item and released in onDestroy; the play button and the init
     * callback both use this field.
     */
    private TextToSpeech mTextToSpeech=null;

    /**
     * Loaded once in onCreate so the app item can build its spinner adapter without touching
     * resources again.
     */
    private String[] mAllScreenOrientationType=null;
    private String[] mPowerOnOffTypeDescList=null;

    /**
     * These TextViews exist only while the system-info item is shown and are filled later by the
     * delayed UI messages.
     */
    private TextView mBindCodeText=null;
    private TextView mSysInfoTermNameText=null;
    private TextView mSysInfoTermPosiText=null;
    private TextView mSysInfoTermScreen=null;
    private TextView mSysInfoSoftwareVerText=null;

    private TextView mOfflineDirText=null;

    /**
     * What codes for mUiHandler, all handled on the main thread. MSG_UI_GET_TERM_SOFTWARE_VERSION
     * is sent straight from onCreateView with no worker step, since its data is read locally.
     */
    private final int MSG_UI_GET_ENGINEFLG_RES = 0;
    private final int MSG_UI_GET_TERM_POSI_RES = 6;
    private final int MSG_UI_SET_TERM_POSI_RES = 7;
    private final int MSG_UI_GET_TERM_INFO_RES = 8;
    private final int MSG_UI_GET_TERM_POS_RES = 9;
    private final int MSG_UI_GET_TERM_SOFTWARE_VERSION = 10;
    private final int MSG_UI_SHOW_TERMCFG_NOTICE = 11;
    private final int MSG_UI_SHOW_NET_TEST_RES = 13;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment,
     * which is the main thread here, so every case below may touch views.
     */
    private Handler mUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The worker sends the engine flag (or null) under this code, but no view shows
                // it.
                case MSG_UI_GET_ENGINEFLG_RES: {
                    break;
                }
                // A null obj means getTermInfo returned null. Server values take priority; for
                // name and position the saved preference is shown when the server value is null.
                case MSG_UI_GET_TERM_INFO_RES:{
                    if(msg.obj!=null){
                        EngineSetHelper.TermInfoData termInfoData=(EngineSetHelper.TermInfoData)msg.obj;
                        mSysInfoTermNameText.setText(termInfoData.TermName!=null?termInfoData.TermName:mPreferenceUtils.getTermName());
                        mSysInfoTermPosiText.setText(termInfoData.PosiDesc!=null?termInfoData.PosiDesc:mPreferenceUtils.getTermPosDesc());
                        mBindCodeText.setText(termInfoData.BindCode);
                        try {
                            // Orientation codes are the ActivityInfo constant values: 0 landscape,
                            // 1 portrait, 8 reverse landscape, 9 reverse portrait. Any other
                            // value, null included, keeps the unknown label. Example: Orientation
                            // "8" with Resolution "1920x1080" shows the reverse-landscape label
                            // followed by "(1920x1080)", and a null Resolution gives "()".
                            String strScreen="未知";

                            if("1".equals(termInfoData.Orientation)) {
                                strScreen="竖屏";
                            }else if("0".equals(termInfoData.Orientation)) {
                                strScreen="横屏";
                            }else if("8".equals(termInfoData.Orientation)){
                                strScreen="反向横屏";
                            }else if("9".equals(termInfoData.Orientation)){
                                strScreen="反向竖屏";
                            }

                            mSysInfoTermScreen.setText(strScreen+"("+((termInfoData.Resolution==null)?"":termInfoData.Resolution)+")");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Only non-empty server values overwrite the cached preferences, so a
                        // later failed fetch still has the last good name and position to fall
                        // back on.
                        if (!TextUtils.isEmpty(termInfoData.PosiDesc)) {
                            mPreferenceUtils.setTermPosDesc(termInfoData.PosiDesc);
                            mPreferenceUtils.setTermPosCode(termInfoData.PosiType);
                        }

                        if (!TextUtils.isEmpty(termInfoData.TermName)) {
                            mPreferenceUtils.setTermName(termInfoData.TermName);
                        }
                    }else{
                        mSysInfoTermNameText.setText(R.string.get_failed);
                    }
                    break;
                }
                // Joins three versions tagged [L] launcher, [P] project and [U] the version.txt
                // file under the web page directory; a null or empty launcher or project version
                // becomes "n/a". Example: "1.2" and "" give "[L] 1.2, [P] n/a, [U] " followed by
                // the file text.
                case MSG_UI_GET_TERM_SOFTWARE_VERSION:{
                    String LauncherVer= Version.getVersionOfLauncher();
                    LauncherVer=((LauncherVer==null||LauncherVer.isEmpty())?"n/a":LauncherVer);

                    String ProjectVer=Version.getVersion();
                    ProjectVer=((ProjectVer==null||ProjectVer.isEmpty())?"n/a":ProjectVer);

                    StringBuffer softwareInfo=new StringBuffer();
                    softwareInfo.append("[L] ").append(LauncherVer).append(", ");
                    softwareInfo.append("[P] ").append(ProjectVer).append(", ");
                    softwareInfo.append("[U] ").append(FileUtils.readFromFile(PathCfg.getWebPage()+"/version.txt"));
                    mSysInfoSoftwareVerText.setText(softwareInfo.toString());


                    /* 离线数据目录 */
                    String dirPath=PathCfg.getDir4OfflineContent();
                    // Sizes are block counts times block size in bytes, then divided by 1024 twice
                    // with integer truncation. Example: 262144 blocks of 4096 bytes give
                    // 1073741824 bytes, shown as 1024 MB.
                    StatFs sf = new StatFs(dirPath);
                    long blockSize = sf.getBlockSizeLong();
                    long blockCount = sf.getBlockCountLong();
                    long availCount = sf.getAvailableBlocksLong();

                    long total=blockCount*blockSize;
                    long avail=availCount*blockSize;

                    mOfflineDirText.setText(dirPath+", 共"+total/1024/1024+"MB, 可用"+avail/1024/1024+"MB");
                    break;
                }
                // obj is the ResData from setStbPosition; on failure the server's desc is appended
                // to the failure text, and a null result shows the failure text alone.
                case MSG_UI_SET_TERM_POSI_RES: {
                    if (msg.obj != null) {
                        EngineSetHelper.ResData resData = (EngineSetHelper.ResData) msg.obj;
                        if (resData.res) {
                            (new DialogAlert(mContext, null, getString(R.string.alert_set_posi_ok), null)).show();
                        } else {
                            (new DialogAlert(mContext, null, getString(R.string.alert_set_posi_failed) + resData.desc, null)).show();
                        }

                    } else {
                        (new DialogAlert(mContext, null, getString(R.string.alert_set_posi_failed), null)).show();
                    }
                    break;
                }
                // Runs after every position fetch, including the no-SN path that sends -1, so the
                // button disabled in onCreateView is always re-enabled here. getPosiStr returns
                // null for a code that is not in the list, which leaves the field empty.
                case MSG_UI_GET_TERM_POSI_RES: {
                    btnSetPosi.setText(R.string.set_stb_posi);
                    btnSetPosi.setEnabled(true);

                    if (msg.obj != null) {
                        int posiCode = (int) msg.obj;
                        String posiDesc = getPosiStr(posiCode);
                        etStbPosi.setText(posiDesc);
                    } else {
                        (new DialogAlert(mContext, null, getString(R.string.alert_get_posi_failed), null)).show();
                    }

                    // The resource array is used only when no fetch has filled allPosiDesc; it
                    // supplies descriptions without codes, so a matching code array may not exist.
                    if (allPosiDesc == null) {
                        allPosiDesc = mContext.getResources().getStringArray(R.array.position_array);
                    }

                    // A new adapter is built on each result, so the list always reflects the
                    // current allPosiDesc.
                    ArrayAdapter adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, allPosiDesc);
                    lvAllPosi.setAdapter(adapter);
                    lvAllPosi.setVisibility(View.VISIBLE);
                    lvAllPosi.postInvalidate();
                    break;
                }
                // obj is either joined ping output or an error text from the worker; null leaves
                // the previous text in place.
                case MSG_UI_SHOW_NET_TEST_RES:{
                    String res=(String) msg.obj;
                    if(res!=null){
                        tvTestNetworkRes.setText(res);
                    }
                    break;
                }
                // Generic notice path used by the worker for messages that need a dialog on the
                // main thread.
                case MSG_UI_SHOW_TERMCFG_NOTICE:{
                    String tip=(String)msg.obj;
                    if(tip!=null){
                        (new DialogAlert(mContext, null, tip, null)).show();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * What codes for mWorkHandler; they run one at a time on the HandlerThread in the order
     * queued.
     */
    private final int MSG_WORK_GET_ENGINEFLG = 100;
    private final int MSG_WORK_SET_ENGINEFLG = 101;
    private final int MSG_WORK_GET_TERM_POSI = 107;
    private final int MSG_WORK_SET_TERM_POSI = 108;
    private final int MSG_WORK_GET_TERM_INFO=109;
    private final int MSG_WORK_GET_TERM_INFO_POS=110;
    private final int MSG_WORK_TEST_SVR_CONN=111;
    private final int MSG_WORK_TEST_BAIDU_CONN=112;
    private final int MSG_WORK_SET_SCREEN_ORITATION=113;
    private final int MSG_WORK_ALLOC_TERM_SN=114;
    private final int MSG_WORK_REPLACE_TERM_SN=115;

    private Handler mWorkHandler = null;
    /**
     * Created with the fragment and started in onCreate. Its single looper serialises work, so a
     * screen report queued after an SN change runs only after earlier queued work finishes.
     */
    private HandlerThread mHandlerThread = new HandlerThread("netWorkThread");
    /**
     * Holds the most recent password dialog; each position or SN click replaces it with a new one.
     */
    private DialogPwd pwdDlg;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public EngineMenuDetailFragment() {

    }
    

    /**
     * Fragment has no key callback of its own, so this runs only when the hosting activity
     * forwards its key events; the MENU key then inserts a dot into the focused address field.
     */
    public void onKeyDown(int keyCode,  KeyEvent event) {

        if(keyCode==KeyEvent.KEYCODE_MENU)
            autoFillFocusTextWithDot();

    }

    /**
     *
     * 在当前获得焦点的输入框末尾追加一个点
     *
     */
    private void autoFillFocusTextWithDot() {

        // Only the first focused field in this order is changed. setText moves the cursor back to
        // the start, so each branch puts the selection at the end again. Example: "192" becomes
        // "192." with the cursor after the dot.
        if(etServerip!=null&&etServerip.isFocused()){
            String ip=etServerip.getText().toString();
            ip=ip+".";
            etServerip.setText(ip);
            etServerip.setSelection(etServerip.getText().length());
        } else if (etStaticRouteIp!=null&&etStaticRouteIp.isFocused()) {
            String route=etStaticRouteIp.getText().toString();
            route=route+".";
            etStaticRouteIp.setText(route);
            etStaticRouteIp.setSelection(etStaticRouteIp.getText().length());

        }else if(etStaticRouteMask!=null&&etStaticRouteMask.isFocused()){
            String mask=etStaticRouteMask.getText().toString();
            mask=mask+".";
            etStaticRouteMask.setText(mask);
            etStaticRouteMask.setSelection(etStaticRouteMask.getText().length());

        }else if(etStaticRouteGw!=null&&etStaticRouteGw.isFocused()){
            String gw=etStaticRouteGw.getText().toString();
            gw=gw+".";
            etStaticRouteGw.setText(gw);
            etStaticRouteGw.setSelection(etStaticRouteGw.getText().length());

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate(), enter!");
        super.onCreate(savedInstanceState);
        // The fragment is attached during onCreate, so the activity is available here and kept for
        // later use on the worker thread.
        mContext = getActivity();
        mPreferenceUtils = PreferenceUtils.getInstance(mContext);

        // The fragment must be created with an arguments Bundle. Without ARG_ITEM_ID, mItemId
        // stays null and Integer.parseInt in onCreateView throws.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            mItemId = getArguments().getString(ARG_ITEM_ID);
        }

        mAllScreenOrientationType=getResources().getStringArray(R.array.screenOrientation);
        mPowerOnOffTypeDescList = getResources().getStringArray(R.array.powerOnOffType);

        // The thread is started before getLooper so the looper exists; getLooper waits for it.
        // mWorkHandler must exist before onCreateView queues work to it.
        mHandlerThread.start();
        mWorkHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // EngineFlg is forwarded only when the query returned data with res true;
                    // otherwise null is sent.
                    case MSG_WORK_GET_ENGINEFLG: {
                        EngineSetHelper.TermInfoData termInfoData=EngineSetHelper.getTermInfo(mPreferenceUtils.getTermSn());

                        Message msgUi = Message.obtain();
                        msgUi.what = MSG_UI_GET_ENGINEFLG_RES;
                        msgUi.obj = ((termInfoData!=null&&termInfoData.res)?termInfoData.EngineFlg:null);
                        mUiHandler.sendMessage(msgUi);

                        break;
                    }
                    // The TermInfoData is passed through unchanged, null included; the UI case
                    // treats null as a failed fetch.
                    case MSG_WORK_GET_TERM_INFO:{
                        EngineSetHelper.TermInfoData termInfoData=EngineSetHelper.getTermInfo(mPreferenceUtils.getTermSn());

                        Message msgUi = Message.obtain();
                        msgUi.what = MSG_UI_GET_TERM_INFO_RES;
                        msgUi.obj = termInfoData;
                        mUiHandler.sendMessage(msgUi);

                        break;
                    }
                    // Without an SN the server cannot be queried, so a notice is shown and -1 is
                    // still sent, letting the UI re-enable the button and show the fallback list.
                    case MSG_WORK_GET_TERM_POSI: {
                        String sn = mPreferenceUtils.getTermSn();
                        if (sn == null || sn.isEmpty()) {
                            Message.obtain(mUiHandler, MSG_UI_SHOW_TERMCFG_NOTICE, getString(R.string.get_sn_failed)).sendToTarget();
                            Message.obtain(mUiHandler, MSG_UI_GET_TERM_POSI_RES, -1).sendToTarget();
                            break;
                        }

                        EngineSetHelper.TermPositionData allPosiDatas = EngineSetHelper.getAllPosiDatas(sn);
                        if (allPosiDatas != null && allPosiDatas.res &&
                                allPosiDatas.allPosition != null && allPosiDatas.allPosition.length > 0) {
                            // A code whose low 16 bits are zero is a top-level position; this map
                            // collects their descriptions keyed by code so sub-positions can find
                            // their parent.
                            Map primaryPos = new HashMap();
                            for (EngineSetHelper.TermPosition posi : allPosiDatas.allPosition) {
                                if ((posi.posCode & 0xFFFF) == 0) {
                                    primaryPos.put(posi.posCode, posi.posDesc);
                                }
                            }

                            // Both arrays are rebuilt in server order and stay index-aligned. They
                            // are replaced only on a successful, non-empty fetch; otherwise the
                            // previous contents stay as they were.
                            allPosiDesc = new String[allPosiDatas.allPosition.length];
                            allPosiPosCode = new int[allPosiDatas.allPosition.length];
                            for (int i = 0; i < allPosiDatas.allPosition.length; i++) {
                                EngineSetHelper.TermPosition posi = allPosiDatas.allPosition[i];
                                allPosiPosCode[i] = posi.posCode;
                                if ((posi.posCode & 0xFFFF) == 0) {
                                    allPosiDesc[i] = posi.posDesc;
                                } else {// 子位置：前面加上上级位置的描述
                                    // The parent is found by clearing the low 16 bits. Example:
                                    // 0x00030002 looks up 0x00030000, giving
                                    // "ParentDesc(ChildDesc)"; a missing or empty parent leaves
                                    // only the child's own description.
                                    String posDesc1 = (String) primaryPos.get(posi.posCode & 0xFFFF0000);
                                    if(posDesc1 != null && !posDesc1.isEmpty()) {
                                        allPosiDesc[i] = posDesc1 + "(" + posi.posDesc + ")";
                                    }else{
                                        allPosiDesc[i] = posi.posDesc;
                                    }
                                }
                            }
                        }

                        // The current code is read after the list is built, so getPosiStr on the
                        // main thread can map it to the text just produced.
                        int curSelectedPosiCode = EngineSetHelper.getStbPosition(sn);
                        Message msg2UI = Message.obtain();
                        msg2UI.what = MSG_UI_GET_TERM_POSI_RES;
                        msg2UI.obj = curSelectedPosiCode;
                        mUiHandler.sendMessage(msg2UI);

                        break;
                    }
                    // obj is the two-element array {Integer code, String password} built in
                    // btnClickListener; any other shape is dropped without a reply.
                    case MSG_WORK_SET_TERM_POSI: {
                        Message msg2UI = Message.obtain();
                        String sn = mPreferenceUtils.getTermSn();
                        if (sn == null || sn.isEmpty()) {
                            (new DialogAlert(mContext, null, getString(R.string.get_sn_failed), null)).show();
                            break;
                        }

                        Object[] objArray = (Object[]) msg.obj;
                        if (objArray == null || objArray.length != 2) {
                            break;
                        }

                        // The code has already been matched against allPosiDesc on the main
                        // thread; it is unboxed from the Integer stored there.
                        int posiCode = (int) objArray[0];
                        String pwd = (String)objArray[1];
                        EngineSetHelper.ResData resData = EngineSetHelper.setStbPosition(sn, posiCode, pwd);

                        /* 设置成功后立即保存位置编码和位置描述 */
                        if (resData != null && resData.res) {
                            // The description is taken from the index-aligned arrays; when the
                            // code is not found, the hex form is saved instead. Example: code
                            // 196610 is saved as "[0x30002]".
                            String posiDesc = null;
                            if (allPosiPosCode != null && allPosiDesc != null && allPosiPosCode.length > 0 && allPosiDesc.length > 0) {
                                for (int i = 0; i < allPosiPosCode.length; i++) {
                                    if (posiCode == allPosiPosCode[i]) {
                                        posiDesc = allPosiDesc[i];
                                        break;
                                    }
                                }
                            }
                            if (posiDesc == null || posiDesc.isEmpty()) {
                                posiDesc = "[0x" + Integer.toHexString(posiCode) + "]";
                            }
                            Log.d(TAG, "set term position to " + posiDesc);
                            mPreferenceUtils.setTermPosCode(posiCode);
                            mPreferenceUtils.setTermPosDesc(posiDesc);
                        }

                        msg2UI.what = MSG_UI_SET_TERM_POSI_RES;
                        msg2UI.obj = resData;
                        mUiHandler.sendMessage(msg2UI);

                        break;
                    }
                    // Matches only an exact code and uses the raw description without a parent
                    // prefix; the result is null when the fetch fails or no code matches.
                    case MSG_WORK_GET_TERM_INFO_POS:{
                        String sn=mPreferenceUtils.getTermSn();
                        int posiCode=EngineSetHelper.getStbPosition(sn);
                        String posDesc=null;
                        EngineSetHelper.TermPositionData posData=EngineSetHelper.getAllPosiDatas(sn);
                        if(posData!=null&&posData.res&&posData.allPosition!=null&&posData.allPosition.length>0){
                            for(EngineSetHelper.TermPosition termPosition:posData.allPosition){
                                if(posiCode==termPosition.posCode) {
                                    posDesc=termPosition.posDesc;
                                    break;
                                }
                            }
                        }

                        Message msgUi = Message.obtain();
                        msgUi.what = MSG_UI_GET_TERM_POS_RES;
                        msgUi.obj = posDesc;
                        mUiHandler.sendMessage(msgUi);
                        break;
                    }
                    // ping sends 4 packets with a 5-second deadline. Output lines are joined
                    // without separators; a null or empty output keeps the failure text, and an
                    // unset server IP yields a prompt to set it first.
                    case MSG_WORK_TEST_SVR_CONN:{
                        String result="测试失败!";
                        String server_ip = mPreferenceUtils.getServerIp();
                        if(server_ip != null && !server_ip.isEmpty()) {
                            String cmd="/system/bin/ping -c 4 -w 5 "+server_ip;
                            List<String> list=ShellUtils.execute(cmd);
                            if(list!=null&&!list.isEmpty()) {
                                result="";
                                for (String line : list) {
                                    result = result + line;
                                }
                            }
                        } else {//未设置服务器IP
                            result="读取服务器ip失败！请先在＇服务器IP＇中设置";
                        }
                        Message.obtain(mUiHandler, MSG_UI_SHOW_NET_TEST_RES, result).sendToTarget();
                        break;
                    }
                    // Same ping test against a public host name, so it also exercises DNS
                    // resolution.
                    case MSG_WORK_TEST_BAIDU_CONN:{
                        String result="测试失败!";
                        String cmd="/system/bin/ping  -c 4 -w 5 www.baidu.com";
                        List<String> list=ShellUtils.execute(cmd);
                        if(list!=null&&!list.isEmpty()) {
                            result="";
                            for (String line : list) {
                                result = result + line;
                            }
                        }
                        Message.obtain(mUiHandler, MSG_UI_SHOW_NET_TEST_RES, result).sendToTarget();

                        break;
                    }
                    // Sends the current screen state to the server; only a failure is reported
                    // back, as a notice dialog.
                    case MSG_WORK_SET_SCREEN_ORITATION:{
                        boolean res= EngineSetHelper.reportTermScreenInfo(mContext);
                        if(!res) {
                            Message.obtain(mUiHandler, MSG_UI_SHOW_TERMCFG_NOTICE, "上报屏幕状态失败!").sendToTarget();
                        }
                        break;
                    }
                    // When a current SN exists along with a different stored old SN, the server is
                    // first asked to move the old SN to the current one, with no password and the
                    // flag false. On success its returned desc becomes the SN passed to
                    // allocTermSN; otherwise the current SN is used.
                    case MSG_WORK_ALLOC_TERM_SN: {
                        final String oldTermSn=mPreferenceUtils.getTermSn();
                        final String oldSwitchSn=mPreferenceUtils.getOldTermSn();

                        String tmpSn=oldTermSn;
                        if(!TextUtils.isEmpty(oldTermSn)) {
                            if (!TextUtils.isEmpty(oldSwitchSn)) {
                                if(!oldTermSn.equals(oldSwitchSn)) {
                                    EngineSetHelper.ResData replaceRes = EngineSetHelper.replaceTermSN(oldSwitchSn, oldTermSn, null, false);
                                    if (replaceRes.res) {
                                        tmpSn = replaceRes.desc;
                                    }
                                }
                            }
                        }

                        String termSN=null;
                        String errMsg="";
                        // On success desc carries the allocated SN; on failure it carries the
                        // error text, so exactly one of termSN and errMsg is filled.
                        EngineSetHelper.ResData resData=EngineSetHelper.allocTermSN(tmpSn);
                        if (resData.res) {
                            termSN=resData.desc;
                        } else {
                            errMsg= resData.desc;
                        }

                        // The anonymous Runnable can capture only effectively final locals, and
                        // termSN is reassigned above, hence these copies.
                        final String allocSn=termSN;
                        final String allocErr=errMsg;
                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String notice="";
                                if (TextUtils.isEmpty(allocSn)) {
                                    notice = "串号分配失败 " + allocErr;
                                } else {
                                    notice = "串号分配成功：" + allocSn;
                                    // The SN is saved on the main thread, then the screen report
                                    // is queued back onto the worker so it runs after this task.
                                    PreferenceUtils.getInstance(mContext).setTermSn(allocSn);
                                    mWorkHandler.sendEmptyMessage(MSG_WORK_SET_SCREEN_ORITATION);
                                }

                                Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    // obj is {current SN, model-prefixed new SN, password} from btnClickListener;
                    // the true flag separates this user request from the automatic call made
                    // during allocation.
                    case MSG_WORK_REPLACE_TERM_SN: {
                        String[] arySn = (String[]) msg.obj;
                        final String oldSN= arySn[0];
                        final String newSN= arySn[1];

                        EngineSetHelper.ResData resData = EngineSetHelper.replaceTermSN(oldSN, newSN, arySn[2], true);

                        mUiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                String notice="";
                                // An SN is stored on both outcomes. On failure it is the SN in use
                                // before the request; on success it is the SN returned by the
                                // server. The screen report is sent again only on success.
                                if(!resData.res) {
                                    notice = "修改串号失败：" + newSN;
                                    PreferenceUtils.getInstance(mContext).setTermSn(oldSN);
                                } else {
                                    notice = "修改串号成功：" + resData.desc;
                                    PreferenceUtils.getInstance(mContext).setTermSn(resData.desc);
                                    mWorkHandler.sendEmptyMessage(MSG_WORK_SET_SCREEN_ORITATION);
                                }

                                Toast.makeText(mContext, notice, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * quit drops the work messages still queued; a task that is already running finishes and can
     * still post to mUiHandler.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(), enter!");
        super.onDestroy();

        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }

        // stop ends any speech in progress before shutdown releases the engine; the field is
        // cleared so the release happens once.
        if(mTextToSpeech!=null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
    }

    /**
     * mItemId holds a drawable resource id as decimal text, and the switch compares it with
     * R.drawable constants. The settings, power and unknown cases inflate nothing and return null,
     * so the fragment has no view for them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView(), ItemId=" + mItemId + ", inflater=" + inflater + ", container= " + container + ", instance=" + savedInstanceState);

        int itemIdx = Integer.parseInt(mItemId);
        View rootView = null;

        switch (itemIdx) {
            // The package and class come from the platform-specific PortableAPI; the activity is
            // started only when exactly two values are returned, and a failed start is logged and
            // reported in a toast.
            case R.drawable.setting: {//设置
                Intent setting_intent = new Intent();
                String[] settingPkgInfo = PortableAPI.getInstance(mContext).getSettingPkgInfo();
                if(settingPkgInfo != null && settingPkgInfo.length == 2) {
                    setting_intent.setClassName(settingPkgInfo[0], settingPkgInfo[1]);
                    setting_intent.setAction("android.intent.action.VIEW");

                    try {
                        startActivity(setting_intent);
                    } catch (Exception e) {
                        Log.e(TAG, "onCreateView(), start system setting failed! package=" + settingPkgInfo[0] +
                                ", class=" + settingPkgInfo[1] + ", e=" + e.getMessage());
                        Toast.makeText(mContext, "启动系统设置应用失败！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // Opens this package's launcher activity and finishes the hosting activity, leaving
            // the menu.
            case R.drawable.power: {//电源
                Intent power_intent = new Intent();
                power_intent.setComponent(new ComponentName(mContext.getPackageName(),Constant.LAUNCHER_ACTIVITY_NAME));
                power_intent.setAction("android.intent.action.VIEW");
                startActivity(power_intent);
                getActivity().finish();
                break;
            }
            // The saved server IP is shown only when non-empty; otherwise the layout's own text
            // stays.
            case R.drawable.server_ip: {
                rootView = inflater.inflate(R.layout.activity_enginemenu_set_serverip, container, false);
                etServerip = (MyEditText) rootView.findViewById(R.id.et_set_serverip);
                String serverip = mPreferenceUtils.getServerIp();
                if (serverip != null && !serverip.isEmpty()) {
                    etServerip.setText(serverip);
                }
                btnSetServerip = (Button) rootView.findViewById(R.id.btn_set_serverip);
                addSetServerIpListener();
                break;
            }
            // The model and a dash are shown as a fixed label and stripped from the editable part.
            // Example: model "X1" and stored SN "X1-1234" show "X1-" and "1234"; replace removes
            // every occurrence of the prefix, not just a leading one.
            case R.drawable.sn: {
                rootView = inflater.inflate(R.layout.activity_enginemenu_set_sn, container, false);
                etStbSn = (MyEditText) rootView.findViewById(R.id.et_set_sn);
                snModelText=(TextView) rootView.findViewById(R.id.modelText);
                snModelText.setText(Build.MODEL+"-");
                String sn = mPreferenceUtils.getTermSn();
                if (sn != null && !sn.isEmpty()) {
                    etStbSn.setText(sn.replace(Build.MODEL+"-",""));
                }
                btnSetSn = (Button) rootView.findViewById(R.id.btn_set_sn);
                addSetSnListener();
                break;
            }

            // Each MyEditText is registered as its own key listener, so its key handling applies
            // to these route fields.
            case R.drawable.route:{
                rootView = inflater.inflate(R.layout.activity_enginemenu_set_static_route, container, false);
                set_static_route=(LinearLayout) rootView.findViewById(R.id.set_rout_static);
                get_static_route=(LinearLayout) rootView.findViewById(R.id.get_rout_static);
                etStaticRouteIp=(MyEditText) rootView.findViewById(R.id.set_static_route_ip);
                etStaticRouteIp.setOnKeyListener(etStaticRouteIp);
                etStaticRouteMask=(MyEditText) rootView.findViewById(R.id.set_static_route_mask);
                etStaticRouteMask.setOnKeyListener(etStaticRouteMask);
                etStaticRouteGw=(MyEditText) rootView.findViewById(R.id.set_static_route_target);
                etStaticRouteGw.setOnKeyListener(etStaticRouteGw);

                btSetStaticRoute=(Button) rootView.findViewById(R.id.btn_set_static_route);
                btSetStaticRoute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(etStaticRouteIp.getText()==null|| etStaticRouteIp.getText().length()<=0){
                            (new DialogAlert(mContext, null, getString(R.string.alert_needip), null)).show();
                            return;
                        }

                        if(etStaticRouteMask.getText()==null|| etStaticRouteMask.getText().length()<=0){
                            (new DialogAlert(mContext, null, getString(R.string.alert_needmask), null)).show();
                            return;
                        }

                        if(etStaticRouteGw.getText()==null|| etStaticRouteGw.getText().length()<=0){
                            (new DialogAlert(mContext, null, getString(R.string.alert_needtarget), null)).show();
                            return;
                        }

                        if(!EngineSetHelper.isIp(etStaticRouteIp.getText().toString())){
                            (new DialogAlert(mContext, null,getString(R.string.alert_invalid_ip), null)).show();
                            return;
                        }

                        if(!EngineSetHelper.isIp(etStaticRouteGw.getText().toString())){
                            (new DialogAlert(mContext, null,getString(R.string.alert_invalid_target), null)).show();
                            return;
                        }

                        try{
                            int ivalue=Integer.parseInt(etStaticRouteMask.getText().toString());
                            if(ivalue>32||ivalue<=0) {
                                (new DialogAlert(mContext, null, getString(R.string.alert_invalid_mask), null)).show();
                                return;
                            }
                        }catch (Exception e){
                            (new DialogAlert(mContext, null, getString(R.string.alert_invalid_mask), null)).show();
                            return;
                        }

                        InputStream in=null;
                        File    fileTmp=null;
                        FileWriter fw = null;
                        BufferedWriter bufW=null;
                        BufferedReader buffR=null;

                        try{
                            // Any old script is deleted and recreated empty, then the raw template
                            // is copied line by line with TargetIP, TargetMask and TargetGW
                            // replaced by the entered values. replaceAll treats its first argument
                            // as a regular expression.
                            fileTmp=new File(PathCfg.getDir4AutoBin(), Constant.ROUTE_STATIC_SH);
                            if(fileTmp.exists()){
                                fileTmp.delete();
                            }
                            fileTmp.createNewFile();
                            fw = new FileWriter(fileTmp);
                            bufW = new BufferedWriter(fw);

                            in = getResources().openRawResource(R.raw.static_route);
                            buffR = new BufferedReader(new InputStreamReader(in));
                            String line=null;
                            while((line = buffR.readLine())!=null){
                                line=line.replaceAll("TargetIP", etStaticRouteIp.getText().toString());
                                line=line.replaceAll("TargetMask",etStaticRouteMask.getText().toString());
                                line=line.replaceAll("TargetGW",etStaticRouteGw.getText().toString());

                                Log.d(TAG,"write line="+line);
                                bufW.write(line);
                                bufW.newLine();
                            }
                            bufW.flush();

                            // The writers are closed and nulled here so the data is on disk before
                            // chmod, and the finally block does not close them a second time.
                            try{
                                bufW.close();
                                bufW=null;
                            }catch (Exception e){}
                            try{
                                fw.close();
                                fw=null;
                            }catch (Exception e){}

                            // These waits and the shell commands run inside the click handler on
                            // the main thread, around 1.3 seconds of sleep plus command time.
                            try {
                                Thread.sleep(300);
                            }catch(Exception e){}

                            ShellUtils.execCmd("busybox chmod 777 " + fileTmp.getAbsolutePath());

                            try {
                                Thread.sleep(1000);
                            }catch(Exception e){}

                            StringBuilder cmd=new StringBuilder(1024);
                            cmd.append("echo \"===== before configure static route =====\";");
                            cmd.append(" busybox route -n > ").append(PathCfg.getDir4TmpFile()).append(File.separator).append("route-log.txt;");
                            cmd.append(" busybox route add -net ").append(etStaticRouteIp.getText().toString());
                            cmd.append("/").append(etStaticRouteMask.getText().toString()).append(" gw ");
                            cmd.append(etStaticRouteGw.getText().toString()).append(" dev wlan0;");

                            cmd.append(" busybox route add -net ").append(etStaticRouteIp.getText().toString());
                            cmd.append("/").append(etStaticRouteMask.getText().toString()).append(" gw ");
                            cmd.append(etStaticRouteGw.getText().toString()).append(" dev eth0;");

                            cmd.append(" ip route add ").append(etStaticRouteIp.getText().toString());
                            cmd.append("/").append(etStaticRouteMask.getText().toString()).append(" via ");
                            cmd.append(etStaticRouteGw.getText().toString()).append(" dev wlan0;");

                            cmd.append(" ip route add ").append(etStaticRouteIp.getText().toString());
                            cmd.append("/").append(etStaticRouteMask.getText().toString()).append(" via ");
                            cmd.append(etStaticRouteGw.getText().toString()).append(" dev eth0;");

                            cmd.append(" echo \"===== after configure static route =====\";");
                            cmd.append(" busybox route -n >> ").append(PathCfg.getDir4TmpFile()).append(File.separator).append("route-log.txt; ");

                            ShellUtils.execCmd(cmd.toString());
                            // Saved as "ip#mask#gw"; the delete button and the init code split on
                            // '#' and accept only exactly three parts.
                            mPreferenceUtils.putString("StaticRoute",etStaticRouteIp.getText().toString()+"#"+etStaticRouteMask.getText().toString()+"#"+etStaticRouteGw.getText().toString());

                            // Reached only if nothing above threw; an exception is just printed,
                            // so the form stays shown and no dialog appears.
                            set_static_route.setVisibility(View.GONE);
                            get_static_route.setVisibility(View.VISIBLE);
                            tvStaticRouteIp.setText(etStaticRouteIp.getText().toString());
                            tvStaticRouteMask.setText(etStaticRouteMask.getText().toString());
                            tvStaticRouteGw.setText(etStaticRouteGw.getText().toString());

                            (new DialogAlert(mContext, null, getString(R.string.alert_succ_set_static_route), null)).show();
                        }catch (Exception e){
                            e.printStackTrace();
                        }finally{
                            // Closes whatever is still open; the writers closed earlier were
                            // nulled and are skipped.
                            if(in!=null){try {in.close();}catch (Exception e){}}
                            if(buffR!=null){try {buffR.close();}catch (Exception e){}}
                            if(fw!=null){try{fw.close();}catch (Exception e){}}
                            if(bufW!=null){try{bufW.close();}catch (Exception e){}}
                        }

                    }
                });

                // These are assigned after the set button's listener is attached; clicks happen
                // after onCreateView returns, so they are bound by then.
                tvStaticRouteIp=(TextView) rootView.findViewById(R.id.get_static_route_ip);
                tvStaticRouteMask=(TextView) rootView.findViewById(R.id.get_static_route_mask);
                tvStaticRouteGw=(TextView) rootView.findViewById(R.id.get_static_route_target);

                btDeleteStaticRoute=(Button) rootView.findViewById(R.id.btn_delete_static_route);
                btDeleteStaticRoute.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preference and the script are removed before the delete commands
                        // run, so even a malformed stored value clears the saved state. The del
                        // commands give no device.
                        String route=mPreferenceUtils.getString("StaticRoute");
                        String[] arrRoute=null;

                        mPreferenceUtils.remove("StaticRoute");
                        FileUtils.deleteFile(PathCfg.getDir4AutoBin() + File.separator + Constant.ROUTE_STATIC_SH);

                        if(route!=null&&!route.isEmpty()){
                            arrRoute=route.split("#");
                        }

                        if(arrRoute!=null&&arrRoute.length==3){
                            StringBuilder cmd=new StringBuilder(1024);
                            cmd.append("busybox route del -net ").append(arrRoute[0]);
                            cmd.append("/").append(arrRoute[1]).append(" gw ");
                            cmd.append(arrRoute[2]).append(";");

                            cmd.append(" ip route del ").append(arrRoute[0]);
                            cmd.append("/").append(arrRoute[1]).append(" via ");
                            cmd.append(arrRoute[2]).append("; ");

                            ShellUtils.execCmd(cmd.toString());
                        }

                        // The form is reset with the mask defaulting to 24 and focus on the
                        // network field, matching the init path for no saved route.
                        set_static_route.setVisibility(View.VISIBLE);
                        get_static_route.setVisibility(View.GONE);
                        etStaticRouteIp.setText("");
                        etStaticRouteMask.setText("24");
                        etStaticRouteGw.setText("");
                        etStaticRouteIp.requestFocus();
                    }
                });

                /* init data */
                String route=mPreferenceUtils.getString("StaticRoute");
                // A well-formed saved route shows the read-only panel; anything else, including no
                // value, shows the empty entry form.
                String[] arrRoute=null;
                if(route!=null&&!route.isEmpty()){
                    arrRoute=route.split("#");
                }

                if(arrRoute!=null&&arrRoute.length==3){
                    set_static_route.setVisibility(View.GONE);
                    get_static_route.setVisibility(View.VISIBLE);
                    tvStaticRouteIp.setText(arrRoute[0]);
                    tvStaticRouteMask.setText(arrRoute[1]);
                    tvStaticRouteGw.setText(arrRoute[2]);
                }else {
                    set_static_route.setVisibility(View.VISIBLE);
                    get_static_route.setVisibility(View.GONE);
                    etStaticRouteIp.setText("");
                    etStaticRouteMask.setText("24");
                    etStaticRouteGw.setText("");
                    etStaticRouteIp.requestFocus();
                }

                break;
            }

            // The button is disabled with a loading label until MSG_UI_GET_TERM_POSI_RES
            // re-enables it after the worker fetch.
            case R.drawable.position: {
                rootView = inflater.inflate(R.layout.activity_enginemenu_set_position, container, false);
                etStbPosi = (MyEditText) rootView.findViewById(R.id.et_set_position);
                btnSetPosi = (Button) rootView.findViewById(R.id.btn_set_position);
                lvAllPosi = (ListView) rootView.findViewById(R.id.lv_all_positions);
                btnSetPosi.setText(R.string.getting_stb_posi);
                btnSetPosi.setEnabled(false);
                addSetPosiListener();

                mWorkHandler.sendEmptyMessage(MSG_WORK_GET_TERM_POSI);
                break;
            }
            // Both buttons share btnClickListener, which tells them apart by view id.
            case R.drawable.internet:{
                rootView = inflater.inflate(R.layout.activity_enginemenu_net_test, container, false);
                btnTestServer=(Button)rootView.findViewById(R.id.btn_test_server);
                btnTestBaidu=(Button)rootView.findViewById(R.id.btn_test_baidu);
                btnTestServer.setOnClickListener(btnClickListener);
                btnTestBaidu.setOnClickListener(btnClickListener);

                tvTestNetworkRes=(TextView) rootView.findViewById(R.id.tv_test_res);

                break;
            }
            // Pending delayed refreshes are removed first, so re-creating this view does not stack
            // duplicate term-info and version updates.
            case R.drawable.system_info: {
                mWorkHandler.removeMessages(MSG_WORK_GET_TERM_INFO);
                mUiHandler.removeMessages(MSG_UI_GET_TERM_SOFTWARE_VERSION);

                rootView = inflater.inflate(R.layout.activity_enginemenu_sys_detail, container, false);

                String tmpData = mPreferenceUtils.getTermSn();
                Log.d(TAG, "onCreateView(), sn='" + tmpData + "'");
                ((TextView) rootView.findViewById(R.id.sn_content)).setText(tmpData);

                boolean firstIp=true;
                boolean firstMac=true;
                StringBuffer ipSheet = new StringBuffer();
                StringBuffer macSheet = new StringBuffer();
                try {
                    Enumeration<NetworkInterface> allNetworks = NetworkInterface.getNetworkInterfaces();
                    while (allNetworks.hasMoreElements()) {
                        NetworkInterface curNetwork = allNetworks.nextElement();
                        if(curNetwork == null) {
                            continue;
                        }

                        String networkName = curNetwork.getName();
                        if(networkName == null || networkName.isEmpty() || !(networkName.startsWith("eth") || networkName.startsWith("wlan") || networkName.startsWith("br"))) {
                            continue;
                        }

                        Enumeration<InetAddress> allAddresses = curNetwork.getInetAddresses();
                        while (allAddresses.hasMoreElements()) {
                            InetAddress curAddr = allAddresses.nextElement();
                            if (!curAddr.isLoopbackAddress() && !curAddr.isMulticastAddress()) {
                                String ipAddr = curAddr.getHostAddress().toString();
                                // 只保留 IPv4 地址
                                if(ipAddr == null || ipAddr.isEmpty() || !ipAddr.matches("^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$"))
                                    continue;

                                if(firstIp){
                                    firstIp=false;
                                } else {
                                    ipSheet.append(", ");
                                }

                                ipSheet.append('[');
                                ipSheet.append(networkName);
                                ipSheet.append("] ");
                                ipSheet.append(ipAddr);

                            }
                        }

                        // The MAC is read even when the interface had no IPv4 address; only 6-byte
                        // addresses are shown, and continue here skips just the MAC.
                        byte[] hardwareAddress = curNetwork.getHardwareAddress();
                        if (hardwareAddress == null || hardwareAddress.length != 6) {
                            continue;
                        }

                        try {
                            // %02X on a byte prints its two's-complement byte value, so a byte of
                            // -1 shows as "FF" rather than a sign.
                            String macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                                    hardwareAddress[0], hardwareAddress[1], hardwareAddress[2], hardwareAddress[3], hardwareAddress[4], hardwareAddress[5]);
                            if(firstMac){
                                firstMac=false;
                            } else {
                                macSheet.append(", ");
                            }

                            macSheet.append('[');
                            macSheet.append(networkName);
                            macSheet.append("] ");
                            macSheet.append(macAddress);

                        }catch(IllegalFormatException e){
                            Log.e(TAG,"onCreateView(),  format mac address meet exception! e="+e.getMessage());
                        }

                    }
                }catch (SocketException e){
                    Log.e(TAG,"onCreateView(), get ip and mac address meet exception! e="+e.getMessage());
                }

                String tmpIpAddr = ipSheet.toString();
                Log.d(TAG, "onCreateView(), ip='" + tmpIpAddr + "'");
                ((TextView) rootView.findViewById(R.id.ip_content)).setText(tmpIpAddr);

                String tmpMacAddr = macSheet.toString();
                Log.d(TAG, "onCreateView(), mac='" + tmpMacAddr + "'");
                ((TextView) rootView.findViewById(R.id.mac_content)).setText(tmpMacAddr);

                // The product version comes from the platform API, and the server IP is shown only
                // when one is saved.
                String softwareVersion= PortableAPI.getInstance(mContext).getSoftwareVersion();
                ((TextView) rootView.findViewById(R.id.product_version)).setText(softwareVersion);

                /*get ServerIP*/
                String serverIP = mPreferenceUtils.getServerIp();
                if (serverIP != null && !serverIP.isEmpty()) {
                    ((TextView) rootView.findViewById(R.id.server_ip)).setText(serverIP);
                }

                mSysInfoTermNameText=((TextView) rootView.findViewById(R.id.term_name));
                mSysInfoTermPosiText=(TextView) rootView.findViewById(R.id.term_posi);

                mOfflineDirText=(TextView) rootView.findViewById(R.id.offline_dir);
                mSysInfoTermScreen=(TextView) rootView.findViewById(R.id.term_screen);
                mSysInfoSoftwareVerText=((TextView) rootView.findViewById(R.id.software_version));

                mBindCodeText=(TextView) rootView.findViewById(R.id.bind_code);
                // Bind code is hidden for channel "0"; INVISIBLE keeps its space in the layout.
                if("0".equals(GlobalData.ChannelId)){
                    rootView.findViewById(R.id.bind_code_layout).setVisibility(View.INVISIBLE);
                }

                // Both refreshes are delayed 500 ms; term info is fetched on the worker, while
                // versions and disk space are read directly in the UI handler.
                mWorkHandler.sendEmptyMessageDelayed(MSG_WORK_GET_TERM_INFO,500);
                mUiHandler.sendEmptyMessageDelayed(MSG_UI_GET_TERM_SOFTWARE_VERSION, 500);
                break;
            }
            // App settings: screen orientation, media player type, clearing offline data, and up
            // to three power on/off schedules.
            case R.drawable.app:{
                rootView = inflater.inflate(R.layout.activity_enginemenu_set_app, container, false);

                mMediaPlayerType=(Spinner) rootView.findViewById(R.id.player_type_list);
                swScreenOrtation=(Spinner) rootView.findViewById(R.id.sw_screen_ortation);

                TextView tvScreenOrtation=(TextView)rootView.findViewById(R.id.tv_screen_ortation_info);

                Button btnClearData=(Button)rootView.findViewById(R.id.clear_data);
                LinearLayout powerSetting=(LinearLayout)rootView.findViewById(R.id.power_setting);
                Button btnSave=(Button)rootView.findViewById(R.id.save_on_off);
                Spinner[] typeSpinner={
                        (Spinner)rootView.findViewById(R.id.type_1),
                        (Spinner)rootView.findViewById(R.id.type_2),
                        (Spinner)rootView.findViewById(R.id.type_3)
                };
                MyEditText[] onHours={
                        (MyEditText)rootView.findViewById(R.id.on_hour_1),
                        (MyEditText)rootView.findViewById(R.id.on_hour_2),
                        (MyEditText)rootView.findViewById(R.id.on_hour_3)
                };
                MyEditText[] onMinutes={
                        (MyEditText)rootView.findViewById(R.id.on_minute_1),
                        (MyEditText)rootView.findViewById(R.id.on_minute_2),
                        (MyEditText)rootView.findViewById(R.id.on_minute_3)
                };
                MyEditText[] offHours={
                        (MyEditText)rootView.findViewById(R.id.off_hour_1),
                        (MyEditText)rootView.findViewById(R.id.off_hour_2),
                        (MyEditText)rootView.findViewById(R.id.off_hour_3)
                };
                MyEditText[] offMinutes={
                        (MyEditText)rootView.findViewById(R.id.off_miute_1),
                        (MyEditText)rootView.findViewById(R.id.off_miute_2),
                        (MyEditText)rootView.findViewById(R.id.off_miute_3)
                };
                Switch[] enableSwitch={
                        (Switch)rootView.findViewById(R.id.enable_1),
                        (Switch)rootView.findViewById(R.id.enable_2),
                        (Switch)rootView.findViewById(R.id.enable_3)
                };

                // 根据渠道ID显示隐藏定时设置
                if (!"0".equals(GlobalData.ChannelId)) {
                    // Power scheduling is the reverse of the bind-code rule in the system-info
                    // item: it is shown only for channel "0".
                    powerSetting.setVisibility(View.INVISIBLE);
                }

                PortableAPI portableAPI = PortableAPI.getInstance(mContext);
                // On these platform APIs the orientation spinner is hidden and an info text shown
                // instead; the spinner is still configured below.
                if(portableAPI instanceof RK3288PortableAPI || portableAPI instanceof RK3328PortableAPI) {
                    swScreenOrtation.setVisibility(View.GONE);
                    tvScreenOrtation.setVisibility(View.VISIBLE);
                }

                // Maps the saved ActivityInfo orientation to spinner index 0 to 3; any other saved
                // value leaves -1.
                int screenOrtation=mPreferenceUtils.getRequestedOrientation();
                int iOrtation=-1;
                if(screenOrtation== ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    iOrtation=0;
                }else if(screenOrtation== ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
                    iOrtation=1;
                }else if(screenOrtation== ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
                    iOrtation=2;
                } else if(screenOrtation== ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT){
                    iOrtation=3;
                }
                ArrayAdapter<String> adp_orientation = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,Arrays.asList(mAllScreenOrientationType));
                adp_orientation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                swScreenOrtation.setAdapter(adp_orientation);
                swScreenOrtation.setSelection(iOrtation,true);
                swScreenOrtation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Positions 1 to 3 map to portrait, reverse landscape and reverse
                        // portrait; any other position means landscape. The activity is changed
                        // only when the value differs, and the choice is then saved and reported
                        // to the server on the worker.
                        swScreenOrtation.setSelection(position);
                        int requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        if(position==1){
                            requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        }else if(position==2){
                            requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        }else if(position==3){
                            requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        }

                        Log.d(TAG,"position= "+position+", requestedOrientation="+requestedOrientation);

                        if(getActivity().getRequestedOrientation()!=requestedOrientation){
                            getActivity().setRequestedOrientation(requestedOrientation);
                        }

                        PreferenceUtils.getInstance(mContext).setRequestedOrientation(requestedOrientation);
                        //上报屏幕状态
                        mWorkHandler.sendEmptyMessage(MSG_WORK_SET_SCREEN_ORITATION);

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Stored as the spinner index 0 to 2 under "MediaPlayerType", defaulting to 0; the
                // order of playerTypeList therefore defines the saved values.
                int playerType = mPreferenceUtils.getInt("MediaPlayerType", 0);
                String[] playerTypeList = new String[]{"系统播放器", "IJK软解播放器", "IJK硬解播放器"};
                ArrayAdapter adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, Arrays.asList(playerTypeList));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mMediaPlayerType.setAdapter(adapter);
                mMediaPlayerType.setSelection(playerType, true);
                mMediaPlayerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        mMediaPlayerType.setSelection(position);
                        PreferenceUtils.getInstance(mContext).putInt("MediaPlayerType", position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // Deletes the offline content and task material directories in one shell line; the
                // toast text is the same either way, with the command's boolean result appended.
                btnClearData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String taskDir = PathCfg.getDir4TaskMetarial();
                        String cmd = " busybox rm -rf " + PathCfg.getDir4OfflineContent() + ";" +
                                "busybox rm -rf " + taskDir;

                        boolean res = ShellUtils.execCmd(cmd);

                        Toast.makeText(mContext, "清除成功 " + res, Toast.LENGTH_SHORT).show();
                    }
                });

                /*power on/off*/
                for(int i=0;i<3 && i<typeSpinner.length;i++){
                    ArrayAdapter<String> typeSpinnerAdapter=new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,Arrays.asList(mPowerOnOffTypeDescList));
                    typeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    typeSpinner[i].setAdapter(typeSpinnerAdapter);
                }

                // Fills at most three rows from saved entries. Times are stored as "HH:mm" and
                // split on ':', so both parts must be present; the switch is on when
                // getIsEnabled() is 1.
                List<TermPowerOnOff> list=PowerOnOffHelper.getInstance().getData();
                if(list!=null&&!list.isEmpty()){
                    for(int j=0;j<list.size()&&j<3;j++){
                        TermPowerOnOff powerOnOff=list.get(j);
                        typeSpinner[j].setSelection(powerOnOff.getType(),true);

                        String onHour="";
                        String onMinute="";
                        String offHour="";
                        String offMinute="";
                        String[] wakeupTime=powerOnOff.getWakeupTime().split(":");
                        String[] sleepTime=powerOnOff.getSleepTime().split(":");

                        onHour=wakeupTime[0];
                        onMinute=wakeupTime[1];
                        offHour=sleepTime[0];
                        offMinute=sleepTime[1];

                        onHours[j].setText(onHour);
                        onMinutes[j].setText(onMinute);
                        offHours[j].setText(offHour);
                        offMinutes[j].setText(offMinute);
                        enableSwitch[j].setChecked(powerOnOff.getIsEnabled()==1);
                    }
                }
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Rows are read in order, and the first row with all four time fields
                        // empty ends the scan. Example: rows 1 and 3 filled and row 2 empty save
                        // only row 1. If row 1 is empty, an empty list is still passed to
                        // setPowerList.
                        List<TermPowerOnOff> list=new ArrayList<TermPowerOnOff>();
                        for (int i=0;i<typeSpinner.length;i++){
                            int type=typeSpinner[i].getSelectedItemPosition();
                            String onHour=onHours[i].getText().toString();
                            String onMinute=onMinutes[i].getText().toString();
                            String offHour=offHours[i].getText().toString();
                            String offMinute=offMinutes[i].getText().toString();
                            int enable=enableSwitch[i].isChecked()?1:0;

                            if(TextUtils.isEmpty(onHour)&&TextUtils.isEmpty(onMinute)&&TextUtils.isEmpty(offHour)&&TextUtils.isEmpty(offMinute)){
                                break;
                            }

                            Log.d(TAG,"position:"+type+", onHour:"+onHour+", onMinute:"+onMinute+", offHour:"+offHour+", offMinute:"+offMinute+", enable:" + enable);

                            // A partly filled row fails parseInt, and hours above 23 or minutes
                            // above 59 fail the range check; either case shows a toast and returns
                            // without saving any row.
                            try{
                                int iOnHour=Integer.parseInt(onHour);
                                int iOnMinute=Integer.parseInt(onMinute);
                                int iOffHour=Integer.parseInt(offHour);
                                int iOffMinute=Integer.parseInt(offMinute);

                                if(iOnHour>23||iOffHour>23||iOnMinute>59||iOffMinute>59) {
                                    Toast.makeText(mContext, "开关机时间不合法", Toast.LENGTH_LONG).show();
                                    return;
                                }

                            }catch (NumberFormatException e){
                                e.printStackTrace();
                                Toast.makeText(mContext, "请配置全开关机时间", Toast.LENGTH_LONG).show();
                                return;
                            }

                            TermPowerOnOff powerOnOff=new TermPowerOnOff();
                            powerOnOff.setType(type);
                            powerOnOff.setIsEnabled(enable);
                            // Times are rewritten zero-padded, so "7" and "5" become "07:05", the
                            // same form the loader splits on ':'.
                            powerOnOff.setSleepTime(String.format("%02d:%02d",Integer.parseInt(offHour),Integer.parseInt(offMinute)));
                            powerOnOff.setWakeupTime(String.format("%02d:%02d",Integer.parseInt(onHour),Integer.parseInt(onMinute)));

                            list.add(powerOnOff);
                        }

                        boolean res=PowerOnOffHelper.getInstance().setPowerList(list);
                        if(res) {
                            Toast.makeText(mContext, "设置定时开关机成功", Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(mContext, "设置定时开关异常", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                break;
            }
            // A new TextToSpeech is created each time this view is built; its init callback lists
            // installed engines by package name and preselects the saved TtsType, leaving -1 when
            // none matches.
            case R.drawable.voice:{
                rootView = inflater.inflate(R.layout.activity_enginemenu_tts, container, false);
                final Spinner ttsTypeList=(Spinner)rootView.findViewById(R.id.tts_type_list);
                final Button ttsBtnPlay=(Button)rootView.findViewById(R.id.tts_play_button);
                final TextView ttsTestContent=(TextView)rootView.findViewById(R.id.tts_test_content);

                final String ttsType=mPreferenceUtils.getString("TtsType",null);
                mTextToSpeech=new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if(status==TextToSpeech.SUCCESS){
                            Toast.makeText(mContext,"加载语音引擎成功",Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(mContext,"加载语音引擎失败", Toast.LENGTH_LONG).show();
                            return;
                        }

                        int defSelection=-1;
                        // Runs only after a successful init; on failure the spinner stays empty
                        // and the saved type is untouched.
                        List<TextToSpeech.EngineInfo> list=mTextToSpeech.getEngines();
                        final ArrayList listTtsType=new ArrayList(5);
                        for(int i=0;i<list.size();i++){
                            TextToSpeech.EngineInfo info=list.get(i);
                            Log.d(TAG,"engineInfo.name:"+info.name);

                            listTtsType.add(info.name);
                            if(ttsType!=null&&ttsType.equals(info.name)){
                                defSelection=i;
                            }
                        }

                        ArrayAdapter adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,listTtsType);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        ttsTypeList.setAdapter(adapter);
                        ttsTypeList.setSelection(defSelection,true);
                        ttsTypeList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                ttsTypeList.setSelection(position);
                                PreferenceUtils.getInstance(mContext).putString("TtsType", (String)listTtsType.get(position));
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                });

                ttsBtnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The saved engine is read again at play time, so a change in the spinner
                        // applies without rebuilding the view. The 0.8 speech rate is set only
                        // when an engine is saved.
                        String ttsType=mPreferenceUtils.getString("TtsType",null);
                        Log.d(TAG,"tts type:"+ttsType);
                        if(ttsType!=null){
                            mTextToSpeech.setEngineByPackageName(ttsType);
                            mTextToSpeech.setSpeechRate(0.8f);
                        }

                        // A missing or unsupported Chinese voice gives a toast with the result
                        // code; otherwise the sample sentence is shown and queued after any
                        // current speech with QUEUE_ADD.
                        int result=mTextToSpeech.setLanguage(Locale.CHINESE);
                        if (result==TextToSpeech.LANG_MISSING_DATA ||result==TextToSpeech.LANG_NOT_SUPPORTED) {
                            Toast.makeText(mContext,"语音包丢失或语音不支持，result:"+result,Toast.LENGTH_LONG).show();
                        }else {
                            String strSpeek="测试播报内容：门前大桥下，游过一群鸭，快来快来数一数，二四六七八。";
                            ttsTestContent.setText(strSpeek);
                            mTextToSpeech.speak(strSpeek, TextToSpeech.QUEUE_ADD, null);
                        }
                    }
                });

                break;
            }
            // With the SHUTDOWN permission the platform API reboots the terminal; without it the
            // app is restarted instead.
            case R.drawable.restart:{
                rootView = inflater.inflate(R.layout.activity_enginemenu_reboot, container, false);
                btnreboot=(Button) rootView.findViewById(R.id.reboot);
                btnreboot.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        if(AndroidUtils.isPermission(mContext,"android.permission.SHUTDOWN")) {
                            PortableAPI.getInstance(mContext).rebootTerm();
                        } else{
                            Toast.makeText(mContext,"【Reboot Permission Denied】",Toast.LENGTH_LONG).show();
                            AndroidUtils.restartApp(mContext);
                        }
                    }

                });
                break;
            }
            default:
                Log.d(TAG, "unknown itemId=" + mItemId);
                break;
        }

        return rootView;
    }

    /**
     * The focus check warns as soon as the user moves to the save button; the click check repeats
     * it before saving. The literal "server.example" is accepted besides any address that isIp
     * accepts.
     */
    private void addSetServerIpListener(){
        etServerip.setOnKeyListener(etServerip);
        btnSetServerip.setOnFocusChangeListener( new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus){
                    String ip = etServerip.getText().toString().trim();
                    if(ip != null && !ip.isEmpty()) {
                        if(!"server.example".equals(ip) &&!EngineSetHelper.isIp(ip)){
                            (new DialogAlert(mContext, null, getString(R.string.alert_unvalid_ip), null)).show();
                        }
                    }
                }
            }
        });
        btnSetServerip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String ip = etServerip.getText().toString().trim();
                Log.d(TAG, "onClick(), ip=" + ip);
                if(! "server.example".equals(ip) && !EngineSetHelper.isIp(ip)){
                    (new DialogAlert(mContext, null, getString(R.string.alert_unvalid_ip), null)).show();
                } else {
                    // The preference and PortalUrl are both updated before MSG_WORK_ALLOC_TERM_SN
                    // is queued.
                    String preIp = mPreferenceUtils.getServerIp();
                    mPreferenceUtils.setServerIp(ip);
                    PortalUrl.setServerIp(ip);
                    (new DialogAlert(mContext, null, getString(R.string.alert_save_ip_ok), null)).show();

                    // Caches, file cache, offline content and task material are deleted only when
                    // the server IP changed or none was saved before; SN allocation is queued on
                    // every accepted save.
                    if(preIp != null && preIp.equals(ip)){}else{
                        //delete caches
                        String cache=PathCfg.getDir4Cache();
                        String fileCache=PathCfg.getDir4FileCache();
                        String material=PathCfg.getDir4TaskMetarial();

                        String cmd=" busybox rm -rf "+cache+";" +
                                "busybox rm -rf "+fileCache+";" +
                                "busybox rm -rf "+PathCfg.getDir4OfflineContent()+";" +
                                "busybox rm -rf "+material;

                        ShellUtils.execCmd(cmd);

                    }

                    mWorkHandler.sendEmptyMessage(MSG_WORK_ALLOC_TERM_SN);
                }
            }
        });
    }

    /**
     * Linear search over the parallel arrays. It returns null when either array is missing, when
     * their lengths differ, or when the code is absent, for example the -1 sent when there is no
     * SN.
     */
    private String getPosiStr(int posiCode) {
        if (allPosiDesc == null || allPosiPosCode == null || allPosiDesc.length != allPosiPosCode.length) {
            return null;
        }

        int targetIdx = -1;
        for (int idx = 0; idx < allPosiPosCode.length; idx++) {
            if (allPosiPosCode[idx] == posiCode) {
                targetIdx = idx;
                break;
            }
        }

        if (targetIdx >= 0 && targetIdx < allPosiDesc.length) {
            return allPosiDesc[targetIdx];
        } else {
            return null;
        }
    }

    /**
     * Picking a list entry copies its text into the field, hides the list and moves focus to the
     * button; the save path later decides the code from that text, not from the picked index.
     */
    private void addSetPosiListener() {

        btnSetPosi.setOnClickListener(btnClickListener);

        etStbPosi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lvAllPosi.setVisibility(View.VISIBLE);
            }
        });
        etStbPosi.setOnKeyListener(etStbPosi);
        lvAllPosi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                etStbPosi.setText(parent.getAdapter().getItem(position).toString());
                lvAllPosi.setVisibility(View.GONE);
                curSelectedPosiIdx = position;
                btnSetPosi.requestFocus();
            }
        });
    }

    /**
     * Shared by the position, SN and two network-test buttons and told apart by view id. The
     * position and SN actions open a DialogPwd, and the entered password travels with the request
     * to the server call.
     */
    public View.OnClickListener btnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btn_set_position: {
                    pwdDlg=new DialogPwd(mContext,new DialogPwd.CheckPwdListener() {
                        @Override
                        public void OnCheck(String pwd) {
                            // Nothing is queued until a description has matched, so closing the
                            // dialog on an empty or unknown text sends nothing to the worker.
                            Message msg = Message.obtain();
                            msg.what = MSG_WORK_SET_TERM_POSI;
                            Object[] objArray = new Object[2];
                            String posDesc = etStbPosi.getText().toString();
                            if (TextUtils.isEmpty(posDesc)) {
                                Toast.makeText(mContext,"请选择位置",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The position code is found by comparing the displayed text with
                            // allPosiDesc, so the text must exactly match one entry from the last
                            // fetch. Text matching none, or the built-in list (it has no codes),
                            // sets nothing.
                            for (int idx = 0; allPosiPosCode != null && idx < allPosiDesc.length; idx++) {
                                Log.d(TAG, "posDesc=" + posDesc + ", allPosiDesc[" + idx + "]=" + allPosiDesc[idx] + ", curSelectedPosiIdx=" + curSelectedPosiIdx);
                                if (allPosiDesc[idx].equals(posDesc)) {
                                    objArray[0] = allPosiPosCode[idx];
                                    curSelectedPosiIdx = idx;
                                    break;
                                }
                            }
                            // Still null means no description matched, either because the text was
                            // edited or because no fetch ever filled the codes.
                            if (objArray[0] == null) {
                                Toast.makeText(mContext,"请选择位置",Toast.LENGTH_SHORT).show();
                                return;
                            }
                            objArray[1]=pwd;
                            msg.obj = objArray;
                            mWorkHandler.sendMessage(msg);

                        }
                    });

                    pwdDlg.show();
                    break;
                }
                case R.id.btn_set_sn: {
                    pwdDlg=new DialogPwd(mContext,new DialogPwd.CheckPwdListener() {
                        @Override
                        public void OnCheck(String pwd) {
                            // The trimmed SN must be 4 to 12 characters. The request carries the
                            // current SN, the model prefix plus the input, and the password;
                            // example: model "X1" and input "1234" give "X1-1234".
                            String sn = etStbSn.getText().toString().trim();
                            if (sn == null || sn.isEmpty() || sn.length() < 4 || sn.length() > 12) {
                                (new DialogAlert(mContext, null, getString(R.string.alert_sn_unvalid), null)).show();
                                return;
                            }

                            Message msg = Message.obtain();
                            msg.what = MSG_WORK_REPLACE_TERM_SN;
                            msg.obj = new String[]{mPreferenceUtils.getTermSn(), snModelText.getText()+sn,pwd};

                            mWorkHandler.sendMessage(msg);
                        }
                    });

                    pwdDlg.show();
                    break;
                }
                // The placeholder text is set first so the user sees progress while the ping runs
                // on the worker.
                case R.id.btn_test_server: {
                    tvTestNetworkRes.setText("正在检测中..");
                    mWorkHandler.sendEmptyMessage(MSG_WORK_TEST_SVR_CONN);
                    break;
                }
                case R.id.btn_test_baidu: {
                    tvTestNetworkRes.setText("正在检测中..");
                    mWorkHandler.sendEmptyMessage(MSG_WORK_TEST_BAIDU_CONN);
                    break;
                }
            }
        }
    };

    /**
     * The SN field is its own key listener and the save button goes through the shared
     * btnClickListener, which opens the password dialog.
     */
    private void addSetSnListener(){
        etStbSn.setOnKeyListener(etStbSn);
        btnSetSn.setOnClickListener(btnClickListener);

    }
}
