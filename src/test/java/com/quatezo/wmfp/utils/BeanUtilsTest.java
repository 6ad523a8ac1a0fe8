/*
 * Tests BeanUtils' reflective equality, hashing and field-to-map conversion. Item covers the
 * features: Ignore drops stamp, Compare with NoCase makes code case-blind, and the nested child
 * and tag list are compared too. Flags and Mode cover primitive arrays and enum constants.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BeanUtilsTest {
    /**
     * Only the hash is overridden: "X1" and "x1" both hash as "x1", and the test expects such
     * codes to compare equal.
     */
    public static class NoCase extends BeanUtils.AbsCompare {
        @Override
        public int hashCodeBean(Object first) {
            // first must not be null, because toString is called on it.
            return first.toString().toLowerCase().hashCode();
        }
    }

    public static class Item {
        String name;
        @BeanUtils.Compare(comparator = NoCase.class)
        String code;
        @BeanUtils.Ignore
        long stamp;
        Item child;
        List<String> tags;

        Item(String name, String code, long stamp, Item child, String... tags) {
            this.name = name;
            this.code = code;
            this.stamp = stamp;
            this.child = child;
            this.tags = Arrays.asList(tags);
        }

        /**
         * The "name:" prefix lets the map test tell a getter read from a direct field read.
         */
        public String getName() {
            return "name:" + name;
        }
    }

    public enum Mode { ON, OFF }

    public static class Flags {
        int[] bits;

        Flags(int... bits) {
            this.bits = bits;
        }
    }

    @Test
    public void comparesPrimitiveArraysByElement() {
        // Primitive arrays are equal when their elements match, both on their own and inside a
        // bean's field.
        assertTrue(BeanUtils.equalsByFields(new int[] {1, 2}, new int[] {1, 2}));
        assertTrue(BeanUtils.equalsByFields(new Flags(1, 2), new Flags(1, 2)));
        assertFalse(BeanUtils.equalsByFields(new Flags(1, 2), new Flags(1, 3)));
    }

    @Test
    public void tellsEnumConstantsApart() {
        assertFalse(BeanUtils.equalsByFields(Mode.ON, Mode.OFF)); // as met in a bean's field
        assertNotEquals(BeanUtils.hashCodeByFields(Mode.ON), BeanUtils.hashCodeByFields(Mode.OFF));
    }

    @Test
    public void comparesAndHashesBeansFieldByField() {
        // a and b differ only in stamp (1 vs 2, ignored), code case (X1/x1 and k/K) and the
        // child's stamp (0 vs 9).
        Item a = new Item("a", "X1", 1, new Item("c", "k", 0, null), "t1", "t2");
        Item b = new Item("a", "x1", 2, new Item("c", "K", 9, null), "t1", "t2");
        assertTrue(BeanUtils.equalsByFields(a, b)); // stamp ignored, code compared without case
        assertEquals(BeanUtils.hashCodeByFields(a), BeanUtils.hashCodeByFields(b));

        // The child's name differs, so nested beans are compared field by field.
        assertFalse(BeanUtils.equalsByFields(a, new Item("a", "X1", 1, new Item("d", "k", 0, null), "t1", "t2")));
        // Same tags in the opposite order are unequal, so list order counts.
        assertFalse(BeanUtils.equalsByFields(a, new Item("a", "X1", 1, a.child, "t2", "t1")));
        // Arrays of beans are compared element by element with the same field rules.
        assertTrue(BeanUtils.equalsByFields(new Item[] {a}, new Item[] {b}));
        assertFalse(BeanUtils.equalsByFields(a, "a"));

        Map<String, Object> map = BeanUtils.convertFieldsToMap(a);
        assertEquals("name:a", map.get("name")); // read through the getter
        // The map keeps code exactly as stored; Compare only affects equality, while Ignore also
        // keeps stamp out of the map.
        assertEquals("X1", map.get("code"));
        assertFalse(map.containsKey("stamp"));
    }
}
