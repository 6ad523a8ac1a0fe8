package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringUtilsTest {

    @Test
    public void encodesChecksAndFormatsStrings() {
        assertEquals("http://h:88/a%20b/%E4%B8%AD.mp4?x=1&y=%7B%7D", StringUtils.encodeURI("http://h:88/a b/中.mp4?x=1&y={}"));
        assertEquals("a%20b%2Fc", StringUtils.encodeURI("a b/c", ""));
        assertEquals("%E4%B8%AD%20a.txt", StringUtils.encodingFileName("中 a.txt"));
        assertTrue(StringUtils.isContainChinese("abc中"));
        assertTrue(StringUtils.isIp("192.168.1.20"));
        assertFalse(StringUtils.isIp("300.1.1.1"));
        assertTrue(StringUtils.isNum("-12"));
        assertFalse(StringUtils.isNum("1.5"));
        assertFalse(StringUtils.convertToBoolean("否"));
        assertTrue(StringUtils.convertToBoolean("yes"));
        assertTrue(StringUtils.isNullString("  "));
        assertTrue(StringUtils.equalsByStrValEx(null, ""));
        assertTrue(StringUtils.containSpecURLChar("a(1).jpg"));

        assertEquals("a,b", StringUtils.join(",", Arrays.asList("a", null, "b")));
        assertEquals("1-2", StringUtils.join("-", new Integer[] {1, 2}));
        assertEquals("1-2", StringUtils.join("-", Arrays.asList(1, 2).iterator()));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("k", 1);
        map.put("n", null);
        assertEquals("k:1,n:", StringUtils.join(":", ",", map));
        assertNull(StringUtils.join(",", Arrays.asList()));

        byte[] bytes = new byte[21];
        bytes[0] = (byte) 0xAB;
        bytes[20] = 1;
        assertEquals("AB" + "00000000000000000000000000000000000000".substring(0, 38) + "01", StringUtils.toHexString(bytes));
        assertEquals("FF01", StringUtils.toHexString(new Byte[] {-1, 1}));
        assertEquals("abc…", StringUtils.truncation("abcdef", 4));
        assertEquals("1.50KB", StringUtils.getFileLenStr(1536));
        assertEquals("2.00GB", StringUtils.getFileLenStr(2L * 1024 * 1024 * 1024));
        assertEquals("1天0时1分5秒", StringUtils.getTimeLenStr(86465));
        assertEquals("59秒", StringUtils.getTimeLenStr(59));
    }
}
