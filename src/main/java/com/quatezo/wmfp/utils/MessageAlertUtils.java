/*
 * Sends requests to the app's message service by building an Intent limited to this package, with
 * action Constant.MSG_SERVICE_ACTION, and passing it to startService. One shared instance holds
 * the most recent non-null Context, and every send method does nothing while that Context is null.
 * The service tells requests apart by their extras or flags: a message carries id, type and title
 * extras, a theme carries a color array, a list change carries MSG_LIST_UPDATED, and hiding
 * carries HIDE_MSG_ICON with a MsgType value in the type extra.
 */
package com.quatezo.wmfp.utils;

import android.content.Context;
import android.content.Intent;

import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.service.MsgService;

public class MessageAlertUtils {

    private Context mContext;
    public static MessageAlertUtils sInstance;

    /**
     * Creates the instance on the first call, under a class lock with a second null check. A null
     * Context before creation returns null; after creation it returns the existing instance
     * unchanged. A different non-null Context replaces the stored one.
     */
    public static MessageAlertUtils getInstance(Context context) {

        if (sInstance == null) {

            if (context == null) {
                return null;
            }

            synchronized (MessageAlertUtils.class) {
                if (sInstance == null) {
                    sInstance = new MessageAlertUtils(context);
                }
                return sInstance;
            }

        } else {
            if (sInstance != null && context != null) {
                if (sInstance.mContext != context) {
                    sInstance.mContext = context;
                }
            }
        }
        return sInstance;
    }

    protected MessageAlertUtils(Context context) {
        mContext = context;
    }

    public void dealMessage(String msgId, String msgType, String msgTitle) {

        int type;

        // A type that is not an integer, such as null or "abc", falls back to 1, while "3" is sent
        // as 3.
        try {
            type = Integer.parseInt(msgType);
        } catch (Exception e) {
            type = 1;
        }

        if (mContext != null) {
            Intent intent = new Intent();
            intent.setPackage(mContext.getPackageName());
            intent.setAction(Constant.MSG_SERVICE_ACTION);
            // A null id is sent as an empty string, but a null title is passed through as it is.
            intent.putExtra(Constant.MSG_SERVICE_MSGID, msgId != null ? msgId : "");
            intent.putExtra(Constant.MSG_SERVICE_MSGTYPE, type);
            intent.putExtra(Constant.MSG_SERVICE_MSGTITLE, msgTitle);
            mContext.startService(intent);
        }
    }

    public void notifyMsgListChanged() {
        if (mContext != null) {
            Intent intent = new Intent();
            intent.setPackage(mContext.getPackageName());
            intent.setAction(Constant.MSG_SERVICE_ACTION);
            // Sent with MSG_LIST_UPDATED and no extras, unlike the hide request, which uses
            // HIDE_MSG_ICON plus a msgType extra.
            intent.setFlags(MsgService.Flgs.MSG_LIST_UPDATED);
            mContext.startService(intent);
        }
    }

    public void setSysMsgTheme(String bgColor, String borderColor, String fontColor) {
        if (mContext != null) {
            Intent intent = new Intent();
            intent.setPackage(mContext.getPackageName());
            intent.setAction(Constant.MSG_SERVICE_ACTION);
            // The three colors travel as one array in the order MsgService reads: border, background, font.
            intent.putExtra(Constant.MSG_SERVICE_MSGTHEME, new String[]{borderColor, bgColor, fontColor});
            mContext.startService(intent);
        }
    }

    /**
     * 隐藏桌面左下角用于替代Toast的消息图标
     */
    public void hideMsgIcon() {
        hideMessage(MsgType.IconLeftBottom);
    }

    /**
     * 隐藏顶部和底部的滚动消息
     */
    public void hideScrollMsg() {
        // Makes two separate service starts, one for each scroll position.
        hideMessage(MsgType.ScrollTop);
        hideMessage(MsgType.ScrollBottom);
    }

    /**
     * 隐藏指定类型的消息
     *
     * @param type
     */
    public void hideScrollMsg(MsgType type) {
        hideMessage(type);
    }

    private void hideMessage(MsgType type) {

        if (mContext != null) {
            Intent intent = new Intent();
            intent.setPackage(mContext.getPackageName());
            intent.setAction(Constant.MSG_SERVICE_ACTION);
            // The enum's integer goes in the same type extra that dealMessage fills, so the
            // service receives IconLeftBottom as 4.
            intent.putExtra(Constant.MSG_SERVICE_MSGTYPE, type.getValue());
            intent.setFlags(MsgService.Flgs.HIDE_MSG_ICON);
            mContext.startService(intent);
        }
    }

    public enum MsgType {

        AlertDailog(0),
        ScrollTop(1),
        ScrollBottom(2),
        IconRightBottom(3),
        IconLeftBottom(4),
        IconRightTop(5),
        IconLeftTop(6);

        int value;

        MsgType(int aValue) {
            value = aValue;
        }

        public int getValue() {
            return value;
        }
    }

    int frontColor;
    int backColor;
    int borderColor;
}
