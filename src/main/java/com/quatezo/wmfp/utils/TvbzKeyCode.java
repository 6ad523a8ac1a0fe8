/*
 * Turns key codes into short text labels, covering Android's home, volume, direction pad, OK,
 * back, menu and digit keys plus device-specific codes defined as constants here.
 */
package com.quatezo.wmfp.utils;

import android.view.KeyEvent;

public class TvbzKeyCode {
    /**
     * Only 13 of the 21 custom constants have labels; ALARM, REBOOT, MY_HOTEL, BARRAGE, SERVICE,
     * PROGRAM_BACK, BILLS and HOTEL_SHOPPING fall to the default and return null, as does any
     * Android code not listed, so callers must handle a null result.
     */
    public static final String getKeyCodeName(int k) {
        switch (k) {
            case KeyEvent.KEYCODE_HOME:
                return "Home";
            case KeyEvent.KEYCODE_VOLUME_UP:
                return "VolUp";
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                return "VolDown";
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return "VolMute";
            case KeyEvent.KEYCODE_DPAD_UP:
                return "Up";
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return "Down";
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return "Left";
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return "Right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return "OK";
            case KeyEvent.KEYCODE_BACK:
                return "Back";
            case KeyEvent.KEYCODE_MENU:
                return "Menu";
            case KeyEvent.KEYCODE_0:
                return "No.0";
            case KeyEvent.KEYCODE_1:
                return "No.1";
            case KeyEvent.KEYCODE_2:
                return "No.2";
            case KeyEvent.KEYCODE_3:
                return "No.3";
            case KeyEvent.KEYCODE_4:
                return "No.4";
            case KeyEvent.KEYCODE_5:
                return "No.5";
            case KeyEvent.KEYCODE_6:
                return "No.6";
            case KeyEvent.KEYCODE_7:
                return "No.7";
            case KeyEvent.KEYCODE_8:
                return "No.8";
            case KeyEvent.KEYCODE_9:
                return "No.9";

            // Case labels must be distinct compile-time constants, so a custom code equal to any
            // other case value here makes the class fail to compile.
            case TvbzKeyCode.KEYCODE_VOD:
                return "Vod";
            case TvbzKeyCode.KEYCODE_MESSAGE:
                return "Msg";
            case TvbzKeyCode.KEYCODE_P_UP:
                return "P+";
            case TvbzKeyCode.KEYCODE_P_DOWN:
                return "P-";
            case TvbzKeyCode.KEYCODE_FUNC_RED:
                return "Red";
            case TvbzKeyCode.KEYCODE_FUNC_GREEN:
                return "Green";
            case TvbzKeyCode.KEYCODE_FUNC_YELLOW:
                return "Yellow";
            case TvbzKeyCode.KEYCODE_FUNC_BLUE:
                return "Blue";
            case TvbzKeyCode.KEYCODE_TV:
                return "TV";
            case TvbzKeyCode.KEYCODE_TV_VOD:
                return "Tv/Vod";
            case TvbzKeyCode.KEYCODE_LANGUAGE:
                return "Lang";
            case TvbzKeyCode.KEYCODE_APP_LIST:
                return "App";
            case TvbzKeyCode.KEYCODE_MUSIC:
                return "Music";
            default:
                return null;
        }
    }

    /**
     * The custom codes fill 2012 to 2032 with no gaps or repeats; a new code needs its own value
     * and, to get a label, a case in getKeyCodeName.
     */
    public static final int KEYCODE_ALARM = 2015;
    public static final int KEYCODE_REBOOT = 2032;
    public static final int KEYCODE_MESSAGE = 2018;
    public static final int KEYCODE_VOD = 2016;
    public static final int KEYCODE_P_UP = 2024;
    public static final int KEYCODE_P_DOWN = 2025;
    public static final int KEYCODE_FUNC_RED = 2026;
    public static final int KEYCODE_FUNC_GREEN = 2027;
    public static final int KEYCODE_FUNC_YELLOW = 2028;
    public static final int KEYCODE_FUNC_BLUE = 2029;
    public static final int KEYCODE_MY_HOTEL = 2012;
    public static final int KEYCODE_BARRAGE = 2019;  // 弹幕 Danmaku
    public static final int KEYCODE_TV = 2014;
    public static final int KEYCODE_SERVICE = 2017;
    public static final int KEYCODE_TV_VOD = 2013;
    public static final int KEYCODE_LANGUAGE = 2031;
    public static final int KEYCODE_PROGRAM_BACK = 2030;  //节目回看
    public static final int KEYCODE_APP_LIST = 2022;
    public static final int KEYCODE_MUSIC = 2021;
    public static final int KEYCODE_BILLS = 2020;
    public static final int KEYCODE_HOTEL_SHOPPING = 2023;
}
