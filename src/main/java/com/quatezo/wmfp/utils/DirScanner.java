/*
 * Walks a directory tree recursively and collects absolute paths of files or directories, or the
 * directories that hold a matching file or subdirectory. Each scan lists one directory, filters
 * its entries and queues its readable, searchable subdirectories. It then recurses into them,
 * passing down how many results are still allowed so that the total stays within max. The
 * set-returning scans filter by a mode string, excluded suffixes or a name regex, while scanFile
 * takes a FileFilter and can sort its list. The shared instance holds no state, so calls do not
 * depend on each other.
 */
package com.quatezo.wmfp.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DirScanner {
    /**
     * Lazily created shared instance; it is volatile so that double-checked locking in getInstance
     * does not publish a reference before construction is visible to other threads.
     */
    private static volatile DirScanner sInstance = null;
    /**
     * Checks once without the lock and again inside it, so only the first concurrent callers pay
     * for synchronization and at most one instance is created.
     */
    public static DirScanner getInstance() {
        if (sInstance == null) {
            synchronized (DirScanner.class) {
                if (sInstance == null) {
                    sInstance = new DirScanner();
                }
            }
        }
        return sInstance;
    }

    //只扫描文件
    public Set<String> scanDir4AllFile(final String path, final String mode) {
        // A max of -1 means no limit, because every limit check below requires max > 0.
        return scanDir4AllFile(path, mode, -1);
    }
    public Set<String> scanDir4AllFile(final String path, final String mode, final String nameMatch) {
        // Leaves max unlimited and filters by name only; the regex must match the whole file name,
        // since String.matches is used.
        return scanDir4AllFile(path, mode, -1, null, nameMatch);
    }
    public Set<String> scanDir4AllFile(final String path, final String mode, final String[] excludeSuffix) {
        return scanDir4AllFile(path, mode, -1, excludeSuffix, null);
    }
    public Set<String> scanDir4AllFile(final String path, final String mode, final int max) {
        return scanDir4AllFile(path, mode, max, null, null);
    }
    //只扫描文件，max为扫描到几个文件后停止, nameMatch为文件名必须匹配的正则表达式
    public Set<String> scanDir4AllFile(final String path, final String mode, int max, final String[] excludeSuffix, final String nameMatch) {
        // Returns null rather than an empty set for a missing path, for a root that is not a
        // readable and searchable directory, or on any exception, so callers must check for null;
        // a parent simply skips a child directory that yields null.
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            File root = new File(path);
            // A directory needs both read and execute permission to be listed and entered, so a
            // root lacking either is rejected here.
            if (!root.exists() || !root.isDirectory() || !root.canRead() || !root.canExecute()) {
                return null;
            }
            // mode: null不检查权限, "w"检查可写, "r+"/"w+"检查可读可写, 其它检查可读
            boolean findReadable = false, findWriteable = false;
            // With mode null both flags stay false and the permission test below is skipped; any
            // mode other than "w", "r+" or "w+" requires readability, so "r" and an unknown string
            // such as "x" behave the same.
            if (mode != null) {
                if (mode.equals("r")) {
                    findReadable = true;
                } else if (mode.equals("w")) {
                    findWriteable = true;
                } else if (mode.equals("r+") || mode.equals("w+")) {
                    findReadable = findWriteable = true;
                } else {
                    findReadable = true;
                }
            }

            // Files at this level are filtered first, and the subdirectories collected in dirSet
            // are descended only after the whole listing has been processed.
            Set<String> fileSet = new HashSet<>();
            Set<String> dirSet = new HashSet<>();
            File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file == null) continue;
                    // Subdirectories are queued for descent whatever mode, nameMatch or
                    // excludeSuffix say, because those filters apply only to files.
                    if (file.isDirectory()) {
                        if (file.canRead() && file.canExecute()) {
                            dirSet.add(file.getAbsolutePath());
                        }
                    } else if (mode == null || ((!findReadable || file.canRead()) && (!findWriteable || file.canWrite()))) {
                        String absolutePath = file.getAbsolutePath();
                        boolean ignored = false;
                        // nameMatch is tested against the bare file name, while excludeSuffix
                        // below is tested against the absolute path; for example, nameMatch
                        // ".*\\.log" keeps app.log but not app.log.1.
                        if (nameMatch != null && !nameMatch.isEmpty() && !file.getName().matches(nameMatch)) {
                            ignored = true;
                        }
                        if (!ignored && excludeSuffix != null && excludeSuffix.length > 0) {
                            for (String suffix: excludeSuffix) {
                                if (absolutePath.endsWith(suffix)) {
                                    ignored = true;
                                    break;
                                }
                            }
                        }
                        if (!ignored) {
                            fileSet.add(absolutePath);
                            // Breaking at max keeps the subdirectories queued so far, and the
                            // recursion loop below then sees the quota reached and makes no call.
                            if (max > 0 && fileSet.size() >= max) {
                                break; // 不能用return ，否则dirSets为空了
                            }
                        }
                    }
                }
            }
            if (!dirSet.isEmpty()) {
                for (String tmpPath : dirSet) {
                    if (max <= 0 || fileSet.size() < max) { // fileSets为引用，所以这个判断有效
                        // Each child gets only the remaining quota: with max 10 and 3 files found
                        // here, the first subdirectory may add up to 7; if it returns 4, the next
                        // one gets 3. Unlimited scans pass -1 down.
                        Set<String> set = scanDir4AllFile(tmpPath, mode, max <= 0 ? -1 : max - fileSet.size(), excludeSuffix, nameMatch);
                        if (set != null && !set.isEmpty()) {
                            // Paths from different subdirectories are distinct absolute paths, so
                            // merging keeps fileSet.size() an exact count for the quota check.
                            fileSet.addAll(set);
                        }
                    }
                }
            }

            return fileSet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //只扫描目录
    public Set<String> scanDir4AllDir(final String path, final String mode) {
        return scanDir4AllDir(path, mode, -1);
    }
    public Set<String> scanDir4AllDir(final String path, final String mode, final String[] excludeSuffix) {
        return scanDir4AllDir(path, mode, -1, excludeSuffix);
    }
    public Set<String> scanDir4AllDir(final String path, final String mode, int max) {
        return scanDir4AllDir(path, mode, max, null);
    }
    //只扫描目录，max为扫描到几个目录后停止
    public Set<String> scanDir4AllDir(final String path, final String mode, int max, final String[] excludeSuffix) {
        // Uses the same walk as scanDir4AllFile but collects directories, and returns null in the
        // same cases.
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            File root = new File(path);
            if (!root.exists() || !root.isDirectory() || !root.canRead() || !root.canExecute()) {
                return null;
            }
            // mode: null不检查权限, "w"检查可写, "r+"/"w+"检查可读可写, 其它检查可读
            boolean findReadable = false, findWriteable = false;
            if (mode != null) {
                if (mode.equals("r")) {
                    findReadable = true;
                } else if (mode.equals("w")) {
                    findWriteable = true;
                } else if (mode.equals("r+") || mode.equals("w+")) {
                    findReadable = findWriteable = true;
                } else {
                    findReadable = true;
                }
            }

            Set<String> dirSet = new HashSet<>();
            Set<String> tmpSet = new HashSet<>();
            File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // tmpSet decides where to descend and dirSet decides what to report, so a
                    // directory filtered out by mode or excludeSuffix is still searched and its
                    // matching descendants are still returned.
                    if (file != null && file.isDirectory()) {
                        if (file.canRead() && file.canExecute()) {
                            tmpSet.add(file.getAbsolutePath());
                        }
                        // No name regex applies here; a directory is kept only by mode permissions
                        // and by the end of its absolute path, so excludeSuffix {"/cache"} drops
                        // /data/app/cache but keeps /data/app/cache2.
                        if (mode == null || ((!findReadable || file.canRead()) && (!findWriteable || file.canWrite()))) {
                            String absolutePath = file.getAbsolutePath();
                            boolean ignored = false;
                            if (excludeSuffix != null && excludeSuffix.length > 0) {
                                for (String suffix: excludeSuffix) {
                                    if (absolutePath.endsWith(suffix)) {
                                        ignored = true;
                                        break;
                                    }
                                }
                            }
                            if (!ignored) {
                                dirSet.add(absolutePath);
                                // When the quota is hit, tmpSet may hold only the subdirectories
                                // seen so far; the loop below skips them anyway because dirSet is
                                // full.
                                if (max > 0 && dirSet.size() >= max) {
                                    break; // 不能用return ，否则dirSets为空了
                                }
                            }
                        }
                    }
                }
            }
            if (!tmpSet.isEmpty()) {
                for (String tmpPath : tmpSet) {
                    if (max <= 0 || dirSet.size() < max) { // dirSets为引用，所以这个判断有效
                        // The remaining quota is max minus the directories already collected,
                        // recomputed before each child because earlier children enlarge dirSet.
                        Set<String> set = scanDir4AllDir(tmpPath, mode, max <= 0 ? -1 : max - dirSet.size(), excludeSuffix);
                        if (set != null && !set.isEmpty()) {
                            dirSet.addAll(set);
                        }
                    }
                }
            }

            return dirSet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    //查找带有某种文件的文件夹
    public Set<String> scanDir4File(final String path, final String regex) {
        return scanDir4File(path, regex, -1);
    }
    //查找带有某种文件的文件夹，max为扫描到几个符合条件的文件夹后停止
    public Set<String> scanDir4File(final String path, final String regex, int max) {
        // Both path and regex are required; an empty regex returns null instead of matching
        // everything.
        if (path == null || path.isEmpty() || regex == null || regex.isEmpty()) {
            return null;
        }
        try {
            File root = new File(path);
            if (!root.exists() || !root.isDirectory() || !root.canRead() || !root.canExecute()) {
                return null;
            }

            Set<String> fileSet = new HashSet<>();
            Set<String> dirSet = new HashSet<>();
            File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // Unreadable entries are skipped outright, so an unreadable file cannot make
                    // its directory match and an unreadable directory is never entered.
                    if (file == null || !file.canRead()) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        if (file.canExecute()) {
                            dirSet.add(file.getAbsolutePath());
                        }
                    } else if (file.getName().matches(regex)) {
                        // The directory being scanned is recorded, not the file; because the set
                        // holds it once, several matching files in one directory count as one
                        // result toward max.
                        fileSet.add(path);
                        if (max > 0 && fileSet.size() >= max) {
                            break; // 不能用return ，否则dirSets为空了
                        }
                    }
                }
            }
            if (!dirSet.isEmpty()) {
                for (String tmpPath : dirSet) {
                    if (max <= 0 || fileSet.size() < max) { // fileSets为引用，所以这个判断有效
                        // Each child call returns the directories at or below that subdirectory
                        // that hold a match, and the parent merges them within the remaining
                        // quota.
                        Set<String> set = scanDir4File(tmpPath, regex, max <= 0 ? -1 : max - fileSet.size());
                        if (set != null && !set.isEmpty()) {
                            fileSet.addAll(set);
                        }
                    }

                }
            }

            return fileSet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //查找带有某种文件夹的文件夹
    public Set<String> scanDir4Dir(final String path, final String regex) {
        return scanDir4Dir(path, regex, -1);
    }
    //查找带有某种文件夹的文件夹，max为扫描到几个符合条件的文件夹后停止
    public Set<String> scanDir4Dir(final String path, final String regex, int max) {
        // Works like scanDir4File, except that a directory qualifies when one of its readable
        // subdirectories has a name matching regex.
        if (path == null || path.isEmpty() || regex == null || regex.isEmpty()) {
            return null;
        }
        try {
            File root = new File(path);
            if (!root.exists() || !root.isDirectory() || !root.canRead() || !root.canExecute()) {
                return null;
            }

            Set<String> fileSet = new HashSet<>();
            Set<String> dirSet = new HashSet<>();
            File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file == null || !file.canRead()) {
                        continue;
                    }
                    // A matching subdirectory is also queued for descent when executable, so
                    // matches further down it are found as well.
                    if (file.isDirectory()) {
                        if (file.canExecute()) {
                            dirSet.add(file.getAbsolutePath());
                        }
                        if (file.getName().matches(regex)) {
                            // Records the parent directory once, however many of its children
                            // match.
                            fileSet.add(path);
                            if (max > 0 && fileSet.size() >= max) {
                                break; // 不能用return ，否则dirSets为空了
                            }
                        }
                    }
                }
            }
            if (!dirSet.isEmpty()) {
                for (String tmpPath : dirSet) {
                    if (max <= 0 || fileSet.size() < max) { // fileSets为引用，所以这个判断有效
                        Set<String> set = scanDir4Dir(tmpPath, regex, max <= 0 ? -1 : max - fileSet.size());
                        if (set != null && !set.isEmpty()) {
                            fileSet.addAll(set);
                        }
                    }
                }
            }

            return fileSet;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * A null or empty path returns null; otherwise every file in the tree is listed, with no
     * filter and no limit.
     */
    public List<String> scanFile(final String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        // The cast selects the FileFilter overload; a bare null would be ambiguous with the String
        // regex overload.
        return scanFile(path, (FileFilter) null, 0);
    }
    public List<String> scanFile(final String path, final FileFilter filter) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        return scanFile(path, filter, 0);
    }
    public List<String> scanFile(final String path, final FileFilter filter, int max) {
        return scanFile(path, filter, max, null);
    }
    /**
     * Walks the tree like the set scans but into lists; max <= 0 means no limit. A null sortAsc
     * keeps listing order, true sorts ascending by String.compareTo and false sorts descending.
     */
    public List<String> scanFile(final String path, final FileFilter filter, int max, Boolean sortAsc) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            File root = new File(path);
            if (!root.exists() || !root.isDirectory() || !root.canRead() || !root.canExecute()) {
                return null;
            }

            List<String> fileSets = new LinkedList<>();
            List<String> dirSets = new LinkedList<>();
            File[] files = root.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    // The filter is consulted only for readable entries that are not directories.
                    if (file == null || !file.canRead()) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        if (file.canExecute()) {
                            dirSets.add(file.getAbsolutePath());
                        }
                    } else if (filter == null || filter.accept(file)) {
                        fileSets.add(file.getAbsolutePath());
                        if (max > 0 && fileSets.size() >= max) {
                            break; // 不能用return ，否则dirSets为空了
                        }
                    }
                }
            }
            if (!dirSets.isEmpty()) {
                for (String tmpPath : dirSets) {
                    if (max <= 0 || fileSets.size() < max) { // fileSets为引用，所以这个判断有效
                        // The recursive call passes no sortAsc, so only the outermost call sorts,
                        // once, over the merged list.
                        List<String> set = scanFile(tmpPath, filter, max <= 0 ? -1 : max - fileSets.size());
                        if (set != null && !set.isEmpty()) {
                            fileSets.addAll(set);
                        }
                    }
                }
            }
            if (sortAsc != null) {
                if (sortAsc) {
                    // The comparison is by UTF-16 code units, so /a/B.txt sorts before /a/a.txt.
                    Collections.sort(fileSets, new java.util.Comparator<String>()
                    {
                        @Override
                        public int compare(String o1, String o2) {
                            return o1.compareTo(o2);
                        }
                    });
                } else {
                    Collections.sort(fileSets, new java.util.Comparator<String>()
                    {
                        @Override
                        public int compare(String o1, String o2) {
                            return o2.compareTo(o1);
                        }
                    });
                }
            }
            return fileSets;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public List<String> scanFile(final String path, final String regex) {
        return scanFile(path, regex, 0);
    }
    /**
     * A null or empty regex falls back to no filter and returns every file; otherwise the regex
     * must match the whole file name.
     */
    public List<String> scanFile(final String path, final String regex, int max) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (regex == null || regex.isEmpty()) {
            return scanFile(path, (FileFilter) null, max);
        }
        return scanFile(path, new FileFilter() {
            @Override
            public boolean accept(File file) {
                // String.matches compiles the pattern again on each call, so once per file tested.
                return file.getName().matches(regex);
            }
        }, max);
    }


    public List<String> scanFileByName(final String path, final String name) {
        return scanFileByName(path, name, 0);
    }
    /**
     * Compares the exact, case-sensitive file name with no pattern syntax; name "a.txt" finds
     * every a.txt in the tree but not A.txt.
     */
    public List<String> scanFileByName(final String path, final String name, int max) {
        if (path == null || path.isEmpty() || name == null || name.isEmpty()) {
            return null;
        }
        return scanFile(path, new FileFilter() {
            @Override
            public boolean accept(File file) {
                return name.equals(file.getName());
            }
        }, max);
    }
}
