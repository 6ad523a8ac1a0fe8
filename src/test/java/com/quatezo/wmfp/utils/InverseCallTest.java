/*
 * Checks the InverseCall registry, a static map from names to handlers. Registering returns the
 * previous handler, which is null the first time; callMethod passes the name and arguments to the
 * handler and returns its result; and after unregistering, calls return null. The name carries the
 * test class as a prefix so it does not clash with other entries in the shared static registry.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InverseCallTest {

    @Test
    public void callsTheHandlerRegisteredUnderAName() {
        InverseCall.InverseCallInf add = (method, args) -> method + "=" + ((Integer) args[0] + (Integer) args[1]);
        assertNull(InverseCall.registerInverseMethod("InverseCallTest.add", add));
        assertEquals("InverseCallTest.add=5", InverseCall.callMethod("InverseCallTest.add", 2, 3));
        // Replacing the handler returns the old add handler, and the new one returns null for any
        // call.
        assertSame(add, InverseCall.registerInverseMethod("InverseCallTest.add", (method, args) -> null));

        assertEquals(null, InverseCall.callMethod("InverseCallTest.add"));
        InverseCall.unregisterInverseMethod("InverseCallTest.add");
        assertNull(InverseCall.callMethod("InverseCallTest.add", 2, 3));
        // Registering under an empty name returns null.
        assertNull(InverseCall.registerInverseMethod("", add));
    }
}
