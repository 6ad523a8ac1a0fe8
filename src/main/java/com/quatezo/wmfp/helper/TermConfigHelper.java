/*
 * Keeps the terminal's key-value config: it loads the copy saved in CONFIG_FILE at construction,
 * fetches it again from the portal when checkToUpdate posts a message on the global MsgHandler,
 * and after each accepted fetch saves it and pushes settings to their consumers. parse checks each
 * known key's value against that key's regex and puts in the default when it fails, so
 * getAsInteger and applyConfig only see values that passed or defaults. mConfig is replaced whole
 * and never edited in place, and being volatile, readers on other threads get either the old map
 * or the new one.
 */
package com.quatezo.wmfp.helper;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.constant.TermConfigKeys;
import com.quatezo.wmfp.msg.LocalMsgClient;
import com.quatezo.wmfp.service.MsgService;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.ImageUtils;
import com.quatezo.wmfp.utils.InverseCall;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.PreferenceUtils;
import com.quatezo.wmfp.utils.TvbzLog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Singleton holding the terminal config (key → value, keys as in TermConfigKeys) fetched from the
 * portal. It caches the config in CONFIG_FILE and, after each fetch, hands the values to the code
 * that consumes them.
 */
public class TermConfigHelper {
    private static final TvbzLog log = new TvbzLog(TermConfigHelper.class);
    /**
     * Built at class load, so PathCfg has to be set up before this class is first touched.
     */
    private static final String CONFIG_FILE = PathCfg.getDir4Cache() + File.separator + "termConfig.json";
    private static final int MsgId_CheckToUpdate = MsgHandler.allocGlobalMsgId();

    private static volatile TermConfigHelper sInstance = null;
    private final Object mMsgSerialNum = MsgHandler.allocGlobalSerialNum();
    private Context mContext = null;
    /**
     * Never null: it starts empty and is only ever replaced by a map from parse.
     */
    private volatile Map<String, String> mConfig = new HashMap<>();

    private TermConfigHelper(Context ctx) {
        mContext = ctx;
        MsgHandler.getGlobalMsgHandler().addMsgHandler(new int[] { MsgId_CheckToUpdate },
                new MsgHandler.MessageHandler() {
                    @Override
                    public void onHandleMessage(MsgHandler.Message msg) throws InterruptedException {
                        if (msg.what == MsgId_CheckToUpdate) {
                            msgProc_CheckToUpdate(msg);
                        }
                    }
                });

        // The last saved config serves getAsInteger until the first fetch.
        final String jstr = FileUtils.readFromFile(CONFIG_FILE);
        if (!TextUtils.isEmpty(jstr)) {
            try {
                // The cached copy goes through parse again, and applyConfig is not run, so until a
                // fetch succeeds the cached values reach code only through getAsInteger.
                mConfig = parse(new JSONObject(jstr));
            } catch (Exception e) {
                log.e("TermConfigHelper(), resume cache with exception! e=" + e.getMessage());
            }
        }
    }

    /**
     * Returns null only when no instance exists yet and ctx is null. A different non-null ctx
     * replaces the stored one.
     */
    public static TermConfigHelper getInstance(Context ctx) {
        if (sInstance != null) {
            if (ctx != null && sInstance.mContext != ctx) {
                sInstance.mContext = ctx;
            }
            return sInstance;
        }

        if (ctx == null) {
            log.e("getInstance(), invalid context!");
            return null;
        }
        synchronized (TermConfigHelper.class) {
            if (sInstance == null) {
                sInstance = new TermConfigHelper(ctx);
            }
        }
        return sInstance;
    }

    /**
     * Debounced: a pending fetch is dropped, so repeated calls give one request.
     */
    public void checkToUpdate(int delay) {
        log.d("checkToUpdate(), enter!");
        MsgHandler mh = MsgHandler.getGlobalMsgHandler();
        mh.removeMessage(MsgId_CheckToUpdate);
        // No payload goes with this message; a negative delay becomes 0.
        mh.sendMessageDelay(mMsgSerialNum, MsgId_CheckToUpdate, delay >= 0 ? delay : 0);
    }

    /**
     * def is returned when the key is not in the config or its value is not an integer.
     */
    public int getAsInteger(String key, int def) {
        final String val = mConfig.get(key);
        if (val == null) {
            return def;
        }
        try {
            // Surrounding spaces are ignored: " 42 " gives 42, while "4.5" or "" gives def.
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * A value of a TermConfigKeys key that does not match the key's regex is replaced by the key's
     * default. Keys outside TermConfigKeys are kept as they are.
     */
    private static Map<String, String> parse(JSONObject data) {
        final Map<String, String> map = new HashMap<>();
        final Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // optString turns non-string values into text, e.g. the JSON number 30 becomes "30",
            // so every value is stored as a string.
            String val = data.optString(key);
            final TermConfigKeys cfgKey = TermConfigKeys.getByString(key);
            // String.matches needs the whole value to match, as if the regex were anchored at both
            // ends.
            if (cfgKey != null && cfgKey.getValRegex() != null && !val.matches(cfgKey.getValRegex())) {
                log.w("parse(), invalid value, use default! key=" + key + ", val=\"" + val + "\"");
                val = cfgKey.getDefValue();
            }
            map.put(key, val);
        }
        return map;
    }

    private void msgProc_CheckToUpdate(MsgHandler.Message msg) {
        final String url = PortalUrl.getTermConfig();
        final Map<String, String> params = new TreeMap<>();
        params.put("termId", "" + GlobalData.termId);
        params.put("sn", GlobalData.termSn);
        final String retStr = HttpUtils.httpPost(url, params);
        try {
            final JSONObject root = (TextUtils.isEmpty(retStr) ? null : new JSONObject(retStr));
            // Only code "00000" is accepted; otherwise the config and the cache file stay.
            if (JsonUtils.chkBeanField(root, "code", "00000")) {
                // The map is replaced first, then saved, then applied, so applyConfig reads the
                // new values through getValue.
                mConfig = parse(root.getJSONObject("data"));
                // The parsed map is saved, so defaults put in by parse are what the next start
                // restores.
                FileUtils.writeToFile(CONFIG_FILE, new JSONObject(mConfig).toString(2));
                applyConfig();
            } else {
                log.e("msgProc_CheckToUpdate(), field invalid! url=\"" + url + "\", retStr=" + retStr);
            }
        } catch (Exception e) {
            log.e("msgProc_CheckToUpdate(), with exception! e=" + e.getMessage());
        }
    }

    /**
     * Falls back to the key's default; applyConfig relies on this when it sends a group of keys
     * and only some were sent by the server.
     */
    private String getValue(TermConfigKeys key) {
        final String val = mConfig.get(key.name());
        return (val != null ? val : key.getDefValue());
    }

    /**
     * Hands each key the server sent to its consumer. Keys with no consumer are only kept.
     */
    private void applyConfig() {
        // Presence is tested on the server's keys: a key missing from the fetch triggers nothing,
        // even though getValue would give its default.
        final Map<String, String> cfg = mConfig;
        if (cfg.containsKey(TermConfigKeys.Volume.name())) {
            // Only the method name is passed; no volume value goes with it.
            InverseCall.callMethod("ResetVolume");
        }
        if (cfg.containsKey(TermConfigKeys.HttpRquestTimeout.name())) {
            // The value is in seconds: 15 becomes 15000 ms.
            HttpUtils.setDefaultTimeoutMs(Integer.parseInt(getValue(TermConfigKeys.HttpRquestTimeout)) * 1000);
        }
        if (cfg.containsKey(TermConfigKeys.TermHeartBeatInterval.name())) {
            LocalMsgClient.setHeartBeatInterval(Integer.parseInt(getValue(TermConfigKeys.TermHeartBeatInterval)));
        }
        // Any one of the four scroll text keys sends all four, missing ones filled with defaults,
        // joined as bg#@#front#@#size#@#speed to MsgService with the theme flag.
        if (cfg.containsKey(TermConfigKeys.ScrollTextBgColor.name())
                || cfg.containsKey(TermConfigKeys.ScrollTextFrontColor.name())
                || cfg.containsKey(TermConfigKeys.ScrollTextSize.name())
                || cfg.containsKey(TermConfigKeys.ScrollTextSpeed.name())) {
            Intent intent = new Intent();
            intent.setPackage(mContext.getPackageName());
            intent.setAction(Constant.MSG_SERVICE_ACTION);
            intent.setFlags(MsgService.Flgs.FRESH_SCROLL_TEXT_THEME);
            intent.putExtra("params", getValue(TermConfigKeys.ScrollTextBgColor)
                    + "#@#" + getValue(TermConfigKeys.ScrollTextFrontColor)
                    + "#@#" + getValue(TermConfigKeys.ScrollTextSize)
                    + "#@#" + getValue(TermConfigKeys.ScrollTextSpeed));
            mContext.startService(intent);
        }
        if (cfg.containsKey(TermConfigKeys.TermImageDecodeCfg.name())) {
            // Split on an ASCII comma or a full-width comma, so a list typed with either gives the
            // same parts.
            ImageUtils.syncImageDecoderCfg(getValue(TermConfigKeys.TermImageDecodeCfg).split(",|，"));
        }
        if (cfg.containsKey(TermConfigKeys.ImageAnimType.name())) {
            // The type is stored in preferences before the switch helper is notified.
            PreferenceUtils.getInstance(mContext).putInt("ImageAnimType",
                    Integer.parseInt(getValue(TermConfigKeys.ImageAnimType)));
            ImagetSwitchHelper.getInstance(mContext).notifyAnimTypeChanged();
        }
    }
}
