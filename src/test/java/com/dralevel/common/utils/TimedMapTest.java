/*
 * Tests TimedMap as a plain map, its removal of entries whose time to live has passed, that
 * shutting down one map leaves new maps working, and that an unreferenced map can be garbage
 * collected.
 */
package com.dralevel.common.utils;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.AbstractMap.SimpleEntry;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TimedMapTest {

    @Test
    void behavesAsAMap() {
        var map = new TimedMap<String, Integer>(1, TimeUnit.MINUTES);
        map.putAll(Map.of("a", 1, "b", 2));

        assertEquals(1, map.put("a", 3));
        assertEquals(3, map.get("a"));
        assertTrue(map.containsValue(2));
        assertEquals(Set.of("a", "b"), map.keySet());
        assertEquals(Set.of(new SimpleEntry<>("a", 3), new SimpleEntry<>("b", 2)), map.entrySet());
        assertEquals(2, map.remove("b"));
        assertEquals(List.of(3), map.values());
        assertFalse(map.containsValue(2));
        assertNull(map.get("b"));
        assertThrows(NullPointerException.class, () -> map.put("c", null));
    }

    @Test
    void cleanUpRemovesOnlyEntriesOlderThanTheirTimeToLive() throws Exception {
        var map = new TimedMap<String, String>(100, TimeUnit.MILLISECONDS);
        map.put("old", "x");
        map.put("renewed", "x");
        // 150 ms passes the 100 ms time to live, so old expires, while putting renewed again
        // resets its time and keeps it.
        Thread.sleep(150);
        map.put("renewed", "y");
        map.put("young", "z");

        // cleanUp is private, so it is called by reflection rather than waited for.
        var cleanUp = TimedMap.class.getDeclaredMethod("cleanUp");
        cleanUp.setAccessible(true);
        cleanUp.invoke(map);

        assertEquals(Set.of("renewed", "young"), map.keySet());
    }

    @Test
    void shutdownStopsOnlyItsOwnCleanUp() {
        new TimedMap<String, String>(1, TimeUnit.MINUTES).shutdown();

        assertDoesNotThrow(() -> new TimedMap<String, String>(1, TimeUnit.MINUTES));
    }

    @Test
    void aDiscardedMapIsCollected() throws Exception {
        var map = new WeakReference<>(new TimedMap<String, String>(1, TimeUnit.MINUTES));
        // Up to 20 rounds of System.gc with 50 ms pauses, about one second, stopping as soon as
        // the map is gone.
        for (var i = 0; i < 20 && map.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }

        // Passes only if nothing, such as a clean-up task, keeps the map strongly reachable.
        assertNull(map.get());
    }
}
