/*
 * Pairs a value with the wall-clock millisecond time when of created it; TimedMap compares that
 * stamp against its time to live.
 */
package com.dralevel.common.utils;

class TimedContainer<V> {

    public final long timestamp;
    public final V value;

    private TimedContainer(long timestamp, V value) {
        this.timestamp = timestamp;
        this.value = value;
    }

    static <X> TimedContainer<X> of(X value) {
        return new TimedContainer<>(System.currentTimeMillis(), value);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public V getValue() {
        return value;
    }
}
