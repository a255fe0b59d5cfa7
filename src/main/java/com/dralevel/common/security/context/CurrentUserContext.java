package com.dralevel.common.security.context;

import com.dralevel.common.security.rbac.CurrentUser;

import java.util.Optional;

/**
 * Holds the current user of this thread.
 */
public class CurrentUserContext {

    private static final ThreadLocal<CurrentUser<?>> USER = new ThreadLocal<>();

    /**
     * The caller names the type it expects; a user of another type fails where it is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> get() {
        return Optional.ofNullable((T) USER.get());
    }

    public static void set(CurrentUser<?> user) {
        USER.set(user);
    }

    public static void clear() {
        USER.remove();
    }
}
