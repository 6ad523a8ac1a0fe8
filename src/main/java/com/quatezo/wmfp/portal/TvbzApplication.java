/*
 * Application entry point: it prepares the storage dirs, the version file, logging and the crash
 * handler before any activity starts, and tracks every live activity so removeAllActivity can
 * finish them all at once. checkToReserveWebPage puts the page shipped in assets under the web
 * page folder when that folder is empty.
 */
package com.quatezo.wmfp.portal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.Version;
import com.quatezo.wmfp.utils.LogUtils;
import com.quatezo.wmfp.utils.TvbzLog;
import com.quatezo.wmfp.webserver.WebServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TvbzApplication extends Application {
    private static final TvbzLog sLog = new TvbzLog(TvbzApplication.class);
    /** the web page shipped in assets, copied into a sub-folder when none stands under PathCfg.getWebPage() */
    private static final String ASSETS_WEB_PAGE = "webpage";

    /**
     * Added on create and removed on destroy; every access locks the list.
     */
    private final List<Activity> mActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // every PathCfg getter is null before this, and the helpers take their paths at class load
        PathCfg.checkInitDirs(this);
        Version.chkSaveVersionToFile(this);
        // Logging starts only after the dirs exist, since it is given the logs dir.
        LogUtils.initialize(PathCfg.getDir4Logs(), null, 7, 2, 20);
        // Set last among the start steps, so a crash in the steps above is not caught by
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                synchronized (mActivities) {
                    mActivities.add(activity);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                synchronized (mActivities) {
                    mActivities.remove(activity);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) { }

            @Override
            public void onActivityResumed(Activity activity) { }

            @Override
            public void onActivityPaused(Activity activity) { }

            @Override
            public void onActivityStopped(Activity activity) { }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    public void removeAllActivity() {
        synchronized (mActivities) {
            for (Activity activity : mActivities) {
                // finish only asks each activity to close; the list is cleared at once instead of
                // waiting for onActivityDestroyed, whose remove then finds nothing.
                activity.finish();
            }
            mActivities.clear();
        }
    }

    /**
     * Makes sure a web page stands under PathCfg.getWebPage(): copies the one shipped in assets
     * when the folder holds nothing.
     */
    public void checkToReserveWebPage() {
        String webPage = PathCfg.getWebPage();
        String[] names = new File(webPage).list();
        // A folder with any entry, even an unrelated file, counts as holding a page; a missing
        // folder gives null and leads to the copy.
        if (names != null && names.length > 0) {
            return;
        }
        sLog.i("checkToReserveWebPage(), copy the shipped web page to " + webPage);
        // a single sub-folder holding the page is what MainActivity.refreshPortalWebpageEntry takes
        WebServer.getInstance(this).copyFilesFassets(this, ASSETS_WEB_PAGE, webPage + File.separator + "index");
    }
}
