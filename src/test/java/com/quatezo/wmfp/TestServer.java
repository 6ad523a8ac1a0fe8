/*
 * Test helper that copies stubs/server-data into a fresh temp directory, starts TermServerStub
 * over that copy and writes its host and ports into the app's preferences and PortalUrl, so the
 * code under test talks to it. Tests call start in setUp, may rewrite data files with write
 * between requests, and call stop in tearDown.
 */
package com.quatezo.wmfp;

import android.content.Context;

import com.quatezo.stub.TermServerStub;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.msg.LocalMsgClient;
import com.quatezo.wmfp.utils.PreferenceUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the server stand-in on a copy of stubs/server-data (push on the app's fixed port) and
 * points the app at it as the settings page would: ServerIp, ServerPort, FileServerPort and SN.
 */
public final class TestServer {
    public final TermServerStub stub;
    public final File data;

    private TestServer(TermServerStub stub, File data) {
        this.stub = stub;
        this.data = data;
    }

    public static TestServer start(String sn) throws IOException {
        // A fresh copy per test keeps one test's writes out of the next and leaves the checked-in
        // data unchanged.
        File data = Files.createTempDirectory("stub-data").toFile();
        Path from = Paths.get("stubs/server-data");
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits each directory before its contents, so createDirectories runs
            // before the files inside it are copied.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = data.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The HTTP and file ports are read back from the stub below, not assumed; the push port is
        // LocalMsgClient.DefListenPort.
        TermServerStub stub = TermServerStub.start(data, 0, 0, LocalMsgClient.DefListenPort);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtils prefs = PreferenceUtils.getInstance(context);
        prefs.setServerIp(TermServerStub.HOST);
        prefs.putString("ServerPort", String.valueOf(stub.getHttpPort()));
        prefs.putString("FileServerPort", String.valueOf(stub.getFilePort()));
        // A null sn leaves whatever SN the preferences already hold.
        if (sn != null) {
            prefs.setTermSn(sn);
        }
        PortalUrl.initialize(context);
        PortalUrl.setServerIp(TermServerStub.HOST);
        return new TestServer(stub, data);
    }

    /** writes one of the stand-in's data files (it re-reads them on every request) */
    public void write(String name, String json) throws IOException {
        // Replaces any earlier content of the file, encoded as UTF-8.
        Files.write(new File(data, name).toPath(), json.getBytes("UTF-8"));
    }

    public void stop() {
        stub.stop();
    }
}
