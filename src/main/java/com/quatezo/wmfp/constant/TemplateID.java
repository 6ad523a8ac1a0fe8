/*
 * Defines integer template ID constants. Apart from TID_1000 and TID_2000, they come in pairs
 * whose second value is the first plus 9999 or plus 999999, for example 100000 and 109999. Each
 * pair can therefore bound an inclusive range of 10000 or 1000000 IDs.
 */
package com.quatezo.wmfp.constant;

public class TemplateID {
    public static final int TID_1000 = 1000;
    public static final int TID_2000 = 2000;

    public static final int TID_100000 = 100000;
    public static final int TID_109999 = 109999;

    public static final int TID_200000 = 200000;
    public static final int TID_209999 = 209999;

    public static final int TID_300000 = 300000;
    public static final int TID_309999 = 309999;

    public static final int TID_400000 = 400000;
    public static final int TID_409999 = 409999;

    public static final int TID_10000000 = 10000000;
    public static final int TID_10999999 = 10999999;

    public static final int TID_20000000 = 20000000;
    public static final int TID_20999999 = 20999999;

    public static final int TID_30000000 = 30000000;
    public static final int TID_30999999 = 30999999;

    public static final int TID_40000000 = 40000000;
    public static final int TID_40999999 = 40999999;
}
