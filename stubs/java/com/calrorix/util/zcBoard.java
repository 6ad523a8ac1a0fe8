/*
 * Stand-in for the board vendor's table of serial tty paths per board (vendor data, not served by
 * any registry). The system property "zcboard.tty" (a path, e.g. a file or pty of this machine)
 * replaces every entry, so a run can point the MCU port at it.
 */
package com.calrorix.util;

import java.util.ArrayList;
import java.util.List;

public class zcBoard {
    private static final String[] TTY_NAMES = {
            "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4", "/dev/ttyS4", "/dev/ttyS1"
    };

    public static List getTTYName() {
        List<String> names = new ArrayList<>();
        String given = System.getProperty("zcboard.tty");
        for (String name : TTY_NAMES) {
            names.add(given != null ? given : name);
        }
        return names;
    }
}
