/*
 * A record holding two values, read back as _1 and _2.
 */
package com.dralevel.common.utils.functional.tuples;

public record Tuple2<T1, T2>(T1 _1, T2 _2) implements Tuple {
}
