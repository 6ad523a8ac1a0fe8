/*
 * Downloads a URL to a local file on the calling thread and reports progress, success or failure
 * to a listener through a background HandlerThread. The constructor starts that thread; download
 * blocks while it copies the response and posts a message per chunk, and release stops the thread
 * and drops pending messages. The listener, destination path, user data and byte count are fields
 * that download writes and the handler reads when it processes each message. A later download call
 * therefore replaces what still-pending callbacks see.
 */
package com.quatezo.wmfp.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FileDownLoad {
    private static final String TAG = "FileDownLoad";
    private static final int Msg_Process = 1;
    private static final int Msg_OK = 2;
    private static final int Msg_Fail = 3;
    /**
     * Holds the bytes written in the current download; it is reset to 0 at the start and read by
     * the handler thread when it reports.
     */
    private int downloadSize = 0;
    private String mDestFilepath = null;
    private DownloadListener mListener = null;
    private Object mUserData = null;
    private HandlerThread mWorkHandlerThread = null;
    private workHandler mHandler = null;

    public FileDownLoad(Context context) {
        Log.d(TAG, "FileDownLoad constructed! " + this);
        // Listener callbacks run on this dedicated thread, not on the thread that calls download.
        mWorkHandlerThread = new HandlerThread(TAG);
        mWorkHandlerThread.start();
        mHandler = new workHandler(mWorkHandlerThread.getLooper());

        downloadSize = 0;
    }

    //停止后台线程并清除未处理的消息
    public void release() {
        Log.d(TAG, "FileDownLoad release! " + this);
        if (mWorkHandlerThread != null) {
            mWorkHandlerThread.quit();
            mWorkHandlerThread = null;
        }
        // Once mHandler is null, a later download still runs but sends no callbacks.
        if (mHandler != null) {
            mHandler.removeMessages(Msg_Process);
            mHandler.removeMessages(Msg_OK);
            mHandler.removeMessages(Msg_Fail);
            mHandler = null;
        }
    }

    /**
     * Blocks until the transfer ends and returns true only when a 200 response was copied to the
     * end; the matching Msg_OK or Msg_Fail is posted for the listener as well.
     */
    public boolean download(String filePath, String dstFilePath, DownloadListener listener, Object userData) {
        mListener = listener;
        mDestFilepath = dstFilePath;
        mUserData = userData;
        downloadSize = 0;
        final String url;

        // 对含中文的查询参数值或文件名进行URL编码
        int ind = filePath.indexOf("?");
        // A '?' at index 0 does not count as a query, so such a string goes to the file-name
        // branch.
        if (ind > 0) {
            String encodedPath = filePath;
            if (StringUtils.isContainChinese(filePath.substring(ind + 1))) {
                // The query is rebuilt only when it contains Chinese: each &-separated part is
                // trimmed, and the text after its first '=' is trimmed and UTF-8 URL-encoded,
                // while keys and parts without '=' stay as they are.
                StringBuffer buffer = new StringBuffer(filePath.substring(0, ind + 1));
                try {
                    String[] parts = filePath.substring(ind + 1).split("&");
                    boolean first = true;
                    for (String part: parts) {
                        if (first) first = false;
                        else buffer.append("&");
                        String s = part.trim();
                        int t = s.indexOf('=');
                        if (t < 0) {
                            buffer.append(s);
                        } else {
                            buffer.append(s.subSequence(0, t + 1));
                            buffer.append(URLEncoder.encode(s.substring(t + 1).trim(), "utf-8"));
                        }
                    }
                    encodedPath = buffer.toString();
                } catch (Exception e) {
                    // On failure encodedPath still holds the original string, so the download
                    // proceeds with the unencoded URL.
                    Log.e(TAG, "downloadFile(), encode url with exception! url=\"" + filePath + "\", e=" + e.getMessage());
                }
            }
            url = encodedPath;
        } else {
            // Without a query, only the text after the last '/' is checked; String.replace
            // substitutes every occurrence of that name in the URL, not just the last segment.
            String tmp = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
            if (StringUtils.isContainChinese(tmp)) {
                url = filePath.replace(tmp, StringUtils.encodingFileName(tmp));
            } else {
                url = filePath;
            }
        }

        boolean isDownloadOk = false;
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        try {
            URL urlRequest = new URL(url);
            connection = (HttpURLConnection) urlRequest.openConnection();
            // Waits up to 6 s to connect and up to 10 s for each read; a timeout throws and ends
            // as a failure.
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(10000);
            int response = connection.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
                is = connection.getInputStream();
                File file1 = new File(mDestFilepath);
                // A missing destination is created and made world-writable through busybox before
                // it is opened; failures are only logged, and FileOutputStream below then tries to
                // create the file itself.
                if (!file1.exists()) {
                    boolean res1 = ShellUtils.execCmd("busybox touch " + shellQuote(file1.getAbsolutePath()));
                    if (!res1)  Log.d(TAG,"crete file failed,res = "+res1);
                    boolean res2 = ShellUtils.execCmd("busybox chmod 777 " + shellQuote(file1.getAbsolutePath()));
                    if (!res2)  Log.d(TAG,"chmod 777 file failed,res = "+res2);
                }

                fos = new FileOutputStream(mDestFilepath);

                byte[] buffer = new byte[4096];
                int i;
                // read returns -1 at end of stream, which ends the loop; each chunk of up to 4096
                // bytes adds to downloadSize and posts one progress message, so a 10,000-byte body
                // gives at least three progress callbacks.
                while ((i = is.read(buffer, 0, buffer.length)) > 0) {
                    downloadSize += i;
                    fos.write(buffer, 0, i);
                    if (mHandler != null)
                        mHandler.sendEmptyMessage(Msg_Process);
                }
                if (mHandler != null)
                    mHandler.sendEmptyMessage(Msg_OK);
                isDownloadOk = true;
            } else {
                Log.e(TAG, "connect request failed! url=" + filePath + ", response=" + response + ", dstFilePath=" + mDestFilepath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Close errors are ignored so that they cannot change a result that is already
                // decided.
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                }
            }
        }
        // A non-200 response or any exception leaves isDownloadOk false and posts the failure
        // message.
        if (!isDownloadOk && mHandler != null) {
            mHandler.sendEmptyMessage(Msg_Fail);
        }
        return isDownloadOk;
    }

    private static String shellQuote(String arg) {
        // Wraps the argument in single quotes and turns each embedded quote into '\'' so the shell
        // sees one word; a'b becomes 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * Runs on the worker thread's looper and turns each message code into one listener call,
     * reading the shared fields when the message is handled.
     */
    private class workHandler extends Handler {
        public workHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Msg_Process:
                    if (mListener != null)
                        mListener.downloadProcess(mDestFilepath, downloadSize, mUserData);
                    break;
                case Msg_OK:
                    if (mListener != null)
                        mListener.downloadOk(mDestFilepath, downloadSize, mUserData);
                    break;
                case Msg_Fail:
                    if (mListener != null)
                        mListener.downloadFail(mDestFilepath, mUserData);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callbacks arrive on the worker thread; size is the byte count at the time the message is
     * handled, and the failure callback carries no size.
     */
    public interface DownloadListener {
        public void downloadProcess(String filePath, int size, Object userData);
        public void downloadOk(String filePath, int size, Object userData);
        public void downloadFail(String filePath, Object userData);
    }
}
