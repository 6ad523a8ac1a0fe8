/*
 * Handles uncaught exceptions by logging them, showing a crash toast on a separate looper thread,
 * waiting two seconds so it can be seen, restarting the main activity when in TV mode, clearing
 * the app's activities and killing the process. It needs a context whose application context is a
 * TvbzApplication, since the handler casts to it.
 */
package com.quatezo.wmfp.portal;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.quatezo.wmfp.helper.TvModeHelper;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final String TAG = CrashHandler.class.getSimpleName();
    /**
     * 程序的Context对象
     */
    private Context context;

    public CrashHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.d(TAG, String.valueOf(ex.getMessage()));
        ex.printStackTrace();

        // A Toast needs a thread with a Looper, and the crashing thread may not have one, so a new
        // thread prepares and runs its own loop.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                Toast.makeText(context, context.getString(R.string.app_crash_restart), Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }).start();

        try {
            // The pause gives the toast time to appear before the process is killed.
            Thread.sleep(2 * 1000);

            if (TvModeHelper.isTvMode()) {
                restartApp();
            }

            // 移除该全局APP所有activity
            TvbzApplication application = (TvbzApplication) context.getApplicationContext();
            application.removeAllActivity();

            // 退出程序
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (InterruptedException ex1) {
            // If the sleep is interrupted, the activities are not removed and the process is not
            // killed; the handler just returns.
            ex1.printStackTrace();
        }
    }

    private void restartApp() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
