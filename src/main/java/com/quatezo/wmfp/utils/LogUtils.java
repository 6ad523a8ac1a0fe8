/*
 * Writes timestamped log lines to files in one directory, doing all file work on the global
 * MsgHandler thread. initialize stores the settings, registers a handler for two message ids and
 * queues the first cleanup check. debug, warn, error and fatal only enqueue the level, thread id,
 * time, tag and content, and msgProc_WriteLogContentToFile formats and appends them later. Until
 * the wall clock passes a threshold, lines go to numbered offline files stamped with uptime; the
 * first time it passes, adjustAfterFirstTimeSync merges those files into that day's file. A
 * self-rescheduling cleanup deletes files past the day count or the total size cap, oldest first.
 */
package com.quatezo.wmfp.utils;

import android.os.SystemClock;

import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LogUtils {

    /**
     * SimpleDateFormat keeps mutable state, so these shared instances are only touched inside
     * methods that hold the class lock.
     */
    private static final DateFormat TimeFormat = new SimpleDateFormat("MM/dd_HH:mm:ss.SSS");
    /**
     * The fixed-width yyyyMMdd string is the date part of day file names, and its text order
     * equals date order, which the cleanup's string comparison against the cutoff relies on.
     */
    private static final DateFormat DayFormat = new SimpleDateFormat("yyyyMMdd");
    private static final String FileSuffix = ".log";
    /**
     * Offline files are named prefix + "ol-" + a 4-digit index + ".log", for example
     * "log-ol-0001.log".
     */
    private static final String FileOfflineSubPrefix = "ol-";

    /**
     * Both ids are allocated once, when the class loads, and the handler registered in initialize
     * dispatches on them.
     */
    public static final int MsgId_CheckToDeleteOverdueLogs = MsgHandler.allocGlobalMsgId();
    public static final int MsgId_WriteLogContentToFile = MsgHandler.allocGlobalMsgId();

    /**
     * Volatile because the logging methods read it without taking the class lock.
     */
    private static volatile boolean bInit = false;
    private static String filePrefix = "log-";  //默认
    private static String storeDir = null;
    private static int maxDayCnt = 7;  //默认
    /**
     * Byte values set by initialize; 0 means no per-file or total limit.
     */
    private static int maxSizePerFile = 0;
    private static int maxSizeTotal = 0;

    /**
     * Flips to true once a wall-clock reading passes the threshold, and is never reset; it selects
     * offline files versus day files.
     */
    private static boolean bTimeSynced = false;
    /**
     * Starts at 1, so the first offline file is "-0001". It only increases while the current file
     * is full.
     */
    private static int ofFileIdx = 1;
    /**
     * Index of the current day file when splitting by size; 0 is the file without a "-NNNN"
     * suffix.
     */
    private static int tsFileIdx = 1;
    /**
     * Day string of the last synced write. It is null until the first one, which triggers a scan
     * of existing indexes.
     */
    private static String tsFileDate = null;
    /**
     * Time of the last cleanup run, used to throttle unforced checks to one every 15 seconds.
     */
    private static long lastChkDelTime = 0;

    private LogUtils() { }

    /**
     * 初始化
     * @param logDir 日志目录，传参不允许为null和空字串
     * @param prefix 日志文件名前缀，传参为null或空字串则使用默认值（即"log-"）
     * @param dayCnt 按日落盘时保留的日志天数，范围为1-30之间，超出范围则使用默认值7
     * @param sizePerfile 每个日志文件的最大容量，单位为MB，传参小于或等于0表示按日落盘时不按大小分文件（离线日志按1MB分文件）
     * @param sizeTotal 保留日志文件的总容量上限，单位为MB，传参小于或等于0表示不做总容量控制
     * @throws IllegalArgumentException 参数不正确时抛出
     */
    public static synchronized void initialize(String logDir, String prefix,
                                                int dayCnt, int sizePerfile, int sizeTotal) {
        // Later calls return here, so their arguments are ignored even if they differ.
        if(bInit) {
            return;
        }

        if(logDir == null || logDir.isEmpty()) {
            throw new IllegalArgumentException("not given base directory path!");
        }
        // The check only applies when both limits are set; for example, 5 MB per file with a 2 MB
        // total throws.
        if(sizePerfile > 0 && sizeTotal > 0) {
            if(sizePerfile > sizeTotal) {
                throw new IllegalArgumentException("max size total should bigger than per file!");
            }
        }

        storeDir = logDir;
        if(prefix != null && !prefix.isEmpty()) {
            filePrefix = prefix;
        }
        if(dayCnt > 0 && dayCnt <= 30) {
            maxDayCnt = dayCnt;
        }

        // Converts MB to bytes, for example 2 becomes 2097152.
        maxSizePerFile = (sizePerfile > 0 ? (sizePerfile * 1024 * 1024) : 0);
        maxSizeTotal = (sizeTotal > 0 ? (sizeTotal * 1024 *1024) : 0);
        bInit = true;

        final MsgHandler msgHandler = MsgHandler.getGlobalMsgHandler();
        // Messages with other ids pass through this handler untouched.
        msgHandler.addMsgHandler(new MsgHandler.MessageHandler() {
            @Override
            public void onHandleMessage(MsgHandler.Message msg) throws InterruptedException {
                if(msg.what == MsgId_CheckToDeleteOverdueLogs) {
                    msgProc_CheckToDeleteOverdueLogs(msg);
                }
                else if(msg.what == MsgId_WriteLogContentToFile) {
                    msgProc_WriteLogContentToFile(msg);
                }
            }
        });

        // The first check runs asynchronously on the handler thread and keeps rescheduling itself
        // from then on.
        msgHandler.sendMessage(MsgId_CheckToDeleteOverdueLogs);
    }

    /**
     * Level 1. The thread id and Date are captured on the caller's thread, so each line shows the
     * call time rather than the write time. Null or empty content is dropped; the tag may be null.
     */
    public static void debug(String tag, String content) {
        if(!bInit) {
            return;
        }
        if(content == null || content.isEmpty()) {
            return;
        }

        long tid = Thread.currentThread().getId();
        MsgHandler.getGlobalMsgHandler().sendMessage(MsgId_WriteLogContentToFile,
                new Object[]{1, tid, new Date(), tag, content});
    }

    /**
     * Same as debug, with level 2, which adds "(WARN) " to the line.
     */
    public static void warn(String tag, String content) {
        if(!bInit) {
            return;
        }
        if(content == null || content.isEmpty()) {
            return;
        }

        long tid = Thread.currentThread().getId();
        MsgHandler.getGlobalMsgHandler().sendMessage(MsgId_WriteLogContentToFile,
                new Object[]{2, tid, new Date(), tag, content});
    }

    /**
     * Same as debug, with level 3, which adds "(ERROR) " to the line.
     */
    public static void error(String tag, String content) {
        if(!bInit) {
            return;
        }
        if(content == null || content.isEmpty()) {
            return;
        }

        long tid = Thread.currentThread().getId();
        MsgHandler.getGlobalMsgHandler().sendMessage(MsgId_WriteLogContentToFile,
                new Object[]{3, tid, new Date(), tag, content});
    }

    /**
     * Same as debug, with level 4, which adds "(FATAL) " to the line.
     */
    public static void fatal(String tag, String content) {
        if(!bInit) {
            return;
        }
        if(content == null || content.isEmpty()) {
            return;
        }

        long tid = Thread.currentThread().getId();
        MsgHandler.getGlobalMsgHandler().sendMessage(MsgId_WriteLogContentToFile,
                new Object[]{4, tid, new Date(), tag, content});
    }

    /**
     * Periodic task. It detects the first clock sync, requeues itself (15 minutes after sync, 2
     * minutes before), then runs the throttled cleanup.
     */
    private static synchronized void msgProc_CheckToDeleteOverdueLogs(MsgHandler.Message msg) {
        if(!bTimeSynced) {
            //系统时间大于约40年（毫秒）才认为时间已校正
            if(System.currentTimeMillis() > 1261440000000L) {
                //确保时间校正过后才更新时间已校正标志
                bTimeSynced = true;
                adjustAfterFirstTimeSync(new Date());
            }
        }

        MsgHandler msgHandler = MsgHandler.getGlobalMsgHandler();
        // Removing any pending copy first keeps a single timer chain, even when this message was
        // also sent by initialize.
        msgHandler.removeMessage(MsgId_CheckToDeleteOverdueLogs);
        msgHandler.sendMessageDelay(MsgId_CheckToDeleteOverdueLogs, (bTimeSynced ? (15 * 60 * 1000) : (2 * 60 * 1000)));

        doCheckToDeleteOverdueLogs(false);
    }

    private static synchronized void msgProc_WriteLogContentToFile(MsgHandler.Message msg) {
        // The array layout is fixed by the logging methods (level, thread id, Date, tag, content),
        // and the casts depend on that order.
        Object[] objArr = (Object[])msg.obj;
        int nLevel = (int)objArr[0];
        long threadId = (long)objArr[1];
        Date timestamp = (Date)objArr[2];
        String tag = (String)objArr[3];
        String content = (String)objArr[4];

        // The sync check here uses the message's own timestamp, so the first line stamped after
        // the threshold switches the mode.
        if(!bTimeSynced) {
            if(timestamp.getTime() > 1261440000000L) {
                //确保时间校正过后才更新时间已校正标志
                bTimeSynced = true;
                adjustAfterFirstTimeSync(timestamp);
            }
        }

        String filePath = null;
        boolean bNewFile = false;

        if(!bTimeSynced) {
            //时间不准时的离线文件
            for (; ; ) {
                filePath = storeDir + File.separator + filePrefix + FileOfflineSubPrefix + String.format("%04d", ofFileIdx) + FileSuffix;
                File f = new File(filePath);
                if(!f.exists() || f.length() < (maxSizePerFile > 0 ? maxSizePerFile : (1024 * 1024))) {
                    break;
                }
                ++ofFileIdx;
                bNewFile = true;
            }
        }
        else {
            //时间已准确时的日志文件
            String dayStr = DayFormat.format(timestamp);
            // Without a size limit there is one file per day, prefix + day + ".log"; a change of
            // day only resets the index and flags a new file.
            if(maxSizePerFile <= 0) {
                //不按大小分文件
                if(!dayStr.equals(tsFileDate)) {
                    tsFileDate = dayStr;
                    tsFileIdx = 0;
                    bNewFile = true;
                }
                filePath = storeDir + File.separator + (filePrefix + dayStr + FileSuffix);
            }
            else {
                //按大小分文件
                if(dayStr.equals(tsFileDate)) {
                    // On the same day, the search starts from the remembered index and advances
                    // past full files: the unsuffixed file, then "-0001", "-0002", and so on.
                    for (; ; ) {
                        filePath = storeDir + File.separator + filePrefix + dayStr + (tsFileIdx == 0 ? "" : String.format("-%04d", tsFileIdx)) + FileSuffix;
                        File f = new File(filePath);
                        if(!f.exists() || f.length() < maxSizePerFile) {
                            break;
                        }
                        ++tsFileIdx;
                        bNewFile = true;
                    }
                }
                else {
                    // When the day changes, writing restarts at the unsuffixed file and a new file
                    // is flagged.
                    String oldDay = tsFileDate;
                    tsFileDate = dayStr;
                    tsFileIdx = 0;
                    bNewFile = true;
                    // oldDay is null only on the first synced write since start-up. The directory
                    // scan finds today's highest "-NNNN" index, so writing resumes there instead
                    // of refilling earlier files.
                    if(oldDay == null) {
                        //首次初始化时，找到日志目录里面是否存在更大的索引文件，以确定正确的索引值
                        //（当前程序是重启为首次初始化）
                        final int[] result = new int[1];
                        result[0] = 0;

                        // Dots in the prefix and suffix are escaped, so the pattern is the literal
                        // prefix, the day, "-", four digits and ".log".
                        final String fn_regex = (filePrefix.replaceAll("\\.", "\\\\.")
                                                    + dayStr + "-\\d{4}"
                                                    + FileSuffix.replaceAll("\\.", "\\\\."));
                        // The index digits start right after the prefix, the 8-digit day and the
                        // '-'.
                        final int splitStartPosi = filePrefix.length() + dayStr.length() + 1;

                        // The filter is used only to visit names. It always returns false, so the
                        // returned array stays empty and the result lives in result[0].
                        new File(storeDir).listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                if(name.matches(fn_regex)) {
                                    String idxStr = name.substring(splitStartPosi, splitStartPosi + 4);
                                    int i = 0;
                                    boolean bOk = true;
                                    try {
                                        i = Integer.parseInt(idxStr);
                                    }
                                    catch (Exception ex) {
                                        bOk = false;
                                    }
                                    if(bOk) {
                                        if (i > result[0]) {
                                            result[0] = i;
                                        }
                                    }
                                }
                                return false;
                            }
                        });

                        // With no suffixed file present, result[0] is 0 and the unsuffixed file is
                        // tried first.
                        tsFileIdx = result[0];
                        for (; ; ) {
                            filePath = storeDir + File.separator + filePrefix + dayStr + (tsFileIdx == 0 ? "" : String.format("-%04d", tsFileIdx)) + FileSuffix;
                            File f = new File(filePath);
                            if(!f.exists() || f.length() < maxSizePerFile) {
                                break;
                            }
                            ++tsFileIdx;
                        }
                    }
                    else {
                        // On a later change of day, the new day always starts with its unsuffixed
                        // file, without a size check.
                        filePath = storeDir + File.separator + (filePrefix + dayStr + FileSuffix);
                    }
                }
            }
        }

        // The line is the time (or "UP" plus uptime in ms), "<tid:N>", an optional "[tag]", the
        // level marker, "# " and the content, for example "UP5123 <tid:12> [Net] (WARN) #
        // timeout\r\n".
        StringBuffer strBuf = new StringBuffer();
        if(bTimeSynced) {
            strBuf.append(TimeFormat.format(timestamp));
            strBuf.append(' ');
        }
        else {
            strBuf.append("UP");
            strBuf.append(SystemClock.uptimeMillis());  //离线日志的运行时间，单位为毫秒
            strBuf.append(' ');
        }
        strBuf.append("<tid:");
        strBuf.append(threadId);
        strBuf.append("> ");
        if(tag != null && !tag.isEmpty()) {
            strBuf.append('[');
            strBuf.append(tag);
            strBuf.append("] ");
        }

        //日志级别：1-debug 2-warn 3-error 4-fatal
        switch (nLevel) {
            // Level 1, and any value outside 2 to 4, adds no marker.
            case 1: //不附加内容
                break;
            case 2:
                strBuf.append("(WARN) ");
                break;
            case 3:
                strBuf.append("(ERROR) ");
                break;
            case 4:
                strBuf.append("(FATAL) ");
                break;
        }

        strBuf.append("# ");
        strBuf.append(content);
        // Content that already ends in "\n" is written as-is; anything else gets a CRLF.
        if(!content.endsWith("\n")) {
            strBuf.append("\r\n");
        }

        FileUtils.appendToFile(filePath, strBuf.toString());

        // Starting a new file under a total cap forces a cleanup that skips the 15-second
        // throttle, so the cap is enforced right away.
        if(bNewFile && (maxSizeTotal > 0)) {
            doCheckToDeleteOverdueLogs(true);
        }
    }

    /**
     * In synced mode, old day files are removed by date and then by total size. In offline mode,
     * offline files are limited by count and then by size.
     */
    private static void doCheckToDeleteOverdueLogs(boolean bForceToCheck) {
        final long now = System.currentTimeMillis();
        if(!bForceToCheck) {
            // Math.abs also lets a check through when the clock has moved backwards by more than
            // 15 seconds.
            if (Math.abs(now - lastChkDelTime) < 15000) {
                //两次检查至少间隔15秒钟
                return;
            }
        }

        lastChkDelTime = now;

        if(bTimeSynced) {
            Calendar cal = Calendar.getInstance();
            // The cutoff keeps today plus maxDayCnt-1 earlier days. For example, with 7 the cutoff
            // is six days back, and any day string that sorts before it is deleted.
            if(maxDayCnt > 1) {
                cal.add(Calendar.DATE, -(maxDayCnt-1));  //其中-1表示包含当天共maxDayCnt天
            }
            final String chkDate = DayFormat.format(cal.getTime());
            final int prefixLen = filePrefix.length();

            // Sizes and paths are only collected when a total cap exists; otherwise these stay
            // null and the size phase is skipped.
            final long[] totalSize = ((maxSizeTotal > 0) ? (new long[]{0}) : null);
            final List<String> logFiles = ((totalSize != null) ? (new LinkedList<String>()) : null);
            final Map<String, Long> logFilesSize = ((totalSize != null) ? (new HashMap<String, Long>()) : null);

            // This matches day files with or without "-NNNN"; offline files do not match, because
            // "ol-" is not 8 digits.
            final String fn_regex = (filePrefix.replaceAll("\\.", "\\\\.")
                    + "\\d{8}(-\\d{4})?"
                    + FileSuffix.replaceAll("\\.", "\\\\."));

            // The visitor again returns false. It deletes expired files during the scan and
            // tallies the rest.
            new File(storeDir).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if(name.matches(fn_regex)) {
                        //首先根据日志天数删除较早的日志文件
                        try {
                            // The 8 characters after the prefix are the day string.
                            String dateStr = name.substring(prefixLen, prefixLen + 8);
                            if (dateStr.compareTo(chkDate) < 0) {
                                new File(dir, name).delete();
                            }
                            else {
                                if (totalSize != null) {
                                    File f = new File(dir, name);
                                    String path = f.getAbsolutePath();
                                    long len = f.length();
                                    totalSize[0] += len;
                                    logFiles.add(path);
                                    logFilesSize.put(path, Long.valueOf(len));
                                }
                            }
                        }
                        catch (Exception ex) { }
                    }
                    return false;
                }
            });

            //再根据日志总容量删除较老的日志
            if(totalSize != null) {
                // Deletes oldest first until the total is within the cap; this can include today's
                // current file. For example, with a 10 MB cap and three 4 MB files, the first
                // deletion brings 12 MB down to 8 MB and stops.
                if((!logFiles.isEmpty()) && (totalSize[0] > maxSizeTotal)) {
                    if(logFiles.size() > 1) {
                        // Oldest first: by date, and within a day the unsuffixed file before its
                        // "-NNNN" files.
                        Collections.sort(logFiles, dayFileNameComp);
                    }

                    for(String path : logFiles) {
                        long len = logFilesSize.get(path);
                        new File(path).delete();
                        totalSize[0] -= len;
                        if(totalSize[0] <= maxSizeTotal) {
                            break;
                        }
                    }
                }
            }
        }
        else {
            //时间未校正时，离线日志不按天数删除，而是按文件个数限制删除
            final String olPrefix = filePrefix + FileOfflineSubPrefix;
            final List<String> logFiles = new LinkedList<String>();
            final long[] totalSize = ((maxSizeTotal > 0) ? (new long[]{0}) : null);
            final Map<String, Long> logFilesSize = ((totalSize != null) ? (new HashMap<String, Long>()) : null);

            // maxDayCnt is reused here as the maximum number of offline files kept.
            new File(storeDir).list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if(!name.startsWith(olPrefix)) return false;
                    if(!name.endsWith(FileSuffix)) return false;
                    File f = new File(dir, name);
                    String path = f.getAbsolutePath();
                    logFiles.add(path);
                    if(totalSize != null) {
                        long len = f.length();
                        totalSize[0] += len;
                        logFilesSize.put(path, Long.valueOf(len));
                    }
                    return false;
                }
            });

            boolean bSorted = false;

            // Removes the oldest files in name order until at most maxDayCnt remain, subtracting
            // each from the running total.
            if(logFiles.size() > maxDayCnt) {
                if(logFiles.size() > 1) {
                    Collections.sort(logFiles, logFileNameComp);
                    bSorted = true;
                }

                do {
                    String path = logFiles.remove(0);
                    new File(path).delete();
                    // The deleted file no longer counts against the total.
                    if(totalSize != null) {
                        totalSize[0] -= logFilesSize.get(path);
                    }
                } while(logFiles.size() > maxDayCnt);
            }

            //再根据日志总容量删除较老的日志
            if(totalSize != null) {
                if((!logFiles.isEmpty()) && (totalSize[0] > maxSizeTotal)) {
                    if((!bSorted) && logFiles.size() > 1) {
                        Collections.sort(logFiles, logFileNameComp);
                    }

                    // Same oldest-first trimming as the synced branch, over the remaining offline
                    // files.
                    for(String path : logFiles) {
                        long len = logFilesSize.get(path);
                        new File(path).delete();
                        totalSize[0] -= len;
                        if(totalSize[0] <= maxSizeTotal) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * The clock is re-checked, the newest maxDayCnt offline files are kept, and each is appended
     * in order to the day file for the given date after a banner naming it, then deleted. Trailing
     * blank lines close the merge.
     */
    private static void adjustAfterFirstTimeSync(Date dtFirstAcquired) {
        if(System.currentTimeMillis() <= 1261440000000L) {
            return;
        }

        final String olPrefix = filePrefix + FileOfflineSubPrefix;
        final List<String> olLogFiles = new LinkedList<String>();

        new File(storeDir).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if(!name.startsWith(olPrefix)) return false;
                if(!name.endsWith(FileSuffix)) return false;
                File f = new File(dir, name);
                olLogFiles.add(f.getAbsolutePath());
                return false;
            }
        });

        if(olLogFiles.isEmpty()) {
            return;
        }

        if(olLogFiles.size() > 1) {
            Collections.sort(olLogFiles, logFileNameComp);
        }

        //如果离线日志文件过多的话，按文件个数删除较早的文件
        while(olLogFiles.size() > maxDayCnt) {
            new File(olLogFiles.remove(0)).delete();
        }

        if(olLogFiles.isEmpty()) {
            return;
        }

        // The target is always the unsuffixed day file, even when size splitting is on.
        String tgtFilePath = storeDir + File.separator + filePrefix
                                + DayFormat.format(dtFirstAcquired != null ? dtFirstAcquired : new Date())
                                + FileSuffix;

        for(String ofFilePath : olLogFiles) {
            FileUtils.appendToFile(tgtFilePath, "\r\n\r\n\r\n========= 【文件转储 \""
                    + new File(ofFilePath).getName() + "\"】 =========\r\n");
            FileUtils.copyFile(ofFilePath, tgtFilePath, true);
            //删除已转储的文件
            try {
                new File(ofFilePath).delete();
            }
            catch (Exception ex) { }
        }

        //结束转储
        FileUtils.appendToFile(tgtFilePath, "\r\n\r\n\r\n");
    }

    /**
     * Compares shorter names first, then by text, so "-9999" still sorts before a 5-digit index
     * such as "-10000", which "%04d" produces once 9999 is passed.
     */
    private static final Comparator<String> logFileNameComp = new Comparator<String>() {
        @Override
        public int compare(String f1, String f2) {
            int l1 = f1.length();
            int l2 = f2.length();
            if(l1 != l2) {
                return (l1 - l2);  //确保长度短的路径在前
            }
            else {
                return f1.compareTo(f2);
            }
        }
    };

    /**
     * Orders day files by name without the ".log" suffix, so by date and then index:
     * "log-20240101" sorts before "log-20240101-0001", which sorts before "log-20240102".
     */
    private static final Comparator<String> dayFileNameComp = new Comparator<String>() {
        @Override
        public int compare(String f1, String f2) {
            // Removing ".log" makes "prefix+day" a prefix of "prefix+day-0001", so it sorts first;
            // with the suffix left on, '-' sorts below '.', and "-0001" would come first. Every
            // compared path is in the same directory, so only the names differ.
            return f1.substring(0, f1.length() - FileSuffix.length())
                    .compareTo(f2.substring(0, f2.length() - FileSuffix.length()));
        }
    };
}
