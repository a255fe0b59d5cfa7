/*
 * Two-argument consumer whose accept may throw the checked exception type E.
 */
package com.dralevel.common.utils.functional;

@FunctionalInterface
public interface ThrowingBiConsumer<T, U, E extends Exception> {
    void accept(T t, U u) throws E;
}
