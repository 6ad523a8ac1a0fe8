/*
 * Drives an LRUCache with a limit of 2 and a delete callback that records each evicted or replaced
 * entry, then checks its contents and, by reflection, its internal linked list. Because the limit
 * check runs before an insert, the cache can hold one entry more than the limit. After a long run
 * of inserts, the tail node must have no next node, which shows that evicted nodes are unlinked
 * from the list.
 */
package com.quatezo.wmfp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class LRUCacheTest {

    @Test
    public void evictsLeastRecentlyUsedAndDropsItFromTheList() throws Exception {
        final List<String> deleted = new ArrayList<>();
        LRUCache<String, String> cache = new LRUCache<>(2, new LRUCache.DeleteCb<String, String>() {
            @Override
            public void onDeleteNode(String key, String val) {
                deleted.add(key + "=" + val);
            }
        });
        cache.put("a", "1");
        cache.put("b", "2");
        // When c arrives the size is 2, which is not over the limit, so all three entries stay.
        cache.put("c", "3");
        cache.get("a");         // "b" is now the least recently used
        cache.put("d", "4");    // the limit check runs before the insert: 3 > 2 evicts one
        cache.put("c", "33");   // replacing a value reports the old one

        // b was evicted by the put of d, and c=3 was reported when its value was replaced.
        assertEquals("[b=2, c=3]", deleted.toString());
        assertFalse(cache.containsKey("b"));
        // The three entries left are a, c and d.
        assertEquals(3, cache.size());
        assertTrue(cache.containsValue("33"));

        // A hundred more inserts force many evictions through the tail of the list.
        for (int i = 0; i < 100; i++) {
            cache.put("k" + i, "v" + i);
        }
        // mLastNode and next are private and are read by name, so renaming either field breaks
        // this test.
        Field last = LRUCache.class.getDeclaredField("mLastNode");
        last.setAccessible(true);
        Object tail = last.get(cache);
        Field next = tail.getClass().getDeclaredField("next");
        next.setAccessible(true);
        assertNull("evicted nodes stay linked behind the tail", next.get(tail));

        assertEquals("v99", cache.remove("k99"));
        cache.clear();
        assertTrue(cache.isEmpty());
    }
}
