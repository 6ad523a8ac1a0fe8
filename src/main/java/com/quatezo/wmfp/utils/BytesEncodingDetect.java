/*
 * Maps the charset name juniversalchardet reports, for a file or a byte array, to its position in
 * Encoding.javaname, so callers hold an int and look the Java name up by it. Both detectEncoding
 * overloads end in indexOf; a name missing from the table or no result gives OTHER.
 */
package com.quatezo.wmfp.utils;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.File;

/**
 * Detects the encoding of a file or of bytes (juniversalchardet) as an index into Encoding.javaname;
 * OTHER ("") when nothing is detected.
 */
public class BytesEncodingDetect {

    public static class Encoding {
        public static final int OTHER = 0;
        public static final String[] javaname = {
                "", "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-32BE", "UTF-32LE", "GB18030", "BIG5",
                "EUC-JP", "SHIFT_JIS", "EUC-KR", "ISO-2022-JP", "ISO-2022-KR", "ISO-2022-CN",
                "WINDOWS-1252", "ISO-8859-1", "US-ASCII"
        };
    }

    public int detectEncoding(File file) {
        try {
            return indexOf(UniversalDetector.detectCharset(file));
        } catch (Exception e) {
            return Encoding.OTHER;
        }
    }

    public int detectEncoding(byte[] bytes) {
        UniversalDetector detector = new UniversalDetector(null);
        // A null array throws NullPointerException here; this overload catches nothing.
        detector.handleData(bytes, 0, bytes.length);
        detector.dataEnd();
        return indexOf(detector.getDetectedCharset());
    }

    private static int indexOf(String charset) {
        // Starts at 1 so the empty entry at 0 never matches, and a null charset skips the loop;
        // the match ignores case, so "utf-8" gives 1.
        for (int i = 1; charset != null && i < Encoding.javaname.length; i++) {
            if (Encoding.javaname[i].equalsIgnoreCase(charset)) {
                return i;
            }
        }
        return Encoding.OTHER;
    }
}
