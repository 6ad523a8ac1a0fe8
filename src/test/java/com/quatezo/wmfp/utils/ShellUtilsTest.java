package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

public class ShellUtilsTest {

    @Test(timeout = 30000)
    public void runsCommandsThatWriteMoreThanAPipeHolds() {
        assertTrue(ShellUtils.execCmd("head -c 300000 /dev/zero; head -c 300000 /dev/zero >&2"));
        assertEquals(Collections.singletonList("done\r\n"), ShellUtils.execute("head -c 300000 /dev/zero >&2; echo done"));
    }
}
