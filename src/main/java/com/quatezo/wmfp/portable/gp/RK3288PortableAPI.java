/*
 * Adapts GangGuanPortableAPI for one board: reboot and shutdown go out as broadcasts, and power
 * scheduling splits into a wake-up delay written over a serial port and a software shutdown timer.
 * setPowerOnOff keeps both the serial helper and the Timer across calls, so each call replaces the
 * previous shutdown schedule.
 */
package com.quatezo.wmfp.portable.gp;

import android.content.Intent;
import android.util.Log;

import com.quatezo.wmfp.portable.shuguan.GangGuanPortableAPI;
import com.quatezo.wmfp.utils.DateUtils;
import com.quatezo.wmfp.utils.InverseCall;
import com.calrorix.util.PowerOnUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class RK3288PortableAPI extends GangGuanPortableAPI {
    private static final String TAG = "RK3288PortableAPI";

    /**
     * Created on first use with a non-null on time and kept for later power-on writes.
     */
    private PowerOnUtils mPowerOnUtils;
    /**
     * Holds only the current shutdown schedule.
     */
    private Timer mTimer;

    @Override
    public boolean rebootTerm() {
        Intent intent = new Intent("android.intent.action.REBOOT");
        intent.putExtra("nowait", 1);
        intent.putExtra("interval", 1);
        intent.putExtra("window", 0);
        mContext.sendBroadcast(intent);
        return true;
    }

    @Override
    public String[] getSettingPkgInfo() {
        return new String[]{ "com.android.settings", "com.android.settings.Settings" };
    }

    @Override
    protected boolean setPowerOnOff(Date on, Date off, boolean isAutoClose) {
        Log.w(TAG, "setPowerOnOff(), on:" + DateUtils.formatDate(on) + ", off:" + DateUtils.formatDate(off)
        + ", now:" + DateUtils.formatDate(new Date()));

        if (on != null) {
            // The serial port is opened lazily on the first non-null on time, and again on the
            // next call after an open that failed.
            if (mPowerOnUtils == null) {
                mPowerOnUtils = new PowerOnUtils();
                try {
                    if (mPowerOnUtils.openSerialPort(5) == null) {
                        mPowerOnUtils = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            // Wake-up is given in whole seconds from now, truncated: an on time 90.7 s ahead gives
            // 90, and a past on time gives a negative value that is passed on unchanged.
            long delta = (on.getTime() - new Date().getTime()) / 1000;
            Log.d(TAG, "setPowerOnOff(), after " + delta + "s to power on");
            if (mPowerOnUtils != null) {
                mPowerOnUtils.writeOnTimeToMC(1, delta);
            }
        }

        // 关机采用软件定时器，到时广播关机
        if (mTimer != null) {
            // The old timer is cancelled on every call, so passing off as null clears any pending
            // shutdown.
            Log.d(TAG, "setPowerOnOff(), cancel shutdown timer");
            mTimer.cancel();
            mTimer = null;
        }
        if (off != null) {
            Log.d(TAG, "setPowerOnOff(), set shutdown timer for " + DateUtils.formatDate(off));
            // A fresh Timer is needed because a cancelled Timer cannot schedule again; an off time
            // already in the past fires at once.
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    shutDown();
                }
            }, off);
        }

        return true;
    }

    /**
     * Runs on the Timer's background thread, not the caller's thread; it asks InverseCall to
     * invoke "ShowToast" with a message before sending the shutdown broadcast.
     */
    private void shutDown() {
        Log.d(TAG, "shutDown(), enter to broadcast to shutdown");
        InverseCall.callMethod("ShowToast", "关机 （定时任务）");
        Intent intent = new Intent();
        intent.setAction("wits.com.simahuan.shutdown");
        mContext.sendBroadcast(intent);
    }

    @Override
    public List<String> getPackageNameList() {
        return Arrays.asList("com.zc.changebootanimation", "android_serialport_api.sample", "com.xinshuru.inputmethod");
    }

    @Override
    public String getSoftwareVersion() {
        return "RK3288PortableAPI";
    }
}
