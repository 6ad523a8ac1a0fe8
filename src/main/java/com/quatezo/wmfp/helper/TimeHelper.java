/*
 * Fetches server time over HTTP once a day, writes it to the system clock and keeps the value with
 * the uptime at which it arrived. Only channel "0" registers the handler and schedules the first
 * fetch, 5 s after construction. On other channels currentTimeMillis() always falls back to the
 * system clock.
 */
package com.quatezo.wmfp.helper;

import android.os.SystemClock;
import android.text.TextUtils;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.TvbzLog;

import java.util.Date;

import org.json.JSONObject;

/**
 * Tracks server time. After a sync, currentTimeMillis() extrapolates from the server value using
 * the time since boot (deep sleep included) rather than the wall clock.
 */
public class TimeHelper {
    /**
     * Server times at or below this cutoff are rejected; the same test decides whether a sync has
     * happened yet.
     */
    private static final long TIMEMS2010 = 1261440000000L;

    private static final TvbzLog log = new TvbzLog(TimeHelper.class);
    private static final int MSGID_SYNC_OSS_TIME = MsgHandler.allocGlobalMsgId();
    /**
     * Placed after MSGID_SYNC_OSS_TIME and log because statics initialize in order; the
     * constructor needs both.
     */
    private static final TimeHelper mTimeHelper = new TimeHelper();

    /**
     * Both are set together in setCurOssTimeMs; 0 means no time has been accepted yet.
     */
    private long msLastSyncOssTimeMs = 0;
    private long msLastSyncTermUptime = 0;

    private TimeHelper() {
        if ("0".equals(GlobalData.ChannelId)) {
            MsgHandler mh = MsgHandler.getGlobalMsgHandler();
            mh.addMsgHandler(MSGID_SYNC_OSS_TIME, new TimeMessageHandler());
            // Clears any pending fetch before queuing, so only one is waiting.
            mh.removeMessage(MSGID_SYNC_OSS_TIME);
            mh.sendMessageDelay(MSGID_SYNC_OSS_TIME, 5 * 1000);
        }
    }

    public static TimeHelper getInstance() {
        return mTimeHelper;
    }

    private void setCurOssTimeMs(long curTimeMs) {
        // A rejected value leaves the earlier sync pair untouched.
        if (curTimeMs <= 0 || curTimeMs <= TIMEMS2010) {
            log.d("setCurOssTimeMs(), invalid time :" + curTimeMs);
            return;
        }
        msLastSyncOssTimeMs = curTimeMs;
        // The boot-relative time is captured with the server value, so later reads measure elapsed
        // time from the same moment.
        msLastSyncTermUptime = SystemClock.elapsedRealtime();
        log.d("setCurOssTimeMs(), Sync Oss TimeMs : " + new Date(msLastSyncOssTimeMs) +
                ",  Sync Term Uptime : " + msLastSyncTermUptime);

        // Failure is only logged; the stored pair above still drives currentTimeMillis().
        if (!SystemClock.setCurrentTimeMillis(curTimeMs)) {
            log.e("setCurTime(), set time to os failed! timeMs=" + curTimeMs);
        }
    }

    public long currentTimeMillis() {
        if (msLastSyncOssTimeMs > 0 && msLastSyncOssTimeMs > TIMEMS2010) {
            long uptime = SystemClock.elapsedRealtime();
            // Example: synced at 1,700,000,000,000 with uptime 10,000, then at uptime 70,000 this
            // returns 1,700,000,060,000. elapsedRealtime() goes on counting in deep sleep.
            return uptime - msLastSyncTermUptime + msLastSyncOssTimeMs;
        }
        return System.currentTimeMillis();
    }

    public class TimeMessageHandler implements MsgHandler.MessageHandler {
        @Override
        public void onHandleMessage(MsgHandler.Message msg) throws InterruptedException {
            if (msg.what == MSGID_SYNC_OSS_TIME) {
                String url = PortalUrl.getOssTimeMsUrl();
                String jstr = HttpUtils.httpGet(url, null);
                try {
                    if (!TextUtils.isEmpty(jstr)) {
                        JSONObject jObj = new JSONObject(jstr);
                        if (JsonUtils.chkBeanField(jObj, "code", "00000")) {
                            // "data" must hold a millisecond count; a missing or non-numeric field
                            // throws and is caught below.
                            long timesMs = jObj.getLong("data");
                            log.d("onHandleMessage(), get oss curTimeMs : " + timesMs);
                            setCurOssTimeMs(timesMs);
                        } else {
                            log.e("onHandleMessage(), get server time failed! url=\"" + url + "\",jObj=" + jObj);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Rescheduled after success and failure alike, and only here, so a failed fetch is
                // not retried before a full day passes.
                MsgHandler mh = MsgHandler.getGlobalMsgHandler();
                mh.removeMessage(MSGID_SYNC_OSS_TIME);
                mh.sendMessageDelay(MSGID_SYNC_OSS_TIME,
                        24 * 60 * 60 * 1000);  // 24小时
            }
        }
    }
}
