/*
 * Converts between Modified Julian Day numbers, calendar dates and BCD-packed times, and caches an
 * Mjd for today's local date that an hourly task scheduled in the static initializer replaces. The
 * two synchronized methods decode an MJD and a BCD time through the nested Mjd and HmsBcd classes,
 * then write the result into a Calendar. Both share the lazily created UTC calendar in
 * mUtcCalendar.
 */
package com.quatezo.wmfp.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.TimerTask;

public final class TimeUtils {
    public static final int MjdMinimumValue = 40000;

    /**
     * Created on first use by either synchronized method and then reused; getCalendarFromMjdHmsbcd
     * hands out this same object when tz is null, so a caller must read it before the next call
     * resets its fields.
     */
    private static Calendar mUtcCalendar = null;

    private static Mjd sCurMjd = new Mjd(new Date());

    // Refresh the cached mjd every hour at minute 1, so one run falls at 00:01
    static {
        Calendar calendar = Calendar.getInstance();
        // The first run is tomorrow at 00:01 local time, so the new Date already falls on the new
        // day; later runs repeat every hour, so a daylight-saving change of the clock still leaves
        // a run at 00:01.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 1);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Date date = calendar.getTime();
        CmnTimer.getInstance().scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                sCurMjd = new Mjd(new Date());
            }
        }, date, 1000L * 60 * 60);
    }

    /**
     * Returns the cached value instead of reading the clock, so between midnight and the 00:01 run
     * it still holds the previous day's date.
     */
    public static Mjd getCurrentMjd() {
        if (sCurMjd != null) {
            return sCurMjd;
        } else {
            return  sCurMjd = new Mjd(new Date());
        }
    }

    /**
     * Uses the shared UTC calendar when tz is null, otherwise a new instance for tz; for example
     * mjd_ 51544 with hmsbcd_ 0x123456 and a null tz gives 2000-01-01 12:34:56 UTC.
     */
    public static synchronized Calendar getCalendarFromMjdHmsbcd(int mjd_, int hmsbcd_, TimeZone tz) {
        Mjd mjd = new Mjd(mjd_);
        HmsBcd hmsbcd = new HmsBcd(hmsbcd_);
        Calendar calendar;
        if (tz == null) {
            if (mUtcCalendar == null) {
                mUtcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            }
            calendar = mUtcCalendar;
        } else {
            calendar = Calendar.getInstance(tz);
        }

        // Calendar months are zero-based, hence the minus one; a default lenient calendar rolls an
        // out-of-range decoded value such as hour 25 into the next day instead of throwing.
        calendar.set(Calendar.YEAR, mjd.year);
        calendar.set(Calendar.MONTH, mjd.month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, mjd.day);
        calendar.set(Calendar.HOUR_OF_DAY, hmsbcd.hour);
        calendar.set(Calendar.MINUTE, hmsbcd.minute);
        calendar.set(Calendar.SECOND, hmsbcd.second);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    public static synchronized long getEventBeginTime(int mjd_, int hmsbcd_) {
        if (mUtcCalendar == null) {
            mUtcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        }

        Mjd mjd = new Mjd(mjd_);
        HmsBcd hmsbcd = new HmsBcd(hmsbcd_);

        mUtcCalendar.set(mjd.year, mjd.month - 1, mjd.day, hmsbcd.hour, hmsbcd.minute, hmsbcd.second);
        // The six-argument set leaves milliseconds untouched, so without this line the result
        // would keep a leftover sub-second part.
        mUtcCalendar.set(Calendar.MILLISECOND, 0);

        return mUtcCalendar.getTimeInMillis();
    }

    public static final class Mjd {
        public final int year;
        public final int month;   // 1~12
        public final int day;     // 1~31
        public final int mjd;

        public Mjd(int mjd_) {
            mjd = mjd_;
            final int[] ymd = getYMDFromMjd(mjd);
            year = ymd[0];
            month = ymd[1];
            day = ymd[2];
        }

        public Mjd(int year_, int month_, int day_) {
            year = year_;
            month = month_;
            day = day_;
            mjd = getMjdFromYMD(year, month, day);
        }

        /**
         * { year = 1900 + date.getYear(); month = date.getMonth() + 1; day = date.getDate(); }
         */
        @SuppressWarnings("deprecation")
        public Mjd(final Date date) {
            // The deprecated Date getters read the date in the default time zone, so this is the
            // local calendar date.
            this(date.getYear() + 1900, date.getMonth() + 1, date.getDate());
        }

        public static int getMjdFromYMD(final int year, final int month, final int day) {
            // January and February count as months 13 and 14 of the previous year
            int L;
            if (month == 1 || month == 2) {
                L = 1;
            } else {
                L = 0;
            }

            // Example for 2000-01-01: L is 1, so 1 + 14956 + 99 * 36525 / 100 (36159) + 14 *
            // 306001 / 10000 (428) = 51544, each division truncating.
            return day + 14956 +
                    (year - 1900 - L) * 36525 / 100 +
                    (month + 1 + L * 12) * 306001 / 10000;
        }

        public static int getMjdFromDate(final Date date) {
            return getMjdFromYMD(date.getYear() + 1900, date.getMonth() + 1, date.getDate());
        }

        public static int[] getYMDFromMjd(int mjdl) {
            int[] ymd = new int[3];
            if (mjdl < 15079) {
                mjdl += 65536;
            }

            // Example for 51544: y = 3646580 / 36525 = 99, yd = 36159, n = 4289000 / 306001 = 14,
            // so L is 1, giving year 2000, month 1 and day 51544 - 14956 - 36159 - 428 = 1.
            long y = (mjdl * 100 - 1507820) / 36525;
            long yd = 36525L * y / 100L;

            long n = (mjdl * 10000 - 149561000 - yd * 10000L) / 306001L;

            long L = 0;
            // n of 14 or 15 marks January or February, which count in the previous year, so the
            // year goes up by one and twelve comes off the month.
            if (n == 14 || n == 15) {
                L = 1;
            }

            ymd[0] = (int) (y + L) + 1900;
            ymd[1] = (int) (n - 1 - 12 * L);
            ymd[2] = (int) (mjdl - 14956 - yd - n * 306001L / 10000L);

            return ymd;
        }
    }

    public static final class HmsBcd {
        public final int hour;    //0~23
        public final int minute;  //0~59
        public final int second;  //0~59
        public final int hmsBcd;

        public HmsBcd(int hmsBcd_) {
            hmsBcd = hmsBcd_;
            final int hbcd = (hmsBcd >>> 16) & 0xFF;
            final int mbcd = (hmsBcd >>> 8) & 0xFF;
            final int sbcd = (hmsBcd >>> 0) & 0xFF;
            // The high nibble is the tens digit and the low nibble the units, so 0x123456 gives
            // 12, 34 and 56; a nibble above 9 just adds, so 0x1A reads as 20.
            hour = ((hbcd >>> 4) & 0xF) * 10 + (hbcd & 0xF);
            minute = ((mbcd >>> 4) & 0xF) * 10 + (mbcd & 0xF);
            second = ((sbcd >>> 4) & 0xF) * 10 + (sbcd & 0xF);
        }

        public static int[] getHMSFromBcd(final int hmsBcd) {
            final int hbcd = (hmsBcd >>> 16) & 0xFF;
            final int mbcd = (hmsBcd >>> 8) & 0xFF;
            final int sbcd = (hmsBcd >>> 0) & 0xFF;
            final int[] hms = new int[3];
            hms[0] = ((hbcd >>> 4) & 0xF) * 10 + (hbcd & 0xF);
            hms[1] = ((mbcd >>> 4) & 0xF) * 10 + (mbcd & 0xF);
            hms[2] = ((sbcd >>> 4) & 0xF) * 10 + (sbcd & 0xF);
            return hms;
        }

        /**
         *{hours * 3600 + minutes * 60 + seconds}
         */
        public static long getTotalSecondFromBcd(final int hmsBcd) {
            final int hbcd = (hmsBcd >>> 16) & 0xFF;
            final int mbcd = (hmsBcd >>> 8) & 0xFF;
            final int sbcd = (hmsBcd >>> 0) & 0xFF;
            int hour = ((hbcd >>> 4) & 0xF) * 10 + (hbcd & 0xF);
            int minute = ((mbcd >>> 4) & 0xF) * 10 + (mbcd & 0xF);
            int second = ((sbcd >>> 4) & 0xF) * 10 + (sbcd & 0xF);
            // The long literals make the sum long; 0x123456 gives 12 * 3600 + 34 * 60 + 56 =
            // 45296.
            return hour * 3600l + minute * 60l + second;
        }
    }
}
