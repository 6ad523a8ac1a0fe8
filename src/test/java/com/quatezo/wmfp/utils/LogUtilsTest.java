/*
 * Creates sized log files in a temporary folder and runs LogUtils' private clean-up,
 * doCheckToDeleteOverdueLogs, by reflection after setting its private static settings. Day logs
 * named by date and offline logs named "log-ol" are both covered. With the time synced the oldest
 * day log is dropped; without it, the oldest offline logs are dropped until the rest fit within 1
 * MB. Renaming those fields or the method breaks the test.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File log(String name, int kb) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            // setLength gives the file a size of kb KiB without writing any data.
            raf.setLength(kb * 1024L);
        }
        return f;
    }

    /** runs the clean-up of the logs in tmp: two days or two offline files, 1 MB in all */
    private void cleanUp(boolean timeSynced) throws Exception {
        // Each name must match a private static field of LogUtils exactly; the values set are a
        // limit of 2 for maxDayCnt and 1 MB for maxSizeTotal.
        Object[][] values = {{"storeDir", tmp.getRoot().getPath()}, {"maxDayCnt", 2}, {"maxSizeTotal", 1024 * 1024}, {"bTimeSynced", timeSynced}};
        for (Object[] v : values) {
            Field f = LogUtils.class.getDeclaredField((String) v[0]);
            f.setAccessible(true);
            f.set(null, v[1]);
        }
        Method m = LogUtils.class.getDeclaredMethod("doCheckToDeleteOverdueLogs", boolean.class);
        m.setAccessible(true);
        // Passes true as the method's single boolean argument.
        m.invoke(null, true);
    }

    @Test
    public void dropsTheOldestDayLogFirst() throws Exception {
        Calendar day = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Today's 600 KiB and yesterday's 600 KiB make 1200 KiB, over 1024, so the older file goes
        // and 600 KiB remain; yesterday's name also carries a "-0001" part.
        File today = log("log-" + format.format(day.getTime()) + ".log", 600);
        day.add(Calendar.DATE, -1);
        File yesterday = log("log-" + format.format(day.getTime()) + "-0001.log", 600);
        cleanUp(true);
        assertTrue(today.exists());
        assertFalse(yesterday.exists());
    }

    @Test
    public void countsOnlyTheOfflineLogsLeftAgainstTheTotal() throws Exception {
        // 600 + 600 + 400 = 1600 KiB; dropping the first leaves 1000 KiB, within 1024, so the
        // other two stay.
        File first = log("log-ol-0001.log", 600);
        File second = log("log-ol-0002.log", 600);
        File third = log("log-ol-0003.log", 400);
        cleanUp(false);
        assertFalse(first.exists());
        assertTrue(second.exists() && third.exists());
    }
}
