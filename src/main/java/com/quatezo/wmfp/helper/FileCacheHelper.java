/*
 * Keeps a size-capped disk cache of files downloaded over HTTP, keyed by the URL with the portal
 * file prefix removed. getFile and preCacheFile look a key up in mCachedFiles. On a miss they
 * either download in the calling thread or put the key at the head of mPreCacheList for a pool of
 * worker threads, where per-key objects in mPreCacheMutex let callers wait and mPreCacheListeners
 * receive the result. The constructor rebuilds the entry list from a serialized description file
 * and deletes files with no entry. The first worker starts only after setOnlineResult(true); it
 * checks entries against server md5 values, sizes the byte cap from free space, and starts the
 * other workers. Queue state is guarded by mCacheLock and the entries by mCachedFiles' monitor;
 * each change stamps mDirtyTimestamp so the first worker rewrites the description file.
 */
package com.quatezo.wmfp.helper;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Log;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.LRUCache;
import com.quatezo.wmfp.utils.MD5Utils;
import com.quatezo.wmfp.utils.ShellUtils;
import com.quatezo.wmfp.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton: all state lives in the one instance from getInstance, and the worker
 * loop has no exit, so its threads run for the life of the process.
 */
public final class FileCacheHelper {

    /*************************************************************************/

    private static final String TAG = "FileCacheHelper";

    /**
     * Path suffix that getFilesMd5FromOss passes to PortalUrl.getAppUrlBySurffix to build the md5
     * query address.
     */
    private static final class ServletPath {
        public static final String GetFileListMd5 = "/SignageServer/TVBozone/API/V001R001/File/getFileListMd5";
    }

    /**
     * volatile, so the unsynchronized first check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile FileCacheHelper sInstance;
    /**
     * Total worker count: the first worker starts the other 19 after its setup.
     */
    private static final int MaxPreCacheThreadCount = 20;

    /**
     * The lock is taken only while sInstance is null. The second check inside it stops two racing
     * callers from each running the constructor, which deletes files on disk.
     */
    public static FileCacheHelper getInstance() {
        if (sInstance == null) {
            synchronized (FileCacheHelper.class) {
                if (sInstance == null) {
                    sInstance = new FileCacheHelper();
                }
            }
        }
        return sInstance;
    }

    /*************************************************************************/

    private static int FileSizeLimit = 100 * 1024 * 1024;

    /**
     * Read at each download's size check, so it affects later downloads only. Zero or less turns
     * the check off, since downloadFile tests FileSizeLimit > 0.
     */
    public static void setFileSizeLimit(int limit) {
        FileSizeLimit = limit;
    }

    /*************************************************************************/

    private boolean mbThreadStarted = false;
    /**
     * Gate set by setOnlineResult; while false, a cache miss in getFile or preCacheFile ends at
     * once without queuing.
     */
    private boolean mbOnlineOk = false;
    /**
     * Time of the last unsaved change to mCachedFiles, from TimeHelper; 0 means nothing to save.
     * The first worker clears it when it writes the description file.
     */
    private long mDirtyTimestamp = 0L;
    /**
     * Byte cap. Starts at the 500 MB default and is recomputed once by the first worker; 0 means
     * caching is off, which makes getFile and preCacheFile stop on a miss.
     */
    private long mMaxCacheByte = 500 * 1024 * 1024;
    /**
     * Size of the file being inserted; non-zero only during the put, so mCacheSizeChk counts it
     * against the cap.
     */
    private long mWaitCacheByte = 0;
    /**
     * Sum of sizeInByte over the entries. The constructor does not add restored entries here; the
     * first worker sets it from the entries at startup.
     */
    private long mTotalCacheByte = 0;
    /**
     * Guards mPreCacheList, mCachingList, mPreCacheListeners and the contents of mPreCacheMutex;
     * the mCachedFiles monitor is a separate lock.
     */
    private final ReentrantLock mCacheLock = new ReentrantLock();
    /**
     * Keys waiting for a worker, head first; each request moves its key to index 0, so the latest
     * request runs next.
     */
    private final List<String> mPreCacheList = new LinkedList<String>();
    /**
     * One wait object per key that is queued or downloading, removed when its download ends. The
     * map object itself is also the monitor that idle workers wait on.
     */
    private final Map<String, Object> mPreCacheMutex = new HashMap<String, Object>();
    /**
     * Keys a thread has taken and is downloading. Such a key is no longer in mPreCacheList, so
     * callers only wait on its mutex or attach listeners.
     */
    private final Set<String> mCachingList = new HashSet<String>();
    /**
     * Listeners per key, taken out as one set when that key's download ends. Wrappers use identity
     * equality, so the same listener registered twice gets two callbacks.
     */
    private final Map<String, Set<CacheResultListenerWrapper>> mPreCacheListeners = new HashMap<String, Set<CacheResultListenerWrapper>>();

    // 缓存工作线程: 首个线程负责校验已有缓存、确定缓存空间上限并启动其余线程,
    // 之后每 6 秒检查一次,如有新变化就更新缓存说明文件
    private final Runnable mPreCacheThreadProc = new Runnable() {
        // Shared by every thread, since all run this one Runnable instance; the first thread to
        // read it gets index 0.
        private int globalThreadIdx = 0;
        // Index 0 does startup alone: it checks entries, sizes the cap and starts threads 1 to 19
        // on this Runnable, and later saves the description file while idle. Every thread then
        // loops forever: it takes the head key, downloads it if absent, then wakes waiters and
        // listeners.
        @Override
        public void run() {
            int threadIdx = 0;

            // Locks on the Runnable so that no two threads get the same index.
            synchronized (mPreCacheThreadProc) {
                threadIdx = globalThreadIdx;
                ++globalThreadIdx;
            }

            Log.d(TAG, "PreCacheThreadProc(), enter. threadIdx=" + threadIdx);

            // 非首个线程需要等首个线程初始化完成才开始工作
            if (threadIdx == 0) {
                // 先等待1秒再开始初始化
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {}

                // 首个线程先初始化缓存容量,同时检查缓存文件
                if (!mCachedFiles.isEmpty()) {
                    // The whole check, including the md5 HTTP query, runs while this monitor is
                    // held. Lookups in getFile and preCacheFile, and mDeleteFileCb, wait until it
                    // ends.
                    synchronized (mCachedFiles) {
                        // 先获取文件列表的md5 (只检查OSS文件)
                        List<String> ossFiles = new LinkedList<String>();
                        Collection<FileInfo> files = mCachedFiles.values();
                        for (FileInfo fileInfo : files) {
                            if (fileInfo != null && fileInfo.bOssFile) {
                                ossFiles.add(fileInfo.url);
                            }
                        }

                        // Stays null when there are no OSS entries or the query fails; in both
                        // cases every OSS entry is kept below.
                        Map<String, String> ossFilesMd5 = null;
                        if (!ossFiles.isEmpty()) {
                            ossFilesMd5 = getFilesMd5FromOss(ossFiles);
                        }

                        if (!ossFiles.isEmpty() && (ossFilesMd5 == null || ossFilesMd5.isEmpty())) {
                            Log.e(TAG, "PreCacheThreadProc(), get file list md5 failed! fileCnt=" + ossFiles.size());
                        }

                        // 检查本地文件信息是否完整,以及md5是否一致
                        // 先记录应该移除的缓存条目,遍历完成后再统一移除
                        List<String> toRemove = new LinkedList<String>();
                        for (FileInfo fileInfo : files) {
                            if (fileInfo == null) {
                                continue;
                            }

                            File localFile = new File(fileInfo.localPath);
                            if (!localFile.exists()) {
                                toRemove.add(fileInfo.url);
                                continue;
                            }

                            // A zero-length file is deleted and its entry dropped, so getFile
                            // never returns an empty file from a restored entry.
                            if (localFile.length() <= 0) {
                                try {
                                    localFile.delete();
                                } catch (Exception ignored) {}

                                toRemove.add(fileInfo.url);
                                continue;
                            }

                            // 只有OSS文件需要校验md5
                            if (fileInfo.bOssFile) {
                                String url = fileInfo.url;
                                String fileMd5 = (ossFilesMd5 != null && !ossFilesMd5.isEmpty() ? ossFilesMd5.get(url) : null);
                                // Three outcomes per OSS entry. No value keeps the entry. An empty
                                // string or "n/a" deletes it. Any other value that differs from
                                // the md5 recorded at download also deletes it.
                                if (fileMd5 == null) {
                                    // 服务器无回应,暂不处理,假定文件正确
                                } else if (fileMd5.isEmpty() || fileMd5.equals("n/a")) {
                                    // 服务器无对应文件,移除缓存
                                    try {
                                        localFile.delete();
                                    } catch (Exception ignored) {}

                                    toRemove.add(fileInfo.url);
                                } else if (!fileMd5.equals(fileInfo.md5)) {
                                    // 如果md5信息不一致,也移除缓存
                                    try {
                                        localFile.delete();
                                    } catch (Exception ignored) {}

                                    toRemove.add(fileInfo.url);
                                }
                            }
                        }

                        // 移除记录的无效缓存
                        if (!toRemove.isEmpty()) {
                            for (String url : toRemove) {
                                mCachedFiles.remove(url);
                            }
                        }

                        // 再检查是否有文件在缓存中没有记录,如有也需要清除
                        File[] localFiles = (new File(CacheDirPath)).listFiles();
                        // Second pass over the folder: any path that no remaining entry names as
                        // localPath is deleted.
                        if (localFiles != null && localFiles.length > 0) {
                            for (File localFile : localFiles) {
                                String path = localFile.getAbsolutePath();
                                if (path == null || path.isEmpty() || path.equals(".") || path.equals("..")) {
                                    continue;
                                }

                                boolean bExist = false;
                                // Re-read after the removals, so dropped entries no longer count
                                // as owners of a path.
                                files = mCachedFiles.values();
                                for (FileInfo fileInfo : files) {
                                    if (path.equals(fileInfo.localPath)) {
                                        bExist = true;
                                        break;
                                    }
                                }

                                if (!bExist) {
                                    try {
                                        localFile.delete();
                                    } catch (Exception ignored) {}
                                }
                            }
                        }
                    }
                }

                // 确定缓存条目占用的总空间
                long totalCacheSize = 0;
                // Summed from the surviving entries, including the restored ones that the
                // constructor never counted.
                synchronized (mCachedFiles) {
                    for (FileInfo fileInfo : mCachedFiles.values()) {
                        totalCacheSize += fileInfo.sizeInByte;
                    }
                }

                // 再获取缓存目录所在分区的可用空间,准备重设缓存空间限制
                StatFs cacheDirStat = new StatFs(CacheDirPath);
                // Cap = bytes cached + free bytes on the partition - one eighth of the current
                // cap. With the 500 MB default: 200 MB cached and 100 MB free gives 200 + 100 -
                // 62.5 = 237.5 MB. With 1 GB free the sum passes 500 MB and is clamped to 500 MB.
                long cacheLimitSize = totalCacheSize
                        + cacheDirStat.getAvailableBlocksLong() * cacheDirStat.getBlockSizeLong()
                        - mMaxCacheByte / 8;
                // For a result of zero or less the cap becomes 7/8 of what is cached. Example: 40
                // MB cached and 10 MB free gives 40 + 10 - 62.5 < 0, so the cap is 40 * 7 / 8 = 35
                // MB. With nothing cached the cap is 0.
                if (cacheLimitSize >= mMaxCacheByte) {
                    // 以不超过初始默认值为准
                    cacheLimitSize = mMaxCacheByte;
                } else if (cacheLimitSize <= 0) {
                    // 如果计算结果不为正数就以当前缓存空间的7/8为上限
                    cacheLimitSize = totalCacheSize * 7 / 8;
                }

                // 设置实际可用的缓存空间上限
                mMaxCacheByte = cacheLimitSize;

                // 如果可用空间小于10M就不再使用缓存
                if (mMaxCacheByte < 10 * 1024 * 1024) {
                    // A cap of 0 turns caching off, so every later miss fails at once. This
                    // includes the case of nothing cached and little free space.
                    mMaxCacheByte = 0;
                }

                // 保存实际占用的缓存空间大小
                mTotalCacheByte = totalCacheSize;

                // 打印缓存空间上限值
                Log.d(TAG, String.format("PreCacheThreadProc(), file cache limit set to %.2f MB", (double)mMaxCacheByte / (1024 * 1024)));

                // 启动其余缓存线程
                for (int i = 1; i < MaxPreCacheThreadCount; i++) {
                    (new Thread(mPreCacheThreadProc, "FileCacheHelper")).start();
                }
            }

            // 循环获取第一个规划的条目
            while (true) {
                // On each pass the thread ends up with either a key to download or the save flag,
                // never both.
                String url = null;
                Set<CacheResultListenerWrapper> listeners = null;
                boolean bFirstThreadNeedSaveDesc = false;

                // Held while checking and popping the queue, and released before any wait so
                // producers can enqueue.
                mCacheLock.lock();
                // A while rather than an if: after a wake-up another worker may already have taken
                // the key.
                while (mPreCacheList.isEmpty()) {
                    // 第一个线程,有改变则适时保存说明文件
                    if (threadIdx == 0) {
                        // The unlocked pre-check skips the mCachedFiles monitor when nothing is
                        // dirty. The inner re-check reads the stamp under the same monitor its
                        // writers hold.
                        if (mDirtyTimestamp != 0L) {
                            synchronized (mCachedFiles) {
                                // Saves only once 6000 ms have passed since the last change, so a
                                // burst of changes leads to one write. Example: changes at t=0 and
                                // t=4000 ms move the stamp to 4000, so the save comes at 10000 ms
                                // or later. Math.abs also lets a clock jump backwards trigger it.
                                if (mDirtyTimestamp != 0L
                                        && Math.abs(TimeHelper.getInstance().currentTimeMillis() - mDirtyTimestamp) >= 6000) {
                                    mDirtyTimestamp = 0L;
                                    bFirstThreadNeedSaveDesc = true;
                                    // Leaves the wait loop with mCacheLock still held; the unlock
                                    // below releases it.
                                    break;
                                }
                            }
                        }

                        // 计时器超时后继续检查是否需要存储
                        mCacheLock.unlock();
                        // Bounded 6 s wait, so the first worker returns to check the dirty stamp
                        // even when no work arrives.
                        synchronized (mPreCacheMutex) {
                            try {
                                mPreCacheMutex.wait(6000L);
                            } catch (Exception ignored) {}
                        }
                        mCacheLock.lock();
                        continue;
                    }

                    // 非首个线程等待唤醒
                    mCacheLock.unlock();
                    synchronized (mPreCacheMutex) {
                        try {
                            // Woken by the notify in getFile or preCacheFile, which wakes one
                            // waiter per newly queued key; the first worker may be the one woken.
                            mPreCacheMutex.wait();
                        } catch (Exception ignored) {}
                    }
                    mCacheLock.lock();
                }

                // 取出队首条目并标记为正在缓存
                if (!bFirstThreadNeedSaveDesc) {
                    // Moving the key into mCachingList in the same locked step stops callers from
                    // queuing it again while it downloads.
                    url = mPreCacheList.remove(0);
                    mCachingList.add(url);
                    // Listeners are taken when the download ends, so those added meanwhile are
                    // called back too.
                }
                // Released before disk and network work, so callers using the queue are not
                // blocked for the download.
                mCacheLock.unlock();

                // 需要时将本地缓存说明文件写入文件系统
                if (bFirstThreadNeedSaveDesc) {
                    // Copies the entries under the monitor, then writes the copy outside it, so
                    // lookups do not wait for file I/O.
                    FileInfoList fileInfoList = new FileInfoList();
                    synchronized (mCachedFiles) {
                        fileInfoList.fileInfos = new LinkedList<FileInfo>(mCachedFiles.values());
                    }

                    // Writers of the description file are serialized on the path string object.
                    synchronized (CacheDescFilePath) {
                        FileUtils.writeSerializableToFile(CacheDescFilePath, fileInfoList);
                    }
                }

                // 开始一条url缓存的实际工作
                if (url != null && !url.isEmpty()) {
                    // 下载OSS文件时需要加上协议前缀头
                    String fileUrlPrefix = PortalUrl.getFileUrlPrefix();
                    // 不以http开头的是已去掉前缀的OSS文件路径
                    boolean bOssFile = !isNetFileUrlValid(url);

                    // 先检查一下缓存中是否已经有了
                    FileInfo curInfo = null;

                    synchronized (mCachedFiles) {
                        curInfo = mCachedFiles.get(url);
                    }

                    String localPath = null;

                    if (curInfo == null) {

                        // 需要下载文件,以时间戳(int64)前缀作为文件名
                        long cacheTime = SystemClock.uptimeMillis();
                        String preFix = String.valueOf(cacheTime);
                        // Local name is the uptime in ms, an underscore and the last path segment
                        // of the key. Example: key "/media/a.png" at uptime 123456 gives
                        // CacheDirPath/123456_a.png. A key with no separator is used whole.
                        String filename = url.substring(url.lastIndexOf(File.separatorChar) + 1);
                        localPath = CacheDirPath + File.separator + preFix + '_' + filename;

                        // OSS keys are rebuilt as prefix + key, with "/" inserted when the key
                        // lacks one: "media/a.png" becomes prefix + "/media/a.png". Other keys are
                        // full http URLs and are used as they are.
                        if (!downloadFile(bOssFile ? fileUrlPrefix + (url.charAt(0) == '/' ? "" : "/") + url : url, localPath, -1)) {
                            Log.e(TAG, "PreCacheFileProc(), download file failed! url=\"" + url + "\", localPath=\"" + localPath + "\"");
                            localPath = null;
                        } else {
                            // 检查下载结果并记录缓存信息
                            File localFile = new File(localPath);

                            if (!localFile.exists()) {
                                Log.e(TAG, "PreCacheFileProc(), downloaded file not exist! url=\"" + url + "\", localPath=\"" + localPath + "\"");
                                localPath = null;
                            } else {
                                long fileLen = localFile.length();
                                if (fileLen <= 0L) {
                                    Log.e(TAG, "PreCacheFileProc(), downloaded file is empty! url=\"" + url + "\", localPath=\"" + localPath + "\"");

                                    try {
                                        localFile.delete();
                                    } catch (Exception ignored) {}

                                    localPath = null;
                                } else {
                                    // Sets mode 775 through busybox. The path is single-quoted, so
                                    // a name with spaces or quotes reaches chmod as one argument.
                                    ShellUtils.execCmd("busybox chmod 775 " + quoteShellArg(localPath));

                                    FileInfo newInfo = new FileInfo();
                                    newInfo.bOssFile = bOssFile;
                                    newInfo.url = url;
                                    newInfo.localPath = localFile.getAbsolutePath();
                                    newInfo.sizeInByte = fileLen;
                                    newInfo.cacheTime = cacheTime;
                                    // The first worker compares this md5 with the server's value
                                    // at the next start.
                                    newInfo.md5 = MD5Utils.digest(localFile);

                                    // The put, the byte total and the dirty stamp change under one
                                    // monitor hold, which mDeleteFileCb also takes, so the total
                                    // stays in step with evictions.
                                    synchronized (mCachedFiles) {
                                        // 加入缓存时上限校验需要计入待缓存的大小
                                        mWaitCacheByte = fileLen;

                                        // During this put mCacheSizeChk counts mTotalCacheByte
                                        // plus this file's size.
                                        mCachedFiles.put(url, newInfo);

                                        mWaitCacheByte = 0;
                                        mTotalCacheByte += fileLen;
                                        // Marks the entries dirty, so the first worker saves them
                                        // about 6 s later.
                                        mDirtyTimestamp = TimeHelper.getInstance().currentTimeMillis();
                                    }

                                    Log.d(TAG, "PreCacheFileProc(), create cache from \"" + url + "\" to \""
                                            + localPath + "\", totalCacheByte=" + mTotalCacheByte);
                                    localPath = newInfo.localPath;
                                }
                            }
                        }
                    } else {
                        localPath = null;
                    }

                    // 缓存成功或失败,分别回调给交互线程
                    mCacheLock.lock();
                    // Cleanup runs under mCacheLock, so a caller that then finds the key gone
                    // queues it afresh with a new mutex.
                    mCachingList.remove(url);
                    Object mutex = mPreCacheMutex.remove(url);
                    listeners = mPreCacheListeners.remove(url);
                    mCacheLock.unlock();

                    // Wakes getFile callers blocked on this key; they then read the result from
                    // mCachedFiles.
                    if (mutex != null) {
                        synchronized (mutex) {
                            mutex.notifyAll();
                        }
                    }

                    // Listeners run on this worker thread, after every lock has been released.
                    if (listeners != null && !listeners.isEmpty()) {
                        for (CacheResultListenerWrapper wrapper : listeners) {
                            if (localPath != null) {
                                wrapper.onCacheSuccess(localPath);
                            } else {
                                wrapper.onCacheFailed();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Folder that holds the downloaded files, fixed once the constructor chooses it.
     */
    private final String CacheDirPath;
    /**
     * Where the entry list is saved and read back at construction.
     */
    private final String CacheDescFilePath;
    /**
     * Limit test given to the LRUCache: true once the counted bytes plus the file being inserted
     * exceed the cap. Example: cap 500 MB, 480 MB cached, a 30 MB file being put gives 510 > 500,
     * so the limit is reached.
     */
    private final LRUCache.LimitChk mCacheSizeChk = new LRUCache.LimitChk() {
        private static final long serialVersionUID = -4131812105711927413L;
        @Override
        public boolean onReachLimit() {
            return (mTotalCacheByte + mWaitCacheByte) > mMaxCacheByte;
        }
    };

    /**
     * Entries keyed by the full URL or by the OSS path without the portal prefix. Lookups and
     * changes take its monitor; only the isEmpty pre-checks skip it.
     */
    private final LRUCache<String, FileInfo> mCachedFiles;
    /**
     * Takes the same monitor as the puts; Java monitors are reentrant, so this also works when
     * called from inside a synchronized put.
     */
    private final LRUCache.DeleteCb<String, FileInfo> mDeleteFileCb = new LRUCache.DeleteCb<String, FileInfo>() {
        @Override
        public void onDeleteNode(String key, FileInfo fileInfo) {
            synchronized (mCachedFiles) {
                // Keeps mTotalCacheByte equal to the sizes of the remaining entries.
                mTotalCacheByte -= fileInfo.sizeInByte;

                try {
                    File file = new File(fileInfo.localPath);
                    file.delete();
                } catch (Exception ignored) {}

                Log.d(TAG, "LRUCache.DeleteCb(), delete cache \"" +
                        fileInfo.localPath + "\" of \"" + fileInfo.url + "\", totalCacheByte=" + mTotalCacheByte);
                // Stamps dirty, so the removal reaches the description file.
                mDirtyTimestamp = TimeHelper.getInstance().currentTimeMillis();
            }
        }
    };

    /**
     * Private; reached only through getInstance. Chooses the folder, rebuilds the entries and
     * deletes stray files, but starts no thread.
     */
    private FileCacheHelper() {
        String cacheDirPath = PathCfg.getDir4FileCache();

        // 缓存目录需要检查存储空间是否足够
        String externalRoot = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            externalRoot = Environment.getExternalStorageDirectory().getPath();
        }

        // 如果外部存储的空间比缓存目录所在分区大,改用外部存储作为缓存目录
        if (externalRoot != null && !cacheDirPath.startsWith(externalRoot)) {
            long rootSize = 0;
            StatFs extFsInfo = new StatFs(externalRoot);
            // Compares the total size of each partition (block count × block size), not the free
            // space.
            rootSize = extFsInfo.getBlockCountLong() * extFsInfo.getBlockSizeLong();

            long dataSize = 0;
            extFsInfo = new StatFs(cacheDirPath);
            dataSize = extFsInfo.getBlockCountLong() * extFsInfo.getBlockSizeLong();

            // External storage is used only when it is larger and the configured folder is not
            // already under it.
            if (rootSize > dataSize) {
                Log.d(TAG, "FileCacheHelper(), select sdcard mnt path as cache dir path."
                        + " path=" + externalRoot
                        + ", sdcardSize=" + rootSize
                        + ", dataSize=" + dataSize);
                // a folder of its own, as the unlisted files in it are deleted below
                cacheDirPath = externalRoot + "/tvbz/wmfp/fileCache";
                // Created here because the later StatFs and listFiles calls on this folder need it
                // to exist.
                new File(cacheDirPath).mkdirs();
            }
        }

        Log.d(TAG, "FileCacheHelper(), cache dir path is \"" + cacheDirPath + "\"");
        CacheDirPath = cacheDirPath;
        CacheDescFilePath = PathCfg.getDir4Cache() + File.separator + "FileCacheHelper.mCachedFiles.bin";

        // 构建带容量上限校验的缓存
        mCachedFiles = new LRUCache<String, FileInfo>(mCacheSizeChk, mDeleteFileCb);

        // 读取缓存说明文件,恢复仍然有效的缓存条目,无效条目对应的文件直接删除
        Set<String> allReadFilePathSet = new HashSet<String>();
        try {
            // If the list cannot be read back, allReadFilePathSet stays empty and the sweep below
            // deletes every file in the folder.
            FileInfoList fileInfoList = (FileInfoList)FileUtils.readSerializableFromFile(CacheDescFilePath);
            if (fileInfoList != null && fileInfoList.fileInfos != null && !fileInfoList.fileInfos.isEmpty()) {
                for (FileInfo fileInfo : fileInfoList.fileInfos) {
                    File file = new File(fileInfo.localPath);
                    // An entry whose file is gone is dropped; there is nothing to delete.
                    if (!file.exists()) {
                        continue;
                    }

                    if (!file.canRead()) {
                        try {
                            file.delete();
                        } catch (Exception ignored) {}

                        continue;
                    }

                    // Only OSS entries survive a restart; others are deleted even when the file is
                    // intact.
                    if (!fileInfo.bOssFile) {
                        // 非 OSS 文件的缓存都需要清除
                        try {
                            file.delete();
                        } catch (Exception ignored) {}

                        continue;
                    }

                    // An entry without an md5 is dropped, because the first worker could not check
                    // it against the server.
                    if (fileInfo.md5 == null || fileInfo.md5.isEmpty()) {
                        try {
                            file.delete();
                        } catch (Exception ignored) {}

                        continue;
                    }

                    // 满足条件的缓存应当被加入列表,同时标记文件有效
                    mCachedFiles.put(fileInfo.url, fileInfo);
                    allReadFilePathSet.add(fileInfo.localPath);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "FileCacheHelper(), meet exception! e=" + e.getMessage());
        }

        // 删除缓存文件夹内没有缓存条目的旧文件
        File[] localFiles = (new File(CacheDirPath)).listFiles();
        if (localFiles != null && localFiles.length > 0) {
            for (File localFile : localFiles) {
                // Subfolders are skipped here, although the first worker's later pass does not
                // skip them.
                if (!localFile.isFile()) {
                    continue;
                }

                String localPath = localFile.getAbsolutePath();
                // Matching relies on localPath being absolute, which the download code ensures
                // through getAbsolutePath.
                if (allReadFilePathSet.contains(localPath)) {
                    continue;
                }

                try {
                    localFile.delete();
                } catch (Exception ignored) {}
            }
        }

        // 缓存线程在首次上线后由setOnlineResult()启动
    }

    /*****************************************************************/

    public synchronized void setOnlineResult(boolean bOk) {
        // synchronized makes the check-and-start atomic. Only the first true starts a thread;
        // later calls just toggle the gate, and a false does not stop running workers.
        boolean bChanged = (mbOnlineOk != bOk);
        if (bChanged) {
            mbOnlineOk = bOk;

            // 首次上线后启动第一个缓存线程
            if (mbOnlineOk && !mbThreadStarted) {
                // Never reset, so the pool is started at most once.
                mbThreadStarted = true;
                Log.d(TAG, "setOnlineResult(), start first caching thread after online ok");
                (new Thread(mPreCacheThreadProc, "FileCacheHelper")).start();
            }
        }
    }

    /*****************************************************************/

    public String getFile(String url) {
        // Timeout -1: on a miss, downloads in the calling thread and waits as long as that takes.
        return getFile(url, -1);
    }

    /*****************************************************************/

    // 返回已缓存文件的本地路径,否则返回null (该函数可能耗时,放在后台线程中使用)
    // 超时为0时只查询缓存,为负数时在当前线程中下载并一直等待
    public String getFile(String url, int timeoutMs) {
        // Null or any string not starting with "http" returns null at once.
        if (!isNetFileUrlValid(url)) {
            Log.e(TAG, "getFile(), invalid url: \"" + url + "\"");
            return null;
        }

        // 需要移除协议前缀头
        final String fileUrlPrefix = PortalUrl.getFileUrlPrefix();
        // Strips the portal prefix so the key matches the one preCacheFile and the workers store:
        // prefix + "/media/a.png" becomes "/media/a.png".
        final boolean bOssFile = url.startsWith(fileUrlPrefix);
        if (bOssFile) {
            url = url.substring(fileUrlPrefix.length());
        }

        // isEmpty is read without the monitor only as a quick skip; the lookup itself takes the
        // monitor.
        if (!mCachedFiles.isEmpty()) {
            FileInfo fileInfo = null;
            synchronized (mCachedFiles) {
                fileInfo = mCachedFiles.get(url);
            }
            if (fileInfo != null) {
                return fileInfo.localPath;
            }
        }

        // 可以手动设置超时为0来阻止启动缓存操作
        if (timeoutMs == 0) {
            // 0 means a lookup only: nothing is downloaded, even when online.
            return null;
        }
        // 如果没有网络连接直接返回
        if (!mbOnlineOk) {
            return null;
        }
        // 如果缓存空间已被关闭则直接返回
        if (mMaxCacheByte <= 0) {
            // A cap of 0 or less means the first worker turned caching off.
            return null;
        }

        if (timeoutMs < 0) {
            // 超时为负数时,在当前线程中直接进行缓存操作
            mCacheLock.lock();
            // A mutex means another thread already owns this key, either queued or downloading, so
            // this caller waits rather than downloading a second copy.
            Object mutex = mPreCacheMutex.get(url);
            if (mutex != null) {
                // 有任务在进行中,使用相同的互斥体等待通知即可
                // 先锁住互斥体再释放队列锁,避免错过通知
                synchronized (mutex) {
                    // While this thread holds the mutex, the owner's notifyAll cannot run, so the
                    // wait starts before any notification can be sent.
                    mCacheLock.unlock();
                    while (true) {
                        try {
                            // An interrupt restarts the wait; a normal return ends it.
                            mutex.wait();
                        } catch (InterruptedException ignored) {
                            continue;
                        }
                        break;
                    }
                }

                // The result is read from the entries: null if that download failed or the entry
                // was evicted in the meantime.
                if (!mCachedFiles.isEmpty()) {
                    FileInfo fileInfo = null;
                    synchronized (mCachedFiles) {
                        fileInfo = mCachedFiles.get(url);
                    }
                    if (fileInfo != null) {
                        return fileInfo.localPath;
                    }
                }

                return null;
            }

            // 还没有任务在进行,标记为正在缓存并由当前线程下载
            mCachingList.add(url);
            // Published under mCacheLock before the download, so later callers find the key in
            // mCachingList and wait or attach listeners instead of queuing it.
            mutex = new Object();
            mPreCacheMutex.put(url, mutex);
            mCacheLock.unlock();

            String localPath = null;

            // 需要下载文件,以时间戳(int64)前缀作为文件名
            long cacheTime = SystemClock.uptimeMillis();
            String preFix = String.valueOf(cacheTime);
            String filename = url.substring(url.lastIndexOf(File.separatorChar) + 1);
            localPath = CacheDirPath + File.separator + preFix + '_' + filename;

            // Same URL rebuild as the worker; here bOssFile is true only when the prefix was
            // stripped above.
            if (!downloadFile(bOssFile ? fileUrlPrefix + (url.charAt(0) == '/' ? "" : "/") + url : url, localPath, -1)) {
                Log.e(TAG, "getFile(), download file failed! url=\"" + url + "\", localPath=\"" + localPath + "\"");
                localPath = null;
            } else {
                // 检查下载结果并记录缓存信息
                File localFile = new File(localPath);

                if (!localFile.exists()) {
                    Log.e(TAG, "getFile(), downloaded file not exist! url=\"" + url + "\", localPath=\"" + localPath + "\"");
                    localPath = null;
                } else {
                    long fileLen = localFile.length();
                    if (fileLen <= 0L) {
                        Log.e(TAG, "getFile(), downloaded file is empty! url=\"" + url + "\", localPath=\"" + localPath + "\"");

                        try {
                            localFile.delete();
                        } catch (Exception ignored) {}

                        localPath = null;
                    } else {
                        ShellUtils.execCmd("busybox chmod 775 " + quoteShellArg(localPath));

                        FileInfo newInfo = new FileInfo();
                        newInfo.bOssFile = bOssFile;
                        newInfo.url = url;
                        newInfo.localPath = localFile.getAbsolutePath();
                        newInfo.sizeInByte = fileLen;
                        newInfo.cacheTime = cacheTime;
                        newInfo.md5 = MD5Utils.digest(localFile);

                        synchronized (mCachedFiles) {
                            // 加入缓存时上限校验需要计入待缓存的大小
                            mWaitCacheByte = fileLen;

                            mCachedFiles.put(url, newInfo);

                            mWaitCacheByte = 0;
                            mTotalCacheByte += fileLen;
                            mDirtyTimestamp = TimeHelper.getInstance().currentTimeMillis();
                        }

                        Log.d(TAG, "getFile(), create cache from \"" + url + "\" to \""
                                + localPath + "\", totalCacheByte=" + mTotalCacheByte);
                        localPath = newInfo.localPath;
                    }
                }
            }

            // 缓存成功或失败,都需要将任务从缓存列表中移除,再唤醒等待线程
            mCacheLock.lock();
            // Both removals happen under the lock before the wake-up, so a thread that afterwards
            // finds no mutex starts afresh.
            mCachingList.remove(url);
            mPreCacheMutex.remove(url);
            // 取出已注册的监听者(含下载期间加入的),一并回调
            Set<CacheResultListenerWrapper> listeners = mPreCacheListeners.remove(url);
            mCacheLock.unlock();

            // 唤醒等待同一任务的线程
            synchronized (mutex) {
                // Uses the local reference, which still works after the mutex has left the map.
                mutex.notifyAll();
            }

            // 回调已注册的监听者
            if (listeners != null && !listeners.isEmpty()) {
                for (CacheResultListenerWrapper wrapper : listeners) {
                    if (localPath != null) {
                        wrapper.onCacheSuccess(localPath);
                    } else {
                        wrapper.onCacheFailed();
                    }
                }
            }

            // Null on any failure; this caller's thread also ran the listener callbacks.
            return localPath;
        }

        // Deadline in uptime ms: timeoutMs 3000 at uptime 50000 gives 53000.
        final long fDeadlineUpTime = SystemClock.uptimeMillis() + timeoutMs;
        while (true) {
            try {
                // 加锁可能耗时,这里需要统一超时控制
                if (mCacheLock.tryLock(timeoutMs + 10, TimeUnit.MILLISECONDS)) {
                    break;
                }

                // Recomputed only after a tryLock timeout; no time left returns null without
                // queuing anything.
                timeoutMs = (int) (fDeadlineUpTime - SystemClock.uptimeMillis());
                if (timeoutMs <= 0) {
                    return null;
                }
            } catch (Exception ignored) {}
        }

        Object mutex = null;
        if (mCachingList.contains(url)) {
            // 已有线程在缓存该文件,只能等待其完成
            mutex = mPreCacheMutex.get(url);
        } else {
            // 这里实现是将该元素放到列表队首,并触发后台线程执行
            mutex = mPreCacheMutex.get(url);
            // A mutex for a key that is not in mCachingList means the key is still queued, so it
            // is only moved to the head.
            if (mutex != null) {
                // 如果任务在列表中但还没执行,直接改放列表队首
                mPreCacheList.remove(url);
                mPreCacheList.add(0, url);
            } else {
                // 执行到这里表示还没任何任务在预缓存中,添加到任务列表并由后台缓存线程处理
                mPreCacheList.add(0, url);
                mutex = new Object();
                mPreCacheMutex.put(url, mutex);
                synchronized (mPreCacheMutex) {
                    // Wakes one parked worker. If none is parked, the key waits until a busy
                    // worker finishes and re-checks the queue.
                    mPreCacheMutex.notify(); // 唤醒一个等待中的缓存线程
                }
            }
        }

        // With no mutex there is nothing to wait on, so the code goes straight to the lookup.
        if (mutex != null) {
            // 先锁住互斥体再释放队列锁,避免错过通知
            synchronized (mutex) {
                mCacheLock.unlock();
                while (true) {
                    // Each pass adds 10 ms: a 3000 ms timeout first waits up to 3010 ms.
                    timeoutMs += 10;
                    try {
                        // A timeout returns like a notify, and both lead to the lookup below.
                        // After a timeout the key stays queued and still downloads in the
                        // background.
                        mutex.wait(timeoutMs);
                    } catch (InterruptedException ignored) {
                        // 被中断时检查是否已超时,未超时则继续等待
                        timeoutMs = (int) (fDeadlineUpTime - SystemClock.uptimeMillis());
                        if (timeoutMs <= 0) {
                            return null;
                        }
                        continue;
                    }
                    break;
                }
            }
        }

        if (!mCachedFiles.isEmpty()) {
            FileInfo fileInfo = null;
            synchronized (mCachedFiles) {
                fileInfo = mCachedFiles.get(url);
            }
            if (fileInfo != null) {
                return fileInfo.localPath;
            }
        }

        return null;
    }

    /**
     * No listener: queues the download only, and nothing reports the result.
     */
    public void preCacheFile(String url) {
        preCacheFile(url, null);
    }

    // 将一个url对应的缓存操作加入预缓存流程,并在完成后回调到侦听者
    public void preCacheFile(String url, CacheResultListener listener) {
        // Invalid URL, offline or caching off: onCacheFailed runs at once on this thread.
        if (!isNetFileUrlValid(url)) {
            Log.e(TAG, "preCacheFile(), invalid url: \"" + url + "\"");
            if (listener != null) {
                listener.onCacheFailed(url);
            }
            return;
        }

        // 需要移除协议前缀头
        final String fileUrlPrefix = PortalUrl.getFileUrlPrefix();
        final String cacheKey;
        // Same key rule as getFile: the portal prefix is stripped, and other URLs are kept as they
        // are.
        if (url.startsWith(fileUrlPrefix)) {
            cacheKey = url.substring(fileUrlPrefix.length());
        } else {
            cacheKey = url;
        }

        if (!mCachedFiles.isEmpty()) {
            FileInfo fileInfo = null;
            synchronized (mCachedFiles) {
                fileInfo = mCachedFiles.get(cacheKey);
            }
            if (fileInfo != null) {
                if (listener != null) {
                    // A hit calls back at once on this thread with the caller's URL, not the key.
                    listener.onCacheSuccess(url, fileInfo.localPath);
                }
                return;
            }
        }

        // 如果没有网络连接,不执行后台缓存操作
        if (!mbOnlineOk) {
            if (listener != null) {
                listener.onCacheFailed(url);
            }
            return;
        }

        // 如果缓存空间已被关闭则直接返回
        if (mMaxCacheByte <= 0) {
            if (listener != null) {
                listener.onCacheFailed(url);
            }
            return;
        }

        mCacheLock.lock();
        // A key that is already downloading is not queued again; only the listener is attached,
        // and it runs when that download ends.
        if (!mCachingList.contains(cacheKey)) {
            // 这里实现是将该元素放到列表队首,并触发后台线程执行
            if (mPreCacheList.remove(cacheKey)) {
                // remove returning true means the key was already queued and has its mutex, so it
                // is only moved to the head.
                mPreCacheList.add(0, cacheKey); // 如果任务在列表中但还没执行,直接改放列表队首
            } else {
                mPreCacheList.add(0, cacheKey);
                // Mutex created so that getFile callers for this key can wait on this download.
                mPreCacheMutex.put(cacheKey, new Object());
                synchronized (mPreCacheMutex) {
                    mPreCacheMutex.notify(); // 唤醒一个等待中的缓存线程
                }
            }
        }
        // 当后台任务中的url已缓存后,需要通过该回调通知结果
        if (listener != null) {
            // The wrapper keeps the caller's URL, which is what the listener later receives.
            CacheResultListenerWrapper wrapper = new CacheResultListenerWrapper(url, listener);
            Set<CacheResultListenerWrapper> listeners = mPreCacheListeners.get(cacheKey);
            if (listeners != null) {
                // Registering under mCacheLock pairs with the removal at the end of a download, so
                // no listener is added to a set that has already been taken.
                listeners.add(wrapper);
            } else {
                listeners = new HashSet<CacheResultListenerWrapper>();
                listeners.add(wrapper);
                mPreCacheListeners.put(cacheKey, listeners);
            }
        }
        mCacheLock.unlock();
    }

    /**
     * Lookup only: no download and no online check.
     */
    public boolean isFileCached(String url) {
        if (!isNetFileUrlValid(url)) {
            Log.e(TAG, "isFileCached(), invalid url: \"" + url + "\"");
            return false;
        }

        // 需要移除协议前缀头
        final String fileUrlPrefix = PortalUrl.getFileUrlPrefix();
        {
            final boolean bOssFile = url.startsWith(fileUrlPrefix);
            if (bOssFile) {
                url = url.substring(fileUrlPrefix.length());
            }
        }

        synchronized (mCachedFiles) {
            return mCachedFiles.containsKey(url);
        }
    }

    /**
     * Removes the entry under the monitor. Deleting the file and lowering mTotalCacheByte happen
     * in mDeleteFileCb, so they follow only if LRUCache's remove calls it.
     */
    public void delCachedFile(String url) {
        if (!isNetFileUrlValid(url)) {
            Log.e(TAG, "delCachedFile(), invalid url: \"" + url + "\"");
            return;
        }

        // 需要移除协议前缀头
        final String fileUrlPrefix = PortalUrl.getFileUrlPrefix();
        {
            final boolean bOssFile = url.startsWith(fileUrlPrefix);
            if (bOssFile) {
                url = url.substring(fileUrlPrefix.length());
            }
        }

        synchronized (mCachedFiles) {
            mCachedFiles.remove(url);
        }
    }

    /*****************************************************************/

    public static class CacheResultListener {
        /**
         * A plain class with empty methods, so a caller overrides only what it needs. Callbacks
         * run on whichever thread finishes: a worker, a blocking getFile caller, or the
         * preCacheFile caller for hits and early failures.
         */
        public void onCacheSuccess(String url, String localPath) {}
        public void onCacheFailed(String url) {}
    }

    /**
     * Pairs the caller's URL with the listener, so callbacks report that URL rather than the
     * stored key, which may lack the prefix.
     */
    private static class CacheResultListenerWrapper {
        private final String url;
        private final CacheResultListener listener;

        public CacheResultListenerWrapper(String url, CacheResultListener cb) {
            this.url = url;
            this.listener = cb;
        }

        /**
         * Does nothing for a null listener, though preCacheFile only wraps non-null ones.
         */
        public void onCacheSuccess(String localPath) {
            if (listener != null) {
                listener.onCacheSuccess(this.url, localPath);
            }
        }

        public void onCacheFailed() {
            if (listener != null) {
                listener.onCacheFailed(this.url);
            }
        }
    }

    /*****************************************************************/

    private boolean isNetFileUrlValid(String url) {
        // A prefix test only: "https" passes, and so does any string starting with "http".
        return (url != null && url.startsWith("http"));
    }

    // 将参数用单引号包裹,作为单个 shell 参数传递
    private static String quoteShellArg(String arg) {
        // Closes the quote, adds an escaped quote and reopens: a'b becomes 'a'\''b', which a POSIX
        // shell reads as the single argument a'b.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Returns a key-to-md5 map for the given OSS keys. It returns null on empty input, an empty
     * reply, a code other than "00000", a count mismatch or any exception.
     */
    private Map<String, String> getFilesMd5FromOss(Collection<String> filePaths) {
        try {
            if (filePaths == null || filePaths.isEmpty()) {
                return null;
            }

            // The array order is what pairs each reply element with its key.
            String[] filePathArray = filePaths.toArray(new String[filePaths.size()]);

            Map<String, String> filePathMap = new HashMap<String, String>();
            // Sends the terminal id and the keys as a JSON array.
            filePathMap.put("TermId", String.valueOf(GlobalData.termId));
            filePathMap.put("FilePaths", JsonUtils.bean2Json(filePathArray));

            String filesMd5Info = HttpUtils.httpGet(PortalUrl.getAppUrlBySurffix(ServletPath.GetFileListMd5), filePathMap);

            if (filesMd5Info == null || filesMd5Info.isEmpty()) {
                return null;
            }

            JSONObject retJson = new JSONObject(filesMd5Info);

            JSONArray md5Array = null;
            if (JsonUtils.chkBeanField(retJson, "code", "00000")) {
                md5Array = retJson.getJSONArray("data");
            }

            // Values are paired by position, so a reply with a different count cannot be matched
            // and is dropped whole.
            if (md5Array == null || md5Array.length() != filePathArray.length) {
                return null;
            }

            Map<String, String> fileMd5Map = new HashMap<String, String>();
            for (int i = 0; i < md5Array.length(); i++) {
                String md5Value = md5Array.getString(i);
                // A null value is stored as "", which the first worker treats like "n/a" and
                // removes the entry.
                fileMd5Map.put(filePathArray[i], md5Value != null ? md5Value : "");
            }

            return fileMd5Map;
        } catch (Exception e) {
            Log.e(TAG, "getFilesMd5FromOss(), parser response with exception! e=" + e.getMessage());
        }
        return null;
    }

    // 同步的执行方式
    // timeoutMs 连接超时时间,单位毫秒,不大于0时使用默认值
    // 文件大小受FileSizeLimit限制
    private boolean downloadFile(String url, String path, int timeoutMs) {
        Log.d(TAG, "downloadFile(), enter. url=\"" + url + "\", path=\"" + path + "\", timeoutMs=" + timeoutMs);

        // Returns true only after the whole body is written to path; every failed check returns
        // false.
        if (url == null || url.isEmpty()) {
            Log.e(TAG, "downloadFile(), invalid url:\"" + url + "\"");
            return false;
        }

        if (path == null || path.isEmpty()) {
            Log.e(TAG, "downloadFile(), invalid path:\"" + path + "\"");
            return false;
        }

        // Only absolute paths are accepted, tested by a leading separator.
        if (path.charAt(0) != File.separatorChar) {
            Log.e(TAG, "downloadFile(), path should be absolute:\"" + path + "\"");
            return false;
        }

        // 路径保存的文件如果已存在,先尝试删除
        try {
            // Any file already at the path is removed and an empty one created before connecting.
            File file = new File(path);

            if (file.exists()) {
                file.delete();
            }

            // createNewFile returns false if the file still exists, for example when the delete
            // above failed.
            if (!file.createNewFile()) {
                Log.e(TAG, "downloadFile(), create file failed! path=\"" + path + "\"");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "downloadFile(), create file with exception! path=\"" + path + "\", e=" + e.getMessage());
            return false;
        }

        // Encodes the URL first; the logs show both forms when encoding changed it.
        String encUrl = StringUtils.encodeURI(url);

        InputStream in = null;
        OutputStream out = null;
        try {
            URL downloadUrl = new URL(encUrl);
            URLConnection conn = downloadUrl.openConnection();
            // Only the connect timeout is set here; both callers pass -1, so
            // GlobalData.httpDefTimeoutMs applies.
            conn.setConnectTimeout(timeoutMs > 0 ? timeoutMs : GlobalData.httpDefTimeoutMs);

            // 如果文件太大,就停止继续下载
            int fileLen = conn.getContentLength();
            // Skipped when the length is unknown (-1). Example: a 150 MB body is refused under the
            // 100 MB default before anything is read.
            if (fileLen > 0 && (FileSizeLimit > 0 && fileLen > FileSizeLimit)) {
                Log.e(TAG, "downloadFile(), file too large to cache! fileLen=" + fileLen
                        + ", limit=" + FileSizeLimit);
                return false;
            }

            // 如果保存文件的分区中可用空间不足以存放文件,也不再缓存
            if (fileLen > 0) {
                // Free space is measured on the cache folder's partition, and the file must be
                // strictly smaller than it.
                StatFs fileCacheDirStat = new StatFs(CacheDirPath);
                long remainBlockCount = 0;

                // Below API 18 the total block count is used in place of the available blocks.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    remainBlockCount = fileCacheDirStat.getBlockCount();
                } else {
                    remainBlockCount = fileCacheDirStat.getAvailableBlocksLong();
                }

                long freeSpace = remainBlockCount * fileCacheDirStat.getBlockSizeLong();
                if (fileLen >= freeSpace) {
                    Log.e(TAG, "downloadFile(), no free space to cache! fileLen=" + fileLen
                            + ", limit=" + FileSizeLimit
                            + ", freeSpace=" + freeSpace
                            + ", totalSpace=" + (fileCacheDirStat.getBlockCountLong() * fileCacheDirStat.getBlockSizeLong()));
                    return false;
                }
            }

            // 4 KB copy buffer; the loop runs until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            in = conn.getInputStream();
            out = new FileOutputStream(path);
            int length = -1;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
        } catch (Exception e) {
            Log.e(TAG, "downloadFile(), download file with exception! url=\""
                    + url + (!url.equals(encUrl) ? "\", encUrl=\"" + encUrl : "")
                    + "\", path=\""
                    + path + "\", timeoutMs=" + timeoutMs + ", e=" + e.getMessage());
            return false;
        } finally {
            // Both streams are closed whatever happened, and errors from close are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }

        Log.d(TAG, "downloadFile(), download success. url=\"" + url
                + (url.equals(encUrl) ? "" : "\", encUrl=\"" + encUrl)
                + "\", path=\""
                + path + "\"");
        return true;
    }

    /*****************************************************************/

    @SuppressWarnings("unused")
    private static final class FileInfo implements Serializable {
        /**
         * Fixed id: the description file stores these objects. If the id changes, the file cannot
         * be read back and the constructor deletes every cached file.
         */
        private static final long serialVersionUID = -2118855460857364696L;

        /**
         * Only entries with this flag set survive a restart and get md5 checks.
         */
        public boolean bOssFile = false;
        /**
         * The cache key, which is not always a full URL: OSS entries lack the portal prefix.
         */
        public String url = null;
        public String localPath = null;
        public long sizeInByte = 0L;
        /**
         * SystemClock uptime at download, also used as the file name prefix.
         */
        public long cacheTime = 0L;
        /**
         * md5 of the local file, compared with the server's value at startup.
         */
        public String md5 = null;

        @Override
        public String toString() {
            return "{bOssFile=" + bOssFile
                    + ", url=\"" + url + "\""
                    + ", localPath=\"" + localPath + "\""
                    + ", sizeInByte=" + sizeInByte
                    + ", cacheTime=" + cacheTime
                    + ", md5=" + md5
                    + "}";
        }
    }

    /**
     * Saved and loaded as a single object for the description file; fileInfos holds a copy of the
     * entries.
     */
    @SuppressWarnings("unused")
    private static final class FileInfoList implements Serializable {
        private static final long serialVersionUID = 4919366001983736654L;
        /**
         * Null or empty when read back means there is nothing to restore.
         */
        public List<FileInfo> fileInfos = null;
    }
}
