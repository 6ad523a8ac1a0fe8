package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtilsTest {

    @Test
    public void convertsMjdAndBcdTimes() {
        assertEquals(60369, new TimeUtils.Mjd(2024, 2, 29).mjd); // January and February count as months 13, 14
        assertEquals(60324, TimeUtils.Mjd.getMjdFromYMD(2024, 1, 15));
        assertArrayEquals(new int[] {1993, 10, 13}, TimeUtils.Mjd.getYMDFromMjd(49273));
        TimeUtils.Mjd mjd = new TimeUtils.Mjd(60369);
        assertEquals("2024-2-29", mjd.year + "-" + mjd.month + "-" + mjd.day);
        assertEquals(new TimeUtils.Mjd(new Date()).mjd, TimeUtils.getCurrentMjd().mjd);

        TimeUtils.HmsBcd hms = new TimeUtils.HmsBcd(0x235959);
        assertEquals("23:59:59", hms.hour + ":" + hms.minute + ":" + hms.second);
        assertEquals(12 * 3600 + 34 * 60 + 56, TimeUtils.HmsBcd.getTotalSecondFromBcd(0x123456));
        assertEquals(1677328496000L, TimeUtils.getEventBeginTime(60000, 0x123456)); // 2023-02-25 12:34:56 UTC

        Calendar c = TimeUtils.getCalendarFromMjdHmsbcd(60000, 0x123456, TimeZone.getTimeZone("GMT+8"));
        assertEquals(1677328496000L - 8 * 3600 * 1000L, c.getTimeInMillis());
    }
}
