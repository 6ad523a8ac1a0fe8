package com.quatezo.wmfp.data;

public enum VideoStopMode {
    Black(0), Freeze(1);

    /**
     * Integer code returned by getValue: Black is 0, Freeze is 1.
     */
    int val;
    VideoStopMode(int val){
        this.val = val;
    }

    public int getValue(){
        return val;
    }
}
