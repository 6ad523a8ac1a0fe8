/*
 * Media categories, each paired with a fixed integer code from 0 to 6 that getByValue maps back.
 */
package com.quatezo.wmfp.play;

public enum MediaType {

    Normal(0),                // 普通播放
    Dvb(1),                    // 直播
    Vod(2),                    // 点播
    Music(3),                // 音乐
    Radio(4),                // 直播广播
    BgAV(5),                // 背景播放(BGM + Video)
    BgAO(6);                // 广播背景播放(只有BGM)

    private int value;    // 定义私有变量

    MediaType(int value)
    {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans every constant in turn; an unknown code such as 7 returns null.
     */
    public static MediaType getByValue(int value) {
        for (MediaType e : MediaType.values()) {
            if (e.value == value) {
                return e;
            }
        }

        return null;
    }
}
