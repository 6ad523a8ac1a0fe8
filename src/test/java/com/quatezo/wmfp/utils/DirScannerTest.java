/*
 * Builds a small tree of empty files in a temporary folder, then checks each DirScanner query
 * against sets or lists of absolute paths built from that root. The assertions show that names can
 * be excluded by suffix, that a regex or a count limit narrows the file results, and that the
 * folder queries return folders rather than files. They also show that a plain file or a missing
 * folder given as the root yields null.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DirScannerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String root;

    /**
     * Turns relative names into the absolute paths the scanner returns, so "x" gives root + "/x"
     * and an empty name stands for the root itself. It reads root, so root must be set before it
     * is called.
     */
    private Set<String> paths(String... rel) {
        Set<String> s = new HashSet<>();
        for (String r : rel) {
            s.add(root + (r.isEmpty() ? "" : "/" + r));
        }
        return s;
    }

    @Test
    public void findsFilesAndFoldersBelowAPath() throws Exception {
        // root is assigned inside the test rather than at construction, because the temporary
        // folder only exists once the rule has run.
        root = tmp.getRoot().getPath();
        for (String p : new String[] {"a.mp4", "b.tmp", "x/c.mp4", "x/y/d.jpg", "z/e.txt"}) {
            // The parent folders are made before the file is created, since "x/y/d.jpg" needs x/y
            // first; for "a.mp4" the parent is the root, which already exists.
            new File(root, p).getParentFile().mkdirs();
            new File(root, p).createNewFile();
        }
        DirScanner ds = DirScanner.getInstance();
        assertEquals(paths("a.mp4", "x/c.mp4", "x/y/d.jpg", "z/e.txt"), ds.scanDir4AllFile(root, "r", new String[] {".tmp"}));
        assertEquals(paths("a.mp4", "x/c.mp4"), ds.scanDir4AllFile(root, null, ".*\\.mp4"));
        // With a limit of 2 only the count is checked, because which two files come back first is
        // not pinned down here.
        assertEquals(2, ds.scanDir4AllFile(root, null, 2).size());
        assertEquals(paths("x", "x/y", "z"), ds.scanDir4AllDir(root, null));
        assertEquals(paths("", "x"), ds.scanDir4File(root, ".*\\.mp4")); // folders holding such a file
        assertEquals(paths("x"), ds.scanDir4Dir(root, "y"));
        // The expected list runs in reverse path order, z/e.txt down to a.mp4, and includes b.tmp
        // because no exclusion is passed.
        assertEquals(Arrays.asList(root + "/z/e.txt", root + "/x/y/d.jpg", root + "/x/c.mp4", root + "/b.tmp", root + "/a.mp4"),
                ds.scanFile(root, null, 0, false));
        assertEquals(Arrays.asList(root + "/x/y/d.jpg"), ds.scanFileByName(root, "d.jpg"));
        assertEquals(2, ds.scanFile(root, "", 2).size()); // no name filter, still at most max
        assertNull(ds.scanDir4AllFile(root + "/a.mp4", null));
        assertNull(ds.scanDir4File(root + "/none", ".*"));
    }
}
