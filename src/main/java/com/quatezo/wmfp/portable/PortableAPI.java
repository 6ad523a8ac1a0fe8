/*
 * Picks and caches one process-wide device adapter, then gives callers device-specific operations
 * such as reboot, power scheduling, settings package lookup and storage paths. getInstance chooses
 * the concrete subclass first from the serial number prefix, then from android.os.Build fields,
 * and falls back to DummyApi. It returns null only when no instance exists yet and the context is
 * null. Later calls reuse the cached instance and only swap its mContext, which the storage logic
 * here and the subclasses' broadcasts depend on. Methods with bodies here are defaults that
 * subclasses override when their hardware supports more.
 */
package com.quatezo.wmfp.portable;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.data.TermPowerOnOff;
import com.quatezo.wmfp.portable.coship.CoshipPortableAPI_03;
import com.quatezo.wmfp.portable.coship.CoshipPortableAPI_04;
import com.quatezo.wmfp.portable.gp.RK3288PortableAPI;
import com.quatezo.wmfp.portable.gp.RK3328PortableAPI;
import com.quatezo.wmfp.portable.konka.KonkaPortableAPI_02;
import com.quatezo.wmfp.portable.shuguan.GangGuanPortableAPI;
import com.quatezo.wmfp.portable.shuguan.Mstar358PortableAPI;
import com.quatezo.wmfp.portable.smdt.MBox203PortableAPI;
import com.quatezo.wmfp.utils.AndroidProperties;
import com.quatezo.wmfp.utils.PreferenceUtils;

import java.util.List;

public abstract class PortableAPI {
    private static final String TAG = "PortableAPI";
    /**
     * Context used for the cache dir lookup and for broadcasts; getInstance replaces it with any
     * later non-null context that differs, so the most recent caller's context wins.
     */
    protected Context mContext = null;

    private static PortableAPI sInstance;

    public static PortableAPI getInstance(Context context) {
        if (sInstance != null) {
            if (context != null && context != sInstance.mContext) {
                sInstance.mContext = context;
            }
            return sInstance;
        }

        // Double-checked creation: a thread that waited on the lock finds the instance already
        // built and goes straight to the return.
        synchronized (PortableAPI.class) {
            if (sInstance == null) {
                // Nothing is cached on this path, so a later call that passes a context can still
                // build the instance.
                if (context == null) {
                    Log.e(TAG, "getInstance(), invalid param! context=" + context);
                    return null;
                }

                String termSn = null;
                PreferenceUtils preferUtil = PreferenceUtils.getInstance(context);
                if (preferUtil != null) {
                    termSn = preferUtil.getTermSn();
                }

                // get sn from os env
                String stbSn = AndroidProperties.getInstance().getStbSN();

                // The system property serial wins, and the stored preference serial is used only
                // when the property is null or empty; for example, an empty stbSn and a termSn
                // starting with "03" select CoshipPortableAPI_03.
                String sn = TextUtils.isEmpty(stbSn) ? termSn : stbSn;
                Log.d(TAG, "getInstance(), termSn:" + termSn + ", stbSn:" + stbSn + ", sn:" + sn);

                // A null, empty or "01"-prefixed serial picks no class here, and an unknown prefix
                // falls to the ro.build.product check, which can also leave sInstance null for the
                // build checks below.
                if (sn != null && !sn.isEmpty() && !sn.startsWith("01")) {
                    if (sn.startsWith("02")) {
                        sInstance = new KonkaPortableAPI_02();
                    } else if (sn.startsWith("03")) {
                        sInstance = new CoshipPortableAPI_03();
                    } else if (sn.startsWith("04")) {
                        sInstance = new CoshipPortableAPI_04();
                    } else if (sn.startsWith("05")) {
                        sInstance = new GangGuanPortableAPI();
                    } else {
                        // distinguish by product name
                        String productModel = AndroidProperties.getInstance().get("ro.build.product", "");
                        if ("wing-mbox203".equals(productModel)) {
                            sInstance = new MBox203PortableAPI();
                        }
                    }
                }

                // Each Build field becomes "" when null, so the equals and contains checks below
                // cannot throw.
                String manufacturer = Build.MANUFACTURER != null? Build.MANUFACTURER : "";
                String model = Build.MODEL != null? Build.MODEL : "";
                String brand = Build.BRAND != null? Build.BRAND : "";
                String board = Build.BOARD != null? Build.BOARD : "";
                String device = Build.DEVICE != null? Build.DEVICE : "";
                String hardware = Build.HARDWARE != null? Build.HARDWARE : "";
                String product = Build.PRODUCT != null? Build.PRODUCT : "";
                String type = Build.TYPE != null? Build.TYPE : "";
                Log.d(TAG, "getInstance(), try to distinguish by os build info. manufacturer=" + manufacturer
                        + ", model=" + model + ", brand=" + brand + ", board=" + board + ", device=" + device
                        + ", hardware=" + hardware + ", product=" + product + ", type=" + type);

                // try to distinguish by os build info, only when the serial picked no class
                if (sInstance != null) {
                    // kept: the serial decides first
                } else if ("rk3288".equals(device) && "ZC-328".equals(model)) {
                    // Order matters: device "rk3288" with model "ZC-328" gets this class, and only
                    // otherwise does a model of "rk3288" fall to GangGuanPortableAPI.
                    sInstance = new RK3288PortableAPI();
                } else if ("rk3288".equals(model)) {
                    sInstance = new GangGuanPortableAPI();
                } else if ("MStar Android TV".equals(model)) {
                    sInstance = new Mstar358PortableAPI();
                }
                // rockchip with 3328
                else if ("rockchip".equals(manufacturer) && device.contains("rk3328")) {
                    sInstance = new RK3328PortableAPI();
                }

                // DummyApi is the catch-all, so from here on sInstance is non-null.
                if (sInstance == null) {
                    Log.d(TAG, "getInstance(), instantiate DummyApi !!!!!!!!!!!!");
                    sInstance = new DummyApi();
                }

                if (sInstance != null) {
                    Log.d(TAG, "getInstance(), instantiate " + sInstance.getClass().getName());
                    // The context is attached only after construction, so subclass constructors
                    // cannot rely on mContext.
                    sInstance.mContext = context;
                }
            }
        }
        return sInstance;
    }


    public abstract String getSoftwareVersion();

    public abstract boolean rebootTerm();
    /**
     * 在sdcard路径与应用cache路径中选择总容量较大的一个作为基本存放路径
     */
    public String getDirBasePath() {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        // Without a context the fixed data path is measured instead.
        String dataPath = mContext != null ?
                mContext.getCacheDir().getAbsolutePath() : "/data/data/com.quatezo.wmfp.portal";

        // 优先将总容量比较大的某个作为基本存放点
        StatFs sStatFs = new StatFs(sdcardPath);
        // Total size, not free space: block count times block size, so 1,000,000 blocks of 4096
        // bytes give 4,096,000,000 bytes.
        long sdcardSz = sStatFs.getBlockCountLong()*sStatFs.getBlockSizeLong();

        sStatFs = new StatFs(dataPath);
        long dataSz = sStatFs.getBlockCountLong()*sStatFs.getBlockSizeLong();

        Log.d(TAG, "getDirBasePath(), dataPath=" + dataPath + ", sdcardPath=" + sdcardPath
                + ", sdcardSize=" + sdcardSz + ", dataSize=" + dataSz);

        // Ties go to the sdcard path because the test is strict: 8 GB against 8 GB picks the
        // sdcard, 4 GB against 16 GB picks the cache dir.
        String cachePath = sdcardSz < dataSz? dataPath : sdcardPath;
        Log.d(TAG, "getDirBasePath(), cachePath = " + cachePath);
        // A fixed subdirectory is appended to the chosen root; this method does not create it.
        return cachePath + "/tvbz/wmfp";

    }

    public abstract String[] getSettingPkgInfo();

    /**
     * Default for hardware without schedule support: nothing is applied, and false tells the
     * caller so.
     */
    public boolean setPowerOnOff(List<TermPowerOnOff> termPowerOnOffs) {
        Log.w(TAG, "setPowerOnOff(), not support! termPowerOnOffs=" + termPowerOnOffs);
        return false;
    }

    /**
     * Returns one shell line of ';'-separated commands whose outputs go to relative file names, so
     * the caller must run it from the directory meant to collect them.
     */
    public String getFetchDebugInfoShellCmds() {
        StringBuffer sb = new StringBuffer();
        // Each copy is guarded by an ls piped to grep, so cp runs only when a tombstone or traces
        // entry is listed.
        sb.append("(busybox ls /data/tombstones | busybox grep -i tombstone) && busybox cp -rfp /data/tombstones .; ")
                .append("(busybox ls /data/anr | busybox grep -i traces) && busybox cp -rfp /data/anr .; ")
                .append("logcat -v time -d -f logcat; ")
                .append("cat /proc/meminfo > meminfo; ")
                .append("cat /proc/mounts > mount; ")
                .append("top -n 1 -d 0 -s rss > top; ")
                .append("ps > ps; ")
                .append("busybox df -h > df; ")
                .append("busybox ifconfig > ifconfig; ")
                .append("ping -i 0 -c 20 -w 4 -W 2 " + PortalUrl.getServerIp() + " > pingLocalServer; ")
                .append("ping -i 0 -c 20 -w 4 -W 2 baidu.com > pingBaidu; ")
                .append("busybox md5sum /system/app/* > appSystemMd5; ")
                .append("busybox ls -lh /system/app > appSystemInfo; ")
                .append("busybox md5sum /data/app/* > appDataMd5; ")
                .append("busybox ls -lh /data/app > appDataInfo; ")
                .append("getprop > getprop; ")
        ;
        return sb.toString();
    }

    /**
     * Null by default, so callers must handle null; the two gp subclasses return fixed package
     * lists.
     */
    public List<String> getPackageNameList() {
        return null;
    }


}
