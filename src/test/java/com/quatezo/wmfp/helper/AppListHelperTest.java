/*
 * Robolectric tests of AppListHelper against TermServerStub: setUp starts the stub with SN
 * STUB0001, sets GlobalData.onlineState to 0 and puts two small apk files under files/apps in its
 * data. One test lets MainActivity's startup drive the app-list check and expects only the app
 * missing at its version to be downloaded and installed; the other calls checkToUpdate directly
 * with an md5 that must reject the download. Shell commands are watched through the JniExecCmd log
 * tag, and pump from TermConfigHelperTest waits for a condition to hold.
 */
package com.quatezo.wmfp.helper;

import static com.quatezo.wmfp.helper.TermConfigHelperTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.portal.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListHelperTest {
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start("STUB0001");
        GlobalData.onlineState = 0;
        for (String name : new String[] {"player.apk", "kept.apk"}) {
            File f = new File(server.data, "files/apps/" + name);
            f.getParentFile().mkdirs();
            // Each apk's bytes are its own file name, so the downloaded copy's content shows which
            // file was fetched.
            Files.write(f.toPath(), name.getBytes("UTF-8"));
        }
    }

    @After
    public void tearDown() {
        // Stops the stub so its fixed push port is free for the next test.
        server.stop();
    }

    /** the commands handed to the shell, as JniExecCmd logs them when no command service is bound */
    private static List<String> commands() {
        // Collects every message logged under JniExecCmd so far; tests poll it until a command
        // shows up.
        List<String> cmds = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JniExecCmd")) {
            cmds.add(item.msg);
        }
        return cmds;
    }

    private static File apk(String name) {
        // Downloads are saved as pkgName_versionCode.apk in PathCfg.getDir4Apk(), which the
        // expected paths below rely on.
        return new File(PathCfg.getDir4Apk(), name);
    }

    @Test
    public void onlineAnAppNotInstalledAtItsVersionIsDownloadedAndInstalled() throws Exception {
        PackageInfo kept = new PackageInfo();
        kept.packageName = "com.example.kept";
        // Installed at versionCode 2, the same as its apps.json entry, so it needs no download.
        kept.versionCode = 2;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(kept);
        // The entries give their url without and with a leading slash; only the player entry, at
        // version 3, is expected to be fetched.
        server.write("apps.json", "[{\"pkgName\":\"com.example.kept\",\"versionCode\":2,\"url\":\"apps/kept.apk\"},"
                + "{\"pkgName\":\"com.example.player\",\"versionCode\":3,\"url\":\"/apps/player.apk\"}]");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The exact shell command expected for the downloaded player apk, with its path in single
        // quotes.
        String install = "cmd:pm install -r '" + apk("com.example.player_3.apk").getPath() + "'";

        assertTrue(pump(() -> commands().contains(install)));
        assertEquals("player.apk", new String(Files.readAllBytes(apk("com.example.player_3.apk").toPath()), "UTF-8"));
        assertFalse(apk("com.example.kept_2.apk").exists());
        // The stub records the last request per path; the app list must have been asked for with
        // the SN set in setUp.
        assertEquals("STUB0001", server.stub.last("system/ota/apps").get("sn"));
        // Takes the activity through pause, stop and destroy before the stub stops in tearDown.
        controller.pause().stop().destroy();
    }

    @Test
    public void anApkWhoseMd5DiffersIsDeletedAndNotInstalled() throws Exception {
        // versionCode 4 with an md5 the test expects not to match the apk's bytes.
        server.write("apps.json", "[{\"pkgName\":\"com.example.player\",\"versionCode\":4,\"url\":\"apps/player.apk\","
                + "\"md5\":\"0123456789abcdef0123456789abcdef\"}]");
        AppListHelper.getInstance(RuntimeEnvironment.getApplication()).checkToUpdate("STUB0001", 0);

        // Waits until AppListHelper logs md5 mismatch, by which point the download has been
        // checked.
        assertTrue(pump(() -> !ShadowLog.getLogsForTag(AppListHelper.class.getName()).isEmpty()
                && ShadowLog.getLogsForTag(AppListHelper.class.getName()).stream().anyMatch(l -> l.msg.contains("md5 mismatch"))));
        // The mismatched file is deleted, and no shell command names it.
        assertFalse(apk("com.example.player_4.apk").exists());
        assertTrue(commands().stream().noneMatch(c -> c.contains("player_4")));
    }
}
