/*
 * Adapts the portable device hooks to a device family whose reboot and scheduled power on/off are
 * requested by system broadcasts. setPowerOnOff turns a list of schedule rows into candidate
 * trigger dates for today and tomorrow, drops those already past, and passes the earliest power-on
 * and power-off date to the protected overload, which packs them into int arrays on one broadcast.
 * The list-based method keeps no state between calls; each call recomputes from the whole list and
 * replaces the previous schedule. Subclasses reuse this scheduling and override the reboot and
 * settings hooks.
 */
package com.quatezo.wmfp.portable.shuguan;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.quatezo.wmfp.data.TermPowerOnOff;
import com.quatezo.wmfp.portable.PortableAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class GangGuanPortableAPI extends PortableAPI {

    private static final String TAG = "GangGuanPortableAPI";

    @Override
    public String getDirBasePath() {
        // Tries external storage first, then the app's private files directory, and only then a
        // fixed path, always appending "/tvbz" to the first two.
        String dir = Environment.getExternalStorageDirectory().getPath();
        if (dir != null && dir.length() > 0)
            return dir + "/tvbz";

        dir = mContext.getApplicationContext().getFilesDir().getAbsolutePath();
        if (dir != null && dir.length() > 0) {
            return dir + "/tvbz";
        }

        return "/data/data/tvbz";
    }

    @Override
    public boolean rebootTerm() {
        final Intent intent = new Intent(Intent.ACTION_REBOOT);
        intent.putExtra("nowait", 1);
        intent.putExtra("interval", 1);
        intent.putExtra("window", 0);
        // A broadcast is sent rather than an activity started, so true only means the intent went
        // out, not that any receiver rebooted.
        mContext.sendBroadcast(intent);
        return true;
    }

    @Override
    public String[] getSettingPkgInfo() {
        return new String[]{"com.android.settings", "com.android.settings.Settings"};
    }

    @Override
    public boolean setPowerOnOff(List<TermPowerOnOff> termPowerOnOffList) {
        final List<Date> onDateList = new ArrayList<>();
        final List<Date> offDateList = new ArrayList<>();

        // A null or empty list skips straight to the end, where both dates are null and a
        // disabling broadcast is sent.
        if (termPowerOnOffList != null && !termPowerOnOffList.isEmpty()) {
            for (TermPowerOnOff termPowerOnOff : termPowerOnOffList) {
                Integer isEnabled = termPowerOnOff.getIsEnabled();
                if (isEnabled == null || isEnabled == 0) {
                    // 不开启当前的定时任务
                    continue;
                }
                Integer type = termPowerOnOff.getType();

                final String sleepTime = termPowerOnOff.getSleepTime();
                final String wakeupTime = termPowerOnOff.getWakeupTime();
                // A row whose times are not "H:m" is skipped.
                if (!(sleepTime + " " + wakeupTime).matches("\\d{1,2}:\\d{1,2} \\d{1,2}:\\d{1,2}")) {
                    continue;
                }

                // The regex above guarantees exactly two digit groups per time, so these splits
                // and the parseInt calls below cannot fail.
                String[] st = sleepTime.split(":");
                String[] wt = wakeupTime.split(":");

                // The regex does not check ranges, so a value like "25:70" gets through and
                // Calendar's default lenient mode rolls it into the next hour or day.
                Integer sleepHour = Integer.parseInt(st[0]);
                Integer sleepMin = Integer.parseInt(st[1]);
                Integer wakeupHour = Integer.parseInt(wt[0]);
                Integer wakeupMin = Integer.parseInt(wt[1]);
                if (sleepHour == null || sleepMin == null || wakeupHour == null || wakeupMin == null || type == null) {
                    continue;
                }

                // Index 0 is the sleep time and index 1 the wakeup time; the list chosen below
                // depends on this order.
                int[][] timeArr = {{sleepHour, sleepMin}, {wakeupHour, wakeupMin}};
                for (int i = 0; i < timeArr.length; i++) {
                    int[] time = timeArr[i];
                    final Date date = new Date();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    int nowDay = calendar.get(Calendar.DAY_OF_WEEK);
                    // DAY_OF_WEEK runs 1..7, so Saturday (7) is followed by Sunday (1)
                    int nextDay = nowDay % 7 + 1;

                    // Seconds and milliseconds keep the current time's values, so a trigger is not
                    // aligned to the whole minute.
                    calendar.set(Calendar.HOUR_OF_DAY, time[0]);
                    calendar.set(Calendar.MINUTE, time[1]);

                    // Wakeup times are power-on triggers and sleep times are power-off triggers.
                    List<Date> triggerTime = i == 1 ? onDateList : offDateList;
                    // 每天
                    if (type == 0) {
                        triggerTime.add(calendar.getTime());
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                        triggerTime.add(calendar.getTime());
                    }
                    // 周一
                    else if (type == 1 || type == 8) {
                        addTriggerTime(triggerTime, calendar, nowDay, nextDay, 2);
                    }
                    // 周二
                    if (type == 2 || type == 8) {
                        addTriggerTime(triggerTime, calendar, nowDay, nextDay, 3);
                    }
                    // 周三
                    if (type == 3 || type == 8) {
                        addTriggerTime(triggerTime, calendar, nowDay, nextDay, 4);
                    }
                    // 周四
                    if (type == 4 || type == 8) {
                        addTriggerTime(triggerTime, calendar, nowDay, nextDay, 5);
                    }
                    // 周五
                    if (type == 5 || type == 8) {
                        addTriggerTime(triggerTime, calendar, nowDay, nextDay, 6);
                    }
                    // 周六
                    if (type == 6 || type == 9) {
                        addTriggerTime(triggerTime, calendar, nowDay, nextDay, 7);
                    }
                    // 周日
                    if (type == 7 || type == 9) {
                        addTriggerTime(triggerTime, calendar, nowDay, nextDay, 1);
                    }
                }
            }
        }

        // Dates already before now are removed so that sorting below picks the next upcoming
        // trigger.
        filter(onDateList);
        filter(offDateList);

        Date onDate = null;
        Date offDate = null;
        // Sorting ascending makes element 0 the earliest remaining date; with on dates tomorrow
        // 07:00 and today 18:00, onDate becomes today 18:00.
        if (!onDateList.isEmpty()) {
            Collections.sort(onDateList);
            onDate = onDateList.get(0);
        }
        if (!offDateList.isEmpty()) {
            Collections.sort(offDateList);
            offDate = offDateList.get(0);
        }

        // Only when no future date exists in either list is the schedule switched off; a single
        // null date is still sent as enabled.
        if (onDate == null && offDate == null) {
            setPowerOnOff(null, null, false);
        } else {
            setPowerOnOff(onDate, offDate, true);
        }
        return true;
    }

    /**
     * Adds the calendar's time when the target weekday is tomorrow (after moving the calendar one
     * day forward) or today; other weekdays add nothing. The calendar is changed in place, so
     * later calls for the same row see the shifted date.
     */
    private void addTriggerTime(List<Date> triggerTimes, Calendar calendar, int nowDay, int nextDay, int day) {
        if (day == nextDay) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            triggerTimes.add(calendar.getTime());
        } else if (day == nowDay) {
            triggerTimes.add(calendar.getTime());
        }
    }

    /**
     * Removes in place through the iterator, since removing from the list while iterating with
     * for-each would throw ConcurrentModificationException.
     */
    private void filter(List<Date> dateList) {
        if (dateList.isEmpty()) {
            return;
        }
        Iterator<Date> iterator = dateList.iterator();
        final Date now = new Date();
        while (iterator.hasNext()) {
            Date date = iterator.next();
            if (date.before(now)) {
                iterator.remove();
            }
        }
    }

    /**
     * 设置定时开关机的时间
     *
     * @param onDate  开机时间
     * @param offDate 关机时间
     * @param enabled 开启或者关闭
     * @return true设置成功，false设置失败
     */
    protected boolean setPowerOnOff(Date onDate, Date offDate, boolean enabled) {
        Log.d(TAG, "setPowerOnOff(), onDate=" + onDate + ", offDate=" + offDate + ", enable=" + enabled);

        try {
            final Intent intent = new Intent("android.intent.action.setpoweronoff");

            if (onDate != null) {
                // Date's getters count years from 1900 and months from 0, hence the offsets; a
                // date in March of year 2000 gives getYear 100 and getMonth 2, packed as 2000 and
                // 3.
                final int[] timeon = new int[]{onDate.getYear() + 1900, onDate.getMonth() + 1, onDate.getDate(), onDate.getHours(), onDate.getMinutes()};
                intent.putExtra("timeon", timeon);
            }
            if (offDate != null) {
                final int[] timeoff = new int[]{offDate.getYear() + 1900, offDate.getMonth() + 1, offDate.getDate(), offDate.getHours(), offDate.getMinutes()};
                intent.putExtra("timeoff", timeoff);
            }

            // The enable flag is always sent, so a call with both dates null still tells the
            // receiver to turn the schedule off.
            intent.putExtra("enable", enabled);
            mContext.sendBroadcast(intent);

            // True only means the broadcast was sent; false is returned only when building or
            // sending the intent throws.
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return false;
    }

    @Override
    public String getSoftwareVersion() {
        // Returns the class tag string instead of a version read from the device.
        return TAG;
    }


}
