/*
 * Consumer whose accept may throw the checked exception type E.
 */
package com.dralevel.common.utils.functional;

@FunctionalInterface
public interface ThrowingConsumer<T, E extends Exception> {
    void accept(T t) throws E;
}
