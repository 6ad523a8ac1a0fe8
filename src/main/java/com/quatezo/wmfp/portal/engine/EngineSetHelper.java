/*
 * Wraps this terminal's HTTP exchanges with the portal server. It allocates or replaces its SN,
 * reads and sets its position, fetches its record, reports screen, version and storage details,
 * and polls for a new version. Each call builds a parameter map, sends it by HttpUtils GET or POST
 * to a URL from PortalUrl, and counts as a success only when the reply text contains "code" and
 * its JSON "code" field equals "00000". Password-gated calls run validatePwd first as a separate
 * POST. getStbPosition is built on getTermInfo. The compiled IP pattern is the only static state.
 */
package com.quatezo.wmfp.portal.engine;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.constant.Version;
import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.utils.AndroidProperties;
import com.quatezo.wmfp.utils.AndroidUtils;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.NetIfUtils;
import com.quatezo.wmfp.utils.PreferenceUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngineSetHelper {
    private static final String TAG = "EngineSetHelper";

    /**
     * Common result holder: res starts false and is set true only on a confirmed success, while
     * desc starts as "" and is filled only on the paths that set it.
     */
    public static class ResData
    {
        public boolean res = false;
        public String desc = "";
    }

    public static class TermPosition
    {
        /**
         * Filled from the "id" field of each item returned by getAllPosiDatas.
         */
        public int posCode;
        public String posDesc;
    }

    public static class TermPositionData extends ResData
    {
        public TermPosition[] allPosition;
    }

    public static class TermInfoData extends ResData {
        public int TermId;
        public String TermSn;
        public String TermName;
        /**
         * Stays 0 when the reply has no "posId", and getStbPosition then returns 0 rather than -1.
         */
        public int PosiType;
        public String PosiDesc;
        public int OnlineCount;
        /**
         * Boxed so that it stays null when the reply has no "type" field.
         */
        public Integer Type;
        public String Resolution;
        public String Orientation;
        public String MeetingSeatId;
        public int EngineFlg;
        public String IndexUrl;
        public String BindCode;
    }

    /*
    与远程服务器通信, 申请一个供本终端使用的SN
    */
    public static EngineSetHelper.ResData allocTermSN(String suggestedSN)
    {
        // desc carries the allocated SN on success and the server's "data" text on a rejected
        // request; otherwise it stays "".
        EngineSetHelper.ResData pRetData = new EngineSetHelper.ResData();

        try {
            Map<String, String> params = new HashMap<>();
            params.put("channelId", GlobalData.ChannelId);
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
            params.put("mac", NetIfUtils.getLocalMacAddr());
            // A caller-supplied SN takes priority; when it is null or empty the SN read from the
            // device properties is sent instead.
            if (TextUtils.isEmpty(suggestedSN))
                params.put("sn", AndroidProperties.getInstance().getStbSN());
            else
                params.put("sn", suggestedSN);

            String url = PortalUrl.getAllocTermSN();
            String resStr = HttpUtils.httpGet(url, params);
            Log.w(TAG, "allocTermSN(), resStr=" + resStr);
            if (resStr != null && resStr.contains("code")) {
                JSONObject jsonObject = new JSONObject(resStr);
                if (JsonUtils.chkBeanField(jsonObject, "code", "00000")) {
                    String sn = jsonObject.getString("data");
                    Log.d(TAG, "alloc termSN:" + sn);
                    pRetData.res = true;
                    pRetData.desc = sn;
                    return pRetData;
                } else {
                    // On a non-"00000" code the server's "data" text is kept as the reason, then
                    // control falls through to the res=false below.
                    pRetData.res = false;
                    pRetData.desc = jsonObject.getString("data");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a rejection, a missing or code-less reply, or any exception (network, JSON
        // parsing, missing "data"), so all of these report failure.
        pRetData.res = false;

        return pRetData;
    }

    /*
    与远程服务器通信, 更换一个本终端的SN
    @param oldSN     : 旧SN
    @param newSN     : 新SN
    @param pwd       : 用于校验的密码
    @param bTestPwd  : 是否先校验密码
    */
    public static EngineSetHelper.ResData replaceTermSN(String oldSN, String newSN, String pwd, boolean bTestPwd)
    {
        EngineSetHelper.ResData pRetData = new EngineSetHelper.ResData();

        // With bTestPwd false the password is never checked and pwd is unused; with it true a
        // failed check returns before any replace request is sent.
        if (bTestPwd && !validatePwd(oldSN, pwd)) {
            pRetData.res = false;
            pRetData.desc = "密码不正确";
            return pRetData;
        }

        try {
            Map<String, String> params = new HashMap<>();
            params.put("channelId", GlobalData.ChannelId);
            params.put("oldSn", oldSN);
            params.put("newSn", newSN);

            String url = PortalUrl.getReplaceTermSN();
            String resStr = HttpUtils.httpGet(url, params);
            Log.w(TAG, "replaceTermSN(), resStr=" + resStr);
            if (resStr != null && resStr.contains("code")) {
                JSONObject jsonObject = new JSONObject(resStr);
                if (JsonUtils.chkBeanField(jsonObject, "code", "00000")) {
                    String sn = jsonObject.getString("data");
                    Log.d(TAG, "replace termSN:" + sn);
                    pRetData.res = true;
                    pRetData.desc = sn;
                    return pRetData;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike allocTermSN, a rejected replace leaves desc as "", so callers get no server
        // reason.
        pRetData.res = false;

        return pRetData;
    }

    /*
    获取该机顶盒所代表的终端的位置
    @param termSN: 该机顶盒所代表的终端的SerialNumber
     */
    public static int getStbPosition(String termSN){
        // getTermInfo never returns null, so the failure branch is taken on its res flag; -1 marks
        // failure, distinct from any code the server returns.
        TermInfoData pTermInfo = getTermInfo(termSN);
        if( pTermInfo == null || !pTermInfo.res )
        {
            Log.e(TAG, "getAllStbPosition(), get data failed!");
            return -1;
        }

        return pTermInfo.PosiType;
    }

    public static EngineSetHelper.ResData setStbPosition(String termSN, int posCode, String pwd) {
        EngineSetHelper.ResData pRetData = new EngineSetHelper.ResData();

        // The password is checked by its own request first and is also sent again with the
        // position update.
        if (!validatePwd(termSN, pwd)) {
            pRetData.res = false;
            pRetData.desc = "密码不正确";
            return pRetData;
        }

        String setStbPosiUrl = PortalUrl.getSetStbPosiUrl();
        Map<String, String> params = new HashMap<>();
        if (termSN != null && !termSN.isEmpty())
            params.put("sn", termSN);
        if (pwd != null && !pwd.isEmpty())
            params.put("password", pwd);
        // A negative posCode omits "position" from the request entirely.
        if (posCode >= 0)
            params.put("position", String.valueOf(posCode));

        String retStr = HttpUtils.httpPost(setStbPosiUrl, params);
        Log.d(TAG, "setStbPosition(), retStr=" + retStr);
        if (retStr != null && retStr.contains("code")) {
            try {
                JSONObject jsonObject = new JSONObject(retStr);
                if (JsonUtils.chkBeanField(jsonObject, "code", "00000")) {
                    pRetData.res = true;
                } else {
                    // Failure text is read from the "message" field here, not from "data" as in
                    // the SN calls.
                    pRetData.desc = jsonObject.getString("message");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return pRetData;
    }

    /*
    验证终端密码的正确性
    @param termSN  : 终端的SerialNumber。为null或empty时直接返回false
    @param pwd     : 要验证的密码
    @return true表示密码正确, false表示密码错误
*/
    private static boolean validatePwd(String termSN, String pwd)
    {
        // Rejecting an empty SN locally avoids a server round trip that could not succeed.
        if(termSN == null || termSN.isEmpty()){
            Log.e(TAG, "validatePwd(), invalid param! termSn=" + termSN);
            return false;
        }

        String validatePasswdUrl = PortalUrl.getValidatePasswdUrl();
        if( validatePasswdUrl == null || validatePasswdUrl.isEmpty() ){
            Log.e(TAG, "validatePwd(), get url failed!");
            return false;
        }

        Map<String, String> params = new HashMap<>();
        params.put("sn", termSN);
        // A null password is sent as an empty string so the "password" key is always present.
        params.put("password", ( pwd == null ? "" : pwd ));

        String resStr = HttpUtils.httpPost(validatePasswdUrl, params);
        if ( resStr != null && resStr.contains("code") ) {
            try {
                JSONObject jsonObject = new JSONObject(resStr);
                // Exactly true for code "00000"; any other code, a parse error or a missing reply
                // gives false.
                return JsonUtils.chkBeanField(jsonObject, "code", "00000");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /*
    获取所有定义好了的终端位置信息
    @param termSn: 终端的SerialNumber。为null或empty时不附带sn参数
    */
    public static TermPositionData getAllPosiDatas(String termSn) {

        // Without an SN the request carries no parameters at all.
        Map<String, String> params = new HashMap<>();
        if (termSn != null && !termSn.isEmpty())
            params.put("sn", termSn);

        String url = PortalUrl.getAllTermPosiUrl();
        TermPositionData pRetData = new TermPositionData();

        String resStr = HttpUtils.httpGet(url, params);
        if (resStr != null && resStr.contains("code")) {
            try {
                JSONObject jsonObject = new JSONObject(resStr);
                if (JsonUtils.chkBeanField(jsonObject, "code", "00000")) {
                    pRetData.res = true;

                    JSONArray data = jsonObject.getJSONArray("data");
                    // An empty or missing "data" array leaves allPosition null, so callers must
                    // check it before iterating even when res is true.
                    if (data != null && data.length() > 0) {
                        pRetData.allPosition = new TermPosition[data.length()];
                        for (int i = 0; i < data.length(); i++) {
                            pRetData.allPosition[i] = new TermPosition();
                            JSONObject item = data.getJSONObject(i);
                            pRetData.allPosition[i].posCode = item.getInt("id");
                            pRetData.allPosition[i].posDesc = item.getString("posDesc");
                        }
                    }

                } else {
                    pRetData.res = false;
                }

                // A rejected code still returns a non-null object with res false, while a missing
                // reply or any parse failure, including one midway through the loop, ends at the
                // null return below.
                return pRetData;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /*
    获取机顶盒对应的终端信息
    */
    public static TermInfoData getTermInfo(String termSn) {
        // Never returns null: every failure path returns this object with res still false.
        TermInfoData pTermInfo = new TermInfoData();

        String url = PortalUrl.getTermInfoUrl();

        Map<String, String> params = new HashMap<>();
        if (termSn != null && !termSn.isEmpty())
            params.put("sn", termSn);

        String resStr = HttpUtils.httpGet(url, params);
        if (resStr != null && resStr.contains("code")) {
            try {
                JSONObject jsonObject = new JSONObject(resStr);
                if (JsonUtils.chkBeanField(jsonObject, "code", "00000")) {
                    pTermInfo.res = true;

                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    Log.d(TAG, "term info:\n" + dataObj.toString(2));
                    pTermInfo.TermId = dataObj.getInt("id");
                    pTermInfo.TermSn = dataObj.getString("sn");
                    pTermInfo.OnlineCount = dataObj.getInt("onlineCount");
                    // Only id, sn and onlineCount are read unconditionally; each optional field is
                    // read only when present and otherwise keeps its default (0 or null).
                    if(dataObj.has("posId")) { pTermInfo.PosiType = dataObj.getInt("posId"); }
                    if(dataObj.has("posDesc")) { pTermInfo.PosiDesc = dataObj.getString("posDesc"); }
                    if(dataObj.has("type")) { pTermInfo.Type = dataObj.getInt("type"); }
                    if(dataObj.has("name")) { pTermInfo.TermName = dataObj.getString("name"); }
                    if(dataObj.has("resolution")) { pTermInfo.Resolution = dataObj.getString("resolution"); }
                    if(dataObj.has("orientation")) { pTermInfo.Orientation = dataObj.getString("orientation"); }
                    // IndexUrl and MeetingSeatId are set only for non-empty values, so callers see
                    // null rather than "" for a blank entry.
                    if(dataObj.has("indexUrl")) {
                        if (!TextUtils.isEmpty(dataObj.getString("indexUrl"))) {
                            pTermInfo.IndexUrl = dataObj.getString("indexUrl");
                        }
                    }
                    if(dataObj.has("meetingSeatId")) {
                        if (!TextUtils.isEmpty(dataObj.getString("meetingSeatId"))) {
                            pTermInfo.MeetingSeatId = dataObj.getString("meetingSeatId");
                        }
                    }
                    if(dataObj.has("bindCode")) { pTermInfo.BindCode = dataObj.getString("bindCode"); }
                } else {
                    Log.d(TAG, "get term info fail. " + resStr);
                    pTermInfo.res = false;
                }

                return pTermInfo;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pTermInfo;
    }

    /*
    向服务器上报终端屏幕信息
     */
    public static boolean reportTermScreenInfo(Context ctx) {
        String sn = PreferenceUtils.getInstance(ctx).getTermSn();
        if( sn == null || sn.isEmpty() ) {
            Log.e(TAG, "reportTermScreenInfo(), invalid term sn!");
            return false;
        }

        // Get and correct screen info
        int orientation = PreferenceUtils.getInstance(ctx).getRequestedOrientation();
        AndroidUtils.correctScreenPixel(ctx.getResources().getDisplayMetrics());
        int scrWidth = GlobalData.scrWidth;
        int scrHeight = GlobalData.scrHeight;
        //--- 按请求的屏幕方向调整宽高
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            // Width and height are swapped so that they match the requested orientation. For
            // example, a 1080 by 1920 reading with landscape requested becomes "1920x1080", and
            // 1920 by 1080 with portrait requested becomes "1080x1920". Other orientation values
            // send the values unchanged.
            if (scrWidth < scrHeight) {
                int t = scrWidth;
                scrWidth = scrHeight;
                scrHeight = t;
            }
        } else if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            if (scrWidth > scrHeight) {
                int t = scrWidth;
                scrWidth = scrHeight;
                scrHeight = t;
            }
        }

        // Send report request by HttpPost
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        params.put("resolution", scrWidth + "x" + scrHeight);
        // The raw ActivityInfo orientation constant is sent as a decimal number.
        params.put("orientation", String.valueOf(orientation));

        String resStr = HttpUtils.httpPost(PortalUrl.getTermScreenInfoUrl(), params);
        if (resStr != null && resStr.contains("code")) {
            try {
                JSONObject jsonObject = new JSONObject(resStr);
                if (JsonUtils.chkBeanField(jsonObject, "code", "00000")) {
                    Log.d(TAG, "reportTermScreenInfo(), report success!");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "reportTermScreenInfo(), report fail! resStr=\"" + resStr + "\"");

        return false;
    }

    /*
    向服务器上报终端版本信息
     */
    public static boolean reportTermVersionsInfo(Context ctx) {
        PreferenceUtils pu = PreferenceUtils.getInstance(ctx);

        String sn = pu.getTermSn();
        if( sn == null || sn.isEmpty() ) {
            Log.e(TAG, "reportTermVersionsInfo(), invalid term sn!");
            return false;
        }

        // Missing preference entries are sent as empty strings rather than being left out.
        String portalApkDate = pu.getString(Constant.PREF_KEY_PortalApkUpdateDate, "");
        String portalGzipDate = pu.getString(Constant.PREF_KEY_PortalWpUpdateDate, "");

        String portalApkMd5 = pu.getString(Constant.PREF_KEY_PortalApkMD5, "");
        String portalGzipMd5 = pu.getString(Constant.PREF_KEY_PortalWpMD5, "");

        // Send report request by HttpPost
        Map<String, String> params = new HashMap<>(10);
        params.put("sn", sn);
        params.put("portalApkVersion", Version.getVersion());
        params.put("portalApkMd5", portalApkMd5);
        params.put("portalApkDate", portalApkDate);
        params.put("launcherApkVersion", Version.getVersionOfLauncher());
        // The web-page package version is the text of version.txt in the web-page directory, sent
        // as read.
        String versionFileFullName = PathCfg.getWebPage() + "/version.txt";
        String versionFileContent = FileUtils.readFromFile(versionFileFullName);
        params.put("portalPkgVersion", versionFileContent);
        params.put("portalPkgMd5", portalGzipMd5);
        params.put("portalPkgDate", portalGzipDate);
        String resStr = HttpUtils.httpPost(PortalUrl.getTermVersionsInfoUrl(), params);
        if (resStr != null && resStr.contains("code")) {
            try {
                JSONObject jsonObject = new JSONObject(resStr);
                if (JsonUtils.chkBeanField(jsonObject, "code", "00000")) {
                    Log.d(TAG, "reportTermVersionsInfo(), report success!");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "reportTermVersionsInfo(), report fail! resStr=\"" + resStr + "\"");

        return false;
    }

    /**
     * 向服务器上报存储空间信息
     * @param ctx 调用者环境上下文
     * @return 操作结果，true 表示成功，false 表示失败
     *
     * 该方法通过以下步骤上报终端存储空间信息到服务器：
     * 1. 从本地配置中读取终端SN
     * 2. 计算任务素材目录下各项的占用空间大小
     * 3. 获取存储根目录的磁盘容量信息
     * 4. 构建HTTP请求参数包含存储统计信息
     * 5. 通过POST请求上报到服务器
     * 6. 解析服务器响应判断上报是否成功
     */
    public static boolean reportTermStoreInfo(Context ctx) {
        // 从偏好设置获取终端SN，若不存在则返回错误
        PreferenceUtils pu = PreferenceUtils.getInstance(ctx);
        String sn = pu.getTermSn();
        if( sn == null || sn.isEmpty() ) {
            Log.e(TAG, "reportTermStoreInfo(), invalid term sn!");
            return false;
        }

        // 步骤1: 计算素材目录总大小
        File materialDir = new File(PathCfg.getDir4TaskMetarial());
        // Stays 0 when the material directory is absent or empty, so the report still goes out
        // with materialPersistSize "0".
        long dirSize = 0;
        if(materialDir.exists()) {
            File[] files = materialDir.listFiles();
            if(files != null && files.length > 0){
                // For example, two files of 100 and 250 bytes give 350. A subdirectory adds only
                // File.length() of the directory entry itself, not its contents.
                for (File file : files) {
                    // 只累加目录下直接子项的大小，不递归子目录
                    dirSize += file.length();
                }
            }
        }

        // 步骤2: 获取存储根目录磁盘信息
        String contentDir = PortableAPI.getInstance(ctx).getDirBasePath();
        StatFs statFs = new StatFs(contentDir);
        // Declared long so that the block-count products are computed in long arithmetic. For
        // example, 4096 bytes times 1,000,000 blocks gives 4,096,000,000, which does not overflow
        // int multiplication.
        long blockSize = statFs.getBlockSize();
        long totalSize = statFs.getBlockCount() * blockSize;
        long freeSize = statFs.getAvailableBlocks() * blockSize;

        // 步骤3: 构建HTTP POST请求参数
        Map<String, String> params = new HashMap<>(5);
        params.put("sn", sn);
        params.put("storeDir", contentDir);
        params.put("storeSize", String.valueOf(totalSize));
        params.put("storeRemainSize", String.valueOf(freeSize));
        params.put("materialPersistSize", String.valueOf(dirSize));

        // 步骤4: 发送上报请求并解析响应
        String resStr = HttpUtils.httpPost(PortalUrl.getTermStoreInfoUrl(), params);
        if (resStr != null && resStr.contains("code")) {
            try {
                JSONObject jsonObject = new JSONObject(resStr);
                if (JsonUtils.chkBeanField(jsonObject, "code", "00000")) {
                    Log.d(TAG, "reportTermStoreInfo(), report success!");
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.e(TAG, "reportTermStoreInfo(), report fail! resStr=\"" + resStr + "\"");
        return false;
    }

    static Pattern ipRePattern = Pattern.compile("^(?:(?:[01]?\\d{1,2}|2[0-4]\\d|25[0-5])\\.){3}(?:[01]?\\d{1,2}|2[0-4]\\d|25[0-5])\\b");
    public static boolean isIp(String value) {
        return ipRePattern.matcher(value).matches();
    }

    public static JSONObject getNewVersion(String termSN, String url, int iMaxTry){

        int iTry = 0;
        int iDelayInNextRetry;
        boolean bSucc = false;
        JSONObject jsonObject = null;

        do {
            // Query new version by HttpGet
            Map<String, String> params = new HashMap<>();
            params.put("sn", termSN);
            // Only an empty or null reply counts as no response; the third argument is passed
            // through to HttpUtils as given.
            String resStr = HttpUtils.httpGet(url, params, 3000 );
            if (resStr != null && !resStr.isEmpty() ) {
                try {
                    jsonObject = new JSONObject(resStr);
                    if( JsonUtils.chkBeanField(jsonObject, "code", "00000") ) {
                        Log.d(TAG, "getNewVersion(), response: \"" + resStr + "\"");
                        bSucc = true;
                    }
                    else
                        Log.e(TAG, "getNewVersion(), invalid json response");
                } catch (Exception e) {
                    Log.e(TAG, "getNewVersion(), meet exception! e=" + e.getMessage());
                }
            }
            else  // 请求失败或无响应
                Log.e(TAG, "getNewVersion(), invalid or empty response");

            // A reply that parses but carries a non-"00000" code is retried like a missing reply.
            if( bSucc )
                break;

            // 重试处理
            iTry++;
            // iMaxTry counts total requests. With 3 there are at most three requests and two
            // sleeps, and with 0 or less the first failure returns null. Exhaustion returns null
            // even if a non-success JSON object was parsed.
            if (iTry >= iMaxTry) {
                Log.e(TAG, "getNewVersion(), try too many times! MaxTryCnt=" + iMaxTry);
                return null;
            }
            // Delay grows with each attempt plus 0-2999 ms of jitter. After the first failure it
            // is 1000-3999 ms, and after the second 2000-4999 ms.
            iDelayInNextRetry = iTry * 1000 + new Random().nextInt(3000);
            try {
                // An interrupted sleep is swallowed and the next request is sent at once.
                Thread.sleep(iDelayInNextRetry);
            } catch (Exception e) {
            }
        } while(true); // end do{}while(true)

        return jsonObject;
    }

}
