/*
 * Presents a Map view over a ConcurrentHashMap of TimedContainer wrappers, so each put stamps its
 * value with the current time. Reads unwrap values and ignore the stamp. Expiry happens only in
 * cleanUp, which a shared scheduler runs every five minutes after construction, so an entry can
 * stay readable up to about five minutes past its time to live. Calling shutdown cancels that
 * schedule for this map.
 */
package com.dralevel.common.utils;

import com.dralevel.common.utils.functional.tuples.Tuple;
import com.dralevel.common.utils.functional.tuples.Tuple2;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.jetbrains.annotations.NotNull;

public class TimedMap<K, V> implements Map<K, V> {

    protected final Map<K, TimedContainer<? extends V>> innerMap = new ConcurrentHashMap<>();
    protected final long timeToLive;

    /**
     * A single thread shared by every TimedMap instance, so all maps' sweeps run one after
     * another.
     */
    private static final ScheduledExecutorService CLEANER = Executors.newSingleThreadScheduledExecutor();

    private final ScheduledFuture<?> cleanUpTask;

    public TimedMap(long timeToLive, TimeUnit unit) {
        // Stored in milliseconds so it adds directly to the System.currentTimeMillis stamps.
        this.timeToLive = unit.toMillis(timeToLive);
        // The task holds the map weakly so a discarded map can be collected; the task then throws,
        // which ends its runs.
        var map = new WeakReference<>(this);
        cleanUpTask = CLEANER.scheduleAtFixedRate(() -> map.get().cleanUp(), 5, 5, TimeUnit.MINUTES);
    }

    // Removes entries whose time to live has elapsed
    private void cleanUp() {
        long currentTime = System.currentTimeMillis();

        innerMap.entrySet().stream()
                .filter(e -> currentTime - (e.getValue().getTimestamp() + timeToLive) >= 0)
                // Removed only while the key still holds the expired container, not a newer put
                .forEach(e -> innerMap.remove(e.getKey(), e.getValue()));
    }

    @Override
    public int size() {
        return innerMap.size();
    }

    @Override
    public boolean isEmpty() {
        return innerMap.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return innerMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return innerMap.values().stream().map(TimedContainer::getValue).anyMatch(value::equals);
    }

    @Override
    public V get(Object key) {
        return Optional.ofNullable(innerMap.get(key)).map(TimedContainer::getValue).orElse(null);
    }

    @Override
    public V put(K key, V value) {
        // Null values are rejected before wrapping; the previous value is unwrapped from the
        // replaced container, or null if there was none.
        Objects.requireNonNull(value, "null value");
        return Optional.ofNullable(innerMap.put(key, TimedContainer.of(value))).map(TimedContainer::getValue).orElse(null);
    }

    @Override
    public V remove(Object key) {
        return Optional.ofNullable(innerMap.remove(key)).map(TimedContainer::getValue).orElse(null);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Each entry of m gets its own stamp; a null key fails in ConcurrentHashMap.putAll, which
        // accepts no null keys.
        innerMap.putAll(m.entrySet().stream().map(e -> Tuple.of(e.getKey(), TimedContainer.of(e.getValue())))
                .collect(Collectors.toMap(Tuple2::_1, Tuple2::_2)));
    }

    @Override
    public void clear() {
        innerMap.clear();
    }

    @NotNull
    @Override
    public Set<K> keySet() {
        // This is the live key view, so removing through it removes entries, whereas values and
        // entrySet return copies.
        return innerMap.keySet();
    }

    @NotNull
    @Override
    public Collection<V> values() {
        return innerMap.values().stream().map(TimedContainer::getValue).collect(Collectors.toList());
    }

    @NotNull
    @Override
    public Set<Entry<K, V>> entrySet() {
        return innerMap.entrySet().stream().<Entry<K, V>>map(e -> new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue().value)).collect(Collectors.toSet());
    }

    @PreDestroy
    public void shutdown() {
        // Only this map's cleanup stops; the shared thread keeps serving the other maps.
        cleanUpTask.cancel(false);
    }
}
