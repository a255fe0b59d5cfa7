/*
 * Function from T to R whose apply may throw E.
 */
package com.dralevel.common.utils.functional;

@FunctionalInterface
public interface ThrowingFunction<T, R, E extends Exception> {
    R apply(T t) throws E;
}
