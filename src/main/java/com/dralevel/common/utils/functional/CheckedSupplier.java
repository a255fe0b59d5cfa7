/*
 * Supplier whose get may throw any Throwable, checked ones included.
 */
package com.dralevel.common.utils.functional;

@FunctionalInterface
public interface CheckedSupplier<T> {
    T get() throws Throwable;
}
