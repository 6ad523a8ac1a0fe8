/*
 * Tests ConfigParser on ini text and xml, read from files, streams or strings. Ini keys inside a
 * section are read as "section.key". Getters convert values to strings, integers or booleans and
 * return a default or null when a key is missing. A missing file, unbalanced xml or text with no
 * keys all give an empty parser rather than an error.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConfigParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsIniFilesInTheirOwnEncoding() throws Exception {
        File ini = tmp.newFile("term.ini");
        // GB18030 bytes with a comment line, a key before any section, both '=' and ':' separators
        // and a trailing '#' comment; only the file is passed, so the parser must find the
        // encoding itself.
        Files.write(ini.toPath(), ("# 终端配置文件\ntop=1\n[General]\nname = 一楼大厅的信息发布终端 # 注释\nport:8080\n"
                + "enabled=yes\nhex=ff\n").getBytes("GB18030"));
        ConfigParser cfg = new ConfigParser(ini);
        // The trailing comment and surrounding spaces are removed from the value.
        assertEquals("一楼大厅的信息发布终端", cfg.getAsString("General.name"));
        // A key before any section is read without a prefix.
        assertEquals(Integer.valueOf(1), cfg.getAsInteger("top"));
        assertEquals(Integer.valueOf(8080), cfg.getAsInteger("General.port"));
        // With radix 16, "ff" reads as 255; with an Integer default instead, the decimal parse of
        // "ff" fails and 7 is returned.
        assertEquals(Integer.valueOf(255), cfg.getAsInteger("General.hex", 16));
        assertEquals(Integer.valueOf(7), cfg.getAsInteger("General.hex", Integer.valueOf(7))); // not decimal
        // "yes" reads as true.
        assertTrue(cfg.getAsBoolean("General.enabled"));
        assertEquals("def", cfg.getAsString("General.none", "def"));

        // No type is given for a stream, so ini is recognised from the content.
        ConfigParser sniffed = new ConfigParser(new ByteArrayInputStream("a=1\nb:2\n".getBytes("UTF-8")));
        assertEquals("2", sniffed.get("b"));
    }

    @Test
    public void readsXmlByTagName() throws Exception {
        ConfigParser cfg = new ConfigParser("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<cfg><volume>30</volume>"
                + "<screen><rotate>90</rotate></screen></cfg>");
        assertEquals(Integer.valueOf(30), cfg.getAsInteger("volume"));
        // A tag nested inside screen is still found by its bare name.
        assertEquals("90", cfg.get("rotate"));

        assertTrue(new ConfigParser("no keys here").isEmpty());
        // Unbalanced xml leaves the parser empty instead of throwing.
        assertTrue(new ConfigParser("<a><b>", ConfigParser.Type.xml).isEmpty());
        assertTrue(new ConfigParser(new File(tmp.getRoot(), "none.ini")).isEmpty());
        // A missing key gives null from getAsBoolean, not false.
        assertNull(new ConfigParser("a=1").getAsBoolean("b"));
    }

    @Test
    public void keepsIniValuesHoldingSeparators() {
        // Only the first separator splits key from value, so '=', '?' and ':' later in a value are
        // kept.
        ConfigParser cfg = new ConfigParser("[s]\nkey=YWI=\nurl=/a?b=1\nhost: a.b:80\n", ConfigParser.Type.ini);
        assertEquals("YWI=", cfg.get("s.key"));
        assertEquals("/a?b=1", cfg.get("s.url"));
        assertEquals("a.b:80", cfg.get("s.host"));
    }

    @Test
    public void keepsXmlTextDeliveredInPieces() {
        // The escaped ampersand is decoded and the text pieces around it are joined, giving "a&b".
        assertEquals("a&b", new ConfigParser("<c><k>a&amp;b</k></c>", ConfigParser.Type.xml).get("k"));
    }
}
