/*
 * Stand-in for the device around the app, for the README's start command; not a test, asserts nothing:
 *   mvn -B -q test-compile exec:java [-Dexec.args=<seconds, default 40>] [-Dstub.host=127.0.0.N]
 * Starts TermServerStub on a copy of stubs/server-data, sets ServerIp (and ports, SN) as the settings pages would,
 * launches LaunchActivity as the launcher does, starts each activity the app asks for, and runs the main looper in
 * step with the clock. Prints the stand-in's log, the app's log, each screen's texts, toasts and WebView URLs.
 */
package com.quatezo.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.quatezo.wmfp.TestServer;
import com.quatezo.wmfp.portal.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    private static final long STEP_MS = 50;
    private static long ranMs; // how far the loop has run the main looper

    public static void main(String[] args) {
        System.setProperty("apphost.seconds", args.length > 0 ? args[0] : "40");
        Result result = JUnitCore.runClasses(AppHost.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        TestServer server = TestServer.start("STUB0001");
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, LaunchActivity.class);
        ActivityController<? extends Activity> top = show(Robolectric.buildActivity(LaunchActivity.class, launcher).setup());
        Map<WebView, String> urls = new HashMap<>();
        int toasts = 0;
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("apphost.seconds")) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            ranMs += STEP_MS;
            Thread.sleep(STEP_MS);
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println(host() + "toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (View v : views(top.get().getWindow().getDecorView())) {
                String url = v instanceof WebView ? shadowOf((WebView) v).getLastLoadedUrl() : null;
                if (url != null && !url.equals(urls.put((WebView) v, url))) {
                    System.out.println(host() + top.get().getLocalClassName() + " WebView loads " + url);
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                top.pause().stop();
                if (top.get().isFinishing()) {
                    top.destroy();
                }
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                top = show(Robolectric.buildActivity(cls, next).setup());
            }
        }
        System.out.println(host() + "end");
        server.stop();
    }

    private static ActivityController<? extends Activity> show(ActivityController<? extends Activity> c) {
        StringBuilder texts = new StringBuilder();
        for (View v : views(c.get().getWindow().getDecorView())) {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
                texts.append(" [").append(((TextView) v).getText()).append(']');
            }
        }
        System.out.println(host() + "screen " + c.get().getLocalClassName() + ":" + texts);
        return c;
    }

    private static String host() {
        return String.format("HOST %5.1f s ", ranMs / 1000.0);
    }

    private static List<View> views(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) v).getChildAt(i)));
        }
        return all;
    }
}
