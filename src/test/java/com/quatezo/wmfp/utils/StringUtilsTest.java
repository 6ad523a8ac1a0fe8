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
        assertEquals("%E4%B8%AD%20a.txt", StringUtils.encodingFileName("中 a.txt"));
        assertTrue(StringUtils.isContainChinese("abc中"));
        assertFalse(StringUtils.isIp("300.1.1.1"));
        assertFalse(StringUtils.isNum("1.5"));
        assertFalse(StringUtils.convertToBoolean("否"));
        assertTrue(StringUtils.equalsByStrValEx(null, ""));

        assertEquals("a,b", StringUtils.join(",", Arrays.asList("a", null, "b")));
        assertEquals("1-2", StringUtils.join("-", new Integer[] {1, 2}));
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("k", 1);
        map.put("n", null);
        assertEquals("k:1,n:", StringUtils.join(":", ",", map));
        assertNull(StringUtils.join(",", Arrays.asList()));

        byte[] bytes = new byte[21]; // 16 + 4 + 1 bytes take each branch
        bytes[0] = (byte) 0xAB;
        bytes[20] = 1;
        assertEquals(String.format("AB%038d01", 0), StringUtils.toHexString(bytes));
        assertEquals("abc…", StringUtils.truncation("abcdef", 4));
        assertEquals("1.50KB", StringUtils.getFileLenStr(1536));
        assertEquals("1天0时1分5秒", StringUtils.getTimeLenStr(86465));
    }
}
