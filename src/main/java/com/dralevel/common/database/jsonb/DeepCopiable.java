/*
 * Contract for producing an independent copy of a value of type T.
 */
package com.dralevel.common.database.jsonb;

public interface DeepCopiable<T> {
    T deepCopy(T value);
}
