/*
 * A factory for tuples: of builds a Tuple2 from two values.
 */
package com.dralevel.common.utils.functional.tuples;

public interface Tuple {

    static <T1, T2> Tuple2<T1, T2> of(T1 _1, T2 _2) {
        return new Tuple2<>(_1, _2);
    }
}
