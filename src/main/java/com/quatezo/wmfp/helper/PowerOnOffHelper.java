/*
 * Keeps the terminal's power-on/off schedule in memory, fed from a cached JSON file at startup and
 * from a daily portal request, and hands it to PortableAPI. Work runs through two messages on the
 * global MsgHandler. SYNC fetches the list over HTTP and then schedules itself again. SET pushes
 * the current mList to the device. Every accepted list, from the cache, the server or
 * setPowerList, goes through parse(), which replaces mList and queues a SET.
 */
package com.quatezo.wmfp.helper;

import android.text.TextUtils;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.data.TermPowerOnOff;
import com.quatezo.wmfp.portable.PortableAPI;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.TvbzLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerOnOffHelper {
    private static final TvbzLog log = new TvbzLog(PowerOnOffHelper.class);
    /**
     * Cache of the last accepted list; it is read once in the constructor and rewritten after each
     * accepted server reply or setPowerList call.
     */
    private static final String POWER_FILE = PathCfg.getDir4Cache() + File.separator + "power_on_off.json";

    private static final int MSG_ID_SYNC_POWER_ON_OFF = MsgHandler.allocGlobalMsgId();
    private static final int MSG_ID_SET_POWER_ON_OFF = MsgHandler.allocGlobalMsgId();
    /**
     * Declared after the message IDs, log and path because static fields initialize in textual
     * order; moving it up would run the constructor while those are still zero or null.
     */
    private static final PowerOnOffHelper mPowerOnOffHelper = new PowerOnOffHelper();

    private final Object mMsgSerialNum = MsgHandler.allocGlobalSerialNum();
    /**
     * Null until a parse succeeds; each accepted list replaces it whole rather than being edited
     * in place.
     */
    private List<TermPowerOnOff> mList = null;

    public static PowerOnOffHelper getInstance() {
        return mPowerOnOffHelper;
    }

    private PowerOnOffHelper() {
        final MsgHandler messageHandler = MsgHandler.getGlobalMsgHandler();
        // Registered before the cache is parsed, because parse() already queues a SET message for
        // this handler.
        messageHandler.addMsgHandler(new int[]{MSG_ID_SYNC_POWER_ON_OFF, MSG_ID_SET_POWER_ON_OFF},
                new ProcMessageHandler());
        // A missing or empty cache leaves mList null; malformed JSON is only printed and also
        // leaves it null.
        final String jstr = FileUtils.readFromFile(POWER_FILE);
        if (!TextUtils.isEmpty(jstr)) {
            try {
                parse(new JSONArray(jstr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops any pending sync and queues a new one 5 s out, so several calls in a row produce one
     * request.
     */
    public void update() {
        log.w("update(), enter!");
        final MsgHandler messageHandler = MsgHandler.getGlobalMsgHandler();
        messageHandler.removeMessage(MSG_ID_SYNC_POWER_ON_OFF);
        messageHandler.sendMessageDelay(mMsgSerialNum, MSG_ID_SYNC_POWER_ON_OFF,
                5 * 1000);
    }

    public List<TermPowerOnOff> getData() {
        // Returns a copy so callers cannot change mList; an empty list is reported as null, the
        // same as nothing loaded.
        return (mList != null && !mList.isEmpty()) ? new ArrayList<>(mList) : null;
    }

    /**
     * All-or-nothing: any element that TermPowerOnOff.parseFromJson rejects throws before mList is
     * assigned, keeping the previous schedule. On success a SET is queued 1 s later, replacing a
     * pending one; a null array yields an empty list.
     */
    private boolean parse(final JSONArray array) {
        try {
            final List<TermPowerOnOff> list = new ArrayList<>();
            if (array != null && array.length() >= 0) {
                for (int i = 0; i < array.length(); i++) {
                    final TermPowerOnOff powerOnOff = TermPowerOnOff.parseFromJson(array.getJSONObject(i));
                    if (powerOnOff == null) {
                        throw new JSONException("invalid element " + i);
                    }
                    list.add(powerOnOff);
                }
            }
            mList = list;
            final MsgHandler messageHandler = MsgHandler.getGlobalMsgHandler();
            messageHandler.removeMessage(MSG_ID_SET_POWER_ON_OFF);
            messageHandler.sendMessageDelay(mMsgSerialNum, MSG_ID_SET_POWER_ON_OFF,
                    1 * 1000);

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Round-trips the beans through JSON so they take the same parse path as server data; the
     * cache file is written only if parse() accepts them.
     */
    public boolean setPowerList(List<TermPowerOnOff> list) {
        try {
            final String jstr = JsonUtils.bean2Json(list);
            final JSONArray jArray = new JSONArray(jstr);
            if (parse(jArray)) {
                FileUtils.writeToFile(POWER_FILE, jArray.toString(2));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public class ProcMessageHandler implements MsgHandler.MessageHandler {
        @Override
        public void onHandleMessage(MsgHandler.Message msg) throws InterruptedException {
            log.i("onHandleMessage(), enter! msg=" + msg);
            if (msg.what == MSG_ID_SYNC_POWER_ON_OFF) {
                final String url = PortalUrl.getPowerOnOffUrl();
                String jstr;
                // Without a terminal serial no request is sent, but the rescheduling below still
                // runs.
                if (!TextUtils.isEmpty(GlobalData.termSn)) {
                    final Map<String, String> params = new HashMap<>();
                    params.put("sn", GlobalData.termSn);
                    jstr = HttpUtils.httpPost(url, params);
                    try {
                        final JSONObject jObj = new JSONObject(jstr);
                        // Only code "00000" counts as success; any other reply is logged and the
                        // current schedule kept.
                        if (JsonUtils.chkBeanField(jObj, "code", "00000")) {
                            final JSONArray jArray = jObj.getJSONArray("data");
                            if (parse(jArray)) {
                                FileUtils.writeToFile(POWER_FILE, jArray.toString(2));
                            }
                        } else {
                            log.e("onHandleMessage(), get term power on off! url=\"" + url + "\",jObj=" + jObj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs after success and failure alike: the next sync is 24 h (86,400,000 ms)
                // away, and the current mList is applied again 5 s from now.
                final MsgHandler messageHandler = MsgHandler.getGlobalMsgHandler();
                messageHandler.removeMessage(MSG_ID_SYNC_POWER_ON_OFF);
                messageHandler.sendMessageDelay(mMsgSerialNum, MSG_ID_SYNC_POWER_ON_OFF,
                        24 * 60 * 60 * 1000);  // 24*60*60*1000

                messageHandler.removeMessage(MSG_ID_SET_POWER_ON_OFF);
                messageHandler.sendMessageDelay(mMsgSerialNum, MSG_ID_SET_POWER_ON_OFF,
                        5 * 1000);
            } else if (msg.what == MSG_ID_SET_POWER_ON_OFF) {
                try {
                    // Skipped when getInstance returns null; mList is passed as is, so it can be
                    // null if no list was ever accepted.
                    final PortableAPI portableAPI = PortableAPI.getInstance(null);
                    if (portableAPI != null) {
                        portableAPI.setPowerOnOff(mList);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
