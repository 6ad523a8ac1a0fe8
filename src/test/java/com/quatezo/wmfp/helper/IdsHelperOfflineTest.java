/*
 * Tests IdsHelper's offline loaders on temp directories: the stand-alone loader with no data file,
 * the export loader with no SN, and material files in a folder whose name holds a space. Each test
 * records listener calls as text in calls, so one assertion checks both which callbacks fired and
 * how many times. IdsHelper is one shared instance, so tearDown resets its offline flag and the
 * saved SN.
 */
package com.quatezo.wmfp.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** IdsHelper's offline loaders: a package without its data file, and the export filter without an SN */
@RunWith(RobolectricTestRunner.class)
public class IdsHelperOfflineTest {
    private final IdsHelper ids = IdsHelper.getInstance(RuntimeEnvironment.getApplication());
    /**
     * GlobalData.termSn as it was before a test changes it, put back in tearDown.
     */
    private final String sn = GlobalData.termSn;
    /**
     * Each callback appends a fixed token, e.g. two successful updates give ok;ok;.
     */
    private final StringBuilder calls = new StringBuilder();
    private final IdsHelper.EventListener listener = new IdsHelper.EventListener() {
        @Override public void onNotChanged() { calls.append("notChanged;"); }
        @Override public void onUpdateOk() { calls.append("ok;"); }
        @Override public void onUpdateFailed() { calls.append("failed;"); }
    };

    @After
    public void tearDown() throws Exception {
        // the singleton outlives this test
        Field f = IdsHelper.class.getDeclaredField("mbOfflineMode");
        f.setAccessible(true);
        // Clears the private offline flag by reflection so later tests find IdsHelper online
        // again.
        f.set(ids, false);
        GlobalData.termSn = sn;
    }

    @Test
    public void missingDataFileIsReportedOnce() throws Exception {
        // An empty directory, so there is no data file to load.
        File dir = Files.createTempDirectory("standAloneIds").toFile();
        ids.startOfflineMode4StandAlone(dir.getPath(), listener);
        // Exactly one notChanged, and no ok or failed.
        assertEquals("notChanged;", calls.toString());
    }

    @Test
    public void exportWithoutSnKeepsNoTask() throws Exception {
        File dir = Files.createTempDirectory("exportIds").toFile();
        // One task that lists a single SN in sns; with GlobalData.termSn null no task should be
        // kept.
        Files.write(new File(dir, "allTasks.json").toPath(), "[{\"id\":1,\"sns\":[\"AB-X200-0001\"]}]".getBytes("UTF-8"));
        GlobalData.termSn = null;
        ids.startOfflineMode4Export(dir.getPath(), listener);
        assertEquals("ok;", calls.toString());
        // The filtered content is an empty JSON array.
        assertEquals("[]", ids.getContent());
    }

    @Test
    public void materialsMoveFromAFolderWithASpaceInItsName() throws Exception {
        GlobalData.termSn = "0001";
        TvModeHelper.getInstance(RuntimeEnvironment.getApplication()); // as MainActivity makes it first
        // Each row names a data file and its content: data.txt drives the stand-alone loader,
        // allTasks.json the export loader.
        String[][] packages = {{"data.txt", "[]"}, {"allTasks.json", "[{\"sns\":[\"AB0001\"]}]"}};
        for (String[] pkg : packages) {
            // A new temp folder per package, ending in my ids, so each path holds a space.
            File dir = new File(Files.createTempDirectory("usb").toFile(), "my ids");
            new File(dir, "materials").mkdirs();
            Files.write(new File(dir, pkg[0]).toPath(), pkg[1].getBytes("UTF-8"));
            // Each material file name holds a space too, and the file must end up in
            // PathCfg.getDir4TaskMetarial().
            Files.write(new File(dir, "materials/m " + pkg[0]).toPath(), "m".getBytes("UTF-8"));
            if (pkg[0].equals("data.txt")) {
                ids.startOfflineMode4StandAlone(dir.getPath(), listener);
            } else {
                ids.startOfflineMode4Export(dir.getPath(), listener);
            }
            assertTrue(pkg[0], new File(PathCfg.getDir4TaskMetarial(), "m " + pkg[0]).exists());
        }
        // Each loader succeeded once.
        assertEquals("ok;ok;", calls.toString());
    }
}
