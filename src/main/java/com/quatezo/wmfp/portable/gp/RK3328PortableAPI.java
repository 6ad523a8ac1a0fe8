/*
 * Sets a board's power schedule by broadcasting a JSON-like text to a settings receiver.
 * setPowerOnOff turns each enabled TermPowerOnOff with well-formed times into one entry of wake-up
 * and sleep times plus the weekdays its type selects, using the dayOfWeeks array for single days.
 * Storage uses the external storage root whenever it has a path, instead of comparing capacities
 * as the base class does.
 */
package com.quatezo.wmfp.portable.gp;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.quatezo.wmfp.data.TermPowerOnOff;
import com.quatezo.wmfp.portable.PortableAPI;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class RK3328PortableAPI extends PortableAPI {
    private static final String TAG = "RK3328PortableAPI";

    // day names indexed by type 1-7 (monday to sunday)
    final String[] dayOfWeeks = {"monday","tuesday","wednesday","thursday","friday","saturday","sunday"};

    @Override
    public String getSoftwareVersion() {
        return "RK3328PortableAPI";
    }

    @Override
    public String getDirBasePath() {
        String sdcardPath = Environment.getExternalStorageDirectory().getPath();
        // External storage wins whenever its path is non-empty; the files dir and the fixed path
        // are only fallbacks, and the files dir lookup needs mContext.
        if (sdcardPath != null && sdcardPath.length() > 0) return sdcardPath + "/tvbz";
        
        String dataPath = mContext.getApplicationContext().getFilesDir().getAbsolutePath();
        if (dataPath != null && dataPath.length() > 0) return dataPath + "/tvbz";
        
        return "/data/data/tvbz";
    }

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
    public boolean setPowerOnOff(List<TermPowerOnOff> termPowerOnOffs) {
        Log.d(TAG, "setPowerOnOff(), termPowerOnOffs=" + termPowerOnOffs);
        String msg;
        if (termPowerOnOffs == null || termPowerOnOffs.isEmpty()) {
            // An empty or null list still sends a message, with an empty settings array, so the
            // receiver gets a schedule with no entries.
            msg = "{checkSwitch:true,type:0,settings:[]}";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("{checkSwitch:true,type:0,settings:[");
            boolean first = true;
            for (TermPowerOnOff powerOnOff : termPowerOnOffs) {
                // A null or 0 flag skips the entry; any other value counts as enabled.
                if (powerOnOff.getIsEnabled() == null || powerOnOff.getIsEnabled() == 0) {
                    continue;
                }
                // Both times must be H:M with one or two digits per part, so sleep "22:30" with
                // wake-up "7:5" passes while "22:30:00" is skipped; this also ensures each split
                // below yields two parseable numbers.
                if (!(powerOnOff.getSleepTime() + " " + powerOnOff.getWakeupTime()).matches("\\d{1,2}:\\d{1,2} \\d{1,2}:\\d{1,2}")) {
                    continue;
                }
                Integer type = powerOnOff.getType();
                // 将字符串格式的时间转换为hour和minute
                String sleepHourMin[] = powerOnOff.getSleepTime().split(":");
                String wakeUpHourMin[] = powerOnOff.getWakeupTime().split(":");
                Integer sleepHour = Integer.parseInt(sleepHourMin[0]);
                Integer sleepMin = Integer.parseInt(sleepHourMin[1]);
                Integer wakeUpHour = Integer.parseInt(wakeUpHourMin[0]);
                Integer wakeUpMin = Integer.parseInt(wakeUpHourMin[1]);

                // 拼装格式化字符串
                if (first) {
                    first = false;
                } else {
                    sb.append(",");
                }

                // Zero padding normalizes the times: a wake-up of 7:5 becomes "07:05".
                String setting = String.format(Locale.ENGLISH, "{switch:true,wakeupTime:\"%02d:%02d\",sleepTime:\"%02d:%02d\",week:", wakeUpHour, wakeUpMin, sleepHour, sleepMin);
                sb.append(setting);

                // type是任务类型，0指每天，1-7指的是周一至周日，8是周一到周五，9双休
                if (type == 0) { // 0代表每天
                    sb.append("[\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\",\"saturday\",\"sunday\"]}");
                } else if (type >= 1 && type <= 7) {
                    // Type 3 reads dayOfWeeks[2] and appends ["wednesday"].
                    sb.append("[\"").append(dayOfWeeks[type - 1]).append("\"]}");
                } else if (type == 8) {
                    sb.append("[\"monday\",\"tuesday\",\"wednesday\",\"thursday\",\"friday\"]}");
                } else if (type == 9) {
                    sb.append("[\"saturday\",\"sunday\"]}");
                }
            }
            // Closes the settings array and the outer object opened before the loop.
            sb.append("]}");
            msg = sb.toString();
        }

        Log.w(TAG, "setPowerOnOff(), msg=" + msg);
        try {
            Intent intent = new Intent("com.zhsd.setting.POWER_ON_OFF_TIMER");
            intent.putExtra("data", msg);
            intent.putExtra("owner", "0");
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public List<String> getPackageNameList() {
        return Arrays.asList("com.zc.changebootanimation", "android_serialport_api.sample");
    }
}
