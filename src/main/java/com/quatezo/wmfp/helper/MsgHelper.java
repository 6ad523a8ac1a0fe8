/*
 * Keeps marquee text messages for a top and a bottom banner. They come from a portal server, from
 * a serialized cache file, or from local files in offline mode. A single instance is created on
 * the first getInstance call with a context. It registers a handler for its update message on the
 * global MsgHandler and restores the cached list. checkToUpdate posts a delayed message, and its
 * handler fetches JSON, validates and sorts the items, saves them, and rebuilds the per-type
 * queues. getNextShowMsg polls one item from the online or offline queue and refills a drained
 * queue from its list, so messages repeat in a cycle.
 */
package com.quatezo.wmfp.helper;

import android.content.Context;
import android.text.TextUtils;

import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.TvbzLog;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.json.JSONArray;
import org.json.JSONObject;

public class MsgHelper {
    private static final TvbzLog log = new TvbzLog(MsgHelper.class);

    /**
     * Read in the constructor, and rewritten after each successful fetch and by
     * removeAllOnlineMsg.
     */
    private static final String CachedPath = PathCfg.getDir4Cache() + File.separator + "MsgList.bin";
    /**
     * Allocated once per process; checkToUpdate removes any pending message with this id before
     * posting, so at most one update waits in the queue.
     */
    private static final int MsgId_CheckToUpdate = MsgHandler.allocGlobalMsgId();

    /**
     * Lists are filled by hand from org.json here and persisted with Java serialization, so the
     * serialVersionUID values must stay fixed for existing cache files to read back.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class MessageList implements Serializable {
        /**
         * Compared with the version handed to the private checkToUpdate; the public overload
         * passes null, so this check never skips a fetch from that path.
         */
        public int version = 0;
        public MessageList.MessageItem[] messages = null;

        /**
         * showType holds 1 or 2 to match ShowType, a null startTime or endTime leaves that side of
         * the window open, and sn lists terminal serials used only by export offline mode.
         */
        public static class MessageItem implements Serializable {
            private static final long serialVersionUID = -913482196134424693L;
            public int id = -1;
            public String content = null;
            public byte showType = 0;
            public Date startTime = null;
            public Date endTime = null;
            public String[] sn = null;
        }

        private static final long serialVersionUID = -913482196134465193L;
    }

    /**
     * Every callback has an empty body, so callers override only the ones they need; fetch results
     * arrive on the MsgHandler thread, while offline results arrive on the caller's thread.
     */
    public static class EventListener {
        public void onUpdateOk() {}
        public void onUpdateFailed() {}
        public void onNotChanged() {}
    }

    public enum ShowType {
        MarqueeTop(1),
        MarqueeBottom(2);

        private int mValue;

        private ShowType(int v) { mValue = v; }
        public int getValue() { return mValue; }
        /**
         * Returns null for any value other than 1 or 2, which the fetch validation uses to reject
         * an item.
         */
        public static ShowType getByValue(int v) {
            for (ShowType e : values()) {
                if (e.mValue == v) { return e; }
            }

            return null;
        }
    }

    /**
     * Volatile so the unlocked first read in getInstance sees a fully built instance from the
     * double-checked creation.
     */
    public static volatile MsgHelper sInstance = null;
    public Context mContext = null;
    /**
     * Registers the handler before reading the cache; if reading or casting fails, the lists stay
     * null and the helper starts empty until a fetch succeeds.
     */
    private MsgHelper(Context ctx) {
        super();

        mContext = ctx;

        MsgHandler mh = MsgHandler.getGlobalMsgHandler();
        mh.addMsgHandler(new int[] { MsgId_CheckToUpdate },
                new MsgHandler.MessageHandler() {
                    @Override
                    public void onHandleMessage(MsgHandler.Message msg)
                             throws InterruptedException {
                        if (msg.what == MsgId_CheckToUpdate) {
                            msgProc_CheckToUpdate(msg);
                        }
                    }
                });

        try {
            Serializable obj = FileUtils.readSerializableFromFile(CachedPath);
            if (obj != null) {
                mMsgList = (MessageList) obj;
                // Passing null as the type builds queues for both banner types at once.
                mMsgQueue = buildMessageQueue(mMsgList, null);
            }
        } catch (Exception e) {
            log.e("MsgHelper(), resume cache list with exception! e=" + e.getMessage());
        }
    }

    /**
     * A non-null context replaces the stored one even after creation; a null context before
     * creation logs and returns null instead of building.
     */
    public static MsgHelper getInstance(Context ctx) {
        if (sInstance != null) {
            if (ctx != null && sInstance.mContext != ctx) {
                sInstance.mContext = ctx;
            }

            return sInstance;
        }

        if (ctx != null) {
            synchronized (MsgHelper.class) {
                if (sInstance == null) {
                    sInstance = new MsgHelper(ctx);
                }
            }
        } else {
            log.e("getInstance(), invalid context!");
            return null;
        }

        return sInstance;
    }

    public void checkToUpdate(EventListener evListener, int msDelayFetch) {
        // A null version means the handler always goes to the server, even when a list is already
        // loaded.
        checkToUpdate(null, evListener, msDelayFetch);
    }

    private void checkToUpdate(Integer version, EventListener evListener, int msDelayFetch) {
        log.d("checkToUpdate(), enter. version=" + version);

        MsgHandler mh = MsgHandler.getGlobalMsgHandler();
        // Removing first collapses repeated calls within the delay into one fetch, which uses the
        // latest listener and delay.
        mh.removeMessage(MsgId_CheckToUpdate);
        mh.sendMessageDelay(MsgId_CheckToUpdate,
                new Object[] {version, evListener},
                msDelayFetch);
    }

    /**
     * Online list and its per-type queues; the offline pair below mirrors them and is used while
     * mbOfflineMode is set.
     */
    private MessageList mMsgList = null;
    private Map<ShowType, Queue<MessageList.MessageItem>> mMsgQueue = null;
    private MessageList mOfflineMsgList = null;
    private Map<ShowType, Queue<MessageList.MessageItem>> mOfflineMsgQueue = null;

    /**
     * Returns the next text for the type and advances its queue. When the queue is empty, only
     * that type is rebuilt from its list, and the other types' queues are copied unchanged into a
     * new map. Example: two bottom items A and B give A, then B, then a rebuild, then A again.
     */
    public String getNextShowMsg(ShowType showType) {
        if (showType == null) { return null; }
        // Read once, so the queue and the list below come from the same source even if the mode
        // flips during the call.
        boolean bOfflineMode = mbOfflineMode;
        Map<ShowType, Queue<MessageList.MessageItem>> msgQueue = (!bOfflineMode ? mMsgQueue : mOfflineMsgQueue);
        Queue<MessageList.MessageItem> queue = (msgQueue != null ? msgQueue.get(showType) : null);
        if (queue == null || queue.isEmpty()) {
            MessageList msgList = (!bOfflineMode ? mMsgList : mOfflineMsgList);
            if (msgList == null || msgList.messages == null || msgList.messages.length <= 0) {
                return null;
            }
            Map<ShowType, Queue<MessageList.MessageItem>> omq = buildMessageQueue(msgList, showType);
            Map<ShowType, Queue<MessageList.MessageItem>> nmq = new HashMap<>();
            // Copying keeps the other banner's partly consumed queue in place, so its position is
            // not reset.
            if (msgQueue != null && !msgQueue.isEmpty()) { nmq.putAll(msgQueue); }
            if (omq != null) { nmq.put(showType, omq.get(showType)); }
            else { log.w("getNextShowMsg(), buildMessageQueue is empty!"); }
            if (!bOfflineMode) { mMsgQueue = nmq; }
            else { mOfflineMsgQueue = nmq; }
            // buildMessageQueue may return null when no item of this type is inside its window
            // right now, in which case the map holds no queue for the type.
            queue = nmq.get(showType);
            if (queue == null || queue.isEmpty()) {
                log.w("getNextShowBottomMsg(), show msg list is empty!");
                return null;
            }
        }

        // poll removes the head, so each call yields a different item until the queue drains.
        MessageList.MessageItem item = queue.poll();
        if (item != null) {
            log.d("getNextShowBottomMsg(), get show msg. id=" + item.id
                    + ", showType=" + item.showType
                    + ", content=\"" + item.content
                    + "\"");
            return item.content;
        } else {
            log.e("getNextShowBottomMsg(), get show msg failed! ");
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private void msgProc_CheckToUpdate(MsgHandler.Message msg) {
        // The instance lock is held for the whole update, including the blocking HTTP call.
        synchronized (this) {
            Object[] objs = (Object[]) msg.obj;
            Integer localVersion = (Integer) objs[0];
            EventListener evListener = (EventListener) objs[1];

            // Skips the fetch only when a list is already loaded and the caller's version equals
            // its version.
            if (mMsgList != null && localVersion != null && localVersion == mMsgList.version)
            {
                log.d("msgProc_UpdateList(), version not changed! version=" + localVersion);
                if (evListener != null) { evListener.onNotChanged(); }
                return;
            }

            String url = PortalUrl.getMsgListUrl();

            Map<String, String> params = new HashMap<>();
            params.put("termId", String.valueOf(GlobalData.termId));

            // A null or empty body is treated as a network failure; the current list and queues
            // stay as they are.
            String json = HttpUtils.httpGet(url, params);
            if (TextUtils.isEmpty(json)) {
                log.e("msgProc_UpdateList(), request to server failed! url=\"" + url + "\"");
                if (evListener != null) { evListener.onUpdateFailed(); }
                return;
            }

            try {
                JSONObject jsonRsp = new JSONObject(json);
                // Any response whose code field does not match the expected value is a failure,
                // and the previous list is kept.
                if (!JsonUtils.chkBeanField(jsonRsp, "code", "00000")) {
                    log.e("msgProc_UpdateList(), invalid response of ErrFlg. json=\""
                            + jsonRsp.toString() + "\"");
                    if (evListener != null) { evListener.onUpdateFailed(); }
                    return;
                }

                MessageList msgList = new MessageList();
                // getJSONArray throws when "data" is absent, which lands in the catch below; an
                // empty array leaves messages null, and that empty list still replaces and caches
                // the previous one.
                JSONArray objArray = jsonRsp.getJSONArray("data");
                if (objArray != null && objArray.length() > 0) {
                    msgList.messages = new MessageList.MessageItem[objArray.length()];
                    // Timestamps must match this pattern exactly; a ParseException on any item
                    // fails the whole update through the catch.
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < objArray.length(); i++) {
                        MessageList.MessageItem msgItem = new MessageList.MessageItem();
                        JSONObject obj = objArray.getJSONObject(i);
                        msgItem.content = obj.getString("content");
                        // Cast to byte; values other than 1 or 2 are rejected by the validation
                        // loop below.
                        msgItem.showType = (byte) obj.getInt("showType");
                        String startTime = (obj.has("startTime") ? obj.getString("startTime") : null);
                        String endTime = (obj.has("endTime") ? obj.getString("endTime") : null);
                        if (!TextUtils.isEmpty(startTime)) { msgItem.startTime = df.parse(startTime); }
                        if (!TextUtils.isEmpty(endTime)) { msgItem.endTime = df.parse(endTime); }
                        msgList.messages[i] = msgItem;
                    }
                }

                // Validation is all or nothing: one item with empty content, the literal text
                // "null" or an unknown showType rejects the whole response and keeps the previous
                // list.
                if (msgList.messages != null && msgList.messages.length > 0) {
                    for (MessageList.MessageItem mi : msgList.messages) {
                        if (mi == null || mi.content == null || mi.content.isEmpty()
                                || mi.content.equalsIgnoreCase("null")
                                || ShowType.getByValue(mi.showType) == null)
                        {
                            log.e("msgProc_UpdateList(), invalid message item. id="
                                    + (mi != null ? mi.id : null)
                                    + ", content=\""
                                    + (mi != null ? mi.content : null)
                                    + "\", showType="
                                    + (mi != null ? mi.showType : null));
                            if (evListener != null) {
                                evListener.onUpdateFailed();
                            }
                            return;
                        }
                    }

                    // Orders items by ascending start time, with a missing start placed first;
                    // Arrays.sort on objects is stable, so equal starts keep their server order.
                    // Example: starts of null, 10:00 and 09:00 become null, 09:00, 10:00.
                    Arrays.sort(msgList.messages, new Comparator<MessageList.MessageItem>() {
                        @Override
                        public int compare(MessageList.MessageItem m1, MessageList.MessageItem m2) {
                            if (m1 == m2) {
                                return 0;
                            } else if (m1 == null) {
                                return -1;
                            } else if (m2 == null) {
                                return 1;
                            } else if (m1.startTime == m2.startTime) {
                                return 0;
                            } else if (m1.startTime == null) {
                                // no start time sorts first
                                return -1;
                            } else if (m2.startTime == null) {
                                return 1;
                            } else {
                                if (m1.startTime.before(m2.startTime)) {
                                    return -1;
                                } else if (m1.startTime.after(m2.startTime)) {
                                    return 1;
                                } else {
                                    return 0;
                                }
                            }
                        }
                    });
                }

                synchronized (this) {
                    // The in-memory list and the cache file are swapped together under the lock,
                    // so the constructor's next restore matches what was last shown.
                    mMsgList = msgList;
                    FileUtils.writeSerializableToFile(CachedPath, msgList);
                }

                // Rebuilds every type, so partly consumed queues are dropped and both banners
                // restart from their first in-window item.
                mMsgQueue = buildMessageQueue(msgList, null);

                if (evListener != null) { evListener.onUpdateOk(); }
            } catch (Exception e) {
                e.printStackTrace();
                log.e("msgProc_UpdateList(), meet exception! json=\""
                        + json + "\", e=" + e.getMessage());
                if (evListener != null) { evListener.onUpdateFailed(); }
            }
        }
    }

    /**
     * Groups showable items, in list order, into a FIFO queue per type, or returns null when none
     * qualify. As a side effect it removes items that can never show (unknown type, start after
     * end, end already passed) from msgList.messages, so later rebuilds skip them. Items that have
     * not started stay in the list but are not queued yet.
     */
    private Map<ShowType, Queue<MessageList.MessageItem>>
            buildMessageQueue(MessageList msgList, ShowType showType)
    {
        if (msgList == null || msgList.messages == null || msgList.messages.length <= 0) {
            return null;
        }

        Date now = new Date(TimeHelper.getInstance().currentTimeMillis());
        // When the clock reads below this threshold, the window filter further down is skipped and
        // items with a future start are queued too; the expiry check still compares against now.
        boolean bTimeWnd = (now.getTime() > 1451606400000L); // 1451606400000 <--> 2016.01.01
        Map<ShowType, Queue<MessageList.MessageItem>> msgQueue = null;
        Set<MessageList.MessageItem> outdateSet = null;
        for (MessageList.MessageItem mi : msgList.messages) {
            ShowType itemShowType = null;
            if (mi.showType == 1) { itemShowType = ShowType.MarqueeTop; }
            else if (mi.showType == 2) { itemShowType = ShowType.MarqueeBottom; }

            // When one type is requested, items of the other type are skipped before the expiry
            // check, so their expired entries are not pruned on this pass.
            if (showType != null && showType != itemShowType) { continue; }
            // Example: an item ending at 10:00 with now at 10:05 is pruned, while one starting at
            // 11:00 only waits.
            if (itemShowType == null
                    || (mi.startTime != null && mi.endTime != null && mi.startTime.after(mi.endTime))
                    || (mi.endTime != null && now.after(mi.endTime))) {
                log.d("buildMessageQueue(), remove outdate message. id=" + mi.id
                        + ", showType= " + mi.showType
                        + ", startTime=" + mi.startTime
                        + ", endTime=" + mi.endTime);
                if (outdateSet == null) { outdateSet = new HashSet<>(); }
                outdateSet.add(mi);
                continue;
            }

            // only messages whose time window contains now are queued
            if (bTimeWnd && !(
                    (mi.startTime == null || mi.startTime.before(now))
                    && (mi.endTime == null || mi.endTime.after(now)))) {
                // Both bounds are strict, so an item whose start equals now to the millisecond
                // waits for a later rebuild.
                continue;
            }

            if (msgQueue == null) { msgQueue = new HashMap<>(); }
            Queue<MessageList.MessageItem> queue = msgQueue.get(itemShowType);
            if (queue == null) {
                queue = new LinkedList<>();
                msgQueue.put(itemShowType, queue);
            }

            queue.add(mi);
        }

        // MessageItem declares no equals or hashCode, so the set matches items by identity and
        // keeps the survivors in their sorted order.
        if (outdateSet != null) {
            List<MessageList.MessageItem> listNew = new LinkedList<>();
            for (MessageList.MessageItem mi : msgList.messages) {
                if (!outdateSet.contains(mi)) { listNew.add(mi); }
            }

            msgList.messages = listNew.toArray(new MessageList.MessageItem[listNew.size()]);
        }

        return msgQueue;
    }

    /**
     * Read without locking by getNextShowMsg; while set, online messages are still fetched but not
     * shown.
     */
    private boolean mbOfflineMode = false;
    private String mOfflinePath = null;

    /**
     * Turns each non-empty msgTop.txt or msgBottom.txt under the path into one top or bottom item
     * with no time window, so it always queues. Calling again with the same path while already
     * offline reports onNotChanged without rereading the files.
     */
    public void startOfflineMode4StandAlone(String path, EventListener evListener) {
        log.d("startOfflineMode4StandAlone(), enter. baseDir=" + path
                + ", listener=" + evListener);

        if (path == null || path.isEmpty()) {
            log.d("startOfflineMode4StandAlone(), invalid param. baseDir=\"" + path + "\"");
            if (evListener != null) { evListener.onNotChanged(); }
            return;
        }

        // Paths are compared in absolute form, so relative and absolute spellings of one directory
        // count as the same.
        if (!mbOfflineMode || !(new File(path).getAbsolutePath().equals(mOfflinePath))) {
            List<MessageList.MessageItem> msgItemList = new LinkedList<>();
            // nextInt with a bound yields 0 up to 0xfffffe, and 0 is raised to 1, so the two ids
            // are positive and consecutive.
            int iCurrMsgId = Math.abs(GlobalData.random.nextInt(0xffffff));
            if (iCurrMsgId <= 0) { iCurrMsgId = 1; }

            String msgTop = FileUtils.readFromFile(path + File.separator + "msgTop.txt");
            if (msgTop != null && !msgTop.isEmpty()) {
                log.d("startOfflineMode4StandAlone(), find out msg top: \""
                        + msgTop + "\"");
                MessageList.MessageItem msgItem = new MessageList.MessageItem();
                msgItem.id = iCurrMsgId++;
                msgItem.showType = (byte) ShowType.MarqueeTop.getValue();
                msgItem.content = msgTop;
                msgItemList.add(msgItem);
            }

            String msgBottom = FileUtils.readFromFile(path + File.separator + "msgBottom.txt");
            if (msgBottom != null && !msgBottom.isEmpty()) {
                log.d("startOfflineMode4StandAlone(), find out msg bottom: \""
                        + msgBottom + "\"");
                MessageList.MessageItem msgItem = new MessageList.MessageItem();
                msgItem.id = iCurrMsgId++;
                msgItem.showType = (byte) ShowType.MarqueeBottom.getValue();
                msgItem.content = msgBottom;
                msgItemList.add(msgItem);
            }

            // The mode is set even when neither file has text; getNextShowMsg then returns null
            // for both banners, because the offline list is cleared below.
            mbOfflineMode = true;
            mOfflinePath = new File(path).getAbsolutePath();

            if (msgItemList.isEmpty()) {
                log.e("startOfflineMode4StandAlone(), not find any msg");
                mOfflineMsgList = null;
                mOfflineMsgQueue = null;
                if (evListener != null) { evListener.onNotChanged(); }
                return;
            }

            log.d("startOfflineMode4StandAlone(), start offline. path=\""
                    + path + "\"");
            MessageList msgList = new MessageList();
            msgList.messages = msgItemList.toArray(
                    new MessageList.MessageItem[msgItemList.size()]);

            mOfflineMsgList = msgList;
            mOfflineMsgQueue = buildMessageQueue(msgList, null);

            if (evListener != null) { evListener.onUpdateOk(); }
        } else {
            log.d("startOfflineMode4StandAlone(), already in offline. path=\""
                    + path + "\"");
            if (evListener != null) { evListener.onNotChanged(); }
            return;
        }
    }

    /**
     * Loads allMsgs.json as a JSON array of items, each with an sn list, and keeps only items that
     * list GlobalData.termSn. If nothing matches or parsing yields nothing, it reports
     * onNotChanged and leaves the current mode untouched.
     */
    public void startOfflineMode4Export(String path, EventListener evListener) {
        log.d("startOfflineMode4Export(), enter. baseDir=" + path
                + ", listener=" + evListener);

        if (path == null || path.isEmpty()) {
            log.d("startOfflineMode4Export(), invalid param. baseDir=\"" + path + "\"");
            if (evListener != null) { evListener.onNotChanged(); }
            return;
        }

        if (!mbOfflineMode || !(new File(path).getAbsolutePath().equals(mOfflinePath))) {
            File f = new File(path, "allMsgs.json");
            if (!f.exists() || !f.isFile() || !f.canRead()) {
                log.e("startOfflineMode4Export(), file not available! path="
                        + f.getAbsolutePath());
                if (evListener != null) { evListener.onNotChanged(); }
                return;
            }

            String json = FileUtils.readFromFile(f.getAbsolutePath());
            if (json == null || json.isEmpty()) {
                log.e("startOfflineMode4Export(), file content empty! path="
                        + f.getAbsolutePath());
                if (evListener != null) { evListener.onNotChanged(); }
                return;
            }

            MessageList msgList = new MessageList();
            try {
                JSONArray objArray = new JSONArray(json);
                if (objArray.length() > 0) {
                    msgList.messages = new MessageList.MessageItem[objArray.length()];
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    for (int i = 0; i < objArray.length(); i++) {
                        MessageList.MessageItem msgItem = new MessageList.MessageItem();
                        JSONObject obj = objArray.getJSONObject(i);

                        // getJSONArray throws when "sn" is missing, and the catch below swallows
                        // it; slots from the failing index onward stay null, and the sn filter
                        // later skips them.
                        JSONArray snArray = obj.getJSONArray("sn");
                        if (snArray != null && snArray.length() > 0) {
                            msgItem.sn = new String[snArray.length()];
                            for (int j = 0; j < snArray.length(); j++) {
                                msgItem.sn[j] = snArray.getString(j);
                            }
                        }

                        msgItem.content = obj.getString("content");
                        msgItem.showType = (byte) obj.getInt("showType");
                        String startTime = (obj.has("startTime") ? obj.getString("startTime") : null);
                        String endTime = (obj.has("endTime") ? obj.getString("endTime") : null);
                        if (!TextUtils.isEmpty(startTime)) { msgItem.startTime = df.parse(startTime); }
                        if (!TextUtils.isEmpty(endTime)) { msgItem.endTime = df.parse(endTime); }
                        msgList.messages[i] = msgItem;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when the array was empty or parsing failed before the array was
            // allocated.
            if (msgList.messages == null || msgList.messages.length <= 0) {
                log.e("startOfflineMode4Export(), parser content failed! path="
                        + f.getAbsolutePath() + ", content=\"" + json + "\"");
                if (evListener != null) { evListener.onNotChanged(); }
                return;
            }

            List<MessageList.MessageItem> msgitems = new LinkedList<>();
            for (MessageList.MessageItem mi : msgList.messages) {
                if (mi == null || mi.sn == null || mi.sn.length <= 0) { continue; }
                // An item that lists this terminal's serial twice is added twice and shows twice
                // per cycle.
                for (String sn : mi.sn) {
                    if (sn != null && sn.equals(GlobalData.termSn)) {
                        msgitems.add(mi);
                    }
                }
            }

            // Unlike standalone mode, the flag is not set here, so online messages keep showing
            // when nothing targets this terminal.
            if (msgitems.isEmpty()) {
                log.e("startOfflineMode4Export(), no message fit for this term! path="
                        + f.getAbsolutePath() + ", content=\"" + json + "\"");
                if (evListener != null) { evListener.onNotChanged(); }
                return;
            }

            log.d("startOfflineMode4Export(), start export offline. path=\""
                    + path + "\"");

            mbOfflineMode = true;
            mOfflinePath = new File(path).getAbsolutePath();

            msgList.messages = msgitems.toArray(
                    new MessageList.MessageItem[msgitems.size()]);
            mOfflineMsgList = msgList;
            mOfflineMsgQueue = buildMessageQueue(msgList, null);

            if (evListener != null) { evListener.onUpdateOk(); }
        } else {
            log.d("startOfflineMode4Export(), already in offline. path=\""
                    + path + "\"");
            if (evListener != null) { evListener.onNotChanged(); }
            return;
        }
    }

    /**
     * Clears the offline state and schedules a fetch after 500 ms; the listener then hears the
     * fetch result instead of an immediate callback.
     */
    public void stopOfflineMode(EventListener evListener) {
        log.d("stopOfflineMode(), enter. listener=" + evListener);

        if (mbOfflineMode) {
            mbOfflineMode = false;
            mOfflineMsgList = null;
            mOfflineMsgQueue = null;

            // The online queues kept in memory show again at once, until the fetch replaces them.
            checkToUpdate(null, evListener, 500);
        } else {
            if (evListener != null) { evListener.onNotChanged(); }
            return;
        }
    }

    public boolean getOfflineMode() { return mbOfflineMode; }

    /**
     * Only the cache file is overwritten with an empty list; mMsgList and mMsgQueue keep their
     * messages until the next fetch or a restart.
     */
    public void removeAllOnlineMsg() {
        try {
            FileUtils.writeSerializableToFile(CachedPath, new MessageList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
