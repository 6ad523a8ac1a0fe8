/*
 * Checks LocalMsgBuilder.parseParams on raw parameters, where items are split by "#@#" and a key
 * is split from its value by "#=#".
 */
package com.quatezo.wmfp.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

/** Parameters as they come off the push channel. */
public class LocalMsgParamTest {

    @Test
    public void emptyKeySegmentIsDropped() {
        // The middle item "#=#v" has an empty key and is dropped, leaving a and c as array values
        // and no map.
        LocalMsgParam mid = LocalMsgBuilder.parseParams("a#@##=#v#@#c");
        assertEquals(Arrays.asList("a", "c"), mid.getArrayVals());
        assertNull(mid.getMapVals());
        LocalMsgParam last = LocalMsgBuilder.parseParams("a#@##=#v");
        assertEquals(Collections.singletonList("a"), last.getArrayVals());
        assertNull(last.getMapVals());
    }

    @Test
    public void missingKeyGivesDefault() {
        LocalMsgParam p = LocalMsgBuilder.parseParams("ver#=#3");
        assertEquals("3", p.get("ver", "0"));
        assertEquals("D", p.get("missing", "D"));
    }
}
