/*
 * Relays HTTP download progress for one file of a directory sync: it logs the whole-number
 * percentage only when it changes and forwards the file's 0–1 fraction, together with the fixed
 * totalPercent, to each callback.
 */
package com.quatezo.wmfp.helper;

import android.util.Log;

import com.quatezo.wmfp.utils.HttpUtils;

import java.util.Set;

class SyncDirProgressListener implements HttpUtils.ProgressListener {
    final SyncDirHelper syncDirHelper;
    final String fileUrl;
    final Set<SyncDirHelper.Callback> callbacks;
    final String filePath;
    /**
     * Passed unchanged to every callback; nothing here updates it.
     */
    final double totalPercent;
    private int lastDbgPercent;

    SyncDirProgressListener(SyncDirHelper syncDirHelper, String fileUrl, Set<SyncDirHelper.Callback> callbacks, String filePath, double totalPercent) {
        this.syncDirHelper = syncDirHelper;
        this.fileUrl = fileUrl;
        this.callbacks = callbacks;
        this.filePath = filePath;
        this.totalPercent = totalPercent;
        this.lastDbgPercent = 0;
    }

    @Override
    public void onProgress(long sumLen, long total) {
        // Example: sumLen 512 of total 2048 logs 25 and sends 0.25 to callbacks; a total of 0 or
        // less reports 0 both ways.
        int percent = total > 0 ? (int) (sumLen * 100 / total) : 0;
        if (percent != lastDbgPercent) {
            Log.d("SyncDirHelper",
                    "msgProc_CheckToUpdate(), downloading file. url=" + fileUrl +
                            ", percent=" + percent +
                            ", totalByte=" + total);
            lastDbgPercent = percent;
        }
        if (callbacks != null && !callbacks.isEmpty()) {
            for (SyncDirHelper.Callback callback : callbacks) {
                callback.onSyncProgress(filePath,
                        total > 0 ? sumLen / (double) total : 0, totalPercent);
            }
        }
    }
}
