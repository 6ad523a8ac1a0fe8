/*
 * Exercises FileUtils on real files in a temporary folder under Robolectric. The tests cover
 * writing, appending and reading text, copying folder trees and keeping the copies in step, MD5
 * comparisons with their .md5 side files, searching by suffix, prefix and regex, and deleting
 * whole folders or only the empty ones. Each test builds its own tree through the path and write
 * helpers, so the tests share no state.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String path(String rel) {
        return new File(tmp.getRoot(), rel).getPath();
    }

    /**
     * createFile runs first because writeToFile makes no folders, and names such as
     * "src/sub/b.txt" need their parent folders.
     */
    private void write(String rel, String text) {
        assertTrue(FileUtils.createFile(path(rel), null));
        assertTrue(FileUtils.writeToFile(path(rel), text));
    }

    @Test
    public void writesAndReadsTextAndLines() {
        String f = path("a.txt");
        // The leading BOM and the spaces around line1 are gone on reading, as the expected
        // "line1line2line3" shows.
        assertTrue(FileUtils.writeToFile(f, "\ufeff line1 \n\n"));
        assertTrue(FileUtils.appendToFile(f, "line2\nline3\n"));
        assertEquals("line1line2line3", FileUtils.readFromFile(f)); // BOM, blanks and line ends dropped
        assertEquals(Arrays.asList("line2", "line3"), FileUtils.readLinesFromFile(f, 2, 5));
        assertFalse(FileUtils.writeToFile(path("no/a.txt"), "a")); // it makes no folders
        // Plain text is not a serialized object, so reading it that way gives null rather than an
        // exception.
        assertNull(FileUtils.readSerializableFromFile(f));
    }

    @Test
    public void copiesComparesAndKeepsCopiesUpToDate() {
        write("src/a.txt", "a");
        write("src/sub/b.txt", "b");
        // dst does not exist yet, so this call creates it as a copy of src, and compareDir then
        // finds the two trees equal.
        assertTrue(FileUtils.checkToReserveByDir(path("src"), path("dst")));
        assertTrue(FileUtils.compareDir(path("src"), path("dst")));
        FileUtils.writeToFile(path("src/sub/b.txt"), "c");
        assertFalse(FileUtils.compareDir(path("src"), path("dst")));
        // Only b.txt changed; the MD5 check against digest("c") proves the copy in dst now holds
        // the new content.
        assertTrue(FileUtils.checkToReserveByDir(path("src"), path("dst"))); // copies the changed file
        assertTrue(FileUtils.compareFileMd5(path("dst/sub/b.txt"), MD5Utils.digest("c")));

        // The true flag appends, so copying "a" onto a dst file that already holds "a" leaves
        // "aa".
        assertTrue(FileUtils.copyFile(path("src/a.txt"), path("dst/a.txt"), true));
        assertEquals("aa", FileUtils.readFromFile(path("dst/a.txt")));
        // After the append the two files differ, so this call restores dst/a.txt, and compareFile
        // then finds them equal.
        assertTrue(FileUtils.checkToReserveByFile(path("src/a.txt"), path("dst/a.txt")));
        assertTrue(FileUtils.compareFile(path("src/a.txt"), path("dst/a.txt")));
        assertFalse(FileUtils.copyFile(path("none"), path("dst/none")));

        File a = new File(path("dst/a.txt"));
        // Reading the MD5 leaves a .md5 file beside a.txt, and deleteFile removes that side file
        // together with the file.
        assertEquals(MD5Utils.digest("a"), FileUtils.readFileMd5(a));
        assertTrue(new File(a + ".md5").exists()); // kept beside the file
        assertTrue(FileUtils.deleteFile(a.getPath()));
        assertFalse(new File(a + ".md5").exists());
    }

    @Test
    public void findsFilesAndRemovesEmptyFolders() {
        new File(path("d/a")).mkdirs();
        new File(path("d/c/d")).mkdirs();
        write("d/ab/f.mp4", "12345");
        write("d/x/y.jpg", "12345");
        assertEquals(Arrays.asList(path("d/ab/f.mp4")), FileUtils.getFilesBySuffix(path("d"), ".mp4"));
        assertEquals(path("d/x/y.jpg"), FileUtils.getFileByPreffix(path("d"), "y."));
        assertEquals(Arrays.asList(path("d/x/y.jpg")), FileUtils.getFilesByPreffix(path("d"), "y."));
        assertEquals(Arrays.asList(path("d/x/y.jpg")), FileUtils.getFilesByRegex(path("d"), ".*\\.jpg"));
        // Two five-byte files give 10; the empty folders add nothing.
        assertEquals(10, FileUtils.getDirSize(new File(path("d"))));

        // d/c/d is empty, so once it is removed d/c is empty too and must go; d/ab and d/x hold
        // files and must stay.
        assertTrue(FileUtils.deleteAllEmptyDirs(path("d")));
        assertFalse(new File(path("d/c")).exists());
        // d/a must be removed even though its name is a prefix of its sibling d/ab, so the
        // deletion cannot match paths by prefix alone.
        assertFalse("kept as a sibling's name starts with its own", new File(path("d/a")).exists());
        assertTrue(new File(path("d/ab/f.mp4")).exists());
        assertTrue(FileUtils.deleteDir(path("d")));
        assertFalse(new File(path("d")).exists());
    }

    @Test
    public void comparesFoldersWhoseNamesShareAPrefix() {
        write("d/a.txt", "a");
        write("d2/a.txt", "a");
        assertTrue(FileUtils.compareDir(path("d"), path("d2")));
    }

    @Test
    public void deletesLinksNotWhatTheyPointTo() throws Exception {
        write("out/keep.txt", "k");
        new File(path("d")).mkdirs();
        // The link inside d points at out; deleting d must remove the link without following it,
        // so out/keep.txt survives.
        Files.createSymbolicLink(new File(path("d/link")).toPath(), new File(path("out")).toPath());
        assertTrue(FileUtils.deleteDir(path("d")));
        assertFalse(new File(path("d")).exists());
        assertTrue(new File(path("out/keep.txt")).exists());
    }

    @Test
    public void deletesFoldersHoldingMd5Files() {
        // Deleting a file also removes its .md5, so a listed .md5 entry may already be gone when
        // deleteDir reaches it, and the call must still report success.
        for (String f : new String[] {"a", "a.md5", "b.md5", "b"}) { // either listing order meets a file before its md5
            write("d/" + f, f);
        }
        assertTrue(FileUtils.deleteDir(path("d")));
        assertFalse(new File(path("d")).exists());
    }
}
