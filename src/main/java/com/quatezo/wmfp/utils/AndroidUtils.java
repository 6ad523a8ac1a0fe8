/*
 * Gathers static Android helpers used across the app, each guarding its inputs and returning a
 * neutral value (false, 0, null) rather than throwing. They cover running a root chmod, process
 * and task state, overlay views added straight to the WindowManager, package and APK metadata, and
 * resolving an implicit service Intent. Several task queries build on getCurrentRunningTaskInfo(),
 * which first checks GET_TASKS through isPermission(). restartApp() schedules MainActivity through
 * AlarmManager and then kills the current process. correctScreenPixel() writes the shared
 * GlobalData screen size that later display code reads, so it must run before any layout work.
 * hookWebView() fills in WebViewFactory's cached provider by reflection when none exists yet.
 */
package com.quatezo.wmfp.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.portal.MainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class AndroidUtils {
    private static final String TAG = "AndroidUtils";

    private AndroidUtils() {
    }

    /**
     * Pipes one chmod 755 command into a su shell and waits for it to end; returns false only if a
     * step throws (for example when su is missing), so the chmod exit status is not inspected.
     */
    public static boolean upgradeRootPermission(String pkgCodePath) {
        Process process = null;
        DataOutputStream os = null;
        try {
            // 路径加单引号，避免被shell解释
            String cmd = "chmod 755 '" + String.valueOf(pkgCodePath).replace("'", "'\\''") + "'"; //拼接命令
            process = Runtime.getRuntime().exec("su"); //切换到root帐号
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(cmd + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                // If exec threw, process is null here; the resulting exception is swallowed by the
                // inner catch.
                process.destroy();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * The first process whose name equals this package decides: true unless its importance is
     * FOREGROUND. If no entry matches, the method reports false.
     */
    public static boolean isBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns the single most recent task, or null when GET_TASKS is not granted or the list is
     * not exactly one entry long.
     */
    public static ActivityManager.RunningTaskInfo getCurrentRunningTaskInfo(Context context) {
        if (!isPermission(context, "android.permission.GET_TASKS")) {
            Log.d(TAG, "getCurrentRunningTaskInfo(), NO GET_TASKS permission!!");
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(1);
        if ((taskList == null) || (taskList.size() != 1)) {
            return null;
        }
        return taskList.get(0);
    }

    public static String getCurrentActivityPkg(Context context) {
        ActivityManager.RunningTaskInfo runningTaskInfo = getCurrentRunningTaskInfo(context);
        if (runningTaskInfo != null) {
            return runningTaskInfo.topActivity.getPackageName();
        }
        return null;
    }

    public static String getCurrentActivityCls(Context context) {
        ActivityManager.RunningTaskInfo runningTaskInfo = getCurrentRunningTaskInfo(context);
        if (runningTaskInfo != null) {
            return runningTaskInfo.topActivity.getClassName();
        }
        return null;
    }

    /**
     * TextUtils.equals counts two nulls as equal, so a null pkg matches when no task info can be
     * read.
     */
    public static boolean isPkgRunning(String pkg, Context context) {
        String cp = getCurrentActivityPkg(context);
        return TextUtils.equals(cp, pkg);
    }

    /**
     * Unlike isPkgRunning, a missing task always gives false, and both package and class must
     * match the top activity.
     */
    public static boolean isClsRunning(String pkg, String cls, Context context) {
        ActivityManager.RunningTaskInfo runningTaskInfo = getCurrentRunningTaskInfo(context);
        return runningTaskInfo != null
                && TextUtils.equals(runningTaskInfo.topActivity.getPackageName(), pkg)
                && TextUtils.equals(runningTaskInfo.topActivity.getClassName(), cls);
    }

    /**
     * Uses the application context's WindowManager so the view is not tied to one activity window.
     */
    public static void showGlobalView(final Context context, final View view, final WindowManager.LayoutParams lp) {
        if ((context == null) || (view == null)) {
            return;
        }
        try {
            WindowManager WM = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (view.getParent() == null) {
                WM.addView(view, lp);
            } else {
                WM.removeView(view);
                WM.addView(view, lp);
            }
        } catch (Exception e) {
            Log.e(TAG, "showGlobalView(), meet exception! context=" + context + ", view=" + view + ", lp=" + lp + ", e=" + e.getMessage());
        }
    }

    public static boolean isGlobalViewShowing(View view) {
        if (view == null) {
            return false;
        }
        if (view.getParent() == null) {
            return false;
        }
        return true;
    }

    public static void removeGlobalView(final Context context, final View view) {
        if ((context == null) || (view == null)) {
            return;
        }
        // A view with no parent is not attached, and removing it from the WindowManager would
        // throw.
        if (view.getParent() == null) {
            return;
        }
        try {
            WindowManager WM = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            WM.removeView(view);
        } catch (Exception e) {
            Log.e(TAG, "showGlobalView(), meet exception! context=" + context + ", view=" + view + ", e=" + e.getMessage());
        }
    }

    /**
     * Scans every installed package linearly; null or empty input, or an empty package list, gives
     * false.
     */
    public static boolean isAppInstalled(Context context, String pkgName) {
        boolean installed = false;

        if (context == null) {
            return installed;
        }

        if (pkgName == null || pkgName.isEmpty()) {
            return installed;
        }

        // 获取packagemanager
        final PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            return installed;
        }

        List<PackageInfo> pkgInfoList = pkgManager.getInstalledPackages(0);
        if (pkgInfoList == null) {
            return installed;
        }

        int pkgCount = pkgInfoList.size();
        if (pkgCount <= 0) {
            return installed;
        }

        for (int i = 0; i < pkgCount; i++) {
            PackageInfo pInfo = pkgInfoList.get(i);
            if (pkgName.equals(pInfo.packageName)) {
                installed = true;
                break;
            }
        }

        return installed;
    }

    /**
     * Returns this app's own versionCode, or 0 on any failure, which callers cannot tell apart
     * from a real code of 0.
     */
    public static int getAppVersionCode(Context context) {
        if (context == null) {
            return 0;
        }

        // 获取packagemanager
        PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            return 0;
        }

        try {
            PackageInfo pInfo = pkgManager.getPackageInfo(context.getPackageName(), 0);
            if (pInfo == null) {
                return 0;
            }
            return pInfo.versionCode;

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the versionCode from an APK file without installing it; the path must end in ".apk"
     * (case-sensitive) and name a readable, non-empty regular file, or the result is 0.
     */
    public static int getAppVersionCode(Context context, String apkPath) {
        if (context == null) {
            return 0;
        }

        if ((apkPath == null) || (apkPath.isEmpty()) || (!apkPath.endsWith(".apk"))) {
            return 0;
        }

        File fInstallApk = new File(apkPath);
        if (!fInstallApk.exists() || (!fInstallApk.isFile()) || (!fInstallApk.canRead()) || fInstallApk.length() <= 0) {
            return 0;
        }

        // 获取packagemanager
        PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            return 0;
        }

        PackageInfo pInfo = pkgManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (pInfo == null) {
            return 0;
        }

        return pInfo.versionCode;
    }

    /* return:
     * String[0]: package name
     * String[1]: version code
     * String[2]: version name
     */
    public static String[] getPkgInfoByApkPath(Context context, String apkPath) {
        String[] pInfo = null;

        if (context == null) {
            return pInfo;
        }

        if ((apkPath == null) || (apkPath.isEmpty()) || (!apkPath.endsWith(".apk"))) {
            return pInfo;
        }

        File fInstallApk = new File(apkPath);
        if (!fInstallApk.exists() || (!fInstallApk.isFile()) || (!fInstallApk.canRead()) || fInstallApk.length() <= 0) {
            return pInfo;
        }

        // 获取packagemanager
        PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            return pInfo;
        }

        PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (pkgInfo == null) {
            return pInfo;
        }

        ApplicationInfo appInfo = pkgInfo.applicationInfo;
        if (appInfo == null) {
            return pInfo;
        }

        pInfo = new String[3];
        pInfo[0] = appInfo.packageName; // 获取安装包名
        pInfo[1] = String.valueOf(pkgInfo.versionCode); // 获取安装包版本号
        pInfo[2] = pkgInfo.versionName; // 获取安装包版本名称

        return pInfo;
    }

    /**
     * 将隐式Intent转换为显式Intent
     *
     * @param context
     * @param implicitIntent - 隐式Intent
     * @return 根据隐式Intent创建的显式Intent, 若找不到Service服务，或者找到多个Service服务，则返回null
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        if ((context == null) || (implicitIntent == null)) {
            return null;
        }

        PackageManager pkgManager = context.getPackageManager();
        if (pkgManager == null) {
            return null;
        }

        // 检索与Intent匹配的服务并返回一个服务列表
        List<ResolveInfo> resolveInfoList = pkgManager.queryIntentServices(implicitIntent, 0);

        // 确保只找到一个服务并创建一个明确的Intent
        if ((resolveInfoList == null) || (resolveInfoList.size() != 1)) {
            return null;
        }

        // 获取这个Service的基本信息
        ResolveInfo serviceInfo = resolveInfoList.get(0);

        // 为ComponentName创建一个新的Component ，包含相同的包名和类名
        ComponentName component = null;
        // The first non-null of activityInfo, serviceInfo and providerInfo supplies package and
        // class; if all are null the result is null.
        if (serviceInfo.activityInfo != null) {
            // 准备用于active机制
            component = new ComponentName(serviceInfo.activityInfo.packageName, serviceInfo.activityInfo.name);

        } else if (serviceInfo.serviceInfo != null) {
            // 准备开启服务
            component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);

        } else if (serviceInfo.providerInfo != null) {
            // 准备内容提供者
            component = new ComponentName(serviceInfo.providerInfo.packageName, serviceInfo.providerInfo.name);
        }

        if (component == null) {
            return null;
        }

        // 用必要的信息创建解析Intent
        Intent explicitIntent = new Intent(implicitIntent);

        // 设置启动服务组件
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * Asks the PackageManager whether this app's own package holds the permission.
     */
    public static boolean isPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        return PackageManager.PERMISSION_GRANTED == pm.checkPermission(permission, context.getPackageName());
    }

    /**
     * Schedules MainActivity to launch at the current wall-clock time plus delayMillis, then
     * sleeps one second and kills this process so the alarm starts a fresh one.
     */
    public static void restartApp(Context context, long delayMillis) {
        if (context == null) {
            return;
        }

        Log.d(TAG, "restartAPP " + context.getPackageName());

        // 此处为项目的启动页，这里可更改为自己项目需要启动的activity
        final Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);

        // 延时后启动自己
        AlarmManager AM = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // RTC does not wake the device, so the relaunch can be held back while it sleeps.
        AM.set(AlarmManager.RTC, System.currentTimeMillis() + delayMillis, pendingIntent);

        try {
            // The pause happens before the kill; with the default 2000 ms delay the alarm fires
            // about one second after the process ends.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // 此处为避免在sleep中发生异常所以在此进行捕获
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Restarts with a 2000 ms delay.
     */
    public static void restartApp(Context context) {
        restartApp(context, 2000);
    }

    // must correct screen resolution before doing display operation
    public static void correctScreenPixel(DisplayMetrics DM) {
        GlobalData.scrWidth = DM.widthPixels;
        GlobalData.scrHeight = DM.heightPixels;
        Log.d(TAG, "scrWidth=" + GlobalData.scrWidth + ",scrHeight=" + GlobalData.scrHeight);

        // try to convert as "standard" resolution which just for compatibility concern
        if (((GlobalData.scrWidth == 1280) && (GlobalData.scrHeight == 720)) ||
                ((GlobalData.scrWidth == 720) && (GlobalData.scrHeight == 1280)) ||
                ((GlobalData.scrWidth == 1920) && (GlobalData.scrHeight == 1080)) ||
                ((GlobalData.scrWidth == 1080) && (GlobalData.scrHeight == 1920))
        ) {
            return; // it's "standard" resolution
        }

        // not "standard" resolution, try to convert it as "standard" resolution
        if ((GlobalData.scrWidth >= 1920) && (GlobalData.scrHeight <= 1080)) {
            GlobalData.scrHeight = 1080;
            Log.d(TAG, "after convert, scrWidth=" + GlobalData.scrWidth + ",scrHeight=" + GlobalData.scrHeight);
        } else if ((GlobalData.scrWidth >= 1080) && (GlobalData.scrHeight < 1920)) {
            GlobalData.scrHeight = 1920;
            Log.d(TAG, "after convert, scrWidth=" + GlobalData.scrWidth + ",scrHeight=" + GlobalData.scrHeight);
        }
    }

    /**
     * Builds and caches WebViewFactory's provider by reflection so WebView creation skips the
     * factory's own lookup. It does nothing when a provider is already cached or the SDK is below
     * LOLLIPOP_MR1. Every Throwable is swallowed, so failure leaves the field as it was.
     */
    public static void hookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> webViewFactoryClass = Class.forName("android.webkit.WebViewFactory");
            Field sProviderInstanceField = webViewFactoryClass.getDeclaredField("sProviderInstance");
            sProviderInstanceField.setAccessible(true);
            Object sProviderInstance = sProviderInstanceField.get(null);

            if (sProviderInstance != null) {
                Log.i(TAG, "sProviderInstance isn't null");
                return;
            }

            Method getProviderClassMethod;
            // The hidden getter that returns the provider class is named getProviderClass above
            // API 22 and getFactoryClass on API 22 exactly.
            if (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = webViewFactoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == Build.VERSION_CODES.LOLLIPOP_MR1) {
                getProviderClassMethod = webViewFactoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Log.i(TAG, "Don't need to Hook WebView");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // The method is static, so the receiver passed to invoke is ignored.
            Class<?> factoryProviderClass = (Class<?>) getProviderClassMethod.invoke(webViewFactoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            // Before Android O the provider is built through its public constructor taking a
            // WebViewDelegate; from O on, through a static factory method on the provider class.
            if (sdkInt < Build.VERSION_CODES.O) { // 低于Android O版本
                Constructor<?> providerConstructor = factoryProviderClass.getConstructor(delegateClass);
                if (providerConstructor != null) {
                    providerConstructor.setAccessible(true);
                    sProviderInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
                }
            } else {
                Field chromiumMethodName = webViewFactoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
                chromiumMethodName.setAccessible(true);
                String chromiumMethodNameStr = (String) chromiumMethodName.get(null);
                if (chromiumMethodNameStr == null) {
                    // If the factory-method name field is null, the name create is used.
                    chromiumMethodNameStr = "create"; // 默认工厂方法名为create
                }
                Method staticFactory = factoryProviderClass.getMethod(chromiumMethodNameStr, delegateClass);
                if (staticFactory != null) {
                    sProviderInstance = staticFactory.invoke(null, delegateConstructor.newInstance());
                }
            }
            if (sProviderInstance != null) {
                // The field is static, so Field.set ignores the string given as the receiver and
                // writes the shared cached provider.
                sProviderInstanceField.set("sProviderInstance", sProviderInstance);
                Log.i(TAG, "Hook success!");
            } else {
                Log.i(TAG, "Hook failed!");
            }
        } catch (Throwable e) {
            // do nothing
        }
    }
}
